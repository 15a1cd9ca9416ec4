package com.qualadex.android.model;

import android.net.Uri;

import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

/**
 * A category status (e.g. not started, in progress, completed); read by CategoryStatus.
 */
@Api(path = "category_statuses")
public class CategoryStatusAsset extends BaseAsset implements Syncable {

    @SerializedName("name")
    private String name;

    public String getName() {
        return name;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.CategoryStatuses.CONTENT_URI;
    }
}
