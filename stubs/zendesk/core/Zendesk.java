// Stand-in for the Zendesk SDK's Zendesk (zendesk.core.Zendesk), which no registry here serves. It
// talks to no network: it keeps the account settings and the identity it is given.
package zendesk.core;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public enum Zendesk {
    INSTANCE;

    private volatile String zendeskUrl;
    private volatile Identity identity;

    public void init(@NonNull Context context, @NonNull String zendeskUrl, @NonNull String applicationId,
                     @NonNull String oauthClientId) {
        this.zendeskUrl = zendeskUrl;
    }

    public boolean isInitialized() {
        return zendeskUrl != null;
    }

    public void setIdentity(@NonNull Identity identity) {
        this.identity = identity;
    }

    @Nullable
    public Identity getIdentity() {
        return identity;
    }
}
