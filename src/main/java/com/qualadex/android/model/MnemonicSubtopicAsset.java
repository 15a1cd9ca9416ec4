/*
 * Holds one subtopic as the server sends it (the parent mnemonic id, title, content and position)
 * and stores it in the mnemonic subtopics table.
 */
package com.qualadex.android.model;

import android.net.Uri;

import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

/**
 * A subtopic of a mnemonic.
 */
@Api(path = "mnemonic_subtopics")
public class MnemonicSubtopicAsset extends BaseAsset implements Syncable {

    @SerializedName("mnemonic_id")
    private int mnemonicId;

    @SerializedName("title")
    private String title;

    @SerializedName("content")
    private String content;

    @SerializedName("position")
    private int position;

    /**
     * The table these rows are written to when synced.
     */
    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.MnemonicSubtopics.CONTENT_URI;
    }
}
