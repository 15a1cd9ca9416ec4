package com.qualadex.android.model;

import android.net.Uri;

import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

/**
 * A certification: its questions come from one category, and it may require going online every
 * {@code days_in_period} days (0 = never).
 */
@Api(path = "certifications")
public class CertificationAsset extends BaseAsset implements Syncable {

    @SerializedName("name")
    private String name;

    /**
     * The category that supplies this certification's questions.
     */
    @SerializedName("category_id")
    private int categoryId;

    @SerializedName("days_in_period")
    private int daysInPeriod;

    public int getCategoryId() {
        return categoryId;
    }

    /**
     * Length of the online period in days; 0 means going online is never required.
     */
    public int getDaysInPeriod() {
        return daysInPeriod;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.Certifications.CONTENT_URI;
    }
}
