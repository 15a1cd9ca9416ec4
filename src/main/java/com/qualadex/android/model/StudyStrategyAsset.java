/*
 * Maps study strategy pages, whose fields come from PageAsset, to the StudyStrategies table;
 * Syncable marks them as content synced from the server.
 */
package com.qualadex.android.model;

import android.net.Uri;

import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

/**
 * A study strategy page.
 */
@Api(path = "study_strategies")
public class StudyStrategyAsset extends PageAsset implements Syncable {

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.StudyStrategies.CONTENT_URI;
    }
}
