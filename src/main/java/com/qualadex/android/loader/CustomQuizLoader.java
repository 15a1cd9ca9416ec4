/*
 * Builds the navigation list of the user's own quizzes on a background thread. Each UserQuizAsset
 * becomes a NavigationItemAsset. Whether it opens the quiz or routes to "upgrade" depends only on
 * the purchase flag of the parent item passed to the constructor. For every quiz, two aggregate
 * queries on the flashcard-state provider supply a correct-answer count and a total time.
 * QuizUtils turns these into the status text that is stored as the item's extra string.
 */
package com.qualadex.android.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.loader.content.AsyncTaskLoader;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.QuizUtils;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.UserQuizAsset;
import com.qualadex.android.provider.DatabaseContract;

import java.util.ArrayList;

public class CustomQuizLoader extends AsyncTaskLoader<ArrayList<NavigationItemAsset>> {

    private NavigationItemAsset mNavigationItemAsset;

    public CustomQuizLoader(@NonNull Context context, @NonNull NavigationItemAsset navigationItemAsset) {
        super(context);
        Debug.v();
        mNavigationItemAsset = navigationItemAsset;
    }

/* Protected */

    @Override
    protected void onStartLoading() {
        // forceLoad runs on every start and no result is kept, so each start reruns every query.
        forceLoad();
    }

/* Public */

    @Override
    public ArrayList<NavigationItemAsset> loadInBackground() {
        Debug.v();
        Context context = getContext();
        ArrayList<NavigationItemAsset> navigationItems = new ArrayList<>();
        // The flag is read once from the parent item, so all quizzes in the list are either
        // unlocked together or routed to "upgrade" together.
        boolean isPurchased = mNavigationItemAsset.isPurchased();
        ArrayList<UserQuizAsset> userQuizAssets = AssetHelper.loadUserQuizzesWithStates(context, true);
        for (UserQuizAsset userQuizAsset : userQuizAssets) {
            NavigationItemAsset navigationItem = new NavigationItemAsset();
            navigationItem.setId(userQuizAsset.getId());
            navigationItem.setName(userQuizAsset.getQuizName());
            if (isPurchased) {
                navigationItem.setPurchased(true);
                // Quizzes marked review-after-finish open in the quiz style; all others open in
                // the questions style.
                navigationItem.setNavigationDestination(userQuizAsset.isReviewAfterFinish() ? "internal_user_quiz_item_quiz_style" : "internal_user_quiz_item_questions_style");
                navigationItem.setResourceId(userQuizAsset.getCategoryId());
                // Only unlocked items get a resource id and the flashcard ids. Locked items carry
                // a name, an id, a destination and the status text.
                navigationItem.setExtraInts(userQuizAsset.getFlashcardIds());
            } else {
                navigationItem.setPurchased(false);
                navigationItem.setNavigationDestination("upgrade");
            }
            // Both counts are queried for locked quizzes too, so every quiz costs two provider
            // queries.
            int correctAnswerCount = getCorrectAnswerCount(userQuizAsset.getCategoryId());
            int totalTime = getTotalTime(userQuizAsset.getCategoryId());
            // The question total is the length of the quiz's flashcard id array, not a row count
            // from the provider.
            String quizStatusText = QuizUtils.getQuizStatusText(context, userQuizAsset.getCategoryStateStatusId(), userQuizAsset.getCategoryStateNumber(), userQuizAsset.getFlashcardIds().length, correctAnswerCount, totalTime);
            navigationItem.setExtraString(quizStatusText);
            navigationItems.add(navigationItem);
        }
        return navigationItems;
    }

/* Private */

    private int getCorrectAnswerCount(int categoryId) {
        // Counts flashcard-state rows for the category whose correct column matches "1". The
        // result stays 0 when the provider returns no cursor or the cursor has no first row.
        int correctAnswerCount = 0;
        ContentResolver contentResolver = getContext().getContentResolver();
        String[] projection = new String[]{"count(*)"};
        String where = "category_id=? AND correct=?";
        String[] whereArgs = new String[]{String.valueOf(categoryId), "1"};
        Cursor cursor = contentResolver.query(DatabaseContract.FlashcardStates.CONTENT_URI, projection, where, whereArgs, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                correctAnswerCount = cursor.getInt(0);
            }
            cursor.close();
        }
        return correctAnswerCount;
    }

    /**
     * Sums time_in_seconds over the category's flashcard-state rows. The result stays 0 when the
     * provider returns no cursor or no row. getInt narrows the sum to an int.
     */
    private int getTotalTime(int categoryId) {
        int totalTime = 0;
        ContentResolver contentResolver = getContext().getContentResolver();
        String[] projection = new String[]{"sum(time_in_seconds)"};
        String where = "category_id=?";
        String[] whereArgs = new String[]{String.valueOf(categoryId)};
        Cursor cursor = contentResolver.query(DatabaseContract.FlashcardStates.CONTENT_URI, projection, where, whereArgs, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                totalTime = cursor.getInt(0);
            }
            cursor.close();
        }
        return totalTime;
    }
}
