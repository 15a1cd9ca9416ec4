package com.qualadex.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.qualadex.android.R;
import com.qualadex.android.model.NavigationItemAsset;

/**
 * Base of the app's screens. A screen's layout holds a CoordinatorLayout with id {@code coordinator_layout}
 * (for Snackbars). Screens are started with the intent extra {@link #KEY_INTENT_EXTRA}, a Bundle holding the
 * {@link NavigationItemAsset} under {@link #KEY_NAVIGATION_ITEM_ASSET}.
 */
public abstract class BaseActivity extends AppCompatActivity {

    public static final String KEY_INTENT_EXTRA = "key_intent_extra";
    public static final String KEY_NAVIGATION_ITEM_ASSET = "key_navigation_item_asset";

    /**
     * Null when the screen's layout has no view with id coordinator_layout.
     */
    @Nullable
    public CoordinatorLayout getCoordinatorLayout() {
        return findViewById(R.id.coordinator_layout);
    }

    /** An intent that starts the screen with the navigation item. */
    @NonNull
    public static Intent newIntent(@NonNull Context context, @NonNull Class<?> screen, @Nullable NavigationItemAsset navigationItemAsset) {
        Bundle extra = new Bundle();
        // A null item is stored as null, so getNavigationItemAsset then returns null for this
        // intent.
        extra.putParcelable(KEY_NAVIGATION_ITEM_ASSET, navigationItemAsset);
        return new Intent(context, screen).putExtra(KEY_INTENT_EXTRA, extra);
    }

    /** The navigation item of the intent (a screen's start or a result), or null. */
    @Nullable
    public static NavigationItemAsset getNavigationItemAsset(@Nullable Intent intent) {
        Bundle extra = intent == null ? null : intent.getBundleExtra(KEY_INTENT_EXTRA);
        if (extra == null) {
            return null;
        }
        // The Bundle has to unparcel NavigationItemAsset with the app's class loader. Without it,
        // an extra that arrives from another process, such as a result, can fail to find the
        // class.
        extra.setClassLoader(NavigationItemAsset.class.getClassLoader());
        return extra.getParcelable(KEY_NAVIGATION_ITEM_ASSET);
    }

    /** The navigation item the screen was started with, or null. */
    @Nullable
    protected NavigationItemAsset getIntentNavigationItemAsset() {
        return getNavigationItemAsset(getIntent());
    }
}
