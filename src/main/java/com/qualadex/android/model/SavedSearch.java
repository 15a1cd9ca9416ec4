package com.qualadex.android.model;

/**
 * A recent search of the user.
 */
public class SavedSearch {

    public String query;

    /** Epoch ms. */
    public long searchedAt;

    public SavedSearch() {
    }

    /**
     * searchedAt is epoch ms, e.g. from System.currentTimeMillis().
     */
    public SavedSearch(String query, long searchedAt) {
        this.query = query;
        this.searchedAt = searchedAt;
    }
}
