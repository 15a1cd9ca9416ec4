/*
 * Builds an upgrade screen that offers only the purchase order handed to newInstance.
 * withArguments packs both assets into the fragment. loadPurchaseOrders wraps the stored order in
 * a list, and getPurchaseScreen names the screen as a string resource.
 */
package com.qualadex.android.fragment;

import android.content.Context;

import androidx.annotation.NonNull;

import com.qualadex.android.R;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.PurchaseOrderAsset;

import java.util.ArrayList;

/**
 * Offers only the preferred purchase order.
 */
public class PreferredSubscriptionMasteryFragment extends BaseUpgradeFragment {

    public static PreferredSubscriptionMasteryFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset, @NonNull PurchaseOrderAsset purchaseOrderAsset) {
        return withArguments(new PreferredSubscriptionMasteryFragment(), navigationItemAsset, purchaseOrderAsset);
    }

    @NonNull
    @Override
    protected ArrayList<PurchaseOrderAsset> loadPurchaseOrders(@NonNull Context context) {
        ArrayList<PurchaseOrderAsset> purchaseOrders = new ArrayList<>();
        // When mPurchaseOrderAsset is null, the list comes back empty rather than holding a null
        // element.
        if (mPurchaseOrderAsset != null) {
            purchaseOrders.add(mPurchaseOrderAsset);
        }
        return purchaseOrders;
    }

    @Override
    protected int getPurchaseScreen() {
        return R.string.value_preferred_subscription_mastery_screen;
    }
}
