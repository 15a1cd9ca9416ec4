package com.qualadex.android.model;

import android.net.Uri;

import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

/**
 * An exam strategy page.
 */
@Api(path = "exam_strategies")
public class ExamStrategyAsset extends BaseAsset implements Syncable {

    @SerializedName("title")
    private String title;

    @SerializedName("content")
    private String content;

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.ExamStrategies.CONTENT_URI;
    }
}
