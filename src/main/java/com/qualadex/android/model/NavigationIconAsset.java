package com.qualadex.android.model;

import android.net.Uri;

import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

/**
 * A navigation icon; items refer to it by id.
 */
@Api(path = "navigation_icons")
public class NavigationIconAsset extends NamedAsset implements Syncable {

    /**
     * Items refer to it by navigation_icon_id. An item with 0 there has no icon.
     */
    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.NavigationIcons.CONTENT_URI;
    }
}
