package com.qualadex.android.model;

import com.google.gson.annotations.SerializedName;

/**
 * A page of text: a title and its content.
 */
public abstract class PageAsset extends BaseAsset {

    /**
     * Gson fills both fields from the API. This class declares no accessors for them.
     */
    @SerializedName("title")
    private String title;

    @SerializedName("content")
    private String content;
}
