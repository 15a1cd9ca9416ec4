/*
 * Holds a user's note on an asset and stores it in the notes table. Every field of this class
 * carries @Expose, so a Gson set to serialize only exposed fields still reads and writes all
 * three.
 */
package com.qualadex.android.model;

import android.net.Uri;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

/**
 * A note on an asset; deleted softly. Its times are created_at/updated_at (epoch ms).
 */
@Api(path = "notes")
public class NoteState extends AssetState {

    @Expose
    @SerializedName("note")
    private String note;

    @Expose
    @SerializedName("created_at")
    private long createdAt;

    @Expose
    @SerializedName("updated_at")
    private long updatedAt;

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.Notes.CONTENT_URI;
    }

    /**
     * Returned as stored, in epoch milliseconds; it stays 0 if the value was never set.
     */
    public long getUpdatedAt() {
        return updatedAt;
    }
}
