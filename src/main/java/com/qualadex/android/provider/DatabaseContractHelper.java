package com.qualadex.android.provider;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Query parameters understood by {@link DatabaseProvider}.
 */
public final class DatabaseContractHelper {

    /** User whose rows a user-scoped table operates on, instead of the active user. */
    public static final String PARAM_OVERRIDE_USER_ID = "override_user_id";
    /** Marks writes coming from the sync adapter (no sync-to-network notification). */
    public static final String PARAM_CALLER_IS_SYNC_ADAPTER = "caller_is_syncadapter";

    private DatabaseContractHelper() {
    }

    /** Scopes the uri to the given user; a null id returns the uri unchanged (active user). */
    @NonNull
    public static Uri addOverrideUserId(@NonNull Uri uri, @Nullable String userId) {
        if (userId == null) {
            return uri;
        }
        return uri.buildUpon().appendQueryParameter(PARAM_OVERRIDE_USER_ID, userId).build();
    }

    @NonNull
    public static Uri setUriAsCalledFromSyncAdapter(@NonNull Uri uri) {
        return uri.buildUpon().appendQueryParameter(PARAM_CALLER_IS_SYNC_ADAPTER, "true").build();
    }

    @Nullable
    static String getOverrideUserId(@NonNull Uri uri) {
        return uri.getQueryParameter(PARAM_OVERRIDE_USER_ID);
    }
}
