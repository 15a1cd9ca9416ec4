/*
 * Fills a home-screen section with the navigation items of one group, identified by the section
 * item's resource id, and passes in the ids hidden through ApptimizeHelper and the tier-based list
 * from Utils. Items the user does not own are redirected to the upgrade screen with a source
 * string naming the item. All items are appended in the order they were loaded.
 */
package com.qualadex.android.loader;

import android.content.Context;

import androidx.annotation.NonNull;

import com.qualadex.android.ApptimizeHelper;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.ArrayList;
import java.util.List;

public class HomeSectionNavigationGroupLoader extends HomeSectionBaseLoader {

    @Override
    SectionLoaderData loadSectionData(SectionLoaderData data) {
        Debug.v();
        Context context = getContext();
        List<Integer> hiddenNavigationItemIds = ApptimizeHelper.getHiddenNavigationItemsIds(context);
        // The list returned by ApptimizeHelper is extended in place, so it must be mutable. The
        // combined list goes to the item load.
        hiddenNavigationItemIds.addAll(Utils.getHiddenNavItemIdsTieredUsers(context));
        ArrayList<NavigationItemAsset> items = AssetHelper.loadNavigationItemsByGroupIdWithOwnership(getContext(), mNavigationItemAsset.getResourceId(), hiddenNavigationItemIds);
        for (NavigationItemAsset item : items) {
            // Owned items keep their own destination; only unowned ones are rewritten.
            if (!item.isPurchased()) {
                item.setNavigationDestination("upgrade");
                item.getExtraBundle().putString(context.getString(R.string.property_source_type), context.getString(R.string.property_upgrade_screen_source_home_screen_navigation_item_x, item.getId()));
            }
        }
        data.items.addAll(items);
        return data;
    }

    /**
     * Creates a loader for the given navigation item.
     *
     * @param context             the context
     * @param navigationItemAsset the navigation item asset
     */
    public HomeSectionNavigationGroupLoader(@NonNull Context context, @NonNull NavigationItemAsset navigationItemAsset) {
        super(context, navigationItemAsset);
        Debug.v();
    }
}
