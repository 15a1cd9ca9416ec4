/*
 * Serves files from the app's cache directory to other apps by content URI. It resolves the URI's
 * last path segment against the cache directory and opens that file in the requested mode. Only
 * openFile does real work: delete, update, insert, query and getType return 0 or null, so the
 * provider cannot list, describe or change files.
 */
package com.qualadex.android.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;

import com.qualadex.android.Debug;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class CacheFileProvider extends ContentProvider {

    public static final String AUTHORITY = "com.qualadex.continencecare.cache";
    // For the sharing of app screenshot
    public static final String SHARE_SCREENSHOT_NAME = "/screenshot" + ".jpeg";

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // The "*" pattern matches exactly one path segment under the authority and maps it to code
        // 1; a deeper path such as a/b gives NO_MATCH and ends in IllegalArgumentException.
        sUriMatcher.addURI(AUTHORITY, "*", 1);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode) throws FileNotFoundException {
        Debug.v("uri: %s", uri);

        if (sUriMatcher.match(uri) == 1) {
            try {
                Context context = getContext();
                if (context != null) {
                    String fileLocation = uri.getLastPathSegment();
                    if (fileLocation != null) {
                        String cachePath = context.getCacheDir().getPath();
                        File newFile = new File(cachePath, fileLocation);
                        // Canonical paths resolve ".." and symbolic links, so a segment like
                        // "../shared_prefs/x" resolves outside the cache directory and is rejected
                        // here.
                        if (!newFile.getCanonicalPath().startsWith(context.getCacheDir().getCanonicalPath())) {
                            throw new IllegalArgumentException("Unknown URI: " + uri);
                        } else {
                            // parseMode turns strings such as "r" or "rw" into
                            // ParcelFileDescriptor flags; an unrecognised mode string makes it
                            // throw IllegalArgumentException.
                            int imode = ParcelFileDescriptor.parseMode(mode);
                            return ParcelFileDescriptor.open(newFile, imode);
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is rethrown as FileNotFoundException, so callers can tell it
                // apart from a bad URI.
                throw e;
            } catch (IOException e) {
                // An IOException from resolving canonical paths is logged, and the caller gets
                // IllegalArgumentException.
                Debug.e(e);
            }
        }

        // Reached when the URI does not match, the context or last segment is null, or canonical
        // path resolution threw.
        throw new IllegalArgumentException("Unknown URI: " + uri);
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

}
