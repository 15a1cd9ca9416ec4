package com.qualadex.android;

import android.app.Application;

import androidx.preference.PreferenceManager;

import com.qualadex.android.analytics.Analytics;

/**
 * The app's process start: sets up analytics, records the time the app was opened and
 * counts the session.
 */
public class StudyApplication extends Application {

    @Override
    public void onCreate() {
        // The base class must run first, before any of the app's own setup.
        super.onCreate();
        Debug.v();

        // Runs before the increment below, which goes through the same analytics instance.
        Analytics.getInstance().initialise(this);

        // Read by the identify task as the "last opened app" attribute, in milliseconds.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putLong("LastOpenedApp", System.currentTimeMillis())
                .apply();

        // Custom dimension 9 is the session count (the launch count the splash reads).
        Analytics.getInstance().incrementCustomDimension(9);
    }
}
