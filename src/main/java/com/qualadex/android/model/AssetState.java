package com.qualadex.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A user state about one asset, named by its type and id (a bookmark, highlight or note); deleted softly.
 */
public abstract class AssetState extends BaseState {

    /**
     * Type and id together name the asset; the id alone does not say which kind it is.
     */
    @Expose
    @SerializedName("asset_type")
    private String assetType;

    @Expose
    @SerializedName("asset_id")
    private int assetId;
}
