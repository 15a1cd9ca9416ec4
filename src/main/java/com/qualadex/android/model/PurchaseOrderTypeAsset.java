/*
 * Ties purchase order types to the PurchaseOrderTypes table; NamedAsset supplies the fields, and
 * Syncable marks them as content synced from the server into that table.
 */
package com.qualadex.android.model;

import android.net.Uri;

import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

/**
 * A purchase order type ("Subscription", "Tiered Pricing").
 */
@Api(path = "purchase_order_types")
public class PurchaseOrderTypeAsset extends NamedAsset implements Syncable {

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.PurchaseOrderTypes.CONTENT_URI;
    }
}
