/*
 * Runs CategoriesLoader and CustomQuizBuilderLoader directly through loadInBackground on the
 * content that LoaderTestContent seeds, and compares each result list through describe as one
 * string, along with the holder's totals. The tiered test calls setUp with tiered pricing, after
 * which CategoriesSection headers for the Plus and Pro tiers appear between the categories.
 * describe prints a section as its title in angle brackets, and a category either with its
 * statistics or with its subcategories in nested form.
 */
package com.qualadex.android.loader;

import static org.junit.Assert.assertEquals;

import com.qualadex.android.model.CategoriesSection;
import com.qualadex.android.model.CategoryInfo;
import com.qualadex.android.model.CategoryInfoHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** CategoriesLoader and CustomQuizBuilderLoader on the shared content set, purchased categories first. */
@RunWith(RobolectricTestRunner.class)
public class CategoriesLoaderTest extends LoaderTestContent {

    @Test
    public void quizCategoriesCountQuizzesAndAnswersWithUnpurchasedLast() {
        // loadInBackground runs synchronously on the test thread, so its result can be checked at
        // once.
        CategoryInfoHolder holder = new CategoriesLoader(mContext, item("quiz_categories", 1, 0, true), false).loadInBackground();
        // name purchased quizTotal/quizFreeTotal red/yellow/green correct/incorrect unanswered time
        assertEquals("[Bladder true 2/2 1/1/1 1/1 1 50, Skin true 1/1 0/0/1 1/0 0 5, Bowel false 1/0 0/0/0 0/0 2 0,"
                + " Wound false 1/0 0/0/0 0/0 0 0]", describe(holder.categoryInfoList, true));
        // The quiz total is 2 + 1 + 1 + 1 = 5 across the four categories.
        assertEquals(5, holder.quizTotal);
        assertEquals(1, holder.quizCompleted);
        // All time is 50 + 5 + 0 + 0 = 55, and all unanswered is 1 + 0 + 2 + 0 = 3.
        assertEquals(55, holder.allTime);
        assertEquals(3, holder.allUnansweredTotal);
        assertEquals(2, holder.categoryInfoList.get(0).longestStreak);
        CategoryInfo bowel = holder.categoryInfoList.get(2);
        assertEquals(PLUS, bowel.getPurchaseOrder().getId());
        assertEquals("Subscription", bowel.getPurchaseOrder().getName());
    }

    @Test
    public void progressOfTieredUserHasOneSectionPerNextTier() {
        setUp(mContext, "Tiered Pricing");
        CategoryInfoHolder holder = new CategoriesLoader(mContext, item("progress", 1, 0, true), false).loadInBackground();
        // The quiz totals print as 0/0 for the progress item, while the answer counts match the
        // quiz list above.
        assertEquals("[Bladder true 0/0 1/1/1 1/1 1 50, Skin true 0/0 0/0/1 1/0 0 5, <Plus>, Bowel false 0/0 0/0/0 0/0 2 0,"
                + " <Pro>, Wound false 0/0 0/0/0 0/0 0 0]", describe(holder.categoryInfoList, true));
        assertEquals(1, holder.allSavedTotal);
        // The purchased green count is 2, one from Bladder and one from Skin; the purchased
        // unanswered count is 1, from Bladder alone.
        assertEquals(2, holder.allGreenPurchased);
        assertEquals(3, holder.allUnansweredTotal);
        assertEquals(1, holder.allUnansweredPurchased);
        assertEquals(1, holder.categoryInfoList.get(0).redPurchased);

        // The builder lists the parents with their subcategories, sorted the same way, without a section inside a tier.
        ArrayList<CategoryInfo> parents = new CustomQuizBuilderLoader(mContext, item("custom_quiz", 1, 0, true)).loadInBackground();
        assertEquals("[Bladder [Anatomy [], Disorders []], Skin [], <Plus>, Bowel [Therapy []], <Pro>, Wound []]", describe(parents, false));
        assertEquals(true, parents.get(0).subcategoryInfos.get(1).isPurchased());
    }

    /**
     * With stats set, prints name, purchased, quizTotal/quizFreeTotal, red/yellow/green,
     * correct/incorrect, unanswered and time; without it, prints the name and then its
     * subcategories, recursively.
     */
    static String describe(ArrayList<CategoryInfo> infos, boolean stats) {
        ArrayList<String> parts = new ArrayList<>();
        for (CategoryInfo c : infos) {
            parts.add(c instanceof CategoriesSection ? "<" + ((CategoriesSection) c).title + ">" : stats
                    ? c.getName() + " " + c.isPurchased() + " " + c.quizTotal + "/" + c.quizFreeTotal + " " + c.red + "/" + c.yellow
                    + "/" + c.green + " " + c.correct + "/" + c.incorrect + " " + c.unansweredTotal + " " + c.time
                    : c.getName() + " " + describe(c.subcategoryInfos, false));
        }
        return parts.toString();
    }
}
