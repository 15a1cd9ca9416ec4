package com.qualadex.android.model;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

/**
 * Links asset A (e.g. a topic or module section) to asset B, in A's context and order.
 */
@Api(path = "asset_associations")
public class AssetAssociation extends BaseAsset implements Syncable {

    /**
     * Each end is named by an id plus a type string; both are needed to find the asset.
     */
    @SerializedName("asset_a_id")
    private int assetAId;

    @SerializedName("asset_a_type")
    private String assetAType;

    @SerializedName("asset_a_context")
    private String assetAContext;

    @SerializedName("asset_b_id")
    private int assetBId;

    @SerializedName("asset_b_type")
    private String assetBType;

    @SerializedName("position")
    private int position;

    @SerializedName("button_text")
    private String buttonText;

    /** The active user's state of the association, e.g. "viewed" (joined from asset_association_states). */
    @SerializedName("state")
    private transient String state;

    /** The topic or attachment of asset B with this association's context, order and button text, or null (loaded with a module). */
    private transient AssetAssociable target;

    /**
     * Null unless the query joined a state column. Being transient, it is never written back.
     */
    public String getState() {
        return state;
    }

    /**
     * Null until setTarget is called. Transient, so getContentValues never stores it.
     */
    @Nullable
    public AssetAssociable getTarget() {
        return target;
    }

    public void setTarget(@Nullable AssetAssociable target) {
        this.target = target;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.AssetAssociations.CONTENT_URI;
    }
}
