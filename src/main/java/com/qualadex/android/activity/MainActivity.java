package com.qualadex.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.ShortcutsHelper;
import com.qualadex.android.Utils;
import com.qualadex.android.fragment.NavigationListFragment;
import com.qualadex.android.loader.BottomNavigationLoader;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.sync.SyncUtils;

import java.util.LinkedHashMap;

/**
 * The main screen: the bottom navigation of the active user ({@link BottomNavigationLoader}), each
 * item opened through {@link FragmentFactory}, the first at start. The item it is started with (the intent's
 * {@link NavigationItemAsset}, or a shortcut's deep link) is opened the same way. The lists show in the body:
 * a bottom navigation item's as the root, a row's item on the back stack.
 */
public class MainActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<LinkedHashMap<Integer, NavigationItemAsset>> {

    private static final int LOADER_BOTTOM_NAVIGATION = 1;

    private BottomNavigationView mBottomNavigationView;
    private View mEmptyView;
    /**
     * Keys are the navigation items' ids, which are also the menu item ids. Insertion order is the
     * menu order.
     */
    private final LinkedHashMap<Integer, NavigationItemAsset> mNavigationItems = new LinkedHashMap<>();
    /** True while a bottom navigation item opens: its list replaces the whole back stack. */
    private boolean mOpeningNavigationItem;

    private final BroadcastReceiver mSyncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Debug.v("action: %s", intent.getAction());
            if (SyncUtils.SYNC_AUTHENTICATE.equals(intent.getAction())) {
                // The token expired: back to the start, which shows the message.
                startActivity(SplashActivity.newUserActionIntent(context, intent.getIntExtra(SplashActivity.ARGS_USER_ACTION, 0)));
                finish();
            } else {
                // New content: the navigation may have changed.
                LoaderManager.getInstance(MainActivity.this).getLoader(LOADER_BOTTOM_NAVIGATION).forceLoad();
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar(findViewById(R.id.toolbar));

        mEmptyView = findViewById(R.id.main_empty);
        mBottomNavigationView = findViewById(R.id.bottom_navigation);
        mBottomNavigationView.setOnNavigationItemSelectedListener(item -> openNavigationItem(item));
        // Reselecting reopens the item, which resets the body to that item's root list.
        mBottomNavigationView.setOnNavigationItemReselectedListener(item -> openNavigationItem(item));

        IntentFilter filter = new IntentFilter(SyncUtils.SYNC_AUTHENTICATE);
        filter.addAction(SyncUtils.SYNC_CONTENT_COMPLETED);
        // Registered for the screen's whole life, background included, until onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mSyncReceiver, filter);

        // The loader does not start itself.
        LoaderManager.getInstance(this).initLoader(LOADER_BOTTOM_NAVIGATION, null, this).forceLoad();

        if (savedInstanceState == null) {
            // On recreation the fragment manager restores the body, so the start item is not
            // opened again.
            openIntentItem(getIntent());
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mSyncReceiver);
        super.onDestroy();
    }

    /** Opens the item the screen was started with: a shortcut's deep link or the intent's item. */
    private void openIntentItem(@NonNull Intent intent) {
        // A shortcut carries its item in the data URI; any other start uses the intent extra.
        NavigationItemAsset navigationItemAsset = ShortcutsHelper.ACTION.equals(intent.getAction())
                ? Utils.parseDeeplinkUri(intent.getData())
                : getIntentNavigationItemAsset();
        if (navigationItemAsset != null) {
            Debug.v("opening: %s", navigationItemAsset);
            FragmentFactory.setFragment(this, navigationItemAsset);
        }
    }

    private boolean openNavigationItem(@NonNull MenuItem item) {
        NavigationItemAsset navigationItemAsset = mNavigationItems.get(item.getItemId());
        if (navigationItemAsset == null) {
            // An id unknown to the map returns false, so the view does not select that item.
            return false;
        }
        // The flag holds only for this call. A list shown during it becomes the root of the back
        // stack.
        mOpeningNavigationItem = true;
        FragmentFactory.setFragment(this, navigationItemAsset);
        mOpeningNavigationItem = false;
        return true;
    }

    /** Shows the list screen of the item in the body. */
    public void showNavigationList(@NonNull NavigationItemAsset navigationItemAsset) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The first list into an empty body is not stacked, so back from it leaves the screen.
        boolean addToBackStack = !mOpeningNavigationItem && fragmentManager.findFragmentById(R.id.fragment_container) != null;
        if (mOpeningNavigationItem) {
            // A null name with INCLUSIVE pops the whole back stack. It runs before the replace
            // below.
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction()
                .replace(R.id.fragment_container, NavigationListFragment.newInstance(navigationItemAsset));
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    @NonNull
    @Override
    public Loader<LinkedHashMap<Integer, NavigationItemAsset>> onCreateLoader(int id, @Nullable Bundle args) {
        return new BottomNavigationLoader(this, args);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<LinkedHashMap<Integer, NavigationItemAsset>> loader, LinkedHashMap<Integer, NavigationItemAsset> data) {
        Debug.v("items: %d", data.size());
        // The map and menu are rebuilt from scratch on every load, the first and each reload after
        // a sync.
        mNavigationItems.clear();
        Menu menu = mBottomNavigationView.getMenu();
        menu.clear();
        for (NavigationItemAsset navigationItemAsset : data.values()) {
            // The view holds a limited number of items; the rest are left out.
            if (menu.size() == mBottomNavigationView.getMaxItemCount()) {
                break;
            }
            // Items past the view's limit are also left out of the map, so their ids open nothing.
            mNavigationItems.put(navigationItemAsset.getId(), navigationItemAsset);
            MenuItem item = menu.add(Menu.NONE, navigationItemAsset.getId(), Menu.NONE, navigationItemAsset.getName());
            // The icon is found by name: icon id 3 looks up "nav_icon_3". 0 means no such
            // drawable, and the item stays without an icon.
            int icon = Utils.getResourceDrawableFromString(this, "nav_icon_" + navigationItemAsset.getNavigationIconId());
            if (icon != 0) {
                item.setIcon(icon);
            }
        }
        // With no items the bottom bar is hidden and the empty view is shown.
        mBottomNavigationView.setVisibility(mNavigationItems.isEmpty() ? View.GONE : View.VISIBLE);
        mEmptyView.setVisibility(mNavigationItems.isEmpty() ? View.VISIBLE : View.GONE);
        // The first item fills the body unless the screen was started with a list.
        if (menu.size() > 0 && getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null) {
            // On a reload the current body is kept, since the container is no longer empty.
            openNavigationItem(menu.getItem(0));
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<LinkedHashMap<Integer, NavigationItemAsset>> loader) {
        // Only the map is cleared; the menu keeps its items, which now open nothing.
        mNavigationItems.clear();
    }
}
