// Stand-in for the Localytics SDK's package-private LocalyticsManager, which no registry here
// serves. It talks to no network, so no thumbnail is ever downloaded.
package com.localytics.androidx;

import androidx.annotation.NonNull;

import java.util.List;

final class LocalyticsManager {

    private static final LocalyticsManager INSTANCE = new LocalyticsManager();

    static LocalyticsManager getInstance() {
        return INSTANCE;
    }

    void downloadInboxThumbnails(@NonNull List<InboxCampaign> campaigns) {
    }
}
