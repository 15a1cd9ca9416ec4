package com.qualadex.android.model;

import android.net.Uri;

import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

/**
 * A study strategy page.
 */
@Api(path = "study_strategies")
public class StudyStrategyAsset extends BaseAsset implements Syncable {

    @SerializedName("title")
    private String title;

    @SerializedName("content")
    private String content;

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.StudyStrategies.CONTENT_URI;
    }
}
