package com.qualadex.android.model;

import android.net.Uri;

import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

/**
 * A category status (e.g. not started, in progress, completed); read by CategoryStatus.
 */
@Api(path = "category_statuses")
public class CategoryStatusAsset extends NamedAsset implements Syncable {

    /**
     * CategoryStatus reads the status ids by name from the rows under this URI.
     */
    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.CategoryStatuses.CONTENT_URI;
    }
}
