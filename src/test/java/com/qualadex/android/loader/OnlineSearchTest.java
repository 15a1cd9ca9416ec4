/*
 * Checks the search loader in two modes: against the provider database while the stub server is
 * stopped, and by parsing an online response that carries no suggestion. The LocalServer rule
 * starts the stub server for each test. The @Before method then signs in and runs one manual
 * content sync, so the provider already holds the server's sample content when a test stops the
 * server. Every search goes through search(), which fixes the tabs and their integer sets, and
 * ids() turns the results into one comparable string.
 */
package com.qualadex.android.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.SyncResult;

import com.google.gson.JsonParser;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.CategoryInfo;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.ProductAssociation;
import com.qualadex.android.sync.LocalServer;
import com.qualadex.android.sync.SyncContentAdapter;
import com.qualadex.stubserver.StubServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OnlineSearchTest {

    @Rule
    public final LocalServer server = new LocalServer();

    /**
     * JUnit runs this after the rule's before(), so the server is already up and the app already
     * points at it when the sync runs.
     */
    @Before
    public void syncAndSignIn() {
        server.signIn();
        server.syncContent(new SyncContentAdapter(server.context, true), new SyncResult());
    }

    @Test
    public void withTheServerDownTheDatabaseIsSearched() {
        // Stopping the server leaves the loader only the local database to search.
        StubServer.stop();

        SearchLoader.SearchResults results = search("bladder");

        assertNull(results.suggestion);
        // The order of the tabs comes from the loader's list, read by ids(). Here the first tab
        // has topic 402 and the second has category 201.
        assertEquals("{topics=[402], internal_all_categories=[201]}", ids(results));
    }

    @Test
    public void aResponseWithoutSuggestionHasNone() {
        // An object whose only key is "results" gives a null suggestion rather than an error.
        assertNull(SearchOnlineHelper.deserializeSuggestion(JsonParser.parseString("{\"results\": []}")));
    }

    @Test
    public void topicCategoryTotalsCountTopicsOfEverySubcategory() {
        StubServer.stop();
        List<String> categories = new ArrayList<>();
        List<String> topics = new ArrayList<>();
        // Builds 71 type-2 subcategories, ids 2101 to 2171, all under parent 201. Each one gets
        // one visible topic association, ids 4101 to 4171, to asset 401.
        for (int i = 1; i <= 71; i++) {
            categories.add("{id:" + (2100 + i) + ",name:Unit,category_type_id:2,parent_category_id:201,position:" + i + "}");
            topics.add("{id:" + (4100 + i) + ",asset_type:V3Topic,asset_id:401,category_id:" + (2100 + i) + ",visibility:true}");
        }
        // List.toString joins the entries as "[{id:2101,...}, {id:2102,...}]", which serves as the
        // JSON array handed to LoaderTestContent.put.
        LoaderTestContent.put(server.context, CategoryAsset.class, categories.toString());
        LoaderTestContent.put(server.context, ProductAssociation.class, topics.toString());

        // Index 1 is the second tab, which the first test shows to be internal_all_categories for
        // this query.
        CategoryInfo training = (CategoryInfo) search("bladder").navigationItemAssets.get(1).getAssets().get(0);

        assertEquals(201, training.getId());
        // The 3 topics category 201 already counts from the sample content, plus one topic for
        // each of the 71 new subcategories, give 74.
        assertEquals(3 + 71, training.unansweredTotal);
    }

    /**
     * Builds a search navigation item with three tab destinations: topics gets the set {2},
     * monographs {3} and internal_all_categories {2, 3}. It then runs the loader synchronously on
     * the test thread.
     */
    private SearchLoader.SearchResults search(String query) {
        NavigationItemAsset search = new NavigationItemAsset();
        search.setNavigationDestination("search");
        HashMap<String, HashSet<Integer>> destinations = new HashMap<>();
        destinations.put("topics", new HashSet<>(Arrays.asList(2)));
        destinations.put("monographs", new HashSet<>(Arrays.asList(3)));
        destinations.put("internal_all_categories", new HashSet<>(Arrays.asList(2, 3)));
        return new SearchLoader(server.context, search, destinations, query).loadInBackground();
    }

    /** Result ids by tab, tabs in the loader's order. */
    private static String ids(SearchLoader.SearchResults results) {
        StringBuilder tabs = new StringBuilder();
        for (NavigationItemAsset tab : results.navigationItemAssets) {
            List<Integer> ids = new ArrayList<>();
            for (BaseAsset asset : tab.getAssets()) {
                ids.add(asset.getId());
            }
            // The separator is added only once the builder holds a tab, so one tab gives
            // "{topics=[402]}" with no leading comma.
            tabs.append(tabs.length() == 0 ? "" : ", ").append(tab.getNavigationDestination()).append('=').append(ids);
        }
        return "{" + tabs + "}";
    }
}
