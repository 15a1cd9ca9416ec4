/*
 * Synced highlight record: the highlighted text plus whatever AssetState keeps about the asset.
 * Stored in the Highlights table and sent to the highlights endpoint.
 */
package com.qualadex.android.model;

import android.net.Uri;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

/**
 * A highlighted passage of an asset; deleted softly.
 */
@Api(path = "highlights")
public class HighlightState extends AssetState {

    @Expose
    @SerializedName("highlight")
    private String highlight;

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.Highlights.CONTENT_URI;
    }
}
