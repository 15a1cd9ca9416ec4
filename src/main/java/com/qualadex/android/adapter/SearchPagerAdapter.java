/*
 * Turns search results into navigation items and shows them as one list page per tab. getItem maps
 * every asset of a tab through createResultItem, using the tab's destination. It hands those items
 * to a ResultsFragment along with the tab's extra string, which becomes the query. The fragment
 * rebuilds the list with NavigationListFragment. A click first stores that query as a recent
 * search and then opens the item through FragmentFactory. createResultItem picks a destination and
 * ids from the asset's runtime type. It then redirects any unpurchased asset to the upgrade
 * screen.
 */
package com.qualadex.android.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.UserHelper;
import com.qualadex.android.fragment.NavigationListFragment;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.CategoryInfo;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.MnemonicAsset;
import com.qualadex.android.model.MonographAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.TopicAsset;

import java.util.ArrayList;

/**
 * One page per result tab of the search screen, listing that tab's results by name. Tapping a
 * result records the query as a recent search and opens the result through {@link FragmentFactory}.
 */
public class SearchPagerAdapter extends BasePagerAdapter {

    /**
     * @param source the search item the tabs come from (each tab also carries its destination as extra source).
     */
    public SearchPagerAdapter(@NonNull Context context, @NonNull FragmentManager fragmentManager, @NonNull NavigationItemAsset source) {
        super(context, fragmentManager);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        NavigationItemAsset tab = getAsset(position);
        ArrayList<NavigationItemAsset> items = new ArrayList<>();
        // Each asset becomes one row, in the tab's order.
        for (BaseAsset asset : tab.getAssets()) {
            items.add(createResultItem(mContext, asset, tab.getNavigationDestination()));
        }
        // The tab's extra string is the query that gets saved when a result on this page is
        // tapped.
        return ResultsFragment.newInstance(items, tab.getExtraString());
    }

    /** The navigation item that opens a search result, named for its row. */
    @NonNull
    private static NavigationItemAsset createResultItem(@NonNull Context context, @NonNull BaseAsset asset, @Nullable String tabDestination) {
        NavigationItemAsset item = new NavigationItemAsset();
        // Starts out as purchased, so only an asset that reports itself as not purchased gets
        // locked below.
        boolean purchased = true;
        if (asset instanceof CategoryInfo) {
            CategoryInfo category = (CategoryInfo) asset;
            item.setName(category.getName());
            purchased = category.isPurchased();
            // The category's own destination decides what opens: monograph categories open its
            // monographs, using the category type as resource id and the category id as extra int.
            if ("monograph_categories".equals(category.getNavigationDestination())) {
                // The monographs of the category.
                item.setNavigationDestination("monograph_category");
                item.setResourceId(category.getCategoryTypeId());
                item.setExtraInt(category.getId());
            } else if ("topic_categories".equals(category.getNavigationDestination())) {
                // Its subcategories, or its topics when it has none.
                item.setNavigationDestination(category.subcategoryInfos.isEmpty() ? "topics" : "topic_categories");
                item.setResourceId(category.getCategoryTypeId());
                item.setExtraInt(category.getId());
            } else {
                // Any other category opens a quiz, with the category id as resource id.
                item.setNavigationDestination("quiz");
                item.setResourceId(category.getId());
            }
        } else if (asset instanceof TopicAsset) {
            TopicAsset topic = (TopicAsset) asset;
            item.setName(topic.getTitle());
            purchased = topic.isPurchased();
            item.setNavigationDestination("topic");
            item.setResourceId(topic.getId());
            // The topic object itself travels with the item, and its category id is passed as a
            // one-element array.
            item.setExtraParcelable(topic);
            item.setExtraInts(new int[] {topic.getCategoryId()});
        } else if (asset instanceof MonographAsset) {
            MonographAsset monograph = (MonographAsset) asset;
            item.setName(monograph.getTitle());
            purchased = monograph.isPurchased();
            item.setNavigationDestination("monograph");
        } else if (asset instanceof FlashcardAsset) {
            FlashcardAsset flashcard = (FlashcardAsset) asset;
            item.setName(flashcard.getQuestionText());
            purchased = flashcard.isPurchased();
            // The same flashcard opens as "term" in a tab whose destination is "terminology", and
            // as "flashcard" in any other tab.
            item.setNavigationDestination("terminology".equals(tabDestination) ? "term" : "flashcard");
        } else if (asset instanceof MnemonicAsset) {
            MnemonicAsset mnemonic = (MnemonicAsset) asset;
            item.setName(mnemonic.getTitle());
            purchased = mnemonic.isPurchased();
            item.setNavigationDestination("internal_mnemonic_viewpager");
            // The mnemonic id is the resource id of the mnemonic pager destination.
            item.setResourceId(mnemonic.getId());
        } else if (asset instanceof AttachmentAsset) {
            AttachmentAsset attachment = (AttachmentAsset) asset;
            item.setName(attachment.getName());
            purchased = attachment.isPurchased();
            item.setNavigationDestination("attachment");
            item.setResourceId(attachment.getId());
            // The attachment object itself travels with the item, as a topic does.
            item.setExtraParcelable(attachment);
        }
        if (!purchased) {
            // A locked result leads to the upgrade screen instead, recording which result sent the user there.
            item.setNavigationDestination("upgrade");
            item.getExtraBundle().putString(context.getString(R.string.property_source_type),
                    context.getString(R.string.property_upgrade_screen_source_search_result_x, asset.getId()));
        }
        // The purchase state is recorded on the item as well, whichever branch set it.
        item.setPurchased(purchased);
        return item;
    }

    /** A page: the results of one tab, by name. */
    public static class ResultsFragment extends Fragment {
        private static final String ARG_ITEMS = "items";
        private static final String ARG_QUERY = "query";

        @NonNull
        static ResultsFragment newInstance(@NonNull ArrayList<NavigationItemAsset> items, @Nullable String query) {
            Bundle args = new Bundle();
            // The items are parcelled into the arguments, so the state-saving pager can rebuild
            // the page from its arguments alone.
            args.putParcelableArrayList(ARG_ITEMS, items);
            args.putString(ARG_QUERY, query);
            ResultsFragment fragment = new ResultsFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @NonNull
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            Bundle args = requireArguments();
            // The class loader is set so the NavigationItemAsset parcelables in the list can be
            // read back.
            args.setClassLoader(NavigationItemAsset.class.getClassLoader());
            ArrayList<NavigationItemAsset> items = args.getParcelableArrayList(ARG_ITEMS);
            String query = args.getString(ARG_QUERY);

            // The recent search is saved before navigating; the query is whatever string the tab
            // carried and may be null.
            return NavigationListFragment.newList(inflater.getContext(), items, item -> {
                UserHelper.saveRecentSearch(requireContext(), query);
                FragmentFactory.setFragment(requireActivity(), item);
            });
        }
    }
}
