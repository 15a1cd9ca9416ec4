package com.qualadex.android.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.SyncResult;

import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.NavigationItemAsset;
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

    @Before
    public void syncAndSignIn() {
        server.signIn();
        server.syncContent(new SyncContentAdapter(server.context, true), new SyncResult());
    }

    @Test
    public void withTheServerDownTheDatabaseIsSearched() {
        StubServer.stop();

        SearchLoader.SearchResults results = search("bladder");

        assertNull(results.suggestion);
        assertEquals("{topics=[402], internal_all_categories=[201]}", ids(results));
    }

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
            tabs.append(tabs.length() == 0 ? "" : ", ").append(tab.getNavigationDestination()).append('=').append(ids);
        }
        return "{" + tabs + "}";
    }
}
