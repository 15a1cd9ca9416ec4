/*
 * Builds the resume screen's data for the category saved for resuming: its breadcrumb title,
 * whether it is locked, per-status and correct/incorrect tallies over its flashcards, and a
 * shuffled deck of the cards not yet answered. Each time the loader starts, loadInBackground runs
 * again off the main thread and returns a fresh ResumeData. When no resume category is stored, the
 * result has a null category and title, zero counts and an empty deck.
 */
package com.qualadex.android.loader;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.content.AsyncTaskLoader;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.PurchaseOrderHelper;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.FlashcardState;
import com.qualadex.android.model.FlashcardStatus;

import java.util.ArrayList;
import java.util.Collections;

public class ResumeLoader extends AsyncTaskLoader<ResumeLoader.ResumeData> {

    /**
     * Result object filled in a single pass over the category's flashcards; every count starts at
     * zero and flashcardAssets starts empty, so a null category yields an all-zero result.
     */
    public static class ResumeData {
        public CategoryAsset categoryAsset;
        public String title;
        public boolean locked;
        public int total;
        public int totalAnswered;
        public int green;
        public int yellow;
        public int red;
        public int correct;
        public int incorrect;
        public ArrayList<FlashcardAsset> flashcardAssets = new ArrayList<>();

        @NonNull
        @Override
        public String toString() {
            return "total: " + total + ", totalAnswered: " + totalAnswered
                    + ", green: " + green + ", yellow: " + yellow + ", red: " + red
                    + ", correct: " + correct + ", incorrect: " + incorrect;
        }
    }

    /**
     * The bundle is only logged; no argument changes what is loaded.
     */
    public ResumeLoader(@NonNull Context context, @Nullable Bundle args) {
        super(context);

        Debug.v("args: %s", args);
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();

        Debug.v();

        // Starts a new background load on every start, with no cached result, so returning to the
        // screen always recounts.
        forceLoad();
    }

    @Override
    public ResumeData loadInBackground() {
        Debug.v();

        Context context = getContext();
        ResumeData resumeData = new ResumeData();

        resumeData.categoryAsset = AssetHelper.loadCategoryResume(context);
        Debug.v("categoryAsset: %s", resumeData.categoryAsset);

        // A separate variable is walked up the parent chain so resumeData.categoryAsset keeps the
        // resume category itself for the lock check and the flashcard query below.
        CategoryAsset categoryAsset = resumeData.categoryAsset;
        if (categoryAsset != null) {
            StringBuilder title = new StringBuilder(categoryAsset.getName());
            // Prepends each ancestor until a root (parent id 0) is reached or a parent fails to
            // load; for example "Cardiology" under "Medicine", whose parent id is 0, gives
            // "Medicine > Cardiology".
            while (categoryAsset.getParentCategoryId() != 0) {
                categoryAsset = AssetHelper.loadCategory(context.getContentResolver(),
                        categoryAsset.getParentCategoryId(), false, false);
                if (categoryAsset == null) {
                    break;
                }
                title.insert(0, categoryAsset.getName() + " > ");
            }
            resumeData.title = title.toString();
            // Locked when the resume category's own id is absent from the purchased category ids;
            // purchased ancestors do not unlock it.
            resumeData.locked = !PurchaseOrderHelper.getPurchaseCategoryData(context)
                    .purchasedCategoryIds.contains(resumeData.categoryAsset.getId());


            FlashcardStatus flashcardStatus = FlashcardStatus.getInstance(context);

            FlashcardAsset flashcardAsset;
            FlashcardState flashcardState;
            int flashcardStatusId;
            boolean answered;
            ArrayList<FlashcardAsset> flashcardAssets = AssetHelper.loadFlashcards(context,
                    resumeData.categoryAsset.getId(), true);
            for (int i = 0, size = flashcardAssets.size(); i < size; i++) {
                flashcardAsset = flashcardAssets.get(i);
                flashcardState = flashcardAsset.getFlashcardState();
                answered = false;
                if (flashcardState != null) {
                    flashcardStatusId = flashcardState.getFlashcardStatusId();

                    // A status id matching none of the three configured ids adds to no colour
                    // count, so green + yellow + red can be less than total.
                    if (flashcardStatus.green == flashcardStatusId) {
                        resumeData.green++;
                    } else if (flashcardStatus.yellow == flashcardStatusId) {
                        resumeData.yellow++;
                    } else if (flashcardStatus.red == flashcardStatusId) {
                        resumeData.red++;
                    }

                    // A card counts as answered only when its state records correct or incorrect;
                    // cards without a state are always unanswered.
                    if (flashcardState.getCorrect() != null) {
                        answered = true;
                        if (flashcardState.getCorrect()) {
                            resumeData.correct++;
                        } else {
                            resumeData.incorrect++;
                        }
                    }
                }

                // set total
                resumeData.total++;

                // add flashcard to deck if not answered, otherwise set total answered
                if (answered) {
                    resumeData.totalAnswered++;
                } else {
                    resumeData.flashcardAssets.add(flashcardAsset);
                }
            }
            Collections.shuffle(resumeData.flashcardAssets);
        }

        Debug.v("resumeData: %s", resumeData);

        return resumeData;
    }
}
