/*
 * Loads the navigation items of one navigation group, fills in their counts, and reports whether
 * the list differs from the one last returned. A single Data object is created in the constructor
 * and reused across loads. onStartLoading forces a load on every start.
 */
package com.qualadex.android.loader;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.content.AsyncTaskLoader;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.ArrayList;

public class NavigationItemLoader extends AsyncTaskLoader<NavigationItemLoader.Data> {

    private Data mData;
    private int mNavigationGroupAssetId;

    public static class Data {
        public ArrayList<NavigationItemAsset> navigationItemAssets;
        /**
         * True when the latest load produced a list different from the one previously held.
         */
        public boolean refreshViews;
    }

    public NavigationItemLoader(@NonNull Context context, int navigationGroupAssetId) {
        super(context);

        mNavigationGroupAssetId = navigationGroupAssetId;

        mData = new Data();
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Nullable
    @Override
    public Data loadInBackground() {
        Context context = getContext();

        ArrayList<NavigationItemAsset> navigationItemAssets = AssetHelper.loadNavigationItemsByGroupIdWithOwnership(context, mNavigationGroupAssetId, null);
        for (NavigationItemAsset navigationItemAsset : navigationItemAssets) {
            AssetHelper.setNavItemCounts(context, navigationItemAsset);
        }

        // ArrayList.equals compares element by element; on the first load the held list is null,
        // so equals returns false and refreshViews becomes true.
        mData.refreshViews = !navigationItemAssets.equals(mData.navigationItemAssets);
        if (mData.refreshViews) {
            // When nothing changed, the earlier list stays in place and the same Data instance is
            // returned with refreshViews false.
            mData.navigationItemAssets = navigationItemAssets;
        }

        return mData;
    }

}
