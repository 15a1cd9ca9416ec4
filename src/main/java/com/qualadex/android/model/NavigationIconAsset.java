package com.qualadex.android.model;

import android.net.Uri;

import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

/**
 * A navigation icon; items refer to it by id.
 */
@Api(path = "navigation_icons")
public class NavigationIconAsset extends BaseAsset implements Syncable {

    @SerializedName("name")
    private String name;

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.NavigationIcons.CONTENT_URI;
    }
}
