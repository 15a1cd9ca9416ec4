/*
 * Maps annotations to the Annotations table; it declares no fields, so its columns all come from
 * the classes it extends.
 */
package com.qualadex.android.model;

import android.net.Uri;

import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

/**
 * Annotation shown on content.
 */
@Api(path = "annotations")
public class AnnotationAsset extends PageAsset implements Syncable {

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.Annotations.CONTENT_URI;
    }
}
