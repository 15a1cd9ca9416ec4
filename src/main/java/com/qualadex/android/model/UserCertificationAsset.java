/*
 * Maps a user's certification between JSON and the UserCertifications table, parsing
 * questionsDelivered into CertificationFlashcardAsset objects. certificationAsset is transient, so
 * Gson neither reads nor writes it, and it stays null until a loader sets it.
 */
package com.qualadex.android.model;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

import java.util.ArrayList;

/**
 * A certification the user takes, with the questions delivered so far (kept as JSON in its row).
 */
@Api(path = "user_certifications")
public class UserCertificationAsset extends BaseAsset {

    @SerializedName("certification_id")
    private int certificationId;

    @SerializedName("questions_delivered")
    private ArrayList<CertificationFlashcardAsset> questionsDelivered;

    /** Attached by AssetHelper.loadUserCertifications. */
    private transient CertificationAsset certificationAsset;

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.UserCertifications.CONTENT_URI;
    }

    public int getCertificationId() {
        return certificationId;
    }

    /**
     * Null when the JSON has no questions_delivered; unlike some getters in this package, it does
     * not create an empty list.
     */
    @Nullable
    public ArrayList<CertificationFlashcardAsset> getQuestionsDelivered() {
        return questionsDelivered;
    }

    public CertificationAsset getCertificationAsset() {
        return certificationAsset;
    }

    public void setCertificationAsset(CertificationAsset certificationAsset) {
        this.certificationAsset = certificationAsset;
    }
}
