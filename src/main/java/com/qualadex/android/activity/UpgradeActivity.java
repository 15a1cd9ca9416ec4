package com.qualadex.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.R;
import com.qualadex.android.SubscriptionHelper;
import com.qualadex.android.model.NavigationItemAsset;

/**
 * Hosts the upgrade screen chosen by {@link SubscriptionHelper#getSubscriptionUpgradeFragment}.
 */
public class UpgradeActivity extends BaseActivity {

    @NonNull
    public static Intent newIntent(@NonNull Context context, @NonNull NavigationItemAsset navigationItemAsset) {
        Bundle extra = new Bundle();
        extra.putParcelable(KEY_NAVIGATION_ITEM_ASSET, navigationItemAsset);
        return new Intent(context, UpgradeActivity.class).putExtra(KEY_INTENT_EXTRA, extra);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade);

        if (savedInstanceState == null) {
            NavigationItemAsset navigationItemAsset = getIntentNavigationItemAsset();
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
