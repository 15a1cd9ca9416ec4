package com.qualadex.android.activity;

import android.os.Bundle;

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

    @Nullable
    public CoordinatorLayout getCoordinatorLayout() {
        return findViewById(R.id.coordinator_layout);
    }

    /** The navigation item the screen was started with, or null. */
    @Nullable
    protected NavigationItemAsset getIntentNavigationItemAsset() {
        Bundle extra = getIntent().getBundleExtra(KEY_INTENT_EXTRA);
        if (extra == null) {
            return null;
        }
        extra.setClassLoader(NavigationItemAsset.class.getClassLoader());
        return extra.getParcelable(KEY_NAVIGATION_ITEM_ASSET);
    }
}
