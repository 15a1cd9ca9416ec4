package com.qualadex.android.model;

import android.os.Parcelable;

/**
 * The parent category shown at the top of its own list; it adds up the statistics of the
 * categories that follow it.
 */
public class ParentCategoryInfo extends CategoryInfo {
    public static final Parcelable.Creator<ParentCategoryInfo> CREATOR = creator(ParentCategoryInfo.class);

    /**
     * No-argument constructor, reachable only from within the model package.
     */
    ParentCategoryInfo() {
    }

    /**
     * Starts as a copy of the given category. The totals of the following categories are added
     * afterwards.
     */
    public ParentCategoryInfo(CategoryInfo categoryInfo) {
        super(categoryInfo);
    }
}
