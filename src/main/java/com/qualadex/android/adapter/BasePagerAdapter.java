/*
 * Keeps the navigation items that the pager pages come from and answers count and title queries
 * from that list. Subclasses build each page's fragment from getAsset.
 */
package com.qualadex.android.adapter;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.qualadex.android.model.NavigationItemAsset;

import java.util.ArrayList;

/**
 * Pages of a {@link com.qualadex.android.activity.BasePagerActivity}: one page per navigation item, titled
 * with the item's name. Setting new items rebuilds every page.
 */
public abstract class BasePagerAdapter extends FragmentStatePagerAdapter {

    protected Context mContext;
    private ArrayList<NavigationItemAsset> mAssets = new ArrayList<>();

    public BasePagerAdapter(@NonNull Context context, @NonNull FragmentManager fragmentManager) {
        // Only the visible page's fragment reaches the resumed state; the pages next to it stay
        // started.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        mContext = context;
    }

    public void setAssets(@NonNull ArrayList<NavigationItemAsset> assets) {
        // The caller's list is kept, not copied, so later edits to it show only after another
        // setAssets or notify.
        mAssets = assets;
        notifyDataSetChanged();
    }

    @NonNull
    public NavigationItemAsset getAsset(int position) {
        return mAssets.get(position);
    }

    @Override
    public int getCount() {
        return mAssets.size();
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        return mAssets.get(position).getName();
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // POSITION_NONE makes the pager drop and recreate every page on notifyDataSetChanged, so
        // new items never leave stale fragments behind.
        return POSITION_NONE;
    }
}
