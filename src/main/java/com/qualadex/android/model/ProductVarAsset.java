/*
 * Stores one product variable from the server: a name, a text value and the id of its type. It is
 * kept in the product vars table.
 */
package com.qualadex.android.model;

import android.net.Uri;

import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

/**
 * A named product variable (its value is text, parsed by the reader).
 */
@Api(path = "product_vars")
public class ProductVarAsset extends BaseAsset implements Syncable {

    @SerializedName("name")
    private String name;

    @SerializedName("value")
    private String value;

    /**
     * Id of a product variable type row.
     */
    @SerializedName("product_var_type_id")
    private int productVarTypeId;

    public String getName() {
        return name;
    }

    /**
     * Returned unparsed, as text; it is null if the server sent no value.
     */
    public String getValue() {
        return value;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.ProductVars.CONTENT_URI;
    }
}
