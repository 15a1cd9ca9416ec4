/*
 * Carries a monograph of a category from the server's JSON into the monographs table. Only the
 * title has a getter; the name lists and the content are just stored.
 */
package com.qualadex.android.model;

import android.net.Uri;

import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

/**
 * A drug monograph of a category, searched by title and brand/generic drug names.
 */
@Api(path = "monographs")
public class MonographAsset extends CategoryContentAsset implements Syncable {
    @SerializedName("title")
    private String title;

    /**
     * Brand and generic names are each kept as one string, as sent.
     */
    @SerializedName("brand_names")
    private String brandNames;

    @SerializedName("generic_names")
    private String genericNames;

    @SerializedName("content")
    private String content;

    public String getTitle() {
        return title;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.Monographs.CONTENT_URI;
    }
}
