package com.qualadex.android.model;

import android.net.Uri;

import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

/**
 * A purchase order type ("Subscription", "Tiered Pricing").
 */
@Api(path = "purchase_order_types")
public class PurchaseOrderTypeAsset extends BaseAsset implements Syncable {

    @SerializedName("name")
    private String name;

    public String getName() {
        return name;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.PurchaseOrderTypes.CONTENT_URI;
    }
}
