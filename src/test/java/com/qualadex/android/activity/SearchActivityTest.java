/*
 * Drives the search screen against a local server rule, signing in and syncing content before each
 * test. The tests read the activity's tab layout, pager and search view directly. They wait
 * through their own waitFor, which pumps the main looper until a supplier returns a non-null
 * value, because search results are posted there. The cases cover a voice query with a server
 * suggestion, a topics search scoped to a category, recent searches and their clearing, and a
 * locked flashcard result. Pages are read through pageList and rows, which take row texts only
 * from laid-out children of the first page's RecyclerView.
 */
package com.qualadex.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.qualadex.android.R;
import com.qualadex.android.UserHelper;
import com.qualadex.android.loader.SearchLoader;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.sync.LocalServer;
import com.qualadex.android.sync.SyncContentAdapter;
import com.qualadex.stubserver.StubServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.function.Supplier;

/** The search screen against the local server, the sample user signed in and the content synced. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SearchActivityTest {

    /**
     * A JUnit rule, so the server is set up around every test method.
     */
    @Rule
    public final LocalServer server = new LocalServer();

    private final Application mApp = RuntimeEnvironment.getApplication();

    /**
     * tooManyRetries on the SyncResult is the only failure signal checked after the sync.
     */
    @Before
    public void signInAndSyncContent() {
        server.signIn();
        SyncResult syncResult = new SyncResult();
        server.syncContent(new SyncContentAdapter(mApp, true), syncResult);
        assertFalse("content sync failed", syncResult.tooManyRetries);
    }

    @Test
    public void voiceQueryListsTabsWithTheServersResultsAndTheSuggestion() throws Exception {
        // The voice search type makes the activity ask the recognizer before any query is run.
        SearchActivity activity = start(globalSearch(SearchActivity.TYPE_VOICE_SEARCH));
        TabLayout tabs = activity.mTabLayout;
        TextView suggestion = activity.findViewById(R.id.suggestion);

        // The voice search type asks the recognizer first; its first result is the query.
        ShadowActivity.IntentForResult voice = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voice.intent.getAction());
        // Two recognizer results are returned, and the request check below shows that only the
        // first, "bladder", becomes the query.
        shadowOf(activity).receiveResult(voice.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("bladder", "ladder"))));
        // The supplier returns TRUE or null, because waitFor keeps looping on null.
        waitFor(() -> tabs.getVisibility() == View.VISIBLE ? Boolean.TRUE : null);
        // StubServer keeps every request line, so the exact query string sent can be checked.
        assertTrue(StubServer.requests().contains("GET /api/v3/searches?q=bladder&show_subtopics=true"));
        // One tab per destination with results, the largest first.
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        // Only the first tab's position is fixed (the largest count). The others are compared as a
        // set because their order is not asserted.
        assertEquals("Topics (3)", titles.get(0));
        assertEquals(new HashSet<>(Arrays.asList("Topics (3)", "Monographs (1)", "Categories (1)", "quizzes (1)")), new HashSet<>(titles));
        // These rows come from the first page, the "Topics (3)" tab.
        assertEquals(Arrays.asList("Bladder Diary", "Recording Night Voids", "Timed Voiding"), waitForPageRows(activity));
        assertEquals(View.GONE, suggestion.getVisibility());

        // A misspelt query finds nothing; the server's suggestion is offered and searches when tapped.
        activity.setSearchViewQuery("bladdr", true);
        // Waits for the suggestion to become visible after the misspelt query "bladdr" returns
        // nothing.
        waitFor(() -> suggestion.getVisibility() == View.VISIBLE ? Boolean.TRUE : null);
        assertEquals("Did you mean Bladder Basics?", suggestion.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.message_holder).getVisibility());
        assertEquals(activity.getString(R.string.search_did_not_match_any_results),
                ((TextView) activity.findViewById(R.id.message_title)).getText().toString());

        // Tapping the suggestion searches its text. The request shows the space URL-encoded as
        // %20, and the suggestion hides again once results arrive.
        suggestion.performClick();
        waitFor(() -> suggestion.getVisibility() == View.GONE ? Boolean.TRUE : null);
        assertTrue(StubServer.requests().contains("GET /api/v3/searches?q=Bladder%20Basics&show_subtopics=true"));
        assertEquals(View.GONE, activity.findViewById(R.id.message_holder).getVisibility());
        assertEquals(Arrays.asList("Bladder Basics"), waitForPageRows(activity));
    }

    @Test
    public void scopedTopicsSearchListsTheCategorysTopicsBeforeAnythingIsTyped() throws Exception {
        // A scoped item: "topics" destination, resource id 2 and extra int 201. Its rows load
        // without any query typed, in the order given here.
        NavigationItemAsset item = new NavigationItemAsset();
        item.setName("Bladder Training");
        item.setNavigationDestination("topics");
        item.setResourceId(2);
        item.setExtraInt(201);
        SearchActivity activity = start(item);

        assertEquals(Arrays.asList("Timed Voiding", "Bladder Diary", "Recording Night Voids"), waitForPageRows(activity));
        // A single tab: no tab strip.
        assertEquals(View.GONE, activity.mTabLayout.getVisibility());
        // The query hint is "Search " followed by the item's name.
        assertEquals("Search Bladder Training", activity.mSearchView.getQueryHint().toString());
    }

    @Test
    public void emptyGlobalQueryShowsRecentSearchesAndClearingThemShowsTheEmptyMessage() throws Exception {
        // TYPE_NONE starts no recognizer, which the null started-for-result check below confirms.
        SearchActivity activity = start(globalSearch(SearchActivity.TYPE_NONE));
        View messageHolder = activity.findViewById(R.id.message_holder);
        View recentSearchesHolder = activity.findViewById(R.id.recent_searches_holder);
        TextView messageTitle = activity.findViewById(R.id.message_title);
        // Nothing searched yet: the empty message of the product vars, and no recognizer.
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(View.VISIBLE, messageHolder.getVisibility());
        // The empty message comes from the product's variables, not from the item name "Search".
        assertEquals("Search Continence Care", messageTitle.getText().toString());

        // Opening a result records the query as a recent search.
        activity.setSearchViewQuery("bladder", true);
        // The returned rows are not used here; the call only waits until the first page has rows
        // to click.
        waitForPageRows(activity);
        // Opening a result is what records the query as a recent search.
        pageList(activity).getChildAt(0).performClick();

        activity.setSearchViewQuery("", false);
        // One looper pass lets the views react to the emptied query.
        idle();
        assertEquals(View.VISIBLE, recentSearchesHolder.getVisibility());
        assertEquals(View.GONE, messageHolder.getVisibility());
        RecyclerView recentSearches = activity.findViewById(R.id.recent_searches);
        assertEquals(Arrays.asList("bladder"), rows(recentSearches));

        // A recent search runs again when tapped.
        recentSearches.getChildAt(0).performClick();
        // Running the recent search hides the holder and puts its text back into the search view.
        waitFor(() -> recentSearchesHolder.getVisibility() == View.GONE ? Boolean.TRUE : null);
        assertEquals("bladder", activity.mSearchView.getQuery().toString());

        // Cleared, the recent searches give way to the empty message.
        activity.setSearchViewQuery("", false);
        idle();
        // Clearing removes the list from the screen and from the stored recent searches checked
        // below.
        activity.findViewById(R.id.clear_recent_searches).performClick();
        idle();
        assertEquals(View.GONE, recentSearchesHolder.getVisibility());
        assertEquals(View.VISIBLE, messageHolder.getVisibility());
        assertEquals("Search Continence Care", messageTitle.getText().toString());
        assertTrue(UserHelper.getRecentSearches(mApp, true).isEmpty());
    }

    @Test
    public void aLockedFlashcardResultOpensTheUpgradeScreen() throws Exception {
        // The loader is built by hand with destinations mapping "flashcards" to ids {1}.
        // loadInBackground runs on the test thread, and its result is handed straight to
        // onLoadFinished.
        SearchActivity activity = start(globalSearch(SearchActivity.TYPE_NONE));
        // The cards of Catheter Care (103), a category of no order the user owns.
        HashMap<String, HashSet<Integer>> destinations = new HashMap<>();
        destinations.put("flashcards", new HashSet<>(Arrays.asList(1)));
        SearchLoader loader = new SearchLoader(activity, globalSearch(SearchActivity.TYPE_NONE), destinations, "catheter");
        activity.onLoadFinished(loader, loader.loadInBackground());

        // Two rows are expected for "catheter", and the first belongs to a category the user does
        // not own.
        assertEquals(2, waitForPageRows(activity).size());
        pageList(activity).getChildAt(0).performClick();
        // A card the user does not own opens UpgradeActivity instead of the card.
        assertEquals(UpgradeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Id 13 and destination "search" make a global search, while the extra int carries the search
     * type such as TYPE_VOICE_SEARCH or TYPE_NONE.
     */
    private static NavigationItemAsset globalSearch(int type) {
        NavigationItemAsset item = new NavigationItemAsset();
        item.setId(13);
        item.setName("Search");
        item.setNavigationDestination("search");
        item.setExtraInt(type);
        return item;
    }

    /**
     * One idle pass after setup runs work the activity posted while starting.
     */
    private SearchActivity start(NavigationItemAsset item) {
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, BaseActivity.newIntent(mApp, SearchActivity.class, item)).setup().get();
        idle();
        return activity;
    }

    /** The rows of the first page, once it shows some. */
    private static List<String> waitForPageRows(SearchActivity activity) throws InterruptedException {
        // Returns null, which keeps waiting, while there is no page list or it has no laid-out
        // rows. Returns the row texts as soon as there is at least one.
        return waitFor(() -> {
            RecyclerView list = pageList(activity);
            List<String> rows = list == null ? null : rows(list);
            return rows == null || rows.isEmpty() ? null : rows;
        });
    }

    private static RecyclerView pageList(SearchActivity activity) {
        ViewPager pager = activity.mPager;
        // Null while the pager has no adapter, no pages, or no attached child views yet.
        if (pager.getAdapter() == null || pager.getAdapter().getCount() == 0 || pager.getChildCount() == 0) {
            return null;
        }
        // Page 0 is selected, and the view of the fragment the adapter gives for position 0 is
        // used as the RecyclerView.
        pager.setCurrentItem(0);
        return (RecyclerView) ((Fragment) pager.getAdapter().instantiateItem(pager, 0)).getView();
    }

    private static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        // Reads only attached children, so rows outside the laid-out area are not included. Each
        // row's text is in android.R.id.text1.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
        return rows;
    }

    private static void idle() {
        // Advances the main looper's clock by 100 ms, running every task due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Runs the main looper until the value is there (the search loader posts its results to it). */
    private static <T> T waitFor(Supplier<T> value) throws InterruptedException {
        // Deadline of 30 s on the monotonic clock. Each pass idles the looper, returns any
        // non-null value, and otherwise sleeps 20 ms so background threads can post.
        long end = System.nanoTime() + Duration.ofSeconds(30).toNanos();
        while (true) {
            idle();
            T result = value.get();
            if (result != null) {
                return result;
            }
            if (System.nanoTime() > end) {
                throw new AssertionError("nothing after 30 s");
            }
            Thread.sleep(20);
        }
    }
}
