/*
 * Connects the app's purchase-order records to the Play Billing library. The build methods turn
 * local orders and receipts into query, purchase-flow and subscription-change parameters, mapping
 * order types to billing product types through getBillingType. processPurchase handles a purchase
 * the library reports: it verifies the signature, matches the purchase to a local order by its
 * first product id, stores, tracks and uploads a receipt, then asks the billing client to
 * acknowledge it. The stored receipt keeps the purchase token, which buildSubscriptionUpdateParams
 * later reads back as the old token when a subscription is replaced.
 */
package com.qualadex.android;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.model.PurchaseReceiptAsset;
import com.qualadex.android.sync.SyncUtils;

import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.time.DateUtils;

public class PurchaseHelper
{
    /**
     * Returns null when there is no product to buy, so the nullable result of
     * buildProductDetailsParams can be passed straight in. Update params are attached only when
     * present, which makes the flow a subscription change.
     */
    public static @Nullable BillingFlowParams buildBillingFlowParams(BillingFlowParams.ProductDetailsParams productDetailsParams, BillingFlowParams.SubscriptionUpdateParams subscriptionUpdateParams)
    {
        BillingFlowParams billingFlowParams =null;

        if (productDetailsParams != null)
        {
            BillingFlowParams.Builder builder = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(ImmutableList.of(productDetailsParams));

            if (subscriptionUpdateParams != null)
                builder.setSubscriptionUpdateParams(subscriptionUpdateParams);

            billingFlowParams = builder.build();
        }

        return billingFlowParams;
    }

    /**
     * For subscriptions, picks the first offer with more than one pricing phase, or the only offer
     * if there is just one. For one-time products, no offer token is set. Returns null if neither
     * case applies.
     */
    public static @Nullable BillingFlowParams.ProductDetailsParams buildProductDetailsParams(@NonNull ProductDetails productDetails)
    {
        BillingFlowParams.ProductDetailsParams productDetailsParams = null;

        List<ProductDetails.SubscriptionOfferDetails> offerList = productDetails.getSubscriptionOfferDetails();

        if (offerList != null && !offerList.isEmpty())
        {
            for (ProductDetails.SubscriptionOfferDetails offerDetails : offerList)
            {
                // Example: offers [base plan with 1 phase, trial offer with 2 phases] selects the
                // trial offer. Two offers with one phase each match nothing, and the result stays
                // null.
                if (offerDetails.getPricingPhases().getPricingPhaseList().size() > 1 || offerList.size() == 1)
                {
                    productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails)
                            .setOfferToken(offerDetails.getOfferToken())
                            .build();
                    break;
                }
            }
        }
        else if (productDetails.getOneTimePurchaseOfferDetails() != null)
        {
            // Reached only when there are no subscription offers. One-time products are bought
            // without an offer token.
            productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails)
                    .build();
        }

        return productDetailsParams;
    }

    public static @Nullable QueryProductDetailsParams buildQueryProductDetailsParams(@NonNull ArrayList<PurchaseOrderAsset> purchaseOrders, String purchaseOrderType)
    {
        QueryProductDetailsParams queryProductDetailsParams = null;
        ArrayList<QueryProductDetailsParams.Product> products = new ArrayList<>();
        // An unmapped order type gives null here, so no products are added and the method returns
        // null.
        String billingType = getBillingType(purchaseOrderType);

        if (billingType != null)
        {
            for (PurchaseOrderAsset purchaseOrder : purchaseOrders)
            {
                String googleProductId = purchaseOrder.getGoogleProductId();

                // Orders without a Google product id are skipped, so the query can hold fewer
                // products than purchaseOrders.
                if (!TextUtils.isEmpty(googleProductId))
                {
                    products.add(QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(googleProductId)
                            .setProductType(billingType)
                            .build());
                }
            }
        }

        // Returns null rather than building params with an empty product list.
        if (products.size() > 0)
        {
            queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                    .setProductList(products)
                    .build();
        }

        return queryProductDetailsParams;
    }

    public static @NonNull QueryPurchasesParams buildQueryPurchasesParamsWithProductType(String productType)
    {
        return QueryPurchasesParams.newBuilder()
                .setProductType(productType)
                .build();
    }

    /**
     * Returns null for any order type getBillingType does not map.
     */
    public static @Nullable QueryPurchasesParams buildQueryPurchasesParamsWithPurchaseType(String purchaseType)
    {
        QueryPurchasesParams queryPurchasesParams = null;

        String billingType = getBillingType(purchaseType);

        if (billingType != null)
        {
            queryPurchasesParams = buildQueryPurchasesParamsWithProductType(billingType);
        }

        return queryPurchasesParams;
    }

    /**
     * Builds a change request only when the current order has a receipt whose subscription data is
     * non-empty. savePurchaseReceipt stores the purchase token there, which is why it is read as
     * the old token. The replacement mode is set to time proration.
     */
    public static @Nullable BillingFlowParams.SubscriptionUpdateParams buildSubscriptionUpdateParams(PurchaseOrderAsset currentPurchaseOrder)
    {
        BillingFlowParams.SubscriptionUpdateParams subscriptionUpdateParams = null;

        if (currentPurchaseOrder != null)
        {
            PurchaseReceiptAsset purchaseReceipt = currentPurchaseOrder.getPurchaseReceipt();

            if (purchaseReceipt != null)
            {
                String oldPurchaseToken = purchaseReceipt.getSubscriptionData();

                if (!TextUtils.isEmpty(oldPurchaseToken))
                {
                    subscriptionUpdateParams = BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                            .setOldPurchaseToken(oldPurchaseToken)
                            .setSubscriptionReplacementMode(BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.WITH_TIME_PRORATION)
                            .build();
                }
            }
        }

        return subscriptionUpdateParams;
    }

    private static @Nullable String getBillingType(String purchaseOrderType)
    {
        String billingType = null;

        Debug.v("purchaseOrderType: %s", purchaseOrderType);

        // A switch on a String throws NullPointerException for a null type. Any label other than
        // these two leaves billingType null.
        switch (purchaseOrderType)
        {
            case "Tiered Pricing":
                billingType = BillingClient.ProductType.INAPP;
                break;
            case "Subscription":
                billingType = BillingClient.ProductType.SUBS;
                break;
        }

        Debug.v(billingType);

        return billingType;
    }

    public static @Nullable String getProductIdFromPurchase(@NonNull Purchase purchase)
    {
        // Only the first product id of a purchase is used. An empty product list gives null, which
        // matches no order in processPurchase.
        return (purchase.getProducts().size() > 0 ? purchase.getProducts().get(0) : null);
    }

    public static boolean processPurchase(@NonNull Context context, BillingClient billingClient, @NonNull Purchase purchase, @NonNull ArrayList<PurchaseOrderAsset> purchaseOrders, @Nullable Bundle analyticData, boolean checkAcknowledged)
    {
        Debug.v("Process purchase: %s", purchase);

        // Pending purchases are never processed. With checkAcknowledged true, already acknowledged
        // purchases are skipped as well; with false, they are processed again.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PENDING && (!checkAcknowledged || !purchase.isAcknowledged()))
        {
            if (verifyPurchase(context, purchase))
            {
                // Verify that google's product id matches the local purchase order's google product id before continuing
                PurchaseOrderAsset currentPurchaseOrder = null;
                for (PurchaseOrderAsset purchaseOrder : purchaseOrders)
                {
                    // The first matching order wins. If no order has the purchase's product id,
                    // the method returns false without saving or acknowledging.
                    if (!TextUtils.isEmpty(purchaseOrder.getGoogleProductId()) && purchaseOrder.getGoogleProductId().equals(getProductIdFromPurchase(purchase)))
                    {
                        currentPurchaseOrder = purchaseOrder;
                        break;
                    }
                }

                if (currentPurchaseOrder != null)
                {
                    // Set the purchase receipt
                    savePurchaseReceipt(context, currentPurchaseOrder, purchase, analyticData);

                    // Acknowledge purchase
                    if (billingClient != null)
                    {
                        // The receipt is already saved when acknowledgement is requested, so it is
                        // stored even if acknowledgement does not happen.
                        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                        });
                    }

                    // Returns true once the receipt is saved, whether or not a billing client was
                    // passed. Acknowledgement runs asynchronously and its result is not awaited.
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Builds a receipt for the matched order, saves it, records a purchase analytics event and
     * starts the receipt upload. Price and currency come from the order's cached ProductDetails:
     * the subscription base plan first, then the one-time offer, otherwise the price stays 0.
     */
    private static void savePurchaseReceipt(@NonNull Context context, @NonNull PurchaseOrderAsset purchaseOrder, @NonNull Purchase purchase, @Nullable Bundle analyticData)
    {
        Debug.v("purchaseOrder: %s; purchase: %s", purchaseOrder, purchase);

        String currencyCode = null;
        double price = 0.0;

        ProductDetails productDetails = purchaseOrder.getProductDetails();

        if (productDetails != null)
        {
            SubscriptionHelper.Details details = new SubscriptionHelper.Details(productDetails);

            if (details.basePlanPricingPhase != null)
            {
                currencyCode = details.basePlanPricingPhase.getPriceCurrencyCode();
                // Prices arrive in micros: 12500000 micros becomes 12.5.
                price = (details.basePlanPricingPhase.getPriceAmountMicros() / 1000000d);
            }
            else if (productDetails.getOneTimePurchaseOfferDetails() != null)
            {
                ProductDetails.OneTimePurchaseOfferDetails offerDetails = productDetails.getOneTimePurchaseOfferDetails();

                currencyCode = offerDetails.getPriceCurrencyCode();
                price = offerDetails.getPriceAmountMicros() / 1000000d;
            }
        }

        // Falls back to the default locale's currency when the product details gave none.
        if (TextUtils.isEmpty(currencyCode))
        {
            Currency currency = Currency.getInstance(Locale.getDefault());
            currencyCode = currency.getCurrencyCode();
        }

        String appPlatform = context.getString(R.string.api_purchase_receipt_platform_android);
        String paymentMethod = context.getString(R.string.api_purchase_receipt_payment_method_google_play);

        PurchaseReceiptAsset receipt = new PurchaseReceiptAsset();
        receipt.setPurchaseOrderId(purchaseOrder.getId());
        // The Play order id is stored as the platform receipt. The purchase token goes into
        // subscription data for later subscription changes.
        receipt.setPlatformReceipt(purchase.getOrderId());
        receipt.setPlatform(appPlatform);
        receipt.setPaymentMethod(paymentMethod);
        receipt.setPurchasedPrice(price);
        receipt.setPurchasedCurrency(currencyCode);
        receipt.setSubscriptionData(purchase.getPurchaseToken());
        receipt.setPurchasedAt(purchase.getPurchaseTime());

        // The receipt is stored before SyncUtils.uploadPurchaseReceipts is called at the end of
        // this method.
        AssetHelper.saveState(context, receipt);

        HashMap<String, String> properties = new HashMap<>();
        properties.put(context.getString(R.string.property_platform), receipt.getPlatform());
        properties.put(context.getString(R.string.property_payment_method), receipt.getPaymentMethod());
        properties.put(context.getString(R.string.property_purchase_order_name), purchaseOrder.getName());
        properties.put(context.getString(R.string.property_product_id), purchaseOrder.getGoogleProductId());
        properties.put(context.getString(R.string.property_order_id), receipt.getPlatformReceipt());
        properties.put(context.getString(R.string.property_price), String.valueOf(price));
        properties.put(context.getString(R.string.property_currency), currencyCode);
        properties.put(context.getString(R.string.property_purchase_token), purchase.getPurchaseToken());
        // Purchase time is in epoch milliseconds; it is turned into a Calendar and formatted as
        // ISO 8601.
        properties.put(context.getString(R.string.property_purchased_at), Utils.formatCalendarAsISO8601(DateUtils.toCalendar(new Date(purchase.getPurchaseTime())), true, false));

        if (analyticData != null)
        {
            // Keys missing from the bundle become the string "null" through String.valueOf. Source
            // type and source value are reported under destination and resource id.
            properties.put(context.getString(R.string.property_purchase_screen), String.valueOf(analyticData.get(context.getString(R.string.property_purchase_screen))));
            properties.put(context.getString(R.string.property_benefit_viewed), String.valueOf(analyticData.get(context.getString(R.string.property_benefit_viewed))));
            properties.put(context.getString(R.string.property_destination), String.valueOf(analyticData.get(context.getString(R.string.property_source_type))));
            properties.put(context.getString(R.string.property_resource_id), String.valueOf(analyticData.get(context.getString(R.string.property_source_value))));
        }

        // Price is scaled by 100 and truncated to a long, e.g. 12.5 becomes 1250.
        Analytics.getInstance().trackPurchase((long) (price * 100.0), properties);

        SyncUtils.uploadPurchaseReceipts(context);
    }

    /**
     * Checks the purchase signature and original JSON against a public key loaded as a product
     * variable, using Security.verifyPurchase. An exception during the check counts as a failure
     * and is tracked with its reason. Every failure is tracked with the signature and JSON.
     */
    private static boolean verifyPurchase(@NonNull Context context, @NonNull Purchase purchase)
    {
        Debug.v();

        boolean verified = true;
        String publicKey = null;
        HashMap<String, String> properties = new HashMap<>();

        properties.put(context.getString(R.string.property_purchase_signature), purchase.getSignature());
        properties.put(context.getString(R.string.property_purchase_json),purchase.getOriginalJson());

        publicKey = AssetHelper.loadProductVar(context,
                context.getString(R.string.base_64_encoded_public_key),
                null);

        if (!TextUtils.isEmpty(publicKey))
        {
            try
            {
                verified = Security.verifyPurchase(publicKey, purchase.getOriginalJson(), purchase.getSignature());
            }
            catch (Exception exception)
            {
                // An exception is tracked as its own event and then also as a failed verification
                // below.
                Debug.v("Unable to verify purchase: %s", exception);
                verified = false;
                properties.put(context.getString(R.string.property_reason), exception.toString());
                Analytics.getInstance().trackEvent(R.string.event_billing_service_purchase_verification_exception, properties);
            }
        }

        if (!verified)
        {
            Analytics.getInstance().trackEvent(R.string.event_billing_service_purchase_verification_failed, properties);
        }

        Debug.v("verified: %b", verified);

        return verified;
    }

}
