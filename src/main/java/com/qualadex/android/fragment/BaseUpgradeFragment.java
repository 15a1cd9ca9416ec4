package com.qualadex.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.PurchaseHelper;
import com.qualadex.android.R;
import com.qualadex.android.SubscriptionHelper;
import com.qualadex.android.model.App;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.PurchaseOrderAsset;

import java.util.ArrayList;
import java.util.List;

/**
 * The upgrade screen: the purchase orders on offer with their Play prices, a button per order that starts the
 * billing flow, and the terms of a renewing subscription with the "manage your subscription" link.
 * <p>
 * Prices appear once billing returns the product details; without billing the orders are listed without
 * prices and cannot be bought.
 */
public abstract class BaseUpgradeFragment extends Fragment implements PurchasesUpdatedListener {

    private static final String ARG_NAVIGATION_ITEM_ASSET = "arg_navigation_item_asset";
    private static final String ARG_PURCHASE_ORDER_ID = "arg_purchase_order_id";

    protected NavigationItemAsset mNavigationItemAsset;
    /** The order the screen was opened for (the preferred one); may be null. */
    @Nullable
    protected PurchaseOrderAsset mPurchaseOrderAsset;
    /** "Subscription" or "Tiered Pricing": the app's type of purchase orders. */
    protected String mPurchaseOrderType;
    protected ArrayList<PurchaseOrderAsset> mPurchaseOrders = new ArrayList<>();

    private BillingClient mBillingClient;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private LinearLayout mPurchaseOrdersLayout;
    private TextView mSubscriptionTermsView;

    @NonNull
    protected static Bundle createArguments(@NonNull NavigationItemAsset navigationItemAsset, @Nullable PurchaseOrderAsset purchaseOrderAsset) {
        Bundle args = new Bundle();
        args.putParcelable(ARG_NAVIGATION_ITEM_ASSET, navigationItemAsset);
        args.putInt(ARG_PURCHASE_ORDER_ID, purchaseOrderAsset != null ? purchaseOrderAsset.getId() : 0);
        return args;
    }

    /** The orders this screen offers, in the order shown. */
    @NonNull
    protected abstract ArrayList<PurchaseOrderAsset> loadPurchaseOrders(@NonNull Context context);

    /** The analytics value of {@code property_purchase_screen} for this screen. */
    @StringRes
    protected abstract int getPurchaseScreen();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = requireContext();
        Bundle args = requireArguments();
        args.setClassLoader(NavigationItemAsset.class.getClassLoader());

        mNavigationItemAsset = args.getParcelable(ARG_NAVIGATION_ITEM_ASSET);
        if (mNavigationItemAsset == null) {
            mNavigationItemAsset = new NavigationItemAsset();
        }
        int purchaseOrderId = args.getInt(ARG_PURCHASE_ORDER_ID);
        mPurchaseOrderAsset = purchaseOrderId != 0 ? AssetHelper.loadPurchaseOrder(context.getContentResolver(), purchaseOrderId) : null;
        mPurchaseOrderType = App.getInstance(context).getPurchaseOrderTypeName();
        mPurchaseOrders = loadPurchaseOrders(context);
        Debug.v("type: %s; orders: %d", mPurchaseOrderType, mPurchaseOrders.size());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_upgrade, container, false);
        mPurchaseOrdersLayout = view.findViewById(R.id.purchase_orders);
        mSubscriptionTermsView = view.findViewById(R.id.subscription_terms);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showPurchaseOrders();
        startBilling();
    }

    @Override
    public void onDestroyView() {
        if (mBillingClient != null) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    /** Fills one row per order: name, price texts, the state of an owned order, and its purchase button. */
    private void showPurchaseOrders() {
        Context context = requireContext();
        ArrayList<Integer> ownedIds = new ArrayList<>();
        for (PurchaseOrderAsset owned : AssetHelper.loadPurchaseOrdersOwned(context.getContentResolver(), mPurchaseOrderType, false, true, false, false, false)) {
            if (!owned.isFree() && owned.getPurchaseReceipt() != null) {
                ownedIds.add(owned.getId());
                for (PurchaseOrderAsset purchaseOrder : mPurchaseOrders) {
                    if (purchaseOrder.getId() == owned.getId()) {
                        purchaseOrder.setPurchaseReceipt(owned.getPurchaseReceipt());
                    }
                }
            }
        }

        mPurchaseOrdersLayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(context);
        for (PurchaseOrderAsset purchaseOrder : mPurchaseOrders) {
            View row = inflater.inflate(R.layout.view_upgrade_purchase_order, mPurchaseOrdersLayout, false);
            boolean owned = ownedIds.contains(purchaseOrder.getId());

            ((TextView) row.findViewById(R.id.purchase_order_name)).setText(purchaseOrder.getName());
            setText(row.findViewById(R.id.purchase_order_price), getPriceText(context, purchaseOrder.getProductDetails()));
            setText(row.findViewById(R.id.purchase_order_status), owned ? SubscriptionHelper.getExpiresAtString(context, purchaseOrder.getPurchaseReceipt()) : null);

            Button button = row.findViewById(R.id.purchase_order_button);
            button.setText(owned ? R.string.current_plan : R.string.upgrade);
            button.setEnabled(!owned && purchaseOrder.getProductDetails() != null);
            button.setOnClickListener(v -> launchBillingFlow(purchaseOrder));

            mPurchaseOrdersLayout.addView(row);
        }

        if ("Subscription".equals(mPurchaseOrderType)) {
            mSubscriptionTermsView.setVisibility(View.VISIBLE);
            SubscriptionHelper.setRenewingBillingDescription(context, mSubscriptionTermsView, getTermsDetails());
        } else {
            mSubscriptionTermsView.setVisibility(View.GONE);
        }
    }

    private static void setText(TextView textView, @Nullable String text) {
        textView.setText(text);
        textView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    /** The billed price, then the trial and the intro offer, one a line; a one-time product's price; null without details. */
    @Nullable
    private static String getPriceText(@NonNull Context context, @Nullable ProductDetails productDetails) {
        if (productDetails == null) {
            return null;
        }
        if (productDetails.getSubscriptionOfferDetails() == null) {
            ProductDetails.OneTimePurchaseOfferDetails offerDetails = productDetails.getOneTimePurchaseOfferDetails();
            return offerDetails != null ? offerDetails.getFormattedPrice() : null;
        }
        SubscriptionHelper.Details details = new SubscriptionHelper.Details(productDetails);
        ArrayList<String> lines = new ArrayList<>();
        for (String line : new String[]{
                SubscriptionHelper.getSubscriptionPeriodText(context, details),
                SubscriptionHelper.getSubscriptionTrialPeriodText(context, details),
                SubscriptionHelper.getSubscriptionIntroPricePeriodText(context, details)}) {
            if (line != null) {
                lines.add(line);
            }
        }
        return TextUtils.join("\n", lines);
    }

    /** Details of the order the terms describe: the screen's order, else the first order billing has priced. */
    @Nullable
    private SubscriptionHelper.Details getTermsDetails() {
        ArrayList<PurchaseOrderAsset> candidates = new ArrayList<>(mPurchaseOrders);
        if (mPurchaseOrderAsset != null) {
            for (PurchaseOrderAsset purchaseOrder : mPurchaseOrders) {
                if (purchaseOrder.getId() == mPurchaseOrderAsset.getId()) {
                    candidates.add(0, purchaseOrder);
                }
            }
        }
        for (PurchaseOrderAsset purchaseOrder : candidates) {
            if (purchaseOrder.getProductDetails() != null) {
                return new SubscriptionHelper.Details(purchaseOrder.getProductDetails());
            }
        }
        return null;
    }

    private void startBilling() {
        mBillingClient = BillingClient.newBuilder(requireContext())
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .enableAutoServiceReconnection()
                .setListener(this)
                .build();
        final BillingClient billingClient = mBillingClient;
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                Debug.v("Billing setup: %d", billingResult.getResponseCode());
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryProductDetails(billingClient);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Debug.v("Billing service disconnected");
            }
        });
    }

    private void queryProductDetails(@NonNull BillingClient billingClient) {
        QueryProductDetailsParams params = PurchaseHelper.buildQueryProductDetailsParams(mPurchaseOrders, mPurchaseOrderType);
        if (params == null) {
            return;
        }
        billingClient.queryProductDetailsAsync(params, (billingResult, productDetailsResult) -> {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                Debug.v("Product details unavailable: %d", billingResult.getResponseCode());
                return;
            }
            List<ProductDetails> productDetailsList = productDetailsResult.getProductDetailsList();
            mHandler.post(() -> {
                for (ProductDetails productDetails : productDetailsList) {
                    for (PurchaseOrderAsset purchaseOrder : mPurchaseOrders) {
                        if (productDetails.getProductId().equals(purchaseOrder.getGoogleProductId())) {
                            purchaseOrder.setProductDetails(productDetails);
                        }
                    }
                }
                if (getView() != null) {
                    showPurchaseOrders();
                }
            });
        });
    }

    private void launchBillingFlow(@NonNull PurchaseOrderAsset purchaseOrder) {
        ProductDetails productDetails = purchaseOrder.getProductDetails();
        if (mBillingClient == null || productDetails == null) {
            return;
        }
        BillingFlowParams.SubscriptionUpdateParams subscriptionUpdateParams = null;
        if ("Subscription".equals(mPurchaseOrderType)) {
            // Switching plans replaces the current subscription.
            PurchaseOrderAsset current = SubscriptionHelper.getCurrentlySubscribedPurchaseOrder(requireContext());
            if (current != null && current.getId() != purchaseOrder.getId()) {
                subscriptionUpdateParams = PurchaseHelper.buildSubscriptionUpdateParams(current);
            }
        }
        BillingFlowParams params = PurchaseHelper.buildBillingFlowParams(PurchaseHelper.buildProductDetailsParams(productDetails), subscriptionUpdateParams);
        if (params != null) {
            BillingResult result = mBillingClient.launchBillingFlow(requireActivity(), params);
            Debug.v("Billing flow: %d", result.getResponseCode());
        }
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        Debug.v("Purchases updated: %d", billingResult.getResponseCode());
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null || getContext() == null) {
            return;
        }
        boolean processed = false;
        for (Purchase purchase : purchases) {
            processed |= PurchaseHelper.processPurchase(requireContext().getApplicationContext(), mBillingClient, purchase, mPurchaseOrders, getAnalyticData(), false);
        }
        if (processed) {
            mHandler.post(() -> {
                if (getView() != null) {
                    showPurchaseOrders();
                }
            });
        }
    }

    /** The source of the upgrade (from the navigation item) and this screen, for the purchase analytics. */
    @NonNull
    private Bundle getAnalyticData() {
        Bundle analyticData = new Bundle(mNavigationItemAsset.getExtraBundle());
        analyticData.putString(getString(R.string.property_purchase_screen), getString(getPurchaseScreen()));
        return analyticData;
    }
}
