package com.qualadex.android.model;

import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

/**
 * A named group of assets of a category, e.g. an interactive case study (its topics are linked to it
 * through asset associations, in order).
 */
@Api(path = "groupings")
public class GroupingAsset extends BaseAsset implements Syncable {
    @SerializedName("category_id")
    private int categoryId;

    @SerializedName("name")
    private String name;

    /** Kind of grouping, e.g. "Interactive Case Study". */
    @SerializedName("grouping_type")
    private String groupingType;

    /** Set by the list loader from the purchased category ids. */
    private transient boolean purchased;

    public GroupingAsset() {
    }

    public GroupingAsset(@NonNull Cursor cursor) {
        super(cursor);
    }

    public int getCategoryId() {
        return categoryId;
    }

    public boolean isPurchased() {
        return purchased;
    }

    public void setPurchased(boolean purchased) {
        this.purchased = purchased;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.Groupings.CONTENT_URI;
    }
}
