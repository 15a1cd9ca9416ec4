package com.qualadex.android.model;

import com.google.gson.annotations.SerializedName;

/**
 * An asset that can be the target of an asset association: the context, order and button text of the
 * association that points at it are joined columns.
 */
public abstract class AssociableAsset extends BaseAsset implements AssetAssociable {

    /**
     * Transient: filled only when a query joins the association's columns, and never written to
     * this asset's table.
     */
    @SerializedName("asset_association_asset_a_context")
    private transient String assetAssociationAssetAContext;

    /**
     * Stays 0 when the column is absent or NULL.
     */
    @SerializedName("asset_association_order")
    private transient int assetAssociationOrder;

    @SerializedName("asset_association_button_text")
    private transient String assetAssociationButtonText;

    @Override
    public String getAssetAssociationAssetAContext() {
        return assetAssociationAssetAContext;
    }

    @Override
    public int getAssetAssociationOrder() {
        return assetAssociationOrder;
    }

    @Override
    public String getAssetAssociationButtonText() {
        return assetAssociationButtonText;
    }

    /**
     * The change stays in memory, because getContentValues skips transient fields.
     */
    @Override
    public void setAssetAssociationButtonText(String assetAssociationButtonText) {
        this.assetAssociationButtonText = assetAssociationButtonText;
    }
}
