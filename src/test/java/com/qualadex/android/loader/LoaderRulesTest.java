/*
 * Calls the static helpers the loaders use, not the loaders. The quiz and purchase tests need the
 * content set, while category selections work on CategoryInfo objects in memory.
 */
package com.qualadex.android.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.qualadex.android.PurchaseOrderHelper;
import com.qualadex.android.QuizUtils;
import com.qualadex.android.model.CategoryInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/** The rules the loaders rest on: quiz status text, category selections, purchase data. */
@RunWith(RobolectricTestRunner.class)
public class LoaderRulesTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    private String status(int statusId, int progress, int viewed, int correct, long seconds) {
        return QuizUtils.getQuizStatusText(mContext, statusId, progress, viewed, correct, seconds);
    }

    @Test
    public void quizStatusText() {
        LoaderTestContent.setUp(mContext);
        assertEquals("Not started", status(0, 0, 0, 0, 0));
        assertEquals("Not started", status(1, 2, 9, 7, 125));
        // 7 correct of 9 viewed is 77.8%, shown as 78%, and 125 s is 2m 5s.
        assertEquals("SCORE - 78%   TIME - 2m 5s", status(3, 9, 9, 7, 125));
        // 3725 s is 1 h, 2 min and 5 s.
        assertEquals("SCORE - 78%   TIME - 1h 2m 5s", status(3, 9, 9, 7, 3725));
        // Status 3 with nothing viewed gives an empty text.
        assertEquals("", status(3, 0, 0, 0, 10));
        assertEquals("In progress - 3 of 10 completed", status(2, 3, 10, 0, 0));
        // An unknown status id gives an empty text.
        assertEquals("", status(99, 3, 10, 0, 0));
    }

    private static CategoryInfo info(int id, boolean purchased) {
        CategoryInfo info = new CategoryInfo();
        info.setId(id);
        info.setPurchased(purchased);
        return info;
    }

    private static List<String> selections(CategoryInfo parent, boolean topLevel, CategoryInfo... children) {
        // Passes a new ArrayList rather than the fixed-size view from Arrays.asList.
        return Arrays.asList(CategoriesLoader.buildCategoryInfoSelections(parent, new ArrayList<>(Arrays.asList(children)), topLevel));
    }

    @Test
    public void categoryInfoSelections() {
        CategoryInfo parent = info(5, true);
        // At top level the first string holds the purchased ids with the parent (5, 9), and the
        // second holds every id (5, 7, 9).
        assertEquals(List.of("categories.id IN(5,9)", "categories.id IN(5,7,9)"), selections(parent, true, info(7, false), info(9, true)));
        // Below top level the parent 5 is left out of both strings.
        assertEquals(List.of("categories.id IN(9,11)", "categories.id IN(7,9,11)"),
                selections(parent, false, info(7, false), info(9, true), info(11, true)));
        // An unpurchased parent with no children leaves the first list empty.
        assertEquals(List.of("categories.id IN()", "categories.id IN(6)"), selections(info(6, false), true));
        // Below top level with no children, both strings are empty.
        assertEquals(List.of("", ""), selections(parent, false));
    }

    private static List<String> orders(PurchaseOrderHelper.Data data) {
        return data.availableOrderAssets.stream().map(o -> o.getId() + " " + o.getName()).collect(Collectors.toList());
    }

    @Test
    public void purchaseData() {
        LoaderTestContent.setUp(mContext);
        PurchaseOrderHelper.Data data = PurchaseOrderHelper.getPurchaseCategoryData(mContext);
        // The free order is of type 2 ("Free"), so the name comes from the app's type 1.
        assertEquals("Subscription", data.purchaseOrderTypeName);
        assertEquals(Set.of(10, 11, 12, 30, 50), data.purchasedCategoryIds);
        assertEquals(List.of("2 Subscription", "3 Subscription"), orders(data));
        // These are the categories of orders 2 (20, 21, 51) and 3 (40).
        assertEquals(Set.of(20, 21, 40, 51), data.availableCategoryIds);

        // With tiered pricing the free order shares type 1, so it appears neither among the orders
        // offered nor in the available ids.
        LoaderTestContent.setUp(mContext, "Tiered Pricing");
        data = PurchaseOrderHelper.getPurchaseAttachmentData(mContext);
        assertEquals(Set.of(301, 303), data.purchasedAttachmentsIds);
        assertEquals(List.of("2 Plus", "3 Pro"), orders(data));
        assertEquals(Set.of(302), data.availableAttachmentsIds);
        // A paid Plus receipt moves 20, 21 and 51 into the purchased set and leaves only Pro.
        LoaderTestContent.receipt(mContext, LoaderTestContent.PLUS, false);
        data = PurchaseOrderHelper.getPurchaseCategoryData(mContext);
        assertEquals(Set.of(10, 11, 12, 20, 21, 30, 50, 51), data.purchasedCategoryIds);
        assertEquals(List.of("3 Pro"), orders(data));
        assertEquals(Set.of(40), data.availableCategoryIds);

        // setUp writes no receipt and deletes none, and the test expects the Plus receipt above to
        // still count; with it, no order is offered.
        LoaderTestContent.setUp(mContext);
        data = PurchaseOrderHelper.getPurchaseCategoryData(mContext);
        assertTrue(data.purchasedCategoryIds.contains(20));
        assertTrue(data.availableOrderAssets.isEmpty());
    }
}
