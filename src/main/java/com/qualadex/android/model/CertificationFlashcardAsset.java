package com.qualadex.android.model;

import com.google.gson.annotations.SerializedName;

/**
 * A question delivered to the user by a certification (an element of
 * {@code UserCertificationAsset.questions_delivered}): the flashcard id and its delivery date.
 */
public class CertificationFlashcardAsset {

    /** Format of {@link #getDeliveryDate()}, e.g. "2024-05-01T08:30:00Z" (Locale.US). */
    public static final String DELIVERY_DATE_API_FORMAT = "yyyy-MM-dd'T'HH:mm:ssXXX";

    /** The flashcard id. */
    @SerializedName("id")
    private int id;

    /**
     * Kept as the API string; parse it with DELIVERY_DATE_API_FORMAT and Locale.US.
     */
    @SerializedName("delivery_date")
    private String deliveryDate;

    public int getId() {
        return id;
    }

    /**
     * Raw string as received, not parsed here.
     */
    public String getDeliveryDate() {
        return deliveryDate;
    }
}
