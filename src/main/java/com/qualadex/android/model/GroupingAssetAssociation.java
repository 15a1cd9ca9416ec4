package com.qualadex.android.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

/**
 * An asset association whose asset B is a grouping; the loader attaches the grouping's own asset
 * associations, in order.
 */
public class GroupingAssetAssociation extends AssetAssociation {
    /**
     * Transient, so Gson never fills it; it starts empty and the setter turns null into an empty
     * list, so the getter never returns null.
     */
    private transient ArrayList<AssetAssociation> groupingAssetAssociations = new ArrayList<>();

    /** The grouping's associations in order; never null. */
    @NonNull
    public ArrayList<AssetAssociation> getGroupingAssetAssociations() {
        return groupingAssetAssociations;
    }

    public void setGroupingAssetAssociations(@Nullable ArrayList<AssetAssociation> groupingAssetAssociations) {
        // A non-null list is kept as given, not copied.
        this.groupingAssetAssociations = groupingAssetAssociations != null ? groupingAssetAssociations : new ArrayList<>();
    }
}
