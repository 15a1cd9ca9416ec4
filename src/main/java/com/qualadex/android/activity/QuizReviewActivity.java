/*
 * Shows the result totals of one quiz under the navigation item's name. onCreate needs that item.
 * It starts one of two loaders depending on the item's destination, and each loader's callback
 * passes a CategoryInfoHolder to showTotals. A flag tells showTotals which quiz kind it has:
 * completed quizzes and unanswered cards are listed only for a category quiz. The item is kept in
 * a field so that showTotals can fall back to a loaded category name for the title.
 */
package com.qualadex.android.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.qualadex.android.R;
import com.qualadex.android.loader.CategoriesLoader;
import com.qualadex.android.loader.CustomQuizReviewLoader;
import com.qualadex.android.model.CategoryInfoHolder;
import com.qualadex.android.model.NavigationItemAsset;

/**
 * The review of a quiz: the totals of a category quiz ("internal_quiz_review", the category id is the
 * item's resource id) from {@link CategoriesLoader}, or of a user quiz ("internal_custom_quiz_review",
 * the quiz id is the item's id) from {@link CustomQuizReviewLoader}.
 */
public class QuizReviewActivity extends BaseActivity {

    /**
     * Set in onCreate before either loader starts, so showTotals always finds it non-null.
     */
    private NavigationItemAsset mNavigationItemAsset;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiz_review);

        mNavigationItemAsset = getIntentNavigationItemAsset();
        // Without an item there is nothing to load; returning here keeps both loaders, and so
        // showTotals, from ever running.
        if (mNavigationItemAsset == null) {
            finish();
            return;
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(mNavigationItemAsset.getName());

        LoaderManager loaderManager = LoaderManager.getInstance(this);
        // Only this exact destination selects the user-quiz loader; every other destination is
        // treated as a category quiz.
        if ("internal_custom_quiz_review".equals(mNavigationItemAsset.getNavigationDestination())) {
            // The two branches use different loader ids, 0 and 1, so each one keeps its own
            // loader.
            loaderManager.initLoader(0, null, new LoaderManager.LoaderCallbacks<CustomQuizReviewLoader.LoaderData>() {
                @NonNull
                @Override
                public Loader<CustomQuizReviewLoader.LoaderData> onCreateLoader(int id, @Nullable Bundle args) {
                    return new CustomQuizReviewLoader(QuizReviewActivity.this, mNavigationItemAsset);
                }

                @Override
                public void onLoadFinished(@NonNull Loader<CustomQuizReviewLoader.LoaderData> loader, CustomQuizReviewLoader.LoaderData data) {
                    // A user quiz passes false, so its totals are only correct, incorrect and
                    // time.
                    showTotals(data.categoryInfoHolder, false);
                }

                @Override
                public void onLoaderReset(@NonNull Loader<CustomQuizReviewLoader.LoaderData> loader) {
                }
            });
        } else {
            // CategoriesLoader reads a single category from the extra int; the resource id would be
            // taken as a category type.
            NavigationItemAsset categoryItem = new NavigationItemAsset();
            categoryItem.setName(mNavigationItemAsset.getName());
            // The copy keeps the name but carries this fixed destination, whatever the launching
            // item's destination was.
            categoryItem.setNavigationDestination("internal_quiz_review");
            categoryItem.setExtraInt(mNavigationItemAsset.getResourceId());
            loaderManager.initLoader(1, null, new LoaderManager.LoaderCallbacks<CategoryInfoHolder>() {
                @NonNull
                @Override
                public Loader<CategoryInfoHolder> onCreateLoader(int id, @Nullable Bundle args) {
                    return new CategoriesLoader(QuizReviewActivity.this, categoryItem, false);
                }

                @Override
                public void onLoadFinished(@NonNull Loader<CategoryInfoHolder> loader, CategoryInfoHolder data) {
                    // A category quiz adds the completed-of-total and unanswered lines.
                    showTotals(data, true);
                }

                @Override
                public void onLoaderReset(@NonNull Loader<CategoryInfoHolder> loader) {
                }
            });
        }
    }

    private void showTotals(@NonNull CategoryInfoHolder holder, boolean categoryQuiz) {
        // An unnamed item takes the first loaded category's name as title; with an empty list the
        // title stays as it is.
        if (TextUtils.isEmpty(mNavigationItemAsset.getName()) && !holder.categoryInfoList.isEmpty()) {
            setTitle(holder.categoryInfoList.get(0).getName());
        }
        // One line per total, joined by newlines, with no newline after the final time line.
        StringBuilder totals = new StringBuilder();
        if (categoryQuiz) {
            totals.append(getString(R.string.review_quizzes_completed_x_of_y, holder.quizCompleted, holder.quizTotal)).append('\n');
        }
        totals.append(getString(R.string.review_correct_x, holder.allCorrectTotal)).append('\n');
        totals.append(getString(R.string.review_incorrect_x, holder.allIncorrectTotal)).append('\n');
        if (categoryQuiz) {
            totals.append(getString(R.string.review_unanswered_x, holder.allUnansweredTotal)).append('\n');
        }
        // formatElapsedTime reads its argument as seconds: an allTime of 3725 shows as "1:02:05".
        totals.append(getString(R.string.review_time_x, DateUtils.formatElapsedTime(holder.allTime)));
        ((TextView) findViewById(R.id.review_totals)).setText(totals);
    }
}
