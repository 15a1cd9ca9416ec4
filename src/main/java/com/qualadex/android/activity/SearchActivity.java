/*
 * Runs an in-app search screen that feeds each query typed, spoken or preset into a SearchLoader
 * and shows the results as pager tabs, with one tab per returned navigation item. If nothing is
 * found it shows a message instead. onCreate picks one of two modes from the navigation item's
 * destination. In the global "search" mode it builds mDestinationResourceIds from the user's
 * navigation items and waits for a query. Any other destination sets a matching hint and starts
 * loading at once. The loader is destroyed after each result, and analytics events for opening,
 * clearing and completing a search draw on a shared property map.
 */
package com.qualadex.android.activity;

import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.TourHelper;
import com.qualadex.android.UserHelper;
import com.qualadex.android.Utils;
import com.qualadex.android.adapter.BasePagerAdapter;
import com.qualadex.android.adapter.RecentSearchesAdapter;
import com.qualadex.android.adapter.SearchPagerAdapter;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.loader.SearchLoader;
import com.qualadex.android.model.App;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.SavedSearch;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.ui.RecyclerViewListDivider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The pager, tab layout, adapter, loader manager, search view and mNavigationItemAsset come from
 * BasePagerActivity. Loader id 0 is the only loader used, and onCreate, onQueryTextChange,
 * onResume and onLoadFinished all start, restart or destroy that same id.
 */
public class SearchActivity extends BasePagerActivity implements
        SearchView.OnQueryTextListener,
        LoaderManager.LoaderCallbacks<SearchLoader.SearchResults> {

    /**
     * Compared against the navigation item's extra int in onCreate; a value of 1 opens the voice
     * recognizer as soon as the screen is created.
     */
    public static final int TYPE_NONE = 0;
    public static final int TYPE_VOICE_SEARCH = 1;

    private TextView mSuggestionView;
    private View mMessageHolder;
    private TextView mMessageTitleView;
    private TextView mMessageDescriptionView;
    private View mRecentSearchesHolder;
    private RecentSearchesAdapter mRecentSearchesAdapter;

    /**
     * Message strings resolved once in onCreate. The bookmarks destination swaps in its own
     * empty-search pair, which showEmptySearchMessage then uses.
     */
    private String mEmptySearchTitle;
    private String mEmptySearchDescription;
    private String mZeroResultsTitle;
    private String mZeroResultsDescription;
    /**
     * Latest query text, written by onQueryTextChange and read by onCreateLoader, onLoadFinished
     * and mOnSearchCompleteTask. It is still null when the loader first starts for a non-search
     * destination.
     */
    private String mSearchQuery;
    private String mSuggestion;

    /**
     * Maps a canonical destination key such as "topics" to the resource ids the loader should
     * search under that key. It is filled only in global search mode; for other destinations the
     * loader receives it empty.
     */
    private HashMap<String, HashSet<Integer>> mDestinationResourceIds = new HashMap<>();
    /**
     * Base properties attached to the opened-search event. The completed-search event copies them
     * and adds the query, so the shared map never holds a query.
     */
    private HashMap<String, String> mAnalyticsProperties = new HashMap<>();

    @Override
    public int getContentView() {
        return R.layout.activity_search;
    }

    @Override
    protected int getTabColorResourceId() {
        return R.color.text_tertiary;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results of the voice recognizer are handled here. The first entry of
        // EXTRA_RESULTS is used as the query.
        if (requestCode == REQUEST_CODE_VOICE_RECOGNIZER) {
            if (resultCode == RESULT_OK) {
                final ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                final String query = results.get(0);
                Debug.v("query: %s", query);
                mSearchView.post(() -> setSearchViewQuery(query, true));
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        inflateToolbarSearchView();

        mSearchView.setOnQueryTextListener(this);

        // The extra int does two jobs. Here it selects the voice-search type. For the category
        // destinations below it is read as a category id, where 0 means all.
        int type = mNavigationItemAsset.getExtraInt();

        Debug.v("type: %s", type);

        if (type == TYPE_VOICE_SEARCH) {
            startVoiceRecognizer();
        }

        mSuggestionView = findViewById(R.id.suggestion);
        // Applies the "did you mean" text kept from the last finished load, which makes it the new
        // query.
        mSuggestionView.setOnClickListener(v -> setSearchViewQuery(mSuggestion, false));

        mMessageHolder = findViewById(R.id.message_holder);
        mMessageTitleView = findViewById(R.id.message_title);
        mMessageDescriptionView = findViewById(R.id.message_description);

        mRecentSearchesAdapter = new RecentSearchesAdapter(mContext);
        mRecentSearchesHolder = findViewById(R.id.recent_searches_holder);
        RecyclerView recentSearches = findViewById(R.id.recent_searches);
        recentSearches.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false));
        recentSearches.addItemDecoration(new RecyclerViewListDivider(mContext));
        recentSearches.setAdapter(mRecentSearchesAdapter);
        // After the stored list is cleared, the empty state is worked out again, so the
        // recent-searches panel gives way to the empty-search message.
        findViewById(R.id.clear_recent_searches).setOnClickListener(view -> {
            UserHelper.clearRecentSearches(mContext);
            showEmptySearchMessage();
        });

        TextView subscribeBanner = findViewById(R.id.subscribe_banner);
        subscribeBanner.setOnClickListener(v -> {
            FragmentFactory.showUpgradeScreen(
                    mContext,
                    mContext.getString(R.string.property_upgrade_screen_source_search_upgrade_banner),
                    null);
        });

        UserHelper.UpgradeStatus upgradeStatus = UserHelper.getUpgradeStatus(mContext);
        // The upgrade banner appears only for these three statuses. Its call to action names
        // monographs, topics or content in general, depending on the destination that opened the
        // screen.
        switch (upgradeStatus.status) {
            case UPGRADE_AVAILABLE:
            case TRIAL_ACTIVE:
            case TRIAL_EXPIRED:
                String callToAction;
                if (NavigationDestination.isMonograph(mNavigationItemAsset.getNavigationDestination())) {
                    callToAction = getString(R.string.subscribe_now_to_access_monographs);
                } else if (NavigationDestination.isTopic(mNavigationItemAsset.getNavigationDestination())) {
                    callToAction = getString(R.string.subscribe_now_to_access_topics);
                } else {
                    callToAction = getString(R.string.subscribe_now_to_access_content);
                }
                subscribeBanner.setText(
                        AssetHelper.loadProductVar(
                                mContext,
                                getString(R.string.subscribe_banner_text),
                                callToAction));
                subscribeBanner.setVisibility(View.VISIBLE);
                break;
            default:
                subscribeBanner.setVisibility(View.GONE);
                break;
        }

        mEmptySearchTitle = AssetHelper.loadProductVar(
                mContext,
                mContext.getString(R.string.empty_search_title),
                mContext.getString(R.string.search_x, App.getInstance(mContext).getProductName()));
        mEmptySearchDescription = AssetHelper.loadProductVar(
                mContext,
                mContext.getString(R.string.empty_search_description),
                mContext.getString(R.string.enter_topic_or_keyword));
        mZeroResultsTitle = AssetHelper.loadProductVar(
                mContext,
                mContext.getString(R.string.no_results_title),
                mContext.getString(R.string.search_did_not_match_any_results));
        mZeroResultsDescription = AssetHelper.loadProductVar(
                mContext,
                mContext.getString(R.string.no_results_description),
                mContext.getString(R.string.make_sure_spelling_is_correct));

        // Analytics properties for the search events.
        mAnalyticsProperties.put(
                getString(R.string.property_nav_item_id),
                String.valueOf(mNavigationItemAsset.getId()));
        // Navigation item id 0 is reported under the home value instead of the item's name.
        mAnalyticsProperties.put(
                getString(R.string.property_nav_item_name),
                mNavigationItemAsset.getId() == 0 ? getString(R.string.value_home) : mNavigationItemAsset.getName());
        mAnalyticsProperties.put(
                getString(R.string.property_destination),
                mNavigationItemAsset.getNavigationDestination());

        // Global search: no loader starts in this branch. The preset query from the extra string
        // is posted to the search view, and loads come from onQueryTextChange from then on.
        if ("search".equals(mNavigationItemAsset.getNavigationDestination())) {
            // Global search across the destinations of the user's navigation items.
            mSearchView.post(() -> setSearchViewQuery(mNavigationItemAsset.getExtraString(), true));
            // Shows the offline notice only when Utils reports no network.
            findViewById(R.id.offline_search).setVisibility(Utils.isNetworkAvailable(mContext)
                    ? View.GONE
                    : View.VISIBLE);
            // Resource ids come from the navigation items of the purchase order that AssetHelper
            // returns for the active user. If there is no user or no purchase order, the map stays
            // empty.
            UserAsset user = AssetHelper.loadUser(mContext, UserHelper.getActiveUser(mContext));
            if (user != null) {
                ContentResolver contentResolver = mContext.getContentResolver();
                BaseAsset purchaseOrder = AssetHelper.loadPurchaseOrderHighestIgnoreOwnership(
                        contentResolver,
                        user,
                        App.getInstance(mContext).getPurchaseOrderTypeName());
                if (purchaseOrder != null) {
                    ArrayList<NavigationItemAsset> navigationItemAssets =
                            AssetHelper.loadNavigationItems(contentResolver, purchaseOrder.getId());
                    // Folds destination aliases into one canonical key each and records the item's
                    // resource id under it. Example: "flashcard_categories" with resource id 12 is
                    // rewritten to "flashcards", giving {"flashcards": {12}}. Items with
                    // destinations not listed here are skipped. Note that the loaded items
                    // themselves are changed, not copies.
                    for (NavigationItemAsset navigationItemAsset : navigationItemAssets) {
                        if (navigationItemAsset.getNavigationDestination() != null) {
                            switch (navigationItemAsset.getNavigationDestination()) {
                                case "flashcard":
                                case "flashcards":
                                case "flashcard_categories":
                                    navigationItemAsset.setNavigationDestination("flashcards");
                                    addNavigationItemResourceId(navigationItemAsset);
                                    break;
                                case "attachment":
                                case "attachments":
                                case "attachment_categories":
                                    navigationItemAsset.setNavigationDestination("attachments");
                                    addNavigationItemResourceId(navigationItemAsset);
                                    break;
                                case "term":
                                case "terminology":
                                case "term_categories":
                                    navigationItemAsset.setNavigationDestination("terminology");
                                    addNavigationItemResourceId(navigationItemAsset);
                                    break;
                                case "monograph":
                                case "monographs":
                                case "monograph_category":
                                    navigationItemAsset.setNavigationDestination("monographs");
                                    addNavigationItemResourceId(navigationItemAsset);
                                    break;
                                // Unlike "monograph_category", the plural category destination
                                // also adds a new item under "internal_all_categories" with the
                                // same resource id. That resource is then searched both as
                                // categories and as monographs.
                                case "monograph_categories":
                                    NavigationItemAsset categoriesItem = new NavigationItemAsset();
                                    categoriesItem.setNavigationDestination(
                                            "internal_all_categories");
                                    categoriesItem.setResourceId(navigationItemAsset.getResourceId());
                                    addNavigationItemResourceId(categoriesItem);
                                    navigationItemAsset.setNavigationDestination("monographs");
                                    addNavigationItemResourceId(navigationItemAsset);
                                    break;
                                case "topic":
                                case "topics":
                                    navigationItemAsset.setNavigationDestination("topics");
                                    addNavigationItemResourceId(navigationItemAsset);
                                    break;
                                case "quiz":
                                case "quizzes":
                                case "quiz_categories":
                                    navigationItemAsset.setNavigationDestination("quizzes");
                                    addNavigationItemResourceId(navigationItemAsset);
                                    break;
                                case "mnemonics":
                                case "mnemonic_categories":
                                    navigationItemAsset.setNavigationDestination("mnemonics");
                                    addNavigationItemResourceId(navigationItemAsset);
                                    break;
                                // Mirrors the monograph case: the resource id is recorded under
                                // "internal_all_categories" and again under "topics".
                                case "topic_categories":
                                    NavigationItemAsset topicCategoriesItem = new NavigationItemAsset();
                                    topicCategoriesItem.setNavigationDestination(
                                            "internal_all_categories");
                                    topicCategoriesItem.setResourceId(navigationItemAsset.getResourceId());
                                    addNavigationItemResourceId(topicCategoriesItem);
                                    navigationItemAsset.setNavigationDestination("topics");
                                    addNavigationItemResourceId(navigationItemAsset);
                                    break;
                            }
                        }
                    }
                }
            }
        } else {
            // Default analytics for a scoped search: the item's resource id is reported with the
            // category-type value. The single-category branch below overwrites both entries.
            mAnalyticsProperties.put(
                    getString(R.string.property_resource_id),
                    String.valueOf(mNavigationItemAsset.getResourceId()));
            mAnalyticsProperties.put(
                    getString(R.string.property_resource_type),
                    getString(R.string.value_category_type));
            // Destinations not listed keep the default hint and messages but still load through
            // the loader below.
            switch (mNavigationItemAsset.getNavigationDestination()) {
                case "monographs":
                    setSearchViewHint(getString(R.string.search_all_medications));
                    break;
                case "monograph_categories":
                case "monograph_category":
                case "topic_categories":
                case "topics":
                    // An extra int of 0 means the whole list, so the hint names all topics or all
                    // categories. Any other value is a category id, loaded so that its name
                    // appears in the hint; if the lookup returns null, a plain search hint is used
                    // instead.
                    if (mNavigationItemAsset.getExtraInt() == 0) {
                        setSearchViewHint(getString("topics".equals(mNavigationItemAsset.getNavigationDestination())
                                ? R.string.search_all_topics
                                : R.string.search_all_categories));
                    } else {
                        CategoryAsset category = AssetHelper.loadCategory(
                                mContext.getContentResolver(),
                                mNavigationItemAsset.getExtraInt(),
                                false,
                                false);
                        setSearchViewHint(category != null
                                ? getString(R.string.search_x, category.getName())
                                : getString(R.string.search));
                        // Report the category as the searched resource.
                        mAnalyticsProperties.put(
                                getString(R.string.property_resource_id),
                                String.valueOf(mNavigationItemAsset.getExtraInt()));
                        mAnalyticsProperties.put(
                                getString(R.string.property_resource_type),
                                getString(R.string.value_category));
                    }
                    break;
                case "bookmarks":
                    setSearchViewHint(getString(R.string.search_bookmarks));
                    ((ImageView) findViewById(R.id.search_image)).setImageResource(R.drawable.icon_bookmark);
                    mEmptySearchTitle = AssetHelper.loadProductVar(
                            mContext,
                            mContext.getString(R.string.empty_bookmarks_title),
                            mContext.getString(R.string.bookmark_blank_state_title));
                    mEmptySearchDescription = AssetHelper.loadProductVar(
                            mContext,
                            mContext.getString(R.string.empty_bookmarks_description),
                            mContext.getString(R.string.bookmark_blank_state_subtitle));
                    break;
            }
            // Scoped destinations start loading at once with whatever mSearchQuery holds, which is
            // null on first creation.
            mLoaderManager.initLoader(0, null, this);
        }

        // Logs the number of destination keys, not the total number of resource ids.
        Debug.v("supportedAssets: %d", mDestinationResourceIds.size());

        Analytics.getInstance().trackEvent(R.string.event_opened_search, mAnalyticsProperties);
    }

    @Override
    @NonNull
    public Loader<SearchLoader.SearchResults> onCreateLoader(int id, Bundle args) {
        // The loader is built from the current query and map. Because onLoadFinished destroys it,
        // every restart builds a new one that sees the latest query.
        return new SearchLoader(mContext, mNavigationItemAsset, mDestinationResourceIds, mSearchQuery);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<SearchLoader.SearchResults> loader) {
        Debug.v("Loader reset: %d", loader.getId());
    }

    @Override
    public boolean onQueryTextChange(String query) {
        Debug.v(query);
        // Must be assigned before restartLoader, because onCreateLoader reads this field when the
        // loader is rebuilt.
        mSearchQuery = query;

        // In global mode an empty query runs no load; it clears the tabs and shows the empty state
        // or recent searches. In scoped modes an empty query still restarts the loader.
        if (TextUtils.isEmpty(mSearchQuery)
                && "search".equals(mNavigationItemAsset.getNavigationDestination())) {
            mLoaderManager.destroyLoader(0);
            mAdapter.setAssets(new ArrayList<>());
            showEmptySearchMessage();
            Analytics.getInstance().trackEvent(R.string.event_cleared_search);
        } else {
            mLoaderManager.restartLoader(0, null, this);
        }

        // Cancels a pending completed-search event. The event is therefore only sent if the query
        // stays unchanged for 2000 ms after its results arrive.
        mSearchView.removeCallbacks(mOnSearchCompleteTask);

        // Returning false leaves the SearchView's default handling of text changes in place.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        Debug.v(query);
        // Returning true tells the SearchView the submit is handled, so it takes no default
        // action; results already follow each text change.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        Debug.v();

        // Topics and bookmarks reload every time the screen comes back to the foreground, so their
        // lists match the current stored data.
        if ("topics".equals(mNavigationItemAsset.getNavigationDestination())
                || "bookmarks".equals(mNavigationItemAsset.getNavigationDestination())) {
            mLoaderManager.restartLoader(0, null, this);
        }

        // Handle tours.
        if ("bookmarks".equals(mNavigationItemAsset.getNavigationDestination())) {
            // Set up the menu tour item.
            NavigationItemAsset item = new NavigationItemAsset();
            item.setName(mContext.getString(R.string.tour_topic_bookmarks_3_action));
            item.setNavigationDestination("home");
            // Check for tours.
            TourHelper.checkForTour(
                    mContext,
                    "topic_bookmarks",
                    mContext.getString(R.string.tour_topic_bookmarks_3_title),
                    mContext.getString(R.string.tour_topic_bookmarks_3_text),
                    item,
                    null,
                    false,
                    3);
        }
    }

    @Override
    public void onLoadFinished(@NonNull Loader<SearchLoader.SearchResults> loader, SearchLoader.SearchResults results) {
        // Destroyed at once so that the next initLoader or restartLoader call creates a new
        // SearchLoader rather than reusing this finished one.
        mLoaderManager.destroyLoader(0);

        ArrayList<NavigationItemAsset> navigationItemAssets = results.navigationItemAssets;

        mSuggestion = results.suggestion;

        // The suggestion is shown only when the loader returns a non-empty one; the text goes
        // through Html.fromHtml.
        if (TextUtils.isEmpty(mSuggestion)) {
            mSuggestionView.setVisibility(View.GONE);
        } else {
            mSuggestionView.setText(Html.fromHtml(getString(R.string.did_you_mean_x, mSuggestion)));
            mSuggestionView.setVisibility(View.VISIBLE);
        }

        // True as soon as any item holds at least one asset. Example: items with 0 and 3 assets
        // give true, while items that are all empty give false.
        boolean assetsFound = false;
        for (NavigationItemAsset navigationItemAsset : navigationItemAssets) {
            if (navigationItemAsset.getAssets().size() > 0) {
                assetsFound = true;
                break;
            }
        }

        if (assetsFound) {
            // The tab strip appears only with more than one navigation item, counting items that
            // have no assets. The pager then returns to the first tab.
            mTabLayout.setVisibility(navigationItemAssets.size() > 1 ? View.VISIBLE : View.GONE);
            mAdapter.setAssets(navigationItemAssets);
            setTabIcons();
            mPager.setCurrentItem(0);
            hideMessageHolder();
        } else {
            // With no assets, a non-empty query shows the zero-results message; an empty or null
            // query shows the empty-search state.
            if (!TextUtils.isEmpty(mSearchQuery)) {
                showZeroResultsMessage();
            } else {
                showEmptySearchMessage();
            }
        }

        // Record the completed search after 2000 ms unless the query changes first.
        mSearchView.postDelayed(mOnSearchCompleteTask, 2000);
    }

    /**
     * Creates the set for a destination key on first use. Repeated ids collapse, so adding
     * resource 12 twice under "topics" leaves {12}.
     */
    private void addNavigationItemResourceId(@NonNull NavigationItemAsset navigationItemAsset) {
        HashSet<Integer> resourceIds = mDestinationResourceIds.get(navigationItemAsset.getNavigationDestination());
        if (resourceIds == null) {
            resourceIds = new HashSet<>();
            mDestinationResourceIds.put(navigationItemAsset.getNavigationDestination(), resourceIds);
        }
        resourceIds.add(navigationItemAsset.getResourceId());
    }

    /**
     * Clears the message texts and hides both the message area and the recent-searches panel,
     * leaving only the results.
     */
    private void hideMessageHolder() {
        mMessageTitleView.setText(null);
        mMessageDescriptionView.setText(null);
        mMessageHolder.setVisibility(View.GONE);
        mRecentSearchesHolder.setVisibility(View.GONE);
    }

    /**
     * Recent searches replace the empty message only in global mode and only when at least one is
     * stored; otherwise the empty-search title and description are shown.
     */
    private void showEmptySearchMessage() {
        ArrayList<SavedSearch> recentSearches = UserHelper.getRecentSearches(mContext, true);
        if (recentSearches.size() > 0
                && "search".equals(mNavigationItemAsset.getNavigationDestination())) {
            mRecentSearchesHolder.setVisibility(View.VISIBLE);
            mRecentSearchesAdapter.setRecentSearches(recentSearches);
            mMessageHolder.setVisibility(View.GONE);
        } else {
            mMessageTitleView.setText(mEmptySearchTitle);
            mMessageDescriptionView.setText(mEmptySearchDescription);
            mMessageHolder.setVisibility(View.VISIBLE);
            mRecentSearchesHolder.setVisibility(View.GONE);
        }
    }

    /**
     * Always uses the zero-results texts and hides recent searches, whatever the mode.
     */
    private void showZeroResultsMessage() {
        mMessageTitleView.setText(mZeroResultsTitle);
        mMessageDescriptionView.setText(mZeroResultsDescription);
        mMessageHolder.setVisibility(View.VISIBLE);
        mRecentSearchesHolder.setVisibility(View.GONE);
    }

    /**
     * Posted 2000 ms after each finished load and cancelled by each text change. It reports the
     * query on a copy of the shared properties, and does nothing if the context is null or the
     * query is empty.
     */
    private Runnable mOnSearchCompleteTask = () -> {
        if (mContext != null && !TextUtils.isEmpty(mSearchQuery)) {
            HashMap<String, String> analyticsProperties = new HashMap<>(mAnalyticsProperties);
            analyticsProperties.put(mContext.getString(R.string.property_query), mSearchQuery);
            Analytics.getInstance().trackEvent(R.string.event_completed_search, analyticsProperties);
        }
    };

    @Override
    public BasePagerAdapter setupAdapter() {
        // The pager adapter gets the navigation item that opened the screen; onLoadFinished later
        // fills it through setAssets.
        return new SearchPagerAdapter(mContext, mFragmentManager, mNavigationItemAsset);
    }
}
