/*
 * Maps a user's quiz progress in one category between JSON and the local database. The @Expose
 * fields go under their snake_case names, and getDatabaseUri names the CategoryStates table for
 * the shared storage code. CategoryInfo.getCategoryState builds one from columns joined onto a
 * category row, filling id, category, status, longest streak and number through the setters below.
 */
package com.qualadex.android.model;

import android.net.Uri;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

/**
 * A user's quiz progress in a category (one row per user and category).
 */
@Api(path = "category_states")
public class CategoryState extends BaseState {

    /**
     * Id of the category this progress belongs to; CategoryInfo sets it from the category's own
     * id.
     */
    @Expose
    @SerializedName("category_id")
    private int categoryId;

    /**
     * One of the ids held by CategoryStatus (not started, in progress, completed). Those ids are
     * read from the synced statuses table, not fixed.
     */
    @Expose
    @SerializedName("category_status_id")
    private int categoryStatusId;

    @Expose
    @SerializedName("longest_streak")
    private int longestStreak;

    /** Number of questions answered in the current session (the resume index). */
    @Expose
    @SerializedName("number")
    private int number;

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.CategoryStates.CONTENT_URI;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public int getCategoryStatusId() {
        return categoryStatusId;
    }

    public void setCategoryStatusId(int categoryStatusId) {
        this.categoryStatusId = categoryStatusId;
    }

    public int getLongestStreak() {
        return longestStreak;
    }

    public void setLongestStreak(int longestStreak) {
        this.longestStreak = longestStreak;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }
}
