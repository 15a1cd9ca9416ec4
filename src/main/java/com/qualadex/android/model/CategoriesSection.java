package com.qualadex.android.model;

import android.os.Parcelable;

/**
 * A section header in a category list (e.g. the purchase order that unlocks the categories below).
 */
public class CategoriesSection extends CategoryInfo {
    public static final Parcelable.Creator<CategoriesSection> CREATOR = creator(CategoriesSection.class);

    public String title;

    CategoriesSection() {
    }

    /**
     * Only the title is set; every inherited category field keeps its default.
     */
    public CategoriesSection(String title) {
        this.title = title;
    }
}
