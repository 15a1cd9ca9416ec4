/*
 * Synced dashboard widget that can also be passed in a Parcel. It carries its dashboard id and
 * sort position, and its decks are found through DashboardWidgetsDeckAsset rows that point back at
 * its id.
 */
package com.qualadex.android.model;

import android.net.Uri;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

/**
 * A widget of an app dashboard; its decks are linked through dashboard_widgets_decks.
 */
@Api(path = "dashboard_widgets")
public class DashboardWidgetAsset extends BaseAsset implements Syncable, Parcelable {
    /**
     * Parcelable needs a static CREATOR; passing this class to creator makes unparcelling produce
     * this type.
     */
    public static final Parcelable.Creator<DashboardWidgetAsset> CREATOR = creator(DashboardWidgetAsset.class);

    @SerializedName("app_dashboard_id")
    private int appDashboardId;

    @SerializedName("name")
    private String name;

    @SerializedName("position")
    private int position;

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.DashboardWidgets.CONTENT_URI;
    }
}
