package com.qualadex.android.model;

/**
 * An image shown by the image dialogs: its remote url, and whether a local copy downloaded by the
 * sync should be preferred.
 */
public interface Imagery {
    /**
     * Remote url, used when no stored copy is preferred or found.
     */
    String getUrl();

    /**
     * True to try the copy saved by the sync before the url.
     */
    boolean isLoadFromStorage();
}
