/*
 * Rebuilds the app's dynamic launcher shortcuts from the stored navigation group named
 * "shortcuts". updateShortcuts turns each item of that group into a shortcut keyed by the item id
 * and labeled with its name. It ranks the shortcut by the item's order and adds a matching icon
 * when one exists. Its intent carries ACTION and a deep link built from the item. The whole set is
 * then handed to ShortcutManager, replacing the previous dynamic shortcuts.
 */
package com.qualadex.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;

import androidx.annotation.NonNull;

import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.ArrayList;
import java.util.List;

public class ShortcutsHelper {

    /**
     * Action set on every shortcut intent built here, together with each item's deep link URI.
     */
    public static final String ACTION = "com.qualadex.continencecare.shortcuts";

    /**
     * Replaces the dynamic shortcuts with the items of the "shortcuts" navigation group.
     */
    public static void updateShortcuts(@NonNull final Context context) {
        Debug.v();
        // ShortcutManager and ShortcutInfo exist only from API 25 (N_MR1); on older versions the
        // method does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
            if (shortcutManager != null) {
                // Load the shortcuts group & items from the database
                List<ShortcutInfo> shortcutList = new ArrayList<>();
                BaseAsset navigationGroupAsset = AssetHelper.loadNavigationGroupByName(context.getContentResolver(), "shortcuts");
                if (navigationGroupAsset != null) {
                    ArrayList<NavigationItemAsset> navigationItemAssetList = AssetHelper.loadNavigationItemsByGroupId(context.getContentResolver(), navigationGroupAsset.getId(), null);
                    for (NavigationItemAsset navigationItemAsset : navigationItemAssetList) {
                        Debug.v("Creating shortcut for navigation item: %s", navigationItemAsset);

                        ShortcutInfo.Builder shortcutBuilder = new ShortcutInfo.Builder(context, String.valueOf(navigationItemAsset.getId()));
                        shortcutBuilder.setShortLabel(navigationItemAsset.getName());
                        // Items with an order of 0 or less keep the builder's default rank.
                        if (navigationItemAsset.getOrder() > 0) {
                            shortcutBuilder.setRank(navigationItemAsset.getOrder());
                        }
                        int navigationIconId = navigationItemAsset.getNavigationIconId();
                        if (navigationIconId != 0) {
                            // The resource id is a dynamic string used to load the icon
                            // Example: navigationIconId of 27 -> "nav_icon_27" -> R.drawable.nav_icon_27
                            int resourceDrawableId = Utils.getResourceDrawableFromString(context, "nav_icon_" + navigationIconId);
                            if (resourceDrawableId != 0) {
                                shortcutBuilder.setIcon(Icon.createWithResource(context, resourceDrawableId));
                            }
                        }

                        Intent intent = new Intent(ACTION, Utils.createDeeplinkUri(navigationItemAsset));
                        shortcutBuilder.setIntent(intent);
                        shortcutList.add(shortcutBuilder.build());
                    }
                }
                // Also runs when the group is missing or has no items; the empty list then removes
                // all existing dynamic shortcuts.
                shortcutManager.setDynamicShortcuts(shortcutList);
            }
        }
    }
}
