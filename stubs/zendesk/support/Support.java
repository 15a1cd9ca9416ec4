// Stand-in for the Zendesk Support SDK's Support (zendesk.support.Support), which no registry here
// serves. It talks to no network and keeps the Zendesk instance it is initialised with.
package zendesk.support;

import androidx.annotation.NonNull;

import zendesk.core.Zendesk;

public enum Support {
    INSTANCE;

    private volatile Zendesk mZendesk;

    public void init(@NonNull Zendesk zendesk) {
        mZendesk = zendesk;
    }

    public boolean isInitialized() {
        return mZendesk != null;
    }
}
