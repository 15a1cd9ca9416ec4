/*
 * Maps one mnemonic of a category between the server's JSON, through the serialized field names,
 * and the local mnemonics table. It can also be built from a cursor over the categories-mnemonics
 * join when that query uses PROJECTION_FTS.
 */
package com.qualadex.android.model;

import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

/**
 * A mnemonic of a category.
 */
@Api(path = "mnemonics")
public class MnemonicAsset extends CategoryContentAsset implements Syncable {
    /**
     * Columns read from the categories-mnemonics join (CategoriesMnemonics.CONTENT_URI), aliased to
     * the names {@link #MnemonicAsset(Cursor)} reads.
     */
    public static final String[] PROJECTION_FTS = {
            "mnemonics.id AS id",
            "mnemonics.category_id AS category_id",
            "mnemonics.number AS number",
            "mnemonics.title AS title",
            "mnemonics.content AS content"
    };

    /** Sort number within the category. */
    @SerializedName("number")
    private int number;

    @SerializedName("title")
    private String title;

    @SerializedName("content")
    private String content;

    /**
     * Gives an empty mnemonic whose fields keep Java defaults (0 and null) until they are filled,
     * for example by Gson from JSON.
     */
    public MnemonicAsset() {
    }

    /**
     * Assigns no field of this class itself: reading the cursor is left to the
     * CategoryContentAsset constructor.
     */
    public MnemonicAsset(@NonNull Cursor cursor) {
        super(cursor);
    }

    public String getTitle() {
        return title;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.Mnemonics.CONTENT_URI;
    }
}
