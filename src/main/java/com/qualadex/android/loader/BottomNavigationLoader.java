package com.qualadex.android.loader;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.content.AsyncTaskLoader;

import com.qualadex.android.ApptimizeHelper;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.UserHelper;
import com.qualadex.android.Utils;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.model.UserAsset;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Builds the bottom navigation items for the active user, keyed by item id in the order the group
 * returns them.
 */
public class BottomNavigationLoader extends AsyncTaskLoader<LinkedHashMap<Integer, NavigationItemAsset>> {

    public BottomNavigationLoader(@NonNull Context context, @Nullable Bundle args) {
        super(context);
        Debug.v("args: %s", args);
    }

    @Override
    protected void onStartLoading() {
        // Unlike a loader that forces a load, this only calls the base start, so loading depends
        // on the caller.
        super.onStartLoading();
        Debug.v();
    }

    @Override
    public LinkedHashMap<Integer, NavigationItemAsset> loadInBackground() {
        Debug.v();

        Context context = getContext();

        // Define a hashmap to hold the NavigationItemAssets keyed by their id.
        LinkedHashMap<Integer, NavigationItemAsset> destNavigationHashMap = new LinkedHashMap<>();

        // With no loaded user the map returned is empty.
        UserAsset userAsset = AssetHelper.loadUser(context, UserHelper.getActiveUser(context));
        if (userAsset != null) {
            BaseAsset navigationGroupAsset = null;

            // First try obtaining the group via the user's classification; otherwise default to the
            // dashboard navigation.
            String classification = userAsset.getClassification();
            Debug.v("classification: %s", classification);
            // A classification-specific group is tried first; an empty or missing classification,
            // or no such group, falls back to the plain dashboard group.
            if (!TextUtils.isEmpty(classification)) {
                navigationGroupAsset = AssetHelper.loadNavigationGroupByName(context.getContentResolver(), "dashboard_nav_" + classification);
            }
            if (navigationGroupAsset == null) {
                navigationGroupAsset = AssetHelper.loadNavigationGroupByName(context.getContentResolver(), "dashboard_nav");
            }

            Debug.v("navigationGroupAsset: %s", navigationGroupAsset);
            if (navigationGroupAsset != null) {
                // Combine the hidden navigation item ids from Apptimize with the ids hidden for tiered users.
                List<Integer> apptimizeHiddenIds = ApptimizeHelper.getHiddenNavigationItemsIds(context);
                // The list from the Apptimize helper is changed in place, so it has to accept
                // additions.
                apptimizeHiddenIds.addAll(Utils.getHiddenNavItemIdsTieredUsers(context));

                // Retrieve all the navigation items for the given navigation group that aren't hidden.
                ArrayList<NavigationItemAsset> navigationItemAssets = AssetHelper.loadNavigationItemsByGroupId(context.getContentResolver(), navigationGroupAsset.getId(), apptimizeHiddenIds);

                // Get the navigation item ids and purchase order assets the user owns.
                HashSet<Integer> ownedPurchaseOrderNavigationItemIds = AssetHelper.loadPurchaseOrderNavigationItemsOwned(context.getContentResolver(), null);
                // The flags select which owned purchase orders are loaded; they are used only to
                // decide whether the upgrade item is shown.
                ArrayList<PurchaseOrderAsset> ownedPurchaseOrderAssets = AssetHelper.loadPurchaseOrdersOwned(context.getContentResolver(), null, false, true, false, true, false);

                // Convert the NavigationItemAssets to a hash map keyed by the NavigationItemAsset's id
                for (NavigationItemAsset navigationItemAsset : navigationItemAssets) {
                    Debug.v("navigationItemAsset: %s", navigationItemAsset);

                    // Items not tied to any owned purchase order are never shown, even when the
                    // group holds them.
                    if (!ownedPurchaseOrderNavigationItemIds.contains(navigationItemAsset.getId())) {
                        // Only use the navigation items that belong to an owned purchase order.
                        continue;
                    }

                    // Hide the upgrade destination once the user holds a paid purchase that is not in trial mode.
                    if (NavigationDestination.isUpgradeDestination(navigationItemAsset.getNavigationDestination())) {
                        boolean isSubscribed = false;
                        for (PurchaseOrderAsset purchaseOrderAsset : ownedPurchaseOrderAssets) {
                            // Counts as subscribed only for a non-free order whose receipt exists
                            // and is not in trial mode; free, trial or receipt-less orders keep
                            // the upgrade item visible.
                            if (!purchaseOrderAsset.isFree() && (purchaseOrderAsset.getPurchaseReceipt() != null) && !purchaseOrderAsset.getPurchaseReceipt().isTrialMode()) {
                                isSubscribed = true;
                                break;
                            }
                        }

                        if (isSubscribed) {
                            // A subscribed user never sees the upgrade destination.
                            continue;
                        }
                    }

                    // Only owned items get this far.
                    navigationItemAsset.setPurchased(true);
                    // Add the nav item asset to the hash map.
                    destNavigationHashMap.put(navigationItemAsset.getId(), navigationItemAsset);
                }
            }
        }

        return destNavigationHashMap;
    }
}
