/*
 * Runs the bottom navigation, navigation group and launcher shortcut code on the content set
 * LoaderTestContent writes before each test, with receipts added to change what is owned.
 */
package com.qualadex.android.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import com.qualadex.android.ShortcutsHelper;
import com.qualadex.android.model.NavigationItemAsset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The bottom navigation, a navigation group with its counts, and the launcher shortcuts. */
@RunWith(RobolectricTestRunner.class)
public class NavigationLoadersTest extends LoaderTestContent {

    @Test
    public void bottomNavigationShowsOwnedItemsAndHidesUpgradeFromPaidSubscribers() {
        // Only the free items 101-103 are shown.
        assertEquals("[101, 102, 103]", bottomNavigation());
        receipt(mContext, PLUS, true);
        // A trial Plus receipt adds 104 but keeps Upgrade (103).
        assertEquals("a trial keeps the upgrade item", "[101, 102, 103, 104]", bottomNavigation());
        receipt(mContext, PLUS, false);
        // A paid Plus receipt drops 103.
        assertEquals("[101, 102, 104]", bottomNavigation());
    }

    @Test
    public void navigationItemsCarryOwnershipAndCountsAndRefreshOnlyOnChange() {
        NavigationItemLoader loader = new NavigationItemLoader(mContext, 1);
        NavigationItemLoader.Data data = loader.loadInBackground();
        assertTrue(data.refreshViews);
        // Counts read as purchased/total. Items with resource_id 1 count the 7 cards of that
        // category type, 5 of them free; 104 is counted although it is not owned.
        assertEquals("[101:0/0, 102:5/7, 103:0/0, 104:5/7]", counts(data.navigationItemAssets));
        assertEquals("[Home home 0, Cards flashcard_categories 1, Upgrade upgrade 0, Progress progress 1 !]",
                items(data.navigationItemAssets));
        ArrayList<NavigationItemAsset> first = data.navigationItemAssets;
        // A second load with nothing changed reports no refresh.
        assertFalse(loader.loadInBackground().refreshViews);
        // data is the first result, and its list is still the same object after the second load.
        assertSame(first, data.navigationItemAssets);
        receipt(mContext, PLUS, false);
        assertTrue(loader.loadInBackground().refreshViews);
        // The first Data, read after the receipt, shows 104 at 7/7, since cards 5 and 6 in
        // category 21 are now owned.
        assertEquals("[104:7/7]", counts(data.navigationItemAssets.subList(3, 4)));
    }

    @Test
    public void shortcutsAreTheItemsOfTheShortcutsGroup() {
        ShortcutsHelper.updateShortcuts(mContext);
        ArrayList<String> shortcuts = new ArrayList<>();
        for (ShortcutInfo info : mContext.getSystemService(ShortcutManager.class).getDynamicShortcuts()) {
            assertEquals(ShortcutsHelper.ACTION, info.getIntent().getAction());
            // Each entry is rank, id, label and the destination query parameter of the intent.
            shortcuts.add(info.getRank() + " " + info.getId() + " " + info.getShortLabel() + " " + info.getIntent().getData().getQueryParameter("destination"));
        }
        // Sorts the strings, which start with the rank, so the order of getDynamicShortcuts does
        // not matter.
        shortcuts.sort(null);
        // Ranks follow the item positions: 112 is at position 1 and 111 at position 2.
        assertEquals("[1 112 Quizzes quiz_categories, 2 111 Search search]", shortcuts.toString());
    }

    private static String counts(List<NavigationItemAsset> items) {
        ArrayList<String> counts = new ArrayList<>();
        for (NavigationItemAsset item : items) {
            counts.add(item.getId() + ":" + item.getPurchasedCount() + "/" + item.getCount());
        }
        return counts.toString();
    }

    private String bottomNavigation() {
        // The key set is read as item ids.
        return new BottomNavigationLoader(mContext, null).loadInBackground().keySet().toString();
    }
}
