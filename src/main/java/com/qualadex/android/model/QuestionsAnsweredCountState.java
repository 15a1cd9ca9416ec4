package com.qualadex.android.model;

import android.net.Uri;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

/**
 * Number of questions the user answered on a day (one row per user and date).
 */
@Api(path = "questions_answered_count_states")
public class QuestionsAnsweredCountState extends BaseState {

    /**
     * With the user, the date identifies the row, so a day has one count.
     */
    @Expose
    @SerializedName("date")
    private String date;

    @Expose
    @SerializedName("count")
    private int count;

    /**
     * Per-day counts are stored in their own table; UserStats carries them from the server.
     */
    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.QuestionsAnsweredCountStates.CONTENT_URI;
    }
}
