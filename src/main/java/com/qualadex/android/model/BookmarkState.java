package com.qualadex.android.model;

import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

/**
 * A bookmark of an asset (one row per user, asset type and asset); deleted softly.
 */
@Api(path = "bookmarks")
public class BookmarkState extends BaseState {

    @Expose
    @SerializedName("asset_type")
    private String assetType;

    @Expose
    @SerializedName("asset_id")
    private int assetId;

    public BookmarkState() {
    }

    public BookmarkState(@NonNull Cursor cursor) {
        super(cursor);
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.Bookmarks.CONTENT_URI;
    }
}
