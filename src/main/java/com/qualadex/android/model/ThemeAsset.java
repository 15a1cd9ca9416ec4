/*
 * Maps the theme record, its fields from NamedAsset, to the Themes table as Syncable content from
 * the server.
 */
package com.qualadex.android.model;

import android.net.Uri;

import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

/**
 * The app's theme, downloaded from {@code themes/<AppAsset.getThemeId()>}.
 */
@Api(path = "themes")
public class ThemeAsset extends NamedAsset implements Syncable {

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.Themes.CONTENT_URI;
    }
}
