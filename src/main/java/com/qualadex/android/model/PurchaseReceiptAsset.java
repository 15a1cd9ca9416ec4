/*
 * Holds one store purchase as Gson maps it by the SerializedName keys, and points at the
 * PurchaseReceipts table for its local row. Receipts go up as a list in
 * StatesHolder.purchase_receipts. The app fills the purchase details through the setters.
 * expiresAt, autoRenew and trialMode have getters only and no setters in this class.
 */
package com.qualadex.android.model;

import android.net.Uri;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

/**
 * A store purchase of a purchase order (one row per user and platform receipt).
 */
@Api(path = "purchase_receipts")
public class PurchaseReceiptAsset extends BaseState {

    @Expose
    @SerializedName("purchase_order_id")
    private int purchaseOrderId;

    /** The store's order id. */
    @Expose
    @SerializedName("platform_receipt")
    private String platformReceipt;

    @Expose
    @SerializedName("platform")
    private String platform;

    @Expose
    @SerializedName("payment_method")
    private String paymentMethod;

    /**
     * Read together with purchasedCurrency; nothing in this class converts or rounds the amount.
     */
    @Expose
    @SerializedName("purchased_price")
    private double purchasedPrice;

    @Expose
    @SerializedName("purchased_currency")
    private String purchasedCurrency;

    /** The purchase token. */
    @Expose
    @SerializedName("subscription_data")
    private String subscriptionData;

    /** Epoch ms. */
    @Expose
    @SerializedName("purchased_at")
    private long purchasedAt;

    /** Epoch ms, 0 when the purchase does not expire. Set by the server. */
    @Expose
    @SerializedName("expires_at")
    private long expiresAt;

    /**
     * There is no setter, so a receipt built on the device through the setters keeps false here,
     * as does trialMode.
     */
    @Expose
    @SerializedName("auto_renew")
    private boolean autoRenew;

    @Expose
    @SerializedName("trial_mode")
    private boolean trialMode;

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.PurchaseReceipts.CONTENT_URI;
    }

    public int getPurchaseOrderId() {
        return purchaseOrderId;
    }

    public void setPurchaseOrderId(int purchaseOrderId) {
        this.purchaseOrderId = purchaseOrderId;
    }

    public String getPlatformReceipt() {
        return platformReceipt;
    }

    public void setPlatformReceipt(String platformReceipt) {
        this.platformReceipt = platformReceipt;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public void setPurchasedPrice(double purchasedPrice) {
        this.purchasedPrice = purchasedPrice;
    }

    public void setPurchasedCurrency(String purchasedCurrency) {
        this.purchasedCurrency = purchasedCurrency;
    }

    public String getSubscriptionData() {
        return subscriptionData;
    }

    public void setSubscriptionData(String subscriptionData) {
        this.subscriptionData = subscriptionData;
    }

    public void setPurchasedAt(long purchasedAt) {
        this.purchasedAt = purchasedAt;
    }

    /**
     * A purchase that does not expire and a receipt built locally, which has no setter for this
     * field, both give 0 here.
     */
    public long getExpiresAt() {
        return expiresAt;
    }

    public boolean isAutoRenew() {
        return autoRenew;
    }

    public boolean isTrialMode() {
        return trialMode;
    }
}
