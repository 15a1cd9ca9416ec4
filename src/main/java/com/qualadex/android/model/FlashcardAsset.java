package com.qualadex.android.model;

import android.net.Uri;

import androidx.annotation.Nullable;
import androidx.core.text.HtmlCompat;

import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

/**
 * A flashcard (quiz question); its answers are AnswerAssets. When loaded for a category the
 * category id and the active user's state of the card in it come as joined columns
 * (category_id; flashcard_state_id, flashcard_status_id, correct, time_in_seconds).
 */
@Api(path = "flashcards")
public class FlashcardAsset extends BaseAsset implements Syncable {

    /** HTML; may hold {@code <img>} tags. */
    @SerializedName("question")
    private String question;

    /**
     * Transient joined columns: Gson skips them, so they never come from or go into the flashcard
     * JSON.
     */
    @SerializedName("category_id")
    private transient int categoryId;

    /** Local id of the joined flashcard state, null without one. */
    @SerializedName("flashcard_state_id")
    private transient Integer flashcardStateId;

    @SerializedName("flashcard_status_id")
    private transient int flashcardStatusId;

    /**
     * Boolean rather than boolean, so an unanswered card keeps null instead of false.
     */
    @SerializedName("correct")
    private transient Boolean correct;

    @SerializedName("time_in_seconds")
    private transient int timeInSeconds;

    /**
     * Transient; false unless setPurchased is called.
     */
    private transient boolean purchased;

    public String getQuestion() {
        return question;
    }

    /** The question as plain text (its HTML rendered), as a list row names the card. */
    public String getQuestionText() {
        // String.valueOf keeps a null question from throwing, rendering it as the text "null";
        // trim drops whitespace the HTML blocks leave.
        return HtmlCompat.fromHtml(String.valueOf(question), HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim();
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public boolean isPurchased() {
        return purchased;
    }

    public void setPurchased(boolean purchased) {
        this.purchased = purchased;
    }

    /** Whether the card was answered correctly; null while unanswered. */
    @Nullable
    public Boolean getCorrect() {
        return correct;
    }

    /** The active user's state of the card in its category when it was loaded with it, else null. */
    @Nullable
    public FlashcardState getFlashcardState() {
        // A null id means no state row was joined, and the other state columns carry nothing.
        if (flashcardStateId == null) {
            return null;
        }
        // A new object on each call; changing it does not change this card.
        FlashcardState flashcardState = new FlashcardState();
        flashcardState.setId(flashcardStateId);
        flashcardState.setFlashcardId(getId());
        flashcardState.setCategoryId(categoryId);
        flashcardState.setFlashcardStatusId(flashcardStatusId);
        // Stays null for an unanswered card.
        flashcardState.setCorrect(correct);
        flashcardState.setTimeInSeconds(timeInSeconds);
        return flashcardState;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.Flashcards.CONTENT_URI;
    }
}
