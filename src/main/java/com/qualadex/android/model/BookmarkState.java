package com.qualadex.android.model;

import android.net.Uri;

import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

/**
 * A bookmark of an asset (one row per user, asset type and asset); deleted softly.
 */
@Api(path = "bookmarks")
public class BookmarkState extends AssetState {

    /**
     * Rows are keyed by local _id through BaseState; asset type and id come from AssetState.
     */
    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.Bookmarks.CONTENT_URI;
    }
}
