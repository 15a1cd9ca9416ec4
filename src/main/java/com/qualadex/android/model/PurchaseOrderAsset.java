package com.qualadex.android.model;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.ProductDetails;
import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

import java.util.ArrayList;

/**
 * A product tier or subscription that unlocks content. What it unlocks is stored with the row as
 * JSON id lists (categories, attachments, navigation items) and feature names.
 */
@Api(path = "purchase_orders")
public class PurchaseOrderAsset extends BaseAsset implements Syncable {
    @SerializedName("name")
    private String name;

    @SerializedName("purchase_order_type_id")
    private int purchaseOrderTypeId;

    /** Rank of the tier; orders are listed in ascending position. */
    @SerializedName("position")
    private int position;

    @SerializedName("free")
    private boolean free;

    /** Play product id (subscription or in-app product). */
    @SerializedName("google_product_id")
    private String googleProductId;

    @SerializedName("upgrade_image_url")
    private String upgradeImageUrl;

    /**
     * Gson fills these arrays from JSON lists. A missing list stays null, and the getters hide
     * that.
     */
    @SerializedName("category_ids")
    private int[] categoryIds;

    @SerializedName("attachment_ids")
    private int[] attachmentIds;

    @SerializedName("navigation_item_ids")
    private int[] navigationItemIds;

    @SerializedName("features")
    private String[] features;

    /** The owning user's receipt, attached by the loaders (null when not owned or free). */
    private transient PurchaseReceiptAsset purchaseReceipt;

    /** The Play product, attached after the billing query. */
    private transient ProductDetails productDetails;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isFree() {
        return free;
    }

    public String getGoogleProductId() {
        return googleProductId;
    }

    public String getUpgradeImageUrl() {
        return upgradeImageUrl;
    }

    /** Ids of the categories it unlocks; never null. */
    @NonNull
    public int[] getCategoryIds() {
        // A null list yields a new empty array on each call, so writes to it are lost. A present
        // list is returned itself.
        return categoryIds != null ? categoryIds : new int[0];
    }

    /** Ids of the attachments it unlocks; never null. */
    @NonNull
    public int[] getAttachmentIds() {
        return attachmentIds != null ? attachmentIds : new int[0];
    }

    /** Ids of the navigation items it unlocks; never null. */
    @NonNull
    public int[] getNavigationItemIds() {
        return navigationItemIds != null ? navigationItemIds : new int[0];
    }

    /** Names of the features it unlocks; never null. */
    @NonNull
    public String[] getFeatures() {
        // Same rule for features: null becomes a fresh empty array on each call.
        return features != null ? features : new String[0];
    }

    @Nullable
    public PurchaseReceiptAsset getPurchaseReceipt() {
        return purchaseReceipt;
    }

    public void setPurchaseReceipt(@Nullable PurchaseReceiptAsset purchaseReceipt) {
        this.purchaseReceipt = purchaseReceipt;
    }

    @Nullable
    public ProductDetails getProductDetails() {
        return productDetails;
    }

    /**
     * Gson skips this field and the receipt because both are transient. They have to be attached
     * again after every load.
     */
    public void setProductDetails(@Nullable ProductDetails productDetails) {
        this.productDetails = productDetails;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.PurchaseOrders.CONTENT_URI;
    }
}
