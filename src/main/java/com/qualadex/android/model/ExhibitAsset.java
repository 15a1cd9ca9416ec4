/*
 * Synced exhibit record with a title and image url, stored in the Exhibits table. Its hotspots are
 * separate HotspotAsset rows carrying its id.
 */
package com.qualadex.android.model;

import android.net.Uri;

import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

/**
 * An exhibit (image with hotspots).
 */
@Api(path = "exhibits")
public class ExhibitAsset extends BaseAsset implements Syncable {

    @SerializedName("title")
    private String title;

    /**
     * Remote address of the exhibit image.
     */
    @SerializedName("image_url")
    private String imageUrl;

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.Exhibits.CONTENT_URI;
    }
}
