/*
 * Loads, in the background, the top-level categories for a custom quiz builder with their direct
 * subcategories, then sorts them and adds sections using the purchase data. Category types come
 * from the navigation item's resource id, or from the flashcard destinations when it has none. The
 * list is kept, so onStartLoading starts a load only once.
 */
package com.qualadex.android.loader;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.loader.content.AsyncTaskLoader;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.PurchaseOrderHelper;
import com.qualadex.android.model.CategoryInfo;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.ArrayList;
import java.util.HashSet;

public class CustomQuizBuilderLoader extends AsyncTaskLoader<ArrayList<CategoryInfo>>
{
    /**
     * Result of the last load; while it is non-null, onStartLoading does not load again.
     */
    private ArrayList<CategoryInfo> mCategoryInfos;

    private NavigationItemAsset mNavigationItemAsset;

    public CustomQuizBuilderLoader(@NonNull Context context, @NonNull NavigationItemAsset navigationItemAsset)
    {
        super(context);
        mNavigationItemAsset = navigationItemAsset;
    }

    @Override
    protected void onStartLoading()
    {
        if (mCategoryInfos == null)
        {
            forceLoad();
        }
    }

    @Override
    public ArrayList<CategoryInfo> loadInBackground()
    {
        Debug.v();
        Context context = getContext();

        // Get all purchased category sources
        PurchaseOrderHelper.Data data = PurchaseOrderHelper.getPurchaseCategoryData(context);

        // Prepare navigation destinations to load categories from
        HashSet<Integer> categoryTypeIds = new HashSet<>();

        // Load categories for specific navigation item id or the flashcard destinations
        if (mNavigationItemAsset.getResourceId() != 0)
        {
            categoryTypeIds.add(mNavigationItemAsset.getResourceId());
        }
        else
        {
            // Without a resource id, each navigation item for the two flashcard destinations adds
            // its resource id as a category type.
            ArrayList<NavigationItemAsset> navigationItemAssets =
                AssetHelper.loadNavigationItems(context.getContentResolver(), new String[] { "flashcard_categories", "flashcards" });
            for (NavigationItemAsset navigationItemAsset : navigationItemAssets)
            {
                categoryTypeIds.add(navigationItemAsset.getResourceId());
            }
        }
        Debug.v("categoryTypeIds: %s", categoryTypeIds);

        // Obtain parent category assets
        ArrayList<CategoryInfo> parentCategoryAssets = new ArrayList<>(AssetHelper.loadCategories(context.getContentResolver(),
            categoryTypeIds, "0", null, null, false, false, false));
        Debug.v("parentCategoryAssets: %s", parentCategoryAssets.size());

        // Obtain child category assets for parent category assets
        for (int i = 0; i < parentCategoryAssets.size(); i++)
        {
            // Children are loaded one level deep: each top-level category gets only the categories
            // whose parent is its id, queried the same way as the top-level list.
            CategoryInfo parentCategoryInfo = parentCategoryAssets.get(i);
            parentCategoryInfo.subcategoryInfos.addAll(AssetHelper.loadCategories(context.getContentResolver(),
                categoryTypeIds, String.valueOf(parentCategoryInfo.getId()), null, null, false, false, false));
            Debug.v("childCategoryAssets: %s", parentCategoryInfo.subcategoryInfos.size());
        }

        // Sorting runs after the children are attached, using the purchase data and no parent
        // entry.
        PurchaseOrderHelper.sortCategoryInfosAddSections(parentCategoryAssets, data, null, false, true);

        mCategoryInfos = parentCategoryAssets;
        return mCategoryInfos;
    }
}
