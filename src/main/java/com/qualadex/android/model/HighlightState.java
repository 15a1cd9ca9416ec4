package com.qualadex.android.model;

import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

/**
 * A highlighted passage of an asset; deleted softly.
 */
@Api(path = "highlights")
public class HighlightState extends BaseState {

    @Expose
    @SerializedName("asset_type")
    private String assetType;

    @Expose
    @SerializedName("asset_id")
    private int assetId;

    @Expose
    @SerializedName("highlight")
    private String highlight;

    public HighlightState() {
    }

    public HighlightState(@NonNull Cursor cursor) {
        super(cursor);
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.Highlights.CONTENT_URI;
    }
}
