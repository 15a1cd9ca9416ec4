/*
 * Only the id and name inherited from NamedAsset. Variables point to a type through their
 * product_var_type_id.
 */
package com.qualadex.android.model;

import android.net.Uri;

import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

/**
 * The type of a product variable.
 */
@Api(path = "product_var_types")
public class ProductVarTypeAsset extends NamedAsset implements Syncable {

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.ProductVarTypes.CONTENT_URI;
    }
}
