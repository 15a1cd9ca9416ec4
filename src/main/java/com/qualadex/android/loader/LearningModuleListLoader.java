/*
 * Loads the learning modules for the navigation item's resource id and extra ints, marking each
 * module as owned when its id is among the purchased learning module ids. No result is kept, so
 * onStartLoading forces a fresh load every time the loader starts.
 */
package com.qualadex.android.loader;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.content.AsyncTaskLoader;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.PurchaseOrderHelper;
import com.qualadex.android.model.LearningModuleAsset;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.ArrayList;

public class LearningModuleListLoader extends AsyncTaskLoader<ArrayList<LearningModuleAsset>> {
    private NavigationItemAsset mNavigationItemAsset;

    public LearningModuleListLoader(@NonNull Context context, @NonNull NavigationItemAsset navigationItemAsset) {
        super(context);

        mNavigationItemAsset = navigationItemAsset;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Nullable
    @Override
    public ArrayList<LearningModuleAsset> loadInBackground() {
        Context context = getContext();

        PurchaseOrderHelper.Data purchaseLearningModuleData = PurchaseOrderHelper.getPurchaseLearningModuleData(context);

        // The item's extra ints are passed straight through with the resource id to select which
        // modules are returned.
        ArrayList<LearningModuleAsset> learningModuleAssets = AssetHelper.loadLearningModuleAssets(context.getContentResolver(), mNavigationItemAsset.getResourceId(), mNavigationItemAsset.getExtraInts());
        for (LearningModuleAsset learningModuleAsset : learningModuleAssets) {
            // Purchase data is fetched once before the loop; every module's owned flag is
            // overwritten from it.
            learningModuleAsset.setOwned(purchaseLearningModuleData.purchasedLearningModuleIds.contains(learningModuleAsset.getId()));
        }

        return learningModuleAssets;
    }
}
