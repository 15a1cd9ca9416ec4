/*
 * Builds an upgrade screen listing the paid purchase orders of mPurchaseOrderType, loaded through
 * AssetHelper. newInstance accepts a null order, because loadPurchaseOrders never reads
 * mPurchaseOrderAsset. getPurchaseScreen names the screen as a string resource.
 */
package com.qualadex.android.fragment;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.R;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.PurchaseOrderAsset;

import java.util.ArrayList;

/**
 * Offers every paid purchase order of the app's type.
 */
public class SubscriptionMasteryFragment extends BaseUpgradeFragment {

    public static SubscriptionMasteryFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset, @Nullable PurchaseOrderAsset purchaseOrderAsset) {
        return withArguments(new SubscriptionMasteryFragment(), navigationItemAsset, purchaseOrderAsset);
    }

    @NonNull
    @Override
    protected ArrayList<PurchaseOrderAsset> loadPurchaseOrders(@NonNull Context context) {
        ArrayList<PurchaseOrderAsset> purchaseOrders = new ArrayList<>();
        // The content resolver is queried again on every call, and the loaded order of results is
        // kept. Free orders are dropped, so if every loaded order is free, the list returned is
        // empty.
        for (PurchaseOrderAsset purchaseOrder : AssetHelper.loadAllPurchaseOrders(context.getContentResolver(), mPurchaseOrderType)) {
            if (!purchaseOrder.isFree()) {
                purchaseOrders.add(purchaseOrder);
            }
        }
        return purchaseOrders;
    }

    @Override
    protected int getPurchaseScreen() {
        return R.string.value_subscription_mastery_screen;
    }
}
