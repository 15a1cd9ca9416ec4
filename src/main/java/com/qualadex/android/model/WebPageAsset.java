/*
 * Maps a category's web page to the WebPages table as Syncable content, with categoryId tying the
 * page to its category. None of the fields is @Expose, and none has an accessor in this class.
 */
package com.qualadex.android.model;

import android.net.Uri;

import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

/**
 * A web page of a category (CategoriesWebPages join).
 */
@Api(path = "web_pages")
public class WebPageAsset extends BaseAsset implements Syncable {

    @SerializedName("category_id")
    private int categoryId;

    @SerializedName("title")
    private String title;

    @SerializedName("url")
    private String url;

    @SerializedName("position")
    private int position;

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.WebPages.CONTENT_URI;
    }
}
