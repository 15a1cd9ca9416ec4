package com.qualadex.android.model;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;

/**
 * Progress of a quiz session, handed with the cards to the quiz screen: the number of cards, the
 * answer counts so far, the position to resume at and the flashcard status of each card.
 */
public class ProgressMeterData {
    private final int total;
    private final int correct;
    private final int incorrect;
    private final int red;
    private final int yellow;
    private final int green;
    private final boolean completed;
    private final int[] cardStatusIds;
    /**
     * The only mutable field. It is 0 until setIndex is called, which means starting at the first
     * card.
     */
    private int index;

    /**
     * @param context       the caller's context (not retained)
     * @param total         number of cards in the session
     * @param correct       cards answered correctly so far
     * @param incorrect     cards answered incorrectly so far
     * @param red           cards rated red so far
     * @param yellow        cards rated yellow so far
     * @param green         cards rated green so far
     * @param completed     whether the session is already finished
     * @param statusId      flashcard status id of every card without an entry in {@code cardStatusIds}
     * @param cardStatusIds flashcard status id per card, in card order, or null when none is known yet
     */
    public ProgressMeterData(@NonNull Context context, int total, int correct, int incorrect, int red, int yellow, int green,
                             boolean completed, int statusId, @Nullable int[] cardStatusIds) {
        this.total = total;
        this.correct = correct;
        this.incorrect = incorrect;
        this.red = red;
        this.yellow = yellow;
        this.green = green;
        this.completed = completed;
        // A negative total gives an empty array instead of throwing NegativeArraySizeException.
        this.cardStatusIds = new int[Math.max(total, 0)];
        // Every card starts at statusId. The known statuses then overwrite the front of the array.
        Arrays.fill(this.cardStatusIds, statusId);
        if (cardStatusIds != null) {
            // At most total entries are copied. Example: total 4, statusId 1 and cardStatusIds {3,
            // 2} give {3, 2, 1, 1}. With six entries, only the first four are kept.
            System.arraycopy(cardStatusIds, 0, this.cardStatusIds, 0, Math.min(cardStatusIds.length, this.cardStatusIds.length));
        }
    }

    /** Sets the position of the card to show first, i.e. the number of cards already answered. */
    public void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public int getTotal() {
        return total;
    }

    public int getCorrect() {
        return correct;
    }

    public int getIncorrect() {
        return incorrect;
    }

    public int getRed() {
        return red;
    }

    public int getYellow() {
        return yellow;
    }

    public int getGreen() {
        return green;
    }

    public boolean isCompleted() {
        return completed;
    }

    /** The flashcard status id of each card, in card order; never null. */
    public int[] getCardStatusIds() {
        // Returns the internal array itself, so writes by the caller change this object.
        return cardStatusIds;
    }

    @NonNull
    @Override
    public String toString() {
        return "ProgressMeterData{total=" + total + ", index=" + index + ", correct=" + correct + ", incorrect=" + incorrect
                + ", red=" + red + ", yellow=" + yellow + ", green=" + green + ", completed=" + completed + "}";
    }
}
