package com.qualadex.android.model;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

/**
 * A user classification (the user's {@code classification} is its name), with the purchase order
 * offered first to its users.
 */
@Api(path = "classifications")
public class ClassificationAsset extends BaseAsset implements Syncable {

    /**
     * Matched against the user's classification, which holds this name.
     */
    @SerializedName("name")
    private String name;

    /**
     * Integer rather than int, so a missing or null value stays null instead of becoming 0.
     */
    @SerializedName("preferred_purchase_order_id")
    private Integer preferredPurchaseOrderId;

    @Nullable
    public Integer getPreferredPurchaseOrderId() {
        return preferredPurchaseOrderId;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.Classifications.CONTENT_URI;
    }
}
