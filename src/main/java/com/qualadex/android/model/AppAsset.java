package com.qualadex.android.model;

import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

import java.util.ArrayList;

/**
 * The app's own record ({@link #ID}): product, purchase order type, theme, forced data reset time and
 * the cross-sold apps. Downloaded on every content sync.
 */
@Api(path = "apps")
public class AppAsset extends BaseAsset {

    /** Id of this app's record. */
    public static final int ID = 965029941;

    @SerializedName("product_name")
    private String productName;

    @SerializedName("purchase_order_type_id")
    private int purchaseOrderTypeId;

    @SerializedName("mastery_app")
    private boolean masteryApp;

    @SerializedName("theme_id")
    private int themeId;

    /** Epoch seconds; a newer value than the last one seen wipes the local content. */
    @SerializedName("last_forced_mobile_data_reset_at")
    private long lastForcedMobileDataResetAt;

    /**
     * Not transient, so the whole list is stored as one JSON text column in the apps table.
     */
    @SerializedName("cross_sells")
    private ArrayList<CrossSellAsset> crossSells;

    /**
     * BaseAsset.fromCursor and creator call this no-arg constructor through reflection.
     */
    public AppAsset() {
    }

    /**
     * Fields are filled inside the BaseAsset constructor, so no field here may have an
     * initialiser.
     */
    public AppAsset(@NonNull Cursor cursor) {
        super(cursor);
    }

    public String getProductName() {
        return productName;
    }

    public int getPurchaseOrderTypeId() {
        return purchaseOrderTypeId;
    }

    public boolean isMasteryApp() {
        return masteryApp;
    }

    public int getThemeId() {
        return themeId;
    }

    public long getLastForcedMobileDataResetAt() {
        return lastForcedMobileDataResetAt;
    }

    /** The cross-sold apps; never null. */
    @NonNull
    public ArrayList<CrossSellAsset> getCrossSells() {
        // When absent, returns a fresh empty list each time, so additions to it are not kept.
        return crossSells != null ? crossSells : new ArrayList<>();
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.Apps.CONTENT_URI;
    }
}
