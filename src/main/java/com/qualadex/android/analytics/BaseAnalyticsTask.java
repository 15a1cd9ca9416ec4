package com.qualadex.android.analytics;

import android.content.Context;

import androidx.annotation.NonNull;

import com.qualadex.android.Debug;

import java.util.HashMap;
import java.util.Map;

/**
 * An analytics job that {@link Analytics} creates, fills and runs.
 */
abstract class BaseAnalyticsTask implements Runnable {

    /** What the task works on: the event properties and the custom dimension. */
    static class AnalyticsInfo {
        /**
         * Keys are unique, so a later put replaces the earlier value.
         */
        final Map<String, String> eventProperties = new HashMap<>();
        int customDimension;
    }

    /**
     * The same singleton the app uses, shared by every subclass.
     */
    protected static final Analytics sAnalytics = Analytics.getInstance();

    protected final Context mContext;
    /** Never null: a task starts with empty properties and dimension 0. */
    protected final AnalyticsInfo mAnalyticsInfo = new AnalyticsInfo();

    /**
     * @param context Application context.
     */
    BaseAnalyticsTask(@NonNull Context context) {
        mContext = context;
    }

    /**
     * Called only through run(), on whichever thread calls run: the analytics executor for
     * identify, the caller's thread for increments.
     */
    protected abstract void processTask();

    /** Runs the task; analytics never brings the app down, so a failure is only logged. */
    @Override
    public void run() {
        try {
            processTask();
        } catch (RuntimeException e) {
            Debug.e(e);
        }
    }
}
