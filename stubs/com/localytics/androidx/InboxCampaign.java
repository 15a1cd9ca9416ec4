// Stand-in for the Localytics SDK's InboxCampaign (com.localytics.androidx.InboxCampaign), which no
// registry here serves. It talks to no network; it keeps its title and summary, and delete()
// removes it from the campaigns Localytics holds.
package com.localytics.androidx;

import androidx.annotation.Nullable;

public final class InboxCampaign {

    private final String mTitle;
    private final String mSummary;
    private volatile boolean mDeleted;

    public InboxCampaign(@Nullable String title, @Nullable String summary) {
        mTitle = title;
        mSummary = summary;
    }

    @Nullable
    public String getTitle() {
        return mTitle;
    }

    @Nullable
    public String getSummary() {
        return mSummary;
    }

    public boolean isDeleted() {
        return mDeleted;
    }

    public void delete() {
        mDeleted = true;
        Localytics.sInboxCampaigns.remove(this);
    }
}
