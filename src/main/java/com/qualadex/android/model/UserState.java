/*
 * Maps a user-level state to the UserStates table; its longest_streak is @Expose, so it is written
 * when a list of these goes up in StatesHolder.user_states.
 */
package com.qualadex.android.model;

import android.net.Uri;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

/**
 * A user-level state entry (the longest streak reached); rows are appended.
 */
@Api(path = "user_states")
public class UserState extends BaseState {

    @Expose
    @SerializedName("longest_streak")
    private int longestStreak;

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.UserStates.CONTENT_URI;
    }

    /**
     * There is no setter, so this value comes only from deserialization.
     */
    public int getLongestStreak() {
        return longestStreak;
    }
}
