// Stand-in for the Localytics SDK's InboxRefreshListener, which no registry here serves. It talks
// to no network.
package com.localytics.androidx;

import androidx.annotation.NonNull;

import java.util.List;

public interface InboxRefreshListener {
    void localyticsRefreshedInboxCampaigns(@NonNull List<InboxCampaign> campaigns);
}
