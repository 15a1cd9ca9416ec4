package com.qualadex.android.model;

import com.google.gson.annotations.SerializedName;

/**
 * Another app promoted by this one; part of the app asset (its {@code cross_sells}).
 */
public class CrossSellAsset {

    /**
     * Not stored in a table of its own; it arrives inside the app asset's cross_sells JSON.
     */
    @SerializedName("name")
    private String name;

    @SerializedName("app_icon_url")
    private String appIconUrl;

    @SerializedName("app_promotional_image_url")
    private String appPromotionalImageUrl;

    public String getAppIconUrl() {
        return appIconUrl;
    }

    public String getAppPromotionalImageUrl() {
        return appPromotionalImageUrl;
    }
}
