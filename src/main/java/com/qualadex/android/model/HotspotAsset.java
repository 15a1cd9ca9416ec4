/*
 * Synced hotspot record tying a title to its exhibit through exhibitId, stored in the Hotspots
 * table. An exhibit's hotspots are the rows carrying its id.
 */
package com.qualadex.android.model;

import android.net.Uri;

import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

/**
 * A hotspot of an exhibit.
 */
@Api(path = "hotspots")
public class HotspotAsset extends BaseAsset implements Syncable {

    @SerializedName("exhibit_id")
    private int exhibitId;

    @SerializedName("title")
    private String title;

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.Hotspots.CONTENT_URI;
    }
}
