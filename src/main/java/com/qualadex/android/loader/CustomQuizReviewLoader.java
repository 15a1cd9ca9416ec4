/*
 * Loads one user quiz, named by the navigation item's id, together with its flashcards and their
 * states. It tallies correct answers and answer time over those states. The flashcards and a
 * one-entry category summary are packed into LoaderData. The result is kept in mLoaderData, so
 * onStartLoading starts a load only while that field is still null. If the quiz cannot be loaded,
 * an empty LoaderData is returned.
 */
package com.qualadex.android.loader;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.loader.content.AsyncTaskLoader;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.model.CategoryInfo;
import com.qualadex.android.model.CategoryInfoHolder;
import com.qualadex.android.model.CategoryState;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.FlashcardState;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.UserQuizAsset;

import java.util.ArrayList;

public class CustomQuizReviewLoader extends AsyncTaskLoader<CustomQuizReviewLoader.LoaderData> {

    /**
     * Both fields start as empty, non-null objects, so a consumer gets an empty list and holder
     * when no quiz is found.
     */
    public class LoaderData {
        public ArrayList<FlashcardAsset> flashcardAssets = new ArrayList<>();
        public CategoryInfoHolder categoryInfoHolder = new CategoryInfoHolder();
    }

    private NavigationItemAsset mNavigationItemAsset;
    private LoaderData mLoaderData;

    public CustomQuizReviewLoader(@NonNull Context context, @NonNull NavigationItemAsset navigationItemAsset) {
        super(context);
        Debug.v("navigationItemAsset: %s", navigationItemAsset);
        mNavigationItemAsset = navigationItemAsset;
    }

/* Protected */

    @Override
    protected void onStartLoading() {
        // After one load has run, later starts do not query again.
        if (mLoaderData == null) {
            forceLoad();
        }
    }

/* Public */

    @Override
    public LoaderData loadInBackground() {
        Debug.v();
        Context context = getContext();
        // A new LoaderData is assigned before the lookup, so the cache becomes non-null even when
        // the quiz is missing.
        mLoaderData = new LoaderData();
        UserQuizAsset userQuizAsset = AssetHelper.loadUserQuizWithFlashcards(context, mNavigationItemAsset.getId(), true);
        if (userQuizAsset != null) {
            int correctCount = 0;
            int time = 0;
            ArrayList<FlashcardAsset> flashcardAssets = userQuizAsset.getFlashcardAssets();
            for (FlashcardAsset flashcardAsset : flashcardAssets) {
                FlashcardState flashcardState = flashcardAsset.getFlashcardState();
                // A card with no state adds neither a correct answer nor time, but it still counts
                // toward the incorrect total below.
                if (flashcardState != null) {
                    // The correct value is boxed, and null is treated the same as false.
                    if (flashcardState.getCorrect() != null && flashcardState.getCorrect()) {
                        correctCount++;
                    }
                    time += flashcardState.getTimeInSeconds();
                }
            }
            mLoaderData.flashcardAssets = userQuizAsset.getFlashcardAssets();
            CategoryState categoryState = AssetHelper.loadCategoryState(context.getContentResolver(), userQuizAsset.getCategoryId());
            CategoryInfo categoryInfo = new CategoryInfo();
            categoryInfo.setName(mNavigationItemAsset.getName());
            // The longest streak falls back to 0 when the category has no stored state.
            categoryInfo.longestStreak = categoryState != null ? categoryState.getLongestStreak() : 0;
            mLoaderData.categoryInfoHolder.categoryInfoList.add(categoryInfo);
            mLoaderData.categoryInfoHolder.allCorrectTotal = correctCount;
            // Incorrect means "not counted correct". For example, 10 flashcards with 6 correct
            // give 4 incorrect, and that 4 includes unanswered cards.
            mLoaderData.categoryInfoHolder.allIncorrectTotal = mLoaderData.flashcardAssets.size() - correctCount;
            mLoaderData.categoryInfoHolder.allTime = time;
        }
        return mLoaderData;
    }
}
