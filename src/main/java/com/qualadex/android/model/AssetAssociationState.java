/*
 * Records a user's state of one asset association in the AssetAssociationStates table, keyed by
 * the local row id inherited from BaseState. The setters fill the association id, state and
 * timestamp, and BaseAsset's reflection turns these exposed fields into the row's columns.
 */
package com.qualadex.android.model;

import android.net.Uri;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

/**
 * The user's state (e.g. "viewed") of an asset association; its time is timestamp (epoch ms).
 */
@Api(path = "asset_association_states")
public class AssetAssociationState extends BaseState {

    @Expose
    @SerializedName("asset_association_id")
    private int assetAssociationId;

    @Expose
    @SerializedName("state")
    private String state;

    /**
     * Epoch milliseconds. Because the field is a primitive, a NULL column reads back as 0.
     */
    @Expose
    @SerializedName("timestamp")
    private long timestamp;

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.AssetAssociationStates.CONTENT_URI;
    }

    public void setAssetAssociationId(int assetAssociationId) {
        this.assetAssociationId = assetAssociationId;
    }

    public void setState(String state) {
        this.state = state;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
