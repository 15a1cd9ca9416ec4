/*
 * Lists the user's quizzes as home-screen section items. When the section is purchased, each item
 * opens the quiz in quiz or questions style. Otherwise it routes to "upgrade" with a source-type
 * entry that names the quiz id. A count subtext is then built through setupItemData from a new
 * CategoryTypeAsset.
 */
package com.qualadex.android.loader;

import android.content.Context;

import androidx.annotation.NonNull;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.model.CategoryTypeAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.UserQuizAsset;

import java.util.ArrayList;

public class HomeSectionCustomQuizLoader extends HomeSectionBaseLoader {

    public HomeSectionCustomQuizLoader(@NonNull Context context, @NonNull NavigationItemAsset navigationItemAsset) {
        super(context, navigationItemAsset);
        Debug.v();
    }

/* Protected */

    @Override
    SectionLoaderData loadSectionData(SectionLoaderData sectionLoaderData) {
        Debug.v();
        boolean isPurchased = mNavigationItemAsset.isPurchased();
        Debug.v("isPurchased: %b", isPurchased);
        Context context = getContext();
        ArrayList<UserQuizAsset> userQuizAssets = AssetHelper.loadUserQuizzesWithStates(context, false);
        for (UserQuizAsset userQuizAsset : userQuizAssets) {
            NavigationItemAsset navigationItem = new NavigationItemAsset();
            navigationItem.setId(userQuizAsset.getId());
            navigationItem.setName(userQuizAsset.getQuizName());
            if (isPurchased) {
                navigationItem.setPurchased(true);
                navigationItem.setNavigationDestination(userQuizAsset.isReviewAfterFinish() ? "internal_user_quiz_item_quiz_style" : "internal_user_quiz_item_questions_style");
                navigationItem.setResourceId(userQuizAsset.getCategoryId());
            } else {
                navigationItem.setPurchased(false);
                navigationItem.setNavigationDestination("upgrade");
                // The source-type string uses the id set on this item above, which is the quiz id.
                navigationItem.getExtraBundle().putString(context.getString(R.string.property_source_type), context.getString(R.string.property_upgrade_screen_source_home_screen_user_quiz_x, navigationItem.getId()));
            }
            sectionLoaderData.items.add(navigationItem);
        }
        int totalAvailableCount = userQuizAssets.size();
        // The subtext reads the same either way. For example, 4 quizzes when purchased give free 4
        // and paid 0, so the text is "4 ..."; when not purchased they give free 0 and paid 4, so
        // the text shows the total, also 4.
        int totalPaidCount = isPurchased ? totalAvailableCount : 0;
        int totalNotPaidCount = isPurchased ? 0 : totalAvailableCount;
        // The names come from this new CategoryTypeAsset. When they are empty, they fall back by
        // the section's destination; "custom_quiz", for example, gives quiz and quizzes.
        setupItemData(mNavigationItemAsset, new CategoryTypeAsset(), totalAvailableCount, totalPaidCount, totalNotPaidCount, true, false, false);
        // The subtext is set even with no quizzes, showing a count of 0 with the plural name.
        sectionLoaderData.subtext = mNavigationItemAsset.getExtraString();
        return sectionLoaderData;
    }
}
