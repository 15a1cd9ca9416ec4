package com.qualadex.android.model;

import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

/**
 * A note on an asset; deleted softly. Its times are created_at/updated_at (epoch ms).
 */
@Api(path = "notes")
public class NoteState extends BaseState {

    @Expose
    @SerializedName("asset_type")
    private String assetType;

    @Expose
    @SerializedName("asset_id")
    private int assetId;

    @Expose
    @SerializedName("note")
    private String note;

    @Expose
    @SerializedName("created_at")
    private long createdAt;

    @Expose
    @SerializedName("updated_at")
    private long updatedAt;

    public NoteState() {
    }

    public NoteState(@NonNull Cursor cursor) {
        super(cursor);
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.Notes.CONTENT_URI;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }
}
