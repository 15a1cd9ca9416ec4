package com.qualadex.android.model;

import android.net.Uri;

import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

/**
 * A flashcard status (e.g. unanswered, red, yellow, green); read by FlashcardStatus.
 */
@Api(path = "flashcard_statuses")
public class FlashcardStatusAsset extends BaseAsset implements Syncable {

    @SerializedName("name")
    private String name;

    public String getName() {
        return name;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.FlashcardStatuses.CONTENT_URI;
    }
}
