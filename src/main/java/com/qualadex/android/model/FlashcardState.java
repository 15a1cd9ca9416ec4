/*
 * Per-user answer state of a flashcard in one category, synced with the flashcard_states endpoint
 * and stored in the FlashcardStates table. localImageUrl and imageToUpload lack @Expose, unlike
 * the other stored fields, so a Gson that requires the annotation leaves them out. That lets them
 * stay on the device while a scratch-pad drawing waits for upload. A state is read from a Cursor,
 * built by FlashcardAsset.getFlashcardState from joined columns, or filled from a bookmarks query
 * through PROJECTION_BOOKMARKS.
 */
package com.qualadex.android.model;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

/**
 * A user's answer state of a flashcard within a category (one row per user, flashcard and category).
 */
@Api(path = "flashcard_states")
public class FlashcardState extends BaseState {

    /**
     * State columns of ProductAssociations.CONTENT_URI_TYPE_FLASHCARDS (NULL where a card has no state).
     */
    public static final String[] PROJECTION_BOOKMARKS = {
            "flashcard_states._id AS _id",
            "product_associations.asset_id AS flashcard_id",
            "categories.id AS category_id",
            "flashcard_states.flashcard_status_id AS flashcard_status_id",
            "flashcard_states.correct AS correct",
            "flashcard_states.time_in_seconds AS time_in_seconds",
            "flashcard_states.bookmarked AS bookmarked"
    };

    @Expose
    @SerializedName("flashcard_id")
    private int flashcardId;

    /**
     * Together with the user and flashcard, forms the row's identity: the same card keeps a
     * separate state in each category it appears in.
     */
    @Expose
    @SerializedName("category_id")
    private int categoryId;

    /**
     * One of the ids in FlashcardStatus (unanswered, red, yellow, green), which are looked up from
     * the synced statuses table.
     */
    @Expose
    @SerializedName("flashcard_status_id")
    private int flashcardStatusId;

    /** True/false once answered, null while unanswered. */
    @Expose
    @SerializedName("correct")
    private Boolean correct;

    @Expose
    @SerializedName("time_in_seconds")
    private int timeInSeconds;

    /**
     * Also returned by PROJECTION_BOOKMARKS; for a card with no state row the column is NULL.
     */
    @Expose
    @SerializedName("bookmarked")
    private boolean bookmarked;

    /** Remote drawing (scratch pad) url. */
    @Expose
    @SerializedName("image_url")
    private String imageUrl;

    /** Drawing saved on the device. */
    @SerializedName("local_image_url")
    private String localImageUrl;

    /** 1 while the local drawing still has to be uploaded. */
    @SerializedName("image_to_upload")
    private boolean imageToUpload;

    /** The drawing as a data URI, set just before an upload. */
    @Expose
    @SerializedName("scratch_pad_image")
    private String scratchPadImage;

    /**
     * Used by FlashcardAsset.getFlashcardState, which then fills the fields through the setters.
     */
    public FlashcardState() {
    }

    /**
     * Leaves reading the row's columns to BaseState's cursor constructor.
     */
    public FlashcardState(@NonNull Cursor cursor) {
        super(cursor);
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.FlashcardStates.CONTENT_URI;
    }

    public void setFlashcardId(int flashcardId) {
        this.flashcardId = flashcardId;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public int getFlashcardStatusId() {
        return flashcardStatusId;
    }

    public void setFlashcardStatusId(int flashcardStatusId) {
        this.flashcardStatusId = flashcardStatusId;
    }

    @Nullable
    public Boolean getCorrect() {
        return correct;
    }

    public void setCorrect(@Nullable Boolean correct) {
        this.correct = correct;
    }

    public int getTimeInSeconds() {
        return timeInSeconds;
    }

    public void setTimeInSeconds(int timeInSeconds) {
        this.timeInSeconds = timeInSeconds;
    }

    public boolean getBookmarked() {
        return bookmarked;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getLocalImageUrl() {
        return localImageUrl;
    }

    /**
     * Needs both the flag and a non-empty local path. For example, the flag set with a null or ""
     * path gives false, so no upload is tried without a file.
     */
    public boolean hasImageToUpload() {
        return imageToUpload && !TextUtils.isEmpty(localImageUrl);
    }

    /**
     * Fills the exposed field for the request; nothing in this class clears it afterwards.
     */
    public void setScratchPadImage(String scratchPadImage) {
        this.scratchPadImage = scratchPadImage;
    }
}
