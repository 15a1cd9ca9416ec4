/*
 * Runs a search for the navigation screen and returns it as result tabs, each a
 * NavigationItemAsset that carries the matching assets and a title with its count. When the
 * destination map is non-empty, every destination key is searched, using one online search
 * response for monographs, topics and categories when it is available and local queries otherwise,
 * and the tabs are then ordered by result count. With an empty map, the current item's own
 * destination is searched locally into a single tab, unless that destination is "search", in which
 * case no tabs are returned. Destinations with no hits never produce a tab.
 */
package com.qualadex.android.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.content.AsyncTaskLoader;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.PurchaseOrderHelper;
import com.qualadex.android.R;
import com.qualadex.android.UserHelper;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.CategoryInfo;
import com.qualadex.android.model.CategoryTypeAsset;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.UserAsset;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

public class SearchLoader extends AsyncTaskLoader<SearchLoader.SearchResults> {

    /**
     * Screen the search is launched from; its destination picks the single-tab mode, becomes every
     * tab's extra source, and narrows the category searches.
     */
    private NavigationItemAsset mNavigationItemAsset;
    /**
     * Destination name mapped to the category type ids it searches; its key set decides which tabs
     * are built.
     */
    private HashMap<String, HashSet<Integer>> mDestinationResourceIds;
    private String mSearchQuery;

    public static class SearchResults {
        public ArrayList<NavigationItemAsset> navigationItemAssets;
        public String suggestion;
    }

    /**
     * Tab titles read from a product JSON object during loadInBackground; until then, and for any
     * destination it lacks, getTabName falls back to string resources.
     */
    private JsonObject mTabNames = new JsonObject();

    public SearchLoader(@NonNull Context context, @NonNull NavigationItemAsset navigationItemAsset, @NonNull HashMap<String, HashSet<Integer>> destinationResourceIds, @Nullable String searchQuery) {
        super(context);

        Debug.v("query: %s", searchQuery);

        mNavigationItemAsset = navigationItemAsset;
        mDestinationResourceIds = destinationResourceIds;
        mSearchQuery = searchQuery;
    }

    /**
     * Skips empty result lists, so a destination with no hits gets no tab; the title is formatted
     * from the tab name and the result count.
     */
    private void createTabNavItem(@NonNull Context context, @NonNull ArrayList<NavigationItemAsset> navigationItemAssets, @NonNull ArrayList<BaseAsset> assets, @NonNull String destination) {
        if (assets.size() != 0) {
            NavigationItemAsset tabNavigationItemAsset = new NavigationItemAsset();
            tabNavigationItemAsset.setName(context.getString(R.string.search_x_x, getTabName(context, destination), assets.size()));
            tabNavigationItemAsset.setAssets(assets);
            tabNavigationItemAsset.setNavigationDestination(destination);
            tabNavigationItemAsset.setExtraSource(mNavigationItemAsset.getNavigationDestination());
            tabNavigationItemAsset.setExtraString(mSearchQuery);
            navigationItemAssets.add(tabNavigationItemAsset);
        } else {
            Debug.v("No results for %s", destination);
        }
    }

    /**
     * Returns the map's own set when the destination is present, so ids a caller adds stay in the
     * map for later calls; missing destinations get a new empty set.
     */
    private HashSet<Integer> getCategoryTypeIdsForDestination(@NonNull String navigationDestination) {
        HashSet<Integer> categoryTypeIds = mDestinationResourceIds.get(navigationDestination);
        if (categoryTypeIds == null) {
            categoryTypeIds = new HashSet<>();
        }
        return categoryTypeIds;
    }

    /**
     * A JSON primitive under the destination key wins; otherwise known destinations map to fixed
     * strings and any other one falls back to a generic items label.
     */
    private String getTabName(@NonNull Context context, @NonNull String navigationDestination) {
        JsonElement element = mTabNames.get(navigationDestination);
        if (element != null && element.isJsonPrimitive()) {
            return element.getAsString();
        } else {
            String name;
            switch (navigationDestination) {
                case "monographs":
                    name = context.getString(R.string.monographs);
                    break;
                case "topics":
                    name = context.getString(R.string.topics);
                    break;
                case "quizzes":
                    name = context.getString(R.string.quizzes);
                    break;
                case "flashcards":
                    name = context.getString(R.string.questions);
                    break;
                case "terminology":
                    name = context.getString(R.string.flipcards);
                    break;
                case "mnemonics":
                    name = context.getString(R.string.mnemonics);
                    break;
                case "attachments":
                    name = context.getString(R.string.multimedia);
                    break;
                case "internal_all_categories":
                    name = context.getString(R.string.categories);
                    break;
                default:
                    name = context.getString(R.string.items);
                    break;
            }
            return name;
        }
    }

    /**
     * When searching from a monograph screen, that screen's resource id is added to the type ids
     * and its extra int becomes the string filter; every result is tagged as a monograph category
     * for navigation.
     */
    private ArrayList<CategoryInfo> loadMonographCategories(@NonNull ContentResolver contentResolver, @NonNull HashSet<Integer> purchasedCategoryIds) {
        String extraString = null;
        HashSet<Integer> categoryTypeIds = getCategoryTypeIdsForDestination("monographs");
        if (NavigationDestination.isMonograph(mNavigationItemAsset.getNavigationDestination())) {
            categoryTypeIds.add(mNavigationItemAsset.getResourceId());
            extraString = String.valueOf(mNavigationItemAsset.getExtraInt());
        }

        ArrayList<CategoryInfo> categoryInfos = AssetHelper.loadCategories(contentResolver, categoryTypeIds, extraString, mSearchQuery, purchasedCategoryIds, false, true, false);
        for (CategoryInfo categoryInfo : categoryInfos) {
            categoryInfo.setNavigationDestination("monograph_categories");
        }
        return categoryInfos;
    }

    /**
     * Same narrowing as the monograph version for topic screens; the topic category types are
     * loaded first so that each result can be set up against them.
     */
    private ArrayList<CategoryInfo> loadTopicCategories(@NonNull Context context, @NonNull HashSet<Integer> purchasedCategoryIds) {
        String extraString = null;
        HashSet<Integer> categoryTypeIds = getCategoryTypeIdsForDestination("topics");
        if (NavigationDestination.isTopic(mNavigationItemAsset.getNavigationDestination())) {
            categoryTypeIds.add(mNavigationItemAsset.getResourceId());
            extraString = String.valueOf(mNavigationItemAsset.getExtraInt());
        }

        ArrayList<CategoryTypeAsset> categoryTypeAssets = AssetHelper.loadCategoryTypes(context.getContentResolver(), "topic_categories", "topics", "topic");
        ArrayList<CategoryInfo> categoryInfos = AssetHelper.loadCategories(context.getContentResolver(), categoryTypeIds, extraString, mSearchQuery, purchasedCategoryIds, false, false, false);
        for (CategoryInfo categoryInfo : categoryInfos) {
            SearchOnlineHelper.setupTopicCategory(context, categoryTypeAssets, categoryInfo, purchasedCategoryIds);
        }
        return categoryInfos;
    }

    @Override
    protected void onStartLoading() {
        // Forces a new search on every start, so results always reflect the current query.
        forceLoad();
    }

    @Override
    public SearchLoader.SearchResults loadInBackground() {
        Debug.v();

        long startTimeMillis = System.currentTimeMillis();
        Context context = getContext();
        ContentResolver contentResolver = context.getContentResolver();
        SearchLoader.SearchResults searchResults = new SearchLoader.SearchResults();

        UserAsset userAsset = AssetHelper.loadUser(context, UserHelper.getActiveUser(context));
        // Replaces the tab names only when the product value parses to a JSON object; any other
        // JSON keeps the empty object.
        String searchTabNames = AssetHelper.loadProductVar(context, context.getString(R.string.search_tab_names), null);
        if (!TextUtils.isEmpty(searchTabNames)) {
            JsonElement element = JsonParser.parseString(searchTabNames);
            if (element.isJsonObject()) {
                mTabNames = element.getAsJsonObject();
            }
        }

        searchResults.navigationItemAssets = new ArrayList<>();
        // Multi-tab mode: runs whenever any destination is configured, whatever the current
        // screen.
        if (mDestinationResourceIds.size() != 0) {
            ArrayList<BaseAsset> assets;
            JsonElement element = null;
            // Online search is tried only with a loaded active user; a null response leaves
            // element null, and the switch below then falls back to local queries, with no
            // suggestion set.
            if (userAsset != null && SearchOnlineHelper.shouldSearchOnline(context, mDestinationResourceIds.keySet())) {
                element = SearchOnlineHelper.getSearchResults(context, userAsset, mSearchQuery);
                if (element != null) {
                    searchResults.suggestion = SearchOnlineHelper.deserializeSuggestion(element);
                }
            }

            // Each destination is filtered by its own category type ids and by the matching
            // purchase data.
            for (String destination : mDestinationResourceIds.keySet()) {
                HashSet<Integer> categoryTypeIds = getCategoryTypeIdsForDestination(destination);
                assets = new ArrayList<>();
                // Only monographs, topics and categories use the online response; the other
                // destinations are always searched locally, and unknown keys add nothing, so they
                // get no tab.
                switch (destination) {
                    case "monographs":
                        if (element != null) {
                            assets.addAll(SearchOnlineHelper.deserializeMonographs(context, element));
                        } else {
                            assets.addAll(AssetHelper.searchMonographs(contentResolver, mSearchQuery, PurchaseOrderHelper.getPurchaseMonographData(context).purchasedMonographIds));
                        }
                        break;
                    case "topics":
                        if (element != null) {
                            assets.addAll(SearchOnlineHelper.deserializeTopics(context, element));
                        } else {
                            assets.addAll(AssetHelper.searchTopics(contentResolver, mSearchQuery, categoryTypeIds, 0, PurchaseOrderHelper.getPurchaseTopicData(context).purchasedTopicIds));
                        }
                        break;
                    case "quizzes":
                        assets.addAll(AssetHelper.loadCategories(contentResolver, categoryTypeIds, null, mSearchQuery, PurchaseOrderHelper.getPurchaseCategoryData(context).purchasedCategoryIds, false, false, true));
                        break;
                    case "flashcards":
                    case "terminology":
                        assets.addAll(AssetHelper.searchFlashcards(contentResolver, categoryTypeIds, mSearchQuery, PurchaseOrderHelper.getPurchaseFlashcardData(context).purchasedFlashcardIds));
                        break;
                    case "mnemonics":
                        assets.addAll(AssetHelper.searchMnemonics(contentResolver, categoryTypeIds, mSearchQuery, PurchaseOrderHelper.getPurchaseMnemonicData(context).purchasedMnemonicIds));
                        break;
                    case "attachments":
                        assets.addAll(AssetHelper.searchAttachments(context, categoryTypeIds, mSearchQuery, PurchaseOrderHelper.getPurchaseAttachmentData(context).purchasedAttachmentsIds));
                        break;
                    case "internal_all_categories":
                        if (element != null) {
                            assets.addAll(SearchOnlineHelper.deserializeCategories(context, element, "monograph_categories", "monograph_category", "monographs"));
                            assets.addAll(SearchOnlineHelper.deserializeCategories(context, element, "topic_categories", "topics"));
                        } else {
                            HashSet<Integer> purchasedCategoryIds = PurchaseOrderHelper.getPurchaseCategoryData(context).purchasedCategoryIds;
                            assets.addAll(loadMonographCategories(contentResolver, purchasedCategoryIds));
                            assets.addAll(loadTopicCategories(context, purchasedCategoryIds));
                        }
                        break;
                }
                createTabNavItem(context, searchResults.navigationItemAssets, assets, destination);
            }
            // Orders tabs by descending result count, e.g. sizes 3 and 10 put the 10-result tab
            // first; the sort is stable, so ties keep the map's iteration order.
            Collections.sort(searchResults.navigationItemAssets, (a, b) -> {
                int aSize = a.getAssets().size();
                int bSize = b.getAssets().size();
                return Integer.compare(bSize, aSize);
            });
        } else if (!"search".equals(mNavigationItemAsset.getNavigationDestination())) {
            ArrayList<BaseAsset> assets = new ArrayList<>();
            switch (mNavigationItemAsset.getNavigationDestination()) {
                case "monographs":
                case "monograph_category":
                    assets.addAll(AssetHelper.searchMonographsDrugNames(contentResolver, mSearchQuery, mNavigationItemAsset.getExtraInt(), PurchaseOrderHelper.getPurchaseMonographData(context).purchasedMonographIds));
                    break;
                case "monograph_categories":
                    assets.addAll(loadMonographCategories(contentResolver, PurchaseOrderHelper.getPurchaseCategoryData(context).purchasedCategoryIds));
                    break;
                case "topic_categories":
                    assets.addAll(loadTopicCategories(context, PurchaseOrderHelper.getPurchaseCategoryData(context).purchasedCategoryIds));
                    break;
                case "topics":
                    int typeId = mNavigationItemAsset.getResourceId();
                    int categoryId = mNavigationItemAsset.getExtraInt();

                    // An empty query lists the screen's topics instead of searching: by category
                    // when its id is non-zero, otherwise by type id.
                    if (TextUtils.isEmpty(mSearchQuery)) {
                        PurchaseOrderHelper.Data purchaseData = PurchaseOrderHelper.getPurchaseCategoryData(context);
                        if (categoryId != 0) {
                            assets.addAll(AssetHelper.loadTopicsForCategoryId(context, categoryId, purchaseData));
                        } else {
                            assets.addAll(AssetHelper.loadTopicsForCategoryTypeId(context, typeId, purchaseData));
                        }
                    } else {
                        // A type id of 0 leaves the type filter null, so the topic search is not
                        // limited by type.
                        HashSet<Integer> topicTypeIds = null;
                        if (typeId != 0) {
                            topicTypeIds = new HashSet<Integer>() {{
                                add(typeId);
                            }};
                        }
                        assets.addAll(AssetHelper.searchTopics(contentResolver, mSearchQuery, topicTypeIds, categoryId, PurchaseOrderHelper.getPurchaseTopicData(context).purchasedTopicIds));
                    }
                    break;
                case "bookmarks":
                    // Bookmarks merge monograph and topic matches into one tab, monographs first.
                    assets.addAll(AssetHelper.loadBookmarkedTypesMonograph(context, mSearchQuery, PurchaseOrderHelper.getPurchaseMonographData(context).purchasedMonographIds));
                    assets.addAll(AssetHelper.loadBookmarkedTypesTopic(context, mSearchQuery, PurchaseOrderHelper.getPurchaseTopicData(context).purchasedTopicIds));
                    break;
            }
            createTabNavItem(context, searchResults.navigationItemAssets, assets, mNavigationItemAsset.getNavigationDestination());
        }

        // Logs how long the whole search took, including any online call.
        Debug.v("time: %sms", System.currentTimeMillis() - startTimeMillis);

        return searchResults;
    }
}
