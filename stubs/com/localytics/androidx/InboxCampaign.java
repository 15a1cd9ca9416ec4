// Stand-in for the Localytics SDK's InboxCampaign (com.localytics.androidx.InboxCampaign), which no
// registry here serves. It talks to no network; it keeps its id, title and summary, and delete()
// removes it from the campaigns Localytics holds.
package com.localytics.androidx;

import androidx.annotation.Nullable;

public final class InboxCampaign {

    private final long campaignId;
    private final String title;
    private final String summary;
    private volatile boolean deleted;

    public InboxCampaign(long campaignId, @Nullable String title, @Nullable String summary) {
        this.campaignId = campaignId;
        this.title = title;
        this.summary = summary;
    }

    @Nullable
    public String getTitle() {
        return title;
    }

    @Nullable
    public String getSummary() {
        return summary;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void delete() {
        deleted = true;
        Localytics.sInboxCampaigns.remove(this);
    }
}
