/*
 * Builds the home-screen section for one category type. It looks up the category type named by the
 * navigation item's resource id and turns each of that type's topics into a navigation entry. A
 * purchased topic opens the topic itself; any other topic routes to the upgrade screen. Entries
 * are appended to the passed data, and when at least one exists the purchased and upgrade counts
 * go to the base class's setupItemData before the section's subtext is filled.
 */
package com.qualadex.android.loader;

import android.content.Context;

import androidx.annotation.NonNull;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.PurchaseOrderHelper;
import com.qualadex.android.R;
import com.qualadex.android.model.CategoryTypeAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.TopicAsset;

import java.util.ArrayList;

public class HomeSectionTopicsLoader extends HomeSectionBaseLoader {
    public HomeSectionTopicsLoader(@NonNull Context context, @NonNull NavigationItemAsset navigationItemAsset) {
        super(context, navigationItemAsset);
        Debug.v();
    }

    @Override
    SectionLoaderData loadSectionData(SectionLoaderData data) {
        Debug.v();

        Context context = getContext();
        CategoryTypeAsset categoryTypeAsset = AssetHelper.loadCategoryType(context.getContentResolver(), mNavigationItemAsset.getResourceId());
        Debug.v("categoryType: %s", categoryTypeAsset);
        if (categoryTypeAsset != null) {
            // Each returned topic's isPurchased result decides which branch below it takes.
            ArrayList<TopicAsset> topicAssets = AssetHelper.loadTopicsForCategoryTypeId(context, categoryTypeAsset.getId(), PurchaseOrderHelper.getPurchaseCategoryData(context));
            int purchasedCount = 0;
            int upgradeCount = 0;
            for (TopicAsset topicAsset : topicAssets) {
                // A new item is built per topic so that every entry carries its own destination,
                // extras and purchase flag.
                NavigationItemAsset navigationItemAsset = new NavigationItemAsset();

                int categoryId = topicAsset.getCategoryId();
                if (topicAsset.isPurchased()) {
                    navigationItemAsset.setNavigationDestination("topic");
                    navigationItemAsset.setResourceId(topicAsset.getId());
                    navigationItemAsset.setExtraParcelable(topicAsset);
                    navigationItemAsset.setPurchased(true);
                    // The topic's category id travels as a one-element int array alongside the
                    // topic itself.
                    navigationItemAsset.setExtraInts(new int[]{categoryId});

                    purchasedCount++;
                }
                else {
                    navigationItemAsset.setNavigationDestination("upgrade");
                    // Upgrade entries get no resource id or parcelable; they only record a source
                    // string formatted with the topic id.
                    navigationItemAsset.getExtraBundle().putString(context.getString(R.string.property_source_type), context.getString(R.string.property_upgrade_screen_source_home_screen_topic_x, topicAsset.getId()));
                    navigationItemAsset.setPurchased(false);

                    upgradeCount++;
                }

                navigationItemAsset.setName(topicAsset.getTitle());

                data.items.add(navigationItemAsset);
            }

            // Equals the number of topics processed; for example, 3 purchased and 2 locked topics
            // give 5.
            int totalCount = purchasedCount + upgradeCount;
            if (totalCount > 0) {
                // The subtext is read from the section's own item only after setupItemData has
                // run; with zero topics neither step happens and subtext keeps its incoming value.
                setupItemData(mNavigationItemAsset, categoryTypeAsset, totalCount, purchasedCount, upgradeCount, true, false, false);
                data.subtext = mNavigationItemAsset.getExtraString();
            }
        }

        return data;
    }
}
