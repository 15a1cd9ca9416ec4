/*
 * An answer choice row in the Answers table, tied to its flashcard by flashcard_id. Its four
 * serialized fields become columns through BaseAsset's reflective mapping.
 */
package com.qualadex.android.model;

import android.net.Uri;

import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

/**
 * An answer choice of a flashcard.
 */
@Api(path = "answers")
public class AnswerAsset extends BaseAsset implements Syncable {

    @SerializedName("flashcard_id")
    private int flashcardId;

    @SerializedName("answer")
    private String answer;

    /**
     * Stored as 1 or 0.
     */
    @SerializedName("correct")
    private boolean correct;

    @SerializedName("position")
    private int position;

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.Answers.CONTENT_URI;
    }
}
