package com.qualadex.android.model;

import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

/**
 * A drug monograph of a category, searched by title and brand/generic drug names.
 */
@Api(path = "monographs")
public class MonographAsset extends BaseAsset implements Syncable {
    @SerializedName("category_id")
    private int categoryId;

    @SerializedName("title")
    private String title;

    @SerializedName("brand_names")
    private String brandNames;

    @SerializedName("generic_names")
    private String genericNames;

    @SerializedName("content")
    private String content;

    /** Set by the loaders from the purchased monograph ids. */
    private transient boolean purchased;

    public MonographAsset() {
    }

    public MonographAsset(@NonNull Cursor cursor) {
        super(cursor);
    }

    public boolean isPurchased() {
        return purchased;
    }

    public void setPurchased(boolean purchased) {
        this.purchased = purchased;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.Monographs.CONTENT_URI;
    }
}
