package com.qualadex.android.model;

import androidx.annotation.NonNull;

/**
 * Content sync bookkeeping of one asset class (a sync_history row).
 */
public class SyncHistoryItem {

    /** Simple class name of the asset (resolved with Class.forName in the model package). */
    public String asset_uri;

    /** Server time of the last successful download, the "since" value of the next one. */
    public long updated_at;

    /** Synced before the app content is usable. */
    public boolean priority;

    /** Rows written by the last sync of this asset. */
    public int numOfInserts;
}
