package com.qualadex.android;

import com.qualadex.android.model.NavigationItemAsset;

/**
 * What the splash loader found: where the launcher goes next.
 */
public class SplashLoaderResults {

    /** The user has been offline longer than a certification allows. */
    public boolean requiresOnlineConnection;

    /** The onboarding questionnaire the user still has to answer; null when there is none. */
    public NavigationItemAsset questionnaireNavigationItem;

    /** Offer the upgrade screen as a pop-up. */
    public boolean showUpgrade;

    /** A message to show (the "user_action" argument). */
    public String message;

    /**
     * Every field starts at its default: no online check, no questionnaire, no upgrade and no
     * message.
     */
    public SplashLoaderResults() {
    }
}
