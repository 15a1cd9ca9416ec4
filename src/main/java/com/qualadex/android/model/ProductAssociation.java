package com.qualadex.android.model;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

import java.util.ArrayList;

/**
 * Places an asset (asset_type e.g. "V3Flashcard", asset_id) in a category of the product.
 */
@Api(path = "product_associations")
public class ProductAssociation extends BaseAsset implements Syncable {
    @SerializedName("asset_id")
    private int assetId;

    @SerializedName("asset_type")
    private String assetType;

    @SerializedName("category_id")
    private int categoryId;

    @SerializedName("visibility")
    private boolean visibility;

    @SerializedName("position")
    private int position;

    public void setAssetId(int assetId) {
        this.assetId = assetId;
    }

    public void setAssetType(String assetType) {
        this.assetType = assetType;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public void setVisibility(boolean visibility) {
        this.visibility = visibility;
    }

    /**
     * A server row replaces the row with its id. An association built on the device (id 0) replaces
     * any row linking the same asset to the same category, under a negative id derived from that
     * link, so that a repeated download neither duplicates it nor clashes with server ids.
     */
    @NonNull
    @Override
    public ArrayList<ContentProviderOperation> createInsertDatabaseOperations() {
        if (id != 0) {
            return super.createInsertDatabaseOperations();
        }
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // The delete comes before the insert in the same batch, so an earlier device-built row for
        // this link is replaced rather than duplicated. String.valueOf keeps a null type from
        // throwing, both here and in localId.
        operations.add(ContentProviderOperation.newDelete(getDatabaseUri())
                .withSelection("asset_id=? AND asset_type=? AND category_id=?",
                        new String[] {String.valueOf(assetId), String.valueOf(assetType), String.valueOf(categoryId)})
                .build());
        ContentValues values = getContentValues();
        // The derived negative id takes the place of the 0 in the values.
        values.put("id", localId());
        operations.add(ContentProviderOperation.newInsert(getDatabaseUri()).withValues(values).build());
        return operations;
    }

    private int localId() {
        // Int arithmetic may wrap around. Example: type "X" (hash 88), asset 5 and category 2 give
        // (88*31+5)*31+2 = 84725.
        int hash = (String.valueOf(assetType).hashCode() * 31 + assetId) * 31 + categoryId;
        // Masking the sign bit leaves 0..2^31-1, so the result lies in -1..-2^31 and is never 0 or
        // positive. For example, 84725 becomes -84726.
        return -(hash & 0x7fffffff) - 1;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.ProductAssociations.CONTENT_URI;
    }
}
