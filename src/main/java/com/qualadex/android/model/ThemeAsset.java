package com.qualadex.android.model;

import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

/**
 * The app's theme, downloaded from {@code themes/<AppAsset.getThemeId()>}.
 */
@Api(path = "themes")
public class ThemeAsset extends BaseAsset implements Syncable {
    @SerializedName("name")
    private String name;

    public ThemeAsset() {
    }

    public ThemeAsset(@NonNull Cursor cursor) {
        super(cursor);
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.Themes.CONTENT_URI;
    }
}
