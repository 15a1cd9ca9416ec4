/*
 * Stores how many seconds of an attachment have played as a row of the AttachmentStates table,
 * keyed by the local row id from BaseState. Both fields are exposed, stored columns.
 */
package com.qualadex.android.model;

import android.net.Uri;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

/**
 * Playback progress of an attachment (one row per user and attachment).
 */
@Api(path = "attachment_states")
public class AttachmentState extends BaseState {

    @Expose
    @SerializedName("attachment_id")
    private int attachmentId;

    @Expose
    @SerializedName("elapsed_seconds")
    private int elapsedSeconds;

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.AttachmentStates.CONTENT_URI;
    }
}
