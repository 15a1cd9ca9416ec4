// Stand-in for the Zendesk SDK's Zendesk (zendesk.core.Zendesk), which no registry here serves. It
// talks to no network: it keeps the identity it is given.
package zendesk.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public enum Zendesk {
    INSTANCE;

    private volatile Identity mIdentity;

    public void setIdentity(@NonNull Identity identity) {
        mIdentity = identity;
    }

    @Nullable
    public Identity getIdentity() {
        return mIdentity;
    }
}
