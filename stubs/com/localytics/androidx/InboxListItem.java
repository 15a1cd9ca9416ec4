// Stand-in for the Localytics SDK's InboxListItem (an inbox row view), which no registry here
// serves. It talks to no network: it shows the campaign's title and summary in two TextViews built
// in code, and never a thumbnail.
package com.localytics.androidx;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

public class InboxListItem extends LinearLayout {

    private final TextView mTitleView;
    private final TextView mSummaryView;

    public InboxListItem(@NonNull Context context) {
        super(context);
        setOrientation(VERTICAL);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        int padding = Math.round(16 * context.getResources().getDisplayMetrics().density);
        setPadding(padding, padding / 2, padding, padding / 2);
        mTitleView = new TextView(context);
        mTitleView.setTypeface(Typeface.DEFAULT_BOLD);
        mSummaryView = new TextView(context);
        addView(mTitleView);
        addView(mSummaryView);
    }

    /** Thumbnails are never downloaded here, so the flag changes nothing. */
    public void populateViews(@NonNull InboxCampaign campaign, boolean downloadThumbnails) {
        mTitleView.setText(campaign.getTitle());
        mSummaryView.setText(campaign.getSummary());
    }
}
