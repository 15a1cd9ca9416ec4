/*
 * Drives the upgrade screen along one path. onCreate reads the arguments and loads the opened
 * order and the subclass's orders. onViewCreated draws rows without prices and opens a billing
 * connection. When product details arrive, they are attached to the matching orders on the main
 * thread and the rows are redrawn with prices and enabled buttons. A tap starts the billing flow,
 * replacing the current subscription when the user switches plans, and onPurchasesUpdated hands
 * each purchase to PurchaseHelper and finishes the activity once one has been processed. The
 * billing client and the pending handler posts live from onViewCreated to onDestroyView.
 */
package com.qualadex.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.qualadex.android.PurchaseHelper;
import com.qualadex.android.R;
import com.qualadex.android.SubscriptionHelper;
import com.qualadex.android.model.App;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.PurchaseOrderAsset;

import java.util.ArrayList;
import java.util.List;

/**
 * The upgrade screen: the orders on offer, their prices once billing returns the product details, a purchase
 * button per order and the terms of a renewing subscription. Without billing the orders show without prices.
 */
public abstract class BaseUpgradeFragment extends Fragment implements PurchasesUpdatedListener {

    /**
     * Argument keys; the order travels as its id, not as a parcel, and is reloaded from the
     * database in onCreate.
     */
    private static final String ARG_NAVIGATION_ITEM_ASSET = "arg_navigation_item_asset";
    private static final String ARG_PURCHASE_ORDER_ID = "arg_purchase_order_id";

    protected NavigationItemAsset mNavigationItemAsset;
    /** The order the screen was opened for (the preferred one); may be null. */
    @Nullable
    protected PurchaseOrderAsset mPurchaseOrderAsset;
    /** "Subscription" or "Tiered Pricing". */
    protected String mPurchaseOrderType;
    /**
     * Filled once in onCreate; showProductDetails sets product details on these same objects, so
     * each redraw sees the prices already found.
     */
    private ArrayList<PurchaseOrderAsset> mPurchaseOrders;
    /**
     * Created in startBilling from onViewCreated; onDestroyView and launchBillingFlow both use it
     * and rely on the view having been created.
     */
    private BillingClient mBillingClient;
    /**
     * Results that touch views or the activity are posted to the main looper through this handler,
     * and onDestroyView removes any still pending.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /** The fragment with its arguments: the item it was opened from and the order it was opened for. */
    @NonNull
    protected static <T extends BaseUpgradeFragment> T withArguments(@NonNull T fragment, @NonNull NavigationItemAsset navigationItemAsset,
                                                                    @Nullable PurchaseOrderAsset purchaseOrderAsset) {
        Bundle args = new Bundle();
        args.putParcelable(ARG_NAVIGATION_ITEM_ASSET, navigationItemAsset);
        // 0 stands for no order; onCreate maps it back to null instead of loading anything.
        args.putInt(ARG_PURCHASE_ORDER_ID, purchaseOrderAsset != null ? purchaseOrderAsset.getId() : 0);
        fragment.setArguments(args);
        return fragment;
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
        // The parcelable is unmarshalled with the app's class loader so NavigationItemAsset can be
        // found.
        args.setClassLoader(NavigationItemAsset.class.getClassLoader());
        mNavigationItemAsset = args.getParcelable(ARG_NAVIGATION_ITEM_ASSET);
        int purchaseOrderId = args.getInt(ARG_PURCHASE_ORDER_ID);
        mPurchaseOrderAsset = purchaseOrderId != 0 ? AssetHelper.loadPurchaseOrder(context.getContentResolver(), purchaseOrderId) : null;
        mPurchaseOrderType = App.getInstance(context).getPurchaseOrderTypeName();
        mPurchaseOrders = loadPurchaseOrders(context);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_upgrade, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showPurchaseOrders();
        startBilling();
    }

    @Override
    public void onDestroyView() {
        // Ending the connection and dropping pending posts keeps a late product-details result
        // from redrawing rows after the view is gone.
        mBillingClient.endConnection();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    /** One row per order (name, price texts, purchase button), then the subscription terms. */
    private void showPurchaseOrders() {
        // Null after the view is destroyed; then nothing is drawn.
        View view = getView();
        if (view == null) {
            return;
        }
        Context context = requireContext();
        LinearLayout rows = view.findViewById(R.id.purchase_orders);
        // Cleared first because this runs twice: once without prices, and again after product
        // details arrive.
        rows.removeAllViews();
        SubscriptionHelper.Details termsDetails = null;
        for (PurchaseOrderAsset purchaseOrder : mPurchaseOrders) {
            ProductDetails productDetails = purchaseOrder.getProductDetails();
            View row = getLayoutInflater().inflate(R.layout.view_upgrade_purchase_order, rows, false);
            ((TextView) row.findViewById(R.id.purchase_order_name)).setText(purchaseOrder.getName());
            // Null without product details, so the price line stays hidden until billing answers.
            String price = getPriceText(context, productDetails);
            TextView priceView = row.findViewById(R.id.purchase_order_price);
            priceView.setText(price);
            priceView.setVisibility(TextUtils.isEmpty(price) ? View.GONE : View.VISIBLE);
            View button = row.findViewById(R.id.purchase_order_button);
            // Disabled until details arrive, because launchBillingFlow builds its parameters from
            // them.
            button.setEnabled(productDetails != null);
            button.setOnClickListener(v -> launchBillingFlow(purchaseOrder));
            rows.addView(row);
            // The first order that has details supplies the subscription terms; if none has
            // details yet, null is passed to the terms helper.
            if (termsDetails == null && productDetails != null) {
                termsDetails = new SubscriptionHelper.Details(productDetails);
            }
        }

        TextView termsView = view.findViewById(R.id.subscription_terms);
        // Only the "Subscription" order type shows renewal terms; "Tiered Pricing" hides them.
        boolean subscription = "Subscription".equals(mPurchaseOrderType);
        termsView.setVisibility(subscription ? View.VISIBLE : View.GONE);
        if (subscription) {
            SubscriptionHelper.setRenewingBillingDescription(context, termsView, termsDetails);
        }
    }

    /** The billed price, the trial and the intro offer, one a line; a one-time product's price; null without details. */
    @Nullable
    private static String getPriceText(@NonNull Context context, @Nullable ProductDetails productDetails) {
        if (productDetails == null) {
            return null;
        }
        // No subscription offers means a one-time product, which shows only its formatted price,
        // or null when it has no offer.
        if (productDetails.getSubscriptionOfferDetails() == null) {
            ProductDetails.OneTimePurchaseOfferDetails offerDetails = productDetails.getOneTimePurchaseOfferDetails();
            return offerDetails != null ? offerDetails.getFormattedPrice() : null;
        }
        SubscriptionHelper.Details details = new SubscriptionHelper.Details(productDetails);
        StringBuilder text = new StringBuilder();
        // Each helper may return null, and the non-null lines are joined by newlines; for example,
        // a period text and a trial text with a null intro text give two lines and no trailing
        // newline.
        for (String line : new String[]{SubscriptionHelper.getSubscriptionPeriodText(context, details),
                SubscriptionHelper.getSubscriptionTrialPeriodText(context, details),
                SubscriptionHelper.getSubscriptionIntroPricePeriodText(context, details)}) {
            if (line != null) {
                text.append(text.length() > 0 ? "\n" : "").append(line);
            }
        }
        // An empty string when all three are null, which hides the price view the same way null
        // does.
        return text.toString();
    }

    private void startBilling() {
        // Pending purchases are enabled for one-time products, the service reconnects
        // automatically, and this fragment receives purchase updates as the listener.
        final BillingClient billingClient = BillingClient.newBuilder(requireContext())
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .enableAutoServiceReconnection()
                .setListener(this)
                .build();
        mBillingClient = billingClient;
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                // If setup fails or the params are null, no query runs and the rows keep showing
                // no prices with disabled buttons.
                QueryProductDetailsParams params = PurchaseHelper.buildQueryProductDetailsParams(mPurchaseOrders, mPurchaseOrderType);
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && params != null) {
                    billingClient.queryProductDetailsAsync(params, (result, details) -> {
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // Posted to the main looper because showProductDetails changes views;
                            // a failed query leaves the screen as it is.
                            mHandler.post(() -> showProductDetails(details.getProductDetailsList()));
                        }
                    });
                }
            }

            // Nothing is done here; the client is built with automatic service reconnection.
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    private void showProductDetails(@NonNull List<ProductDetails> productDetailsList) {
        // Matches by Google product id. An order with no match keeps null details and a disabled
        // button, and a product id shared by several orders fills all of them.
        for (ProductDetails productDetails : productDetailsList) {
            for (PurchaseOrderAsset purchaseOrder : mPurchaseOrders) {
                if (productDetails.getProductId().equals(purchaseOrder.getGoogleProductId())) {
                    purchaseOrder.setProductDetails(productDetails);
                }
            }
        }
        showPurchaseOrders();
    }

    private void launchBillingFlow(@NonNull PurchaseOrderAsset purchaseOrder) {
        // Stays null unless the user is switching away from another currently subscribed order.
        BillingFlowParams.SubscriptionUpdateParams updateParams = null;
        if ("Subscription".equals(mPurchaseOrderType)) {
            // Switching plans replaces the current subscription.
            PurchaseOrderAsset current = SubscriptionHelper.getCurrentlySubscribedPurchaseOrder(requireContext());
            // Choosing the order already subscribed to builds no update params, so it is launched
            // as a plain purchase.
            if (current != null && current.getId() != purchaseOrder.getId()) {
                updateParams = PurchaseHelper.buildSubscriptionUpdateParams(current);
            }
        }
        BillingFlowParams params = PurchaseHelper.buildBillingFlowParams(
                PurchaseHelper.buildProductDetailsParams(purchaseOrder.getProductDetails()), updateParams);
        // When no params can be built, nothing is launched and the tap has no effect.
        if (params != null) {
            mBillingClient.launchBillingFlow(requireActivity(), params);
        }
    }

    /** Saves what was bought; the screen closes once a purchase went through. */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        // The context is null after detach; then nothing is saved or closed.
        Context context = getContext();
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null || context == null) {
            return;
        }
        boolean processed = false;
        for (Purchase purchase : purchases) {
            // The |= operator does not short-circuit, so every purchase is processed even after an
            // earlier one succeeded, and one success is enough to close the screen.
            processed |= PurchaseHelper.processPurchase(context.getApplicationContext(), mBillingClient, purchase, mPurchaseOrders, getAnalyticData(), false);
        }
        if (processed) {
            // Finishing is posted to the main looper and checks for the activity again, since it
            // may be gone by the time the post runs.
            mHandler.post(() -> {
                if (getActivity() != null) {
                    getActivity().finish();
                }
            });
        }
    }

    /** The source of the upgrade (from the navigation item) and this screen, for the purchase analytics. */
    @NonNull
    private Bundle getAnalyticData() {
        // A copy of the navigation item's extras, so adding the screen value leaves the item's own
        // bundle unchanged.
        Bundle analyticData = new Bundle(mNavigationItemAsset.getExtraBundle());
        analyticData.putString(getString(R.string.property_purchase_screen), getString(getPurchaseScreen()));
        return analyticData;
    }
}
