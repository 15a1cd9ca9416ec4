/*
 * Builds a shortcut intent for a search navigation item and follows it through the app. The
 * package manager must resolve it to the splash activity, and the splash activity is then driven
 * until it finishes. The intent it started is fed into the main activity, which must in turn start
 * the search screen carrying the same item. Only the intents recorded by Robolectric's shadows are
 * inspected, so no screen is ever shown on top of another.
 */
package com.qualadex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;

import com.qualadex.android.activity.BaseActivity;
import com.qualadex.android.activity.MainActivity;
import com.qualadex.android.activity.SearchActivity;
import com.qualadex.android.activity.SplashActivity;
import com.qualadex.android.model.NavigationItemAsset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** A shortcut of ShortcutsHelper reaches the launcher activity, and the main screen opens its item. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutTest {

    @Test
    public void shortcutOpensItsItemThroughTheMainScreen() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        NavigationItemAsset item = new NavigationItemAsset();
        item.setId(23);
        item.setName("Search");
        item.setNavigationDestination("search");
        // The data is the deep-link Uri built from the item, and the later asserts check that this
        // same Uri survives from splash to main.
        Intent shortcut = new Intent(ShortcutsHelper.ACTION, Utils.createDeeplinkUri(item));

        // The shortcut reaches the launcher activity, which hands it on to the main screen.
        ResolveInfo handler = app.getPackageManager().resolveActivity(shortcut, 0);
        assertNotNull("no activity for the shortcut", handler);
        assertEquals(SplashActivity.class.getName(), handler.activityInfo.name);

        // The launcher activity hands the shortcut on to the main screen, which opens its item.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(shortcut).setClass(app, SplashActivity.class)).setup().get();
        // Bounded by 30 seconds of wall-clock time. Each pass advances the main looper's clock by
        // 50 ms and then sleeps 20 ms of real time, so work posted from other threads can arrive.
        // If the bound passes first, no started intent is recorded and the asserts below fail.
        long end = System.currentTimeMillis() + 30000;
        while (!splash.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        Intent mainIntent = shadowOf(splash).getNextStartedActivity();
        assertEquals(ShortcutsHelper.ACTION, mainIntent.getAction());
        assertEquals(shortcut.getData(), mainIntent.getData());

        // The item's screen is read straight after setup without pumping the looper, so the main
        // activity must start it during its own lifecycle calls.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(23, navigationItem(opened).getId());
        assertEquals("search", navigationItem(opened).getNavigationDestination());
    }

    /**
     * Reads the item from the nested bundle extra. The class loader is set first so the bundle can
     * unparcel the app's own Parcelable type.
     */
    private static NavigationItemAsset navigationItem(Intent intent) {
        Bundle extra = intent.getBundleExtra(BaseActivity.KEY_INTENT_EXTRA);
        extra.setClassLoader(NavigationItemAsset.class.getClassLoader());
        return extra.getParcelable(BaseActivity.KEY_NAVIGATION_ITEM_ASSET);
    }
}
