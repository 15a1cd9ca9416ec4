/*
 * Lists every mnemonic of one category type as its own navigation item, read straight from the
 * category–mnemonic table in number-then-title order. Each row is judged by its category id
 * against the purchase data: purchased categories give an item that opens the mnemonic, available
 * ones give an upgrade item, and rows in neither are skipped. After the scan, the purchased and
 * available counts set the section subtext, and every item receives the ids of all purchased
 * mnemonics.
 */
package com.qualadex.android.loader;

import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;

import com.google.common.primitives.Ints;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.PurchaseOrderHelper;
import com.qualadex.android.R;
import com.qualadex.android.model.Asset;
import com.qualadex.android.model.CategoryTypeAsset;
import com.qualadex.android.model.MnemonicAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.provider.DatabaseContract;

import java.util.ArrayList;

/**
 * Loads the mnemonics of a category type as a list of {@link NavigationItemAsset}.
 */
public class HomeSectionMnemonicsLoader extends HomeSectionBaseLoader {

    /**
     * Creates a loader for the given navigation item.
     *
     * @param context             the context
     * @param navigationItemAsset the item asset
     */
    public HomeSectionMnemonicsLoader(@NonNull Context context, @NonNull NavigationItemAsset navigationItemAsset) {
        super(context, navigationItemAsset);
        Debug.v();
    }

    /**
     * Returns data with one item per listed mnemonic in cursor order, without a purchased-first
     * reordering. If the category type cannot be loaded, data is returned unchanged.
     */
    @Override
    SectionLoaderData loadSectionData(SectionLoaderData data) {
        Debug.v();
        Context context = getContext();
        CategoryTypeAsset categoryType = AssetHelper.loadCategoryType(context.getContentResolver(), mNavigationItemAsset.getResourceId());
        Debug.v("categoryType: %s", categoryType);
        if (categoryType != null) {
            PurchaseOrderHelper.Data purchaseData = PurchaseOrderHelper.getPurchaseCategoryData(context);
            // Load the mnemonics of the category type directly.
            ArrayList<Integer> mnemonicIds = new ArrayList<>();
            int total = 0, purchased = 0, remaining = 0;
            Cursor cursor = context.getContentResolver().query(DatabaseContract.CategoriesMnemonics.CONTENT_URI,
                    MnemonicAsset.PROJECTION_FTS,
                    "category_type_id=?",
                    new String[] {String.valueOf(categoryType.getId())},
                    "mnemonics.number, mnemonics.title COLLATE NOCASE");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    MnemonicAsset mnemonic = new MnemonicAsset(cursor);
                    NavigationItemAsset navigationItemAsset = null;
                    if (purchaseData.purchasedCategoryIds.contains(mnemonic.getCategoryId())) {
                        navigationItemAsset = new NavigationItemAsset();
                        navigationItemAsset.setNavigationDestination("internal_mnemonic_viewpager");
                        navigationItemAsset.setResourceId(mnemonic.getId());
                        navigationItemAsset.setPurchased(true);
                        // Only purchased mnemonic ids are collected, in display order. They become
                        // the shared extra ints set on the items below.
                        mnemonicIds.add(mnemonic.getId());
                        purchased++;
                    } else if (purchaseData.availableCategoryIds.contains(mnemonic.getCategoryId())) {
                        navigationItemAsset = new NavigationItemAsset();
                        navigationItemAsset.setNavigationDestination("upgrade");
                        // The upgrade source string names the mnemonic id.
                        navigationItemAsset.getExtraBundle().putString(context.getString(R.string.property_source_type), context.getString(R.string.property_upgrade_screen_source_home_screen_mnemonic_x, mnemonic.getId()));
                        navigationItemAsset.setPurchased(false);
                        remaining++;
                    }
                    if (navigationItemAsset != null) {
                        navigationItemAsset.setName(mnemonic.getTitle());
                        data.items.add(navigationItemAsset);
                    }
                }
                cursor.close();
            }
            total = purchased + remaining;
            // With nothing purchased or available, no items were added and the subtext stays
            // unset.
            if (total > 0) {
                setupItemData(mNavigationItemAsset, categoryType, total, purchased, remaining, true, false, false);
                data.subtext = mNavigationItemAsset.getExtraString();
                for (Asset item : data.items) {
                    NavigationItemAsset navigationItemAsset = (NavigationItemAsset) item;
                    // Every item, upgrade items included, gets the same ordered list of purchased
                    // ids, converted to a fresh int array for each item by Guava's Ints.toArray.
                    navigationItemAsset.setExtraInts(Ints.toArray(mnemonicIds));
                }
            }
        }
        return data;
    }
}
