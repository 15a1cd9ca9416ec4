package com.qualadex.android.model;

import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

/**
 * A named group of navigation items ("dashboard_nav", "dashboard_nav_&lt;classification&gt;", "shortcuts").
 */
@Api(path = "navigation_groups")
public class NavigationGroupAsset extends BaseAsset implements Syncable {
    @SerializedName("name")
    private String name;

    public NavigationGroupAsset() {
    }

    public NavigationGroupAsset(@NonNull Cursor cursor) {
        super(cursor);
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.NavigationGroups.CONTENT_URI;
    }
}
