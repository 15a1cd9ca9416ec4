/*
 * Loads, off the main thread, the interactive case study groupings under the navigation item's
 * resource id. Each grouping is flagged as purchased when its category id is in the set of
 * purchased category ids. The loaded list is kept in a field, so onStartLoading forces a new load
 * only while nothing has been loaded yet.
 */
package com.qualadex.android.loader;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.content.AsyncTaskLoader;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.PurchaseOrderHelper;
import com.qualadex.android.model.GroupingAsset;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.ArrayList;
import java.util.HashSet;

public class InteractiveCaseStudyListLoader extends AsyncTaskLoader<ArrayList<GroupingAsset>> {
    private NavigationItemAsset mNavigationItemAsset;
    private ArrayList<GroupingAsset> mGroupingAssets;

    public InteractiveCaseStudyListLoader(@NonNull Context context, @NonNull NavigationItemAsset navigationItemAsset) {
        super(context);
        Debug.v();

        mNavigationItemAsset = navigationItemAsset;
    }

    @Override
    protected void onStartLoading() {
        Debug.v();

        // Once a list has been stored, restarting the loader does not query again.
        if (mGroupingAssets == null) {
            forceLoad();
        }
    }

    @Nullable
    @Override
    public ArrayList<GroupingAsset> loadInBackground() {
        Debug.v();

        Context context = getContext();
        HashSet<Integer> categoryIds = PurchaseOrderHelper.getPurchaseCategoryData(context).purchasedCategoryIds;
        ArrayList<GroupingAsset> groupingAssetArrayList = AssetHelper.loadInteractiveCaseStudies(context, mNavigationItemAsset.getResourceId());
        for (GroupingAsset groupingAsset : groupingAssetArrayList) {
            // Overwrites the purchase flag on every grouping, using the purchase data fetched once
            // before the loop.
            groupingAsset.setPurchased(categoryIds.contains(groupingAsset.getCategoryId()));
        }

        mGroupingAssets = groupingAssetArrayList;

        return groupingAssetArrayList;
    }
}
