package com.qualadex.android;

/**
 * Completion of a background job.
 */
public interface Callback {
    /**
     * Receives whether the background job succeeded.
     */
    void onCompleted(boolean success);
}
