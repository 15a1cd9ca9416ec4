package com.qualadex.android.model;

import android.net.Uri;

import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

/**
 * A named group of assets of a category, e.g. an interactive case study (its topics are linked to it
 * through asset associations, in order).
 */
@Api(path = "groupings")
public class GroupingAsset extends CategoryContentAsset implements Syncable {
    /**
     * Display name; the grouping type, not the name, tells what kind of grouping this is.
     */
    @SerializedName("name")
    private String name;

    /** Kind of grouping, e.g. "Interactive Case Study". */
    @SerializedName("grouping_type")
    private String groupingType;

    public String getName() {
        return name;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.Groupings.CONTENT_URI;
    }
}
