package com.qualadex.android.model;

/**
 * A content asset synced from the server into its own table.
 */
public interface Syncable extends Asset {
}
