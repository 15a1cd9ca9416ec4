package com.qualadex.android.model;

import android.net.Uri;

import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

/**
 * A dashboard of the app; its widgets point to it.
 */
@Api(path = "app_dashboards")
public class AppDashboardAsset extends NamedAsset implements Syncable {

    /**
     * BaseAsset sends inserts and deletes for dashboards to this URI.
     */
    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.AppDashboards.CONTENT_URI;
    }
}
