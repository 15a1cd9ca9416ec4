package com.qualadex.android.sync;

import static com.qualadex.android.provider.DatabaseContract.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.UserHelper;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.model.UserQuizAsset;
import com.qualadex.stubserver.StubServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StateSyncTest {

    private static final String TOKEN = "sample-token-501";

    @Rule
    public final LocalServer server = new LocalServer();
    private UserAsset user;

    @Before
    public void signIn() {
        user = server.signIn();
    }

    @Test
    public void localChangesAreUploadedAndMarkedSynced() {
        bookmark(1002, System.currentTimeMillis());
        UserQuizAsset quiz = UserHelper.createUserQuiz(server.context, "Evening review", new int[]{1004, 1005}, false);

        assertTrue(SyncUtils.uploadStatesNetworkRequest(server.context, user));

        assertTrue(StubServer.states(TOKEN, "bookmarks").toString().contains("\"asset_id\":1002"));
        assertEquals(0, server.count(Bookmarks.CONTENT_URI, "synced=0"));
        JsonObject sent = StubServer.states(TOKEN, "user_quizzes").get(1).getAsJsonObject();
        assertEquals("Evening review", sent.get("quiz_name").getAsString());
        assertEquals(1, server.count(UserQuiz.CONTENT_URI, "synced=1 AND _id=" + quiz.getId()
                + " AND id=" + sent.get("id") + " AND category_id=" + sent.get("category_id")));
    }

    @Test
    public void downloadSavesTheServerStates() {
        SyncUtils.downloadStates(server.context, user);

        assertEquals(1, server.count(CategoryStates.CONTENT_URI, "category_id=101 AND category_status_id=2 AND synced=1"));
        assertEquals(1, server.count(Bookmarks.CONTENT_URI, "asset_type='V3Topic' AND asset_id=401"));
        assertEquals(1, server.count(UserQuiz.CONTENT_URI, "quiz_name='Bladder warm-up'"));
        assertEquals(1, server.count(UserProfileStateEntries.CONTENT_URI, "key='goal'"));
        assertTrue(SyncUtils.getLastUpdateAtForUserStates(server.context, user, UserAsset.class) > 0);
    }

    @Test
    public void unauthorizedClearsTheTokenAndAsksToSignInAgain() {
        List<Intent> requests = server.broadcasts(SyncUtils.SYNC_AUTHENTICATE);
        user.setAuthenticationToken("expired-token");
        AssetHelper.saveUser(server.context, user);

        SyncUtils.downloadStates(server.context, user);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, requests.size());
        assertNull(AssetHelper.loadUser(server.context, user.getId()).getAuthenticationToken());
    }

    @Test
    public void userResetOnTheServerDeletesOlderLocalStates() throws Exception {
        bookmark(1002, 1);
        bookmark(1003, System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(5));
        StubServer.resetUser(TOKEN);

        // Off the main thread SyncUtils deletes synchronously.
        Thread download = new Thread(() -> SyncUtils.downloadStates(server.context, user));
        download.start();
        download.join();

        assertEquals(0, server.count(Bookmarks.CONTENT_URI, "asset_id=1002"));
        assertEquals(1, server.count(Bookmarks.CONTENT_URI, "asset_id=1003"));
        assertTrue(AssetHelper.loadUser(server.context, user.getId()).getLastResetAt() > 0);
    }

    @Test
    public void periodicSyncFollowsTheInactivityRule() {
        Account account = SyncUtils.getContentAccount();
        long now = System.currentTimeMillis() / 1000;

        SyncUtils.setLastUpdatedAtForUserStates(server.context, user, UserAsset.class, now - TimeUnit.DAYS.toSeconds(4));
        SyncUtils.updateSyncLogic(server.context, user);
        assertTrue(ContentResolver.getSyncAutomatically(account, LocalServer.AUTHORITY));
        assertEquals(TimeUnit.DAYS.toSeconds(12), ContentResolver.getPeriodicSyncs(account, LocalServer.AUTHORITY).get(0).period);

        SyncUtils.setLastUpdatedAtForUserStates(server.context, user, UserAsset.class, now - TimeUnit.DAYS.toSeconds(10));
        SyncUtils.updateSyncLogic(server.context, user);
        assertFalse(ContentResolver.getSyncAutomatically(account, LocalServer.AUTHORITY));
        assertTrue(ContentResolver.getPeriodicSyncs(account, LocalServer.AUTHORITY).isEmpty());
    }

    private void bookmark(int flashcardId, long createdAt) {
        ContentValues values = new ContentValues();
        values.put("asset_type", "V3Flashcard");
        values.put("asset_id", flashcardId);
        values.put("synced", 0);
        values.put("mobile_created_at", createdAt);
        server.context.getContentResolver().insert(Bookmarks.CONTENT_URI, values);
    }
}
