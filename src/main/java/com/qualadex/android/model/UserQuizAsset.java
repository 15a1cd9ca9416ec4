package com.qualadex.android.model;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

import java.util.ArrayList;

/**
 * A custom quiz built by the user. {@link #getId()} is the local id, {@link #getQuizId()} the server's id.
 * Its questions are answered under a category id of its own (local until the server assigns one).
 */
@Api(path = "user_quizzes")
public class UserQuizAsset extends BaseState {

    @Expose
    @SerializedName("quiz_name")
    private String quizName;

    /**
     * A local id until the server assigns one; the quiz's answers are stored under it.
     */
    @Expose
    @SerializedName("category_id")
    private int categoryId;

    /**
     * May be null after loading; read it through getFlashcardIds, which returns an empty array
     * instead.
     */
    @Expose
    @SerializedName("flashcard_ids")
    private int[] flashcardIds;

    @Expose
    @SerializedName("review_after_finish")
    private boolean reviewAfterFinish;

    /** Joined from the user's category_states row of the quiz category. */
    @SerializedName("category_state_status_id")
    private transient int categoryStateStatusId;

    /**
     * Also joined from the category_states row. It is transient, so Gson leaves it out unless
     * configured otherwise.
     */
    @SerializedName("category_state_number")
    private transient int categoryStateNumber;

    /** Filled by AssetHelper.loadUserQuizWithFlashcards, in flashcard_ids order. */
    private transient ArrayList<FlashcardAsset> flashcardAssets;

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.UserQuiz.CONTENT_URI;
    }

    /**
     * Returns the inherited id field, the server's id; the class doc gives getId() as the local
     * one.
     */
    public int getQuizId() {
        return id;
    }

    public String getQuizName() {
        return quizName;
    }

    public void setQuizName(String quizName) {
        this.quizName = quizName;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    @NonNull
    public int[] getFlashcardIds() {
        // When unset, every call returns a new empty array, so writing into it changes nothing on
        // the quiz.
        return flashcardIds != null ? flashcardIds : new int[0];
    }

    public void setFlashcardIds(int[] flashcardIds) {
        this.flashcardIds = flashcardIds;
    }

    public boolean isReviewAfterFinish() {
        return reviewAfterFinish;
    }

    public void setReviewAfterFinish(boolean reviewAfterFinish) {
        this.reviewAfterFinish = reviewAfterFinish;
    }

    public int getCategoryStateStatusId() {
        return categoryStateStatusId;
    }

    public int getCategoryStateNumber() {
        return categoryStateNumber;
    }

    @NonNull
    public ArrayList<FlashcardAsset> getFlashcardAssets() {
        // The list is created once and kept, so additions stay on the quiz; setting null resets
        // it.
        if (flashcardAssets == null) {
            flashcardAssets = new ArrayList<>();
        }
        return flashcardAssets;
    }

    public void setFlashcardAssets(ArrayList<FlashcardAsset> flashcardAssets) {
        this.flashcardAssets = flashcardAssets;
    }
}
