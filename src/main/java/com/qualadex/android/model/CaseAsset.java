/*
 * Maps cases to the Cases table; it declares no columns of its own beyond the inherited ones.
 */
package com.qualadex.android.model;

import android.net.Uri;

import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

/**
 * A case (interactive case study content).
 */
@Api(path = "cases")
public class CaseAsset extends PageAsset implements Syncable {

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.Cases.CONTENT_URI;
    }
}
