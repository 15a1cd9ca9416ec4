package com.qualadex.android.model;

/**
 * Common supertype of everything the app downloads or stores.
 */
public interface Asset {
}
