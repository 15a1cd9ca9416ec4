package com.qualadex.android.model;

import android.net.Uri;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

import java.util.HashMap;

/**
 * A media or document attachment (image, audio, video, PDF) with its content and preview files.
 */
@Api(path = "attachments")
public class AttachmentAsset extends AssociableAsset implements Syncable, Parcelable {
    /**
     * BaseAsset.creator rebuilds the asset through the no-arg constructor and fills every field in
     * order.
     */
    public static final Parcelable.Creator<AttachmentAsset> CREATOR = creator(AttachmentAsset.class);

    @SerializedName("name")
    private String name;

    /** MIME type of the content, e.g. "video/mp4". */
    @SerializedName("content_content_type")
    private String contentContentType;

    /** Length of audio or video content in seconds (0 otherwise). */
    @SerializedName("duration")
    private int duration;

    @SerializedName("small_content_url")
    private String smallContentUrl;

    @SerializedName("large_content_url")
    private String largeContentUrl;

    @SerializedName("small_custom_preview_url")
    private String smallCustomPreviewUrl;

    @SerializedName("large_custom_preview_url")
    private String largeCustomPreviewUrl;

    /** Analytics properties of where the attachment is opened from. */
    private transient HashMap<String, String> sourceProperties;

    /**
     * Not stored in the database, but writeToParcel still carries it, because parcelling covers
     * every instance field, transient ones included.
     */
    private transient boolean purchased;

    public String getName() {
        return name;
    }

    public String getContentContentType() {
        return contentContentType;
    }

    public int getDuration() {
        return duration;
    }

    public String getSmallContentUrl() {
        return smallContentUrl;
    }

    public String getLargeContentUrl() {
        return largeContentUrl;
    }

    /** The url of the image to show: the large content, else the small one. */
    public String getImageUrl() {
        // A null or empty large url falls back to the small one, which may itself be null.
        return TextUtils.isEmpty(largeContentUrl) ? smallContentUrl : largeContentUrl;
    }

    public String getSmallCustomPreviewUrl() {
        return smallCustomPreviewUrl;
    }

    public String getLargeCustomPreviewUrl() {
        return largeCustomPreviewUrl;
    }

    public boolean isPurchased() {
        return purchased;
    }

    public void setPurchased(boolean purchased) {
        this.purchased = purchased;
    }

    /** The source properties; never null, and changes are kept. */
    @NonNull
    public HashMap<String, String> getSourceProperties() {
        // Created on first use and kept, so callers can add entries to the returned map.
        if (sourceProperties == null) {
            sourceProperties = new HashMap<>();
        }
        return sourceProperties;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.Attachments.CONTENT_URI;
    }
}
