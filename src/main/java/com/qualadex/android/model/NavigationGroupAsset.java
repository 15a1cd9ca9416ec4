/*
 * A navigation group is only the id and name it inherits from NamedAsset. This class adds just the
 * table its rows are synced into.
 */
package com.qualadex.android.model;

import android.net.Uri;

import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

/**
 * A named group of navigation items ("dashboard_nav", "dashboard_nav_&lt;classification&gt;", "shortcuts").
 */
@Api(path = "navigation_groups")
public class NavigationGroupAsset extends NamedAsset implements Syncable {

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.NavigationGroups.CONTENT_URI;
    }
}
