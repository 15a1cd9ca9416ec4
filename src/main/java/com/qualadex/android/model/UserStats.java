package com.qualadex.android.model;

import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;

import java.util.ArrayList;

/**
 * The user's statistics as the server sends them.
 */
@Api(path = "user_stats")
public class UserStats implements Asset {

    /**
     * Per-day answer counts; null when the response has no such key.
     */
    @SerializedName("questions_answered_count_states")
    public ArrayList<QuestionsAnsweredCountState> questionsAnsweredCountStates;
}
