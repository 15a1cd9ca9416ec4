package com.qualadex.android.model;

import android.net.Uri;

import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

/**
 * An image attached to a flashcard. The sync downloads every image url to local storage
 * (SyncContentAdapter, SyncUtils.checkAttachedImages), so dialogs show the stored copy first.
 */
@Api(path = "images")
public class ImageAsset extends BaseAsset implements Syncable, Imagery {
    /**
     * The flashcard this image is attached to.
     */
    @SerializedName("flashcard_id")
    private int flashcardId;

    @SerializedName("url")
    private String url;

    /**
     * Remote url; the sync downloads it to local storage.
     */
    @Override
    public String getUrl() {
        return url;
    }

    /** Synced images are stored locally; the caller falls back to the url when the file is missing. */
    @Override
    public boolean isLoadFromStorage() {
        return true;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.Images.CONTENT_URI;
    }
}
