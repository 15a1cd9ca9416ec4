/*
 * Hosts the upgrade fragment that SubscriptionHelper picks for the launch's navigation item. It
 * falls back to a bare item with destination "upgrade" when the launch brought none.
 */
package com.qualadex.android.activity;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.qualadex.android.R;
import com.qualadex.android.SubscriptionHelper;
import com.qualadex.android.model.NavigationItemAsset;

/**
 * Hosts the upgrade screen chosen by {@link SubscriptionHelper#getSubscriptionUpgradeFragment}.
 */
public class UpgradeActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade);

        // The fragment is added only on first creation; after recreation the fragment manager
        // restores the one already added, and adding another would stack a duplicate.
        if (savedInstanceState == null) {
            NavigationItemAsset navigationItemAsset = getIntentNavigationItemAsset();
            // The fallback item has only its destination set, with no name or ids.
            if (navigationItemAsset == null) {
                navigationItemAsset = new NavigationItemAsset();
                navigationItemAsset.setNavigationDestination("upgrade");
            }
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, SubscriptionHelper.getSubscriptionUpgradeFragment(this, navigationItemAsset))
                    .commit();
        }
    }
}
