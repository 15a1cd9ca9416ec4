package com.qualadex.android;

/**
 * Implemented by the custom quiz builder's host, which enables its submit button from the builder's state.
 */
public interface SubmitButtonStateCallback {
    /**
     * The host checks its submit button again each time the builder calls this.
     */
    void updateSubmitButtonState();
}
