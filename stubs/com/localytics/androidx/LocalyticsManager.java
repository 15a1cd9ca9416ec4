// Stand-in for the Localytics SDK's package-private LocalyticsManager, which no registry here
// serves. It talks to no network, so no thumbnail is ever downloaded; it only keeps which campaigns
// were asked for.
package com.localytics.androidx;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

final class LocalyticsManager {

    private static final LocalyticsManager INSTANCE = new LocalyticsManager();

    final Set<InboxCampaign> thumbnailsRequested = new CopyOnWriteArraySet<>();

    static LocalyticsManager getInstance() {
        return INSTANCE;
    }

    void downloadInboxThumbnails(@NonNull List<InboxCampaign> campaigns) {
        thumbnailsRequested.addAll(campaigns);
    }
}
