package com.qualadex.android.model;

import android.net.Uri;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

/**
 * A category of a category type, in a tree ({@code parent_category_id} 0 = top level). When loaded
 * with the active user's category state, the state's id, status, longest streak and number come as
 * the joined columns category_state_id, category_state_status_id, category_state_longest_streak and
 * category_state_number.
 */
@Api(path = "categories")
public class CategoryAsset extends BaseAsset implements Syncable, Parcelable {
    /**
     * Lets a category be passed in a Bundle or Intent.
     */
    public static final Parcelable.Creator<CategoryAsset> CREATOR = creator(CategoryAsset.class);

    @SerializedName("name")
    private String name;

    @SerializedName("category_type_id")
    private int categoryTypeId;

    @SerializedName("parent_category_id")
    private int parentCategoryId;

    @SerializedName("position")
    private int position;

    @SerializedName("small_image_url")
    private String smallImageUrl;

    @SerializedName("large_image_url")
    private String largeImageUrl;

    /** Local id of the joined category state, 0 without one. */
    @SerializedName("category_state_id")
    transient int categoryStateId;

    /**
     * Transient, so Gson neither reads nor writes these joined state columns as part of the
     * category JSON.
     */
    @SerializedName("category_state_status_id")
    public transient int category_state_status_id;

    @SerializedName("category_state_longest_streak")
    public transient int category_state_longest_streak;

    @SerializedName("category_state_number")
    public transient int category_state_number;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCategoryTypeId() {
        return categoryTypeId;
    }

    /**
     * 0 for a top-level category, otherwise the id of the parent category.
     */
    public int getParentCategoryId() {
        return parentCategoryId;
    }

    public String getSmallImageUrl() {
        return smallImageUrl;
    }

    public String getLargeImageUrl() {
        return largeImageUrl;
    }

    /**
     * All CategoryAsset subclasses, CategoryInfo and sections included, point at the categories
     * table unless they override this.
     */
    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.Categories.CONTENT_URI;
    }
}
