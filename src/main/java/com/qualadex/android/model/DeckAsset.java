/*
 * Synced deck record whose name and position come from JSON. Its cards are attached later by the
 * loader and are never serialized.
 */
package com.qualadex.android.model;

import android.net.Uri;

import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

import java.util.ArrayList;

/**
 * A deck of cards shown by a dashboard widget; the loader attaches its cards.
 */
@Api(path = "decks")
public class DeckAsset extends BaseAsset implements Syncable {

    @SerializedName("name")
    private String name;

    @SerializedName("position")
    private int position;

    /**
     * Transient, so Gson neither reads nor writes it; null until setCards is called.
     */
    private transient ArrayList<CardAsset> cards;

    public String getName() {
        return name;
    }

    /**
     * Returns null when no cards have been attached.
     */
    public ArrayList<CardAsset> getCards() {
        return cards;
    }

    public void setCards(ArrayList<CardAsset> cards) {
        this.cards = cards;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.Decks.CONTENT_URI;
    }
}
