/*
 * A deck card row in the Cards table, read and written through BaseAsset's reflective column
 * mapping. Only title and content have getters; deck_id and position are stored columns with no
 * accessor here.
 */
package com.qualadex.android.model;

import android.net.Uri;

import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

/**
 * A card of a dashboard deck.
 */
@Api(path = "cards")
public class CardAsset extends BaseAsset implements Syncable {

    @SerializedName("deck_id")
    private int deckId;

    @SerializedName("title")
    private String title;

    @SerializedName("content")
    private String content;

    @SerializedName("position")
    private int position;

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.Cards.CONTENT_URI;
    }
}
