/*
 * Page content synced under exam_strategies; every field comes from PageAsset, and this class only
 * points storage at the ExamStrategies table.
 */
package com.qualadex.android.model;

import android.net.Uri;

import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

/**
 * An exam strategy page.
 */
@Api(path = "exam_strategies")
public class ExamStrategyAsset extends PageAsset implements Syncable {

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.ExamStrategies.CONTENT_URI;
    }
}
