package com.qualadex.android.model;

/**
 * An asset that can be the target of an asset association (a button on a topic): the association's
 * context, order and button text travel with the asset.
 */
public interface AssetAssociable {

    /** Context of the association on its source asset (e.g. "primary"); may be null. */
    String getAssetAssociationAssetAContext();

    /**
     * Position of the association among those of its source asset.
     */
    int getAssetAssociationOrder();

    String getAssetAssociationButtonText();

    /**
     * Writable so the loaded text can be replaced in memory.
     */
    void setAssetAssociationButtonText(String assetAssociationButtonText);
}
