package com.qualadex.android.model;

import android.net.Uri;

import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

/**
 * A dashboard of the app; its widgets point to it.
 */
@Api(path = "app_dashboards")
public class AppDashboardAsset extends BaseAsset implements Syncable {

    @SerializedName("name")
    private String name;

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.AppDashboards.CONTENT_URI;
    }
}
