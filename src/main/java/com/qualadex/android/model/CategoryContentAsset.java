package com.qualadex.android.model;

import android.database.Cursor;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

/**
 * Content of one category (a mnemonic, monograph or grouping), which the loaders mark as purchased or not.
 */
public abstract class CategoryContentAsset extends BaseAsset {

    /**
     * The category whose content this is.
     */
    @SerializedName("category_id")
    private int categoryId;

    /** Set by the loaders from the user's purchases. */
    private transient boolean purchased;

    public CategoryContentAsset() {
    }

    public CategoryContentAsset(@NonNull Cursor cursor) {
        super(cursor);
    }

    public int getCategoryId() {
        return categoryId;
    }

    /**
     * False by default; being transient, it is neither read from nor written to JSON by Gson.
     */
    public boolean isPurchased() {
        return purchased;
    }

    public void setPurchased(boolean purchased) {
        this.purchased = purchased;
    }
}
