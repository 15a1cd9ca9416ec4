/*
 * Synced join row that links one dashboard widget to one deck, so a deck can appear in several
 * widgets. Stored in the DashboardWidgetsDecks table.
 */
package com.qualadex.android.model;

import android.net.Uri;

import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

/**
 * Link row between a dashboard widget and a deck, in widget order.
 */
@Api(path = "dashboard_widgets_decks")
public class DashboardWidgetsDeckAsset extends BaseAsset implements Syncable {

    @SerializedName("dashboard_widget_id")
    private int dashboardWidgetId;

    @SerializedName("deck_id")
    private int deckId;

    /**
     * Order of the deck within this widget, kept apart from the deck's own position.
     */
    @SerializedName("position")
    private int position;

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.DashboardWidgetsDecks.CONTENT_URI;
    }
}
