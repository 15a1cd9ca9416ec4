/*
 * Synced record of a category type, filled from its JSON fields and stored in the CategoryTypes
 * table. Only the singular and plural display names have getters, for naming a type's items.
 */
package com.qualadex.android.model;

import android.net.Uri;

import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

/**
 * A kind of category (quizzes, flashcards, topics, ...) with the nouns used for its items.
 */
@Api(path = "category_types")
public class CategoryTypeAsset extends BaseAsset implements Syncable {

    /**
     * Filled by serialization but has no getter, so callers read the display names instead.
     */
    @SerializedName("name")
    private String name;

    @SerializedName("display_name_singular")
    private String displayNameSingular;

    @SerializedName("display_name_plural")
    private String displayNamePlural;

    public String getDisplayNameSingular() {
        return displayNameSingular;
    }

    public String getDisplayNamePlural() {
        return displayNamePlural;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.CategoryTypes.CONTENT_URI;
    }
}
