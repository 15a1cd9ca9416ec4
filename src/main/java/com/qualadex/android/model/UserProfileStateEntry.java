package com.qualadex.android.model;

import android.net.Uri;

import com.google.gson.annotations.SerializedName;
import com.qualadex.android.provider.DatabaseContract;

/**
 * One key/value of the user profile (one row per user and key); uploaded as UserProfileState.
 */
public class UserProfileStateEntry extends BaseState {

    /**
     * Entries are not uploaded one by one. They go up together as the user_profile map of
     * StatesHolder.
     */
    @SerializedName("key")
    private String key;

    @SerializedName("value")
    private String value;

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.UserProfileStateEntries.CONTENT_URI;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
