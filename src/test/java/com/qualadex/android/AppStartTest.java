package com.qualadex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SyncResult;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.qualadex.android.activity.BaseActivity;
import com.qualadex.android.activity.MainActivity;
import com.qualadex.android.activity.SearchActivity;
import com.qualadex.android.activity.SplashActivity;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.sync.LocalServer;
import com.qualadex.android.sync.SyncContentAdapter;
import com.qualadex.android.sync.SyncUtils;
import com.qualadex.stubserver.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

/**
 * The app's start (README "Start"): the local server with the content of stubs/data, the sample user
 * signed in, the content sync, then the launcher activity, which runs the splash (state sync) and lands
 * on the main screen with its first list. Prints what each screen shows and saves its screenshot under target/screenshots/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {

    /**
     * Relative to the working directory the tests run in; it is created when the first screenshot
     * is saved.
     */
    private static final File SCREENSHOTS = new File("target/screenshots");

    @Rule
    public final LocalServer server = new LocalServer();

    @Test
    public void launcherActivityReachesTheMainScreenOfTheSignedInUser() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        // The app's hosts point at the local server (the rule). Sign the sample user in as the sign-in screen
        // would: the server's user record (with its token) is saved and becomes the active user.
        System.out.println("Server: " + StubServer.baseUrl());
        UserAsset user = server.signIn();
        System.out.println("Signed in: " + user.getFirstName() + " (user " + user.getId() + ")");

        // The content sync, run the way the sync framework runs the app's sync adapter.
        SyncResult syncResult = new SyncResult();
        Bundle extras = new Bundle();
        // These are the flags a manual, expedited sync request carries, so the adapter sees the
        // extras of a sync the user asks for.
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        // The client is the adapter's access to the provider. It is closed as soon as the sync
        // returns.
        ContentProviderClient client = app.getContentResolver().acquireContentProviderClient(DatabaseContract.AUTHORITY);
        new SyncContentAdapter(app, true).onPerformSync(SyncUtils.getContentAccount(), extras, DatabaseContract.AUTHORITY, client, syncResult);
        client.close();
        System.out.println("Content sync: " + StubServer.requests().size() + " requests, "
                + (syncResult.tooManyRetries ? "some failed" : "all succeeded"));
        assertFalse("content sync failed", syncResult.tooManyRetries);
        // Every request the server records after this point comes from the launch, which is what
        // lets the splash's requests be split off below.
        int requestsBeforeStart = StubServer.requests().size();

        // The launcher activity: the splash.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("no launcher activity", launch);
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        show("1-splash", splash);

        // The splash loader syncs the user's states and makes its checks, then opens the main screen (and,
        // from the second launch on, the upgrade pop-up over it).
        waitFor(() -> splash.isFinishing() ? Boolean.TRUE : null, 90);
        Intent mainIntent = null;
        // This drains every started intent. The main screen need not be the last one, since the
        // upgrade pop-up can follow it.
        for (Intent started; (started = shadowOf(splash).getNextStartedActivity()) != null; ) {
            System.out.println("Splash opened " + started.getComponent().getShortClassName());
            if (MainActivity.class.getName().equals(started.getComponent().getClassName())) {
                mainIntent = started;
            }
        }
        assertNotNull("the splash did not open the main screen", mainIntent);
        // The requests are copied so the list stays fixed while the server keeps recording
        // requests.
        List<String> stateRequests = new ArrayList<>(StubServer.requests().subList(requestsBeforeStart, StubServer.requests().size()));
        System.out.println("Splash: " + stateRequests.size() + " requests: " + stateRequests);
        assertTrue(stateRequests.stream().anyMatch(request -> request.startsWith("GET /api/v3/flashcard_states")));

        // The main screen: the bottom navigation of the user's dashboard.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        BottomNavigationView navigation = main.findViewById(R.id.bottom_navigation);
        // The menu is filled once the dashboard loads, so it starts out empty.
        waitFor(() -> navigation.getMenu().size() > 0 ? Boolean.TRUE : null, 30);
        // Its body lists the first item's quiz categories with their status.
        waitFor(() -> QuizTestContent.showsText(main.findViewById(R.id.fragment_container), "Bladder Basics") ? Boolean.TRUE : null, 30);
        show("2-main", main);
        // The free order the user owns holds the dashboard items; the user has not subscribed, so
        // "Upgrade" stays.
        assertEquals(Arrays.asList("Quizzes", "Topics", "Search", "Upgrade", "Home"), titles(navigation.getMenu()));

        // "Home" shows the resume row, the dashboard's deck and the sections of the home group in the body.
        navigation.setSelectedItemId(15);
        waitFor(() -> QuizTestContent.showsText(main.findViewById(R.id.fragment_container), "Daily Routine") ? Boolean.TRUE : null, 30);
        show("3-home", main);

        // An item opens through FragmentFactory: "Search" opens the search screen with the item.
        navigation.setSelectedItemId(13);
        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(13, BaseActivity.getNavigationItemAsset(search).getId());
    }

    private static List<String> titles(Menu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(String.valueOf(menu.getItem(i).getTitle()));
        }
        return titles;
    }

    /** Runs the main looper until the value is there (background loaders post their results to it). */
    private static <T> T waitFor(Supplier<T> value, int seconds) throws InterruptedException {
        // The deadline uses nanoTime because it is unaffected by wall-clock changes.
        long end = System.nanoTime() + Duration.ofSeconds(seconds).toNanos();
        while (true) {
            // idleFor moves the looper's clock 50 ms forward and runs what is due. The sleep below
            // gives background threads real time to work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            T result = value.get();
            if (result != null) {
                return result;
            }
            // This is checked after the value is read, so a result that arrives right at the
            // deadline still counts.
            if (System.nanoTime() > end) {
                throw new AssertionError("nothing after " + seconds + " s");
            }
            Thread.sleep(20);
        }
    }

    /** Prints what the screen shows and saves its screenshot. */
    private static void show(String name, Activity activity) throws IOException {
        // This runs pending layout and drawing before the screen is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View decor = activity.getWindow().getDecorView();
        System.out.println("== Screen " + name + " (" + activity.getClass().getSimpleName() + ") ==");
        List<String> lines = new ArrayList<>();
        describe(decor, lines);
        for (String line : lines) {
            System.out.println("   " + line);
        }

        // A zero width means the window was never laid out, so it is sized to the display. At
        // w360dp-h640dp-xhdpi (2x) that is 720 x 1280 px.
        if (decor.getWidth() == 0) {
            int width = activity.getResources().getDisplayMetrics().widthPixels;
            int height = activity.getResources().getDisplayMetrics().heightPixels;
            decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, width, height);
        }
        // At 720 x 1280 and 4 bytes per pixel, each screenshot bitmap is about 3.7 MB.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        SCREENSHOTS.mkdirs();
        File file = new File(SCREENSHOTS, name + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screenshot: " + file.getPath());
    }

    /** The visible texts in screen order; the bottom navigation as its items (the selected one marked *). */
    private static void describe(View view, List<String> lines) {
        // isShown also requires every ancestor to be visible, so a hidden container drops its
        // whole subtree.
        if (!view.isShown()) {
            return;
        }
        // This is tested before ViewGroup. The navigation view is a group too, and walking it
        // would list its labels one by one instead of this single line.
        if (view instanceof BottomNavigationView) {
            Menu menu = ((BottomNavigationView) view).getMenu();
            StringBuilder items = new StringBuilder("[bottom navigation]");
            for (int i = 0; i < menu.size(); i++) {
                // This gives e.g. "[bottom navigation] Quizzes | Topics | Search | Upgrade |
                // Home*" when "Home" is selected.
                items.append(i == 0 ? " " : " | ").append(menu.getItem(i).getTitle()).append(menu.getItem(i).isChecked() ? "*" : "");
            }
            lines.add(items.toString());
        } else if (view instanceof ProgressBar) {
            lines.add("[progress]");
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                lines.add(text.toString());
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), lines);
            }
        }
    }
}
