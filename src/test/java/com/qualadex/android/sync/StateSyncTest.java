/*
 * Checks the user state sync against the stub server for the sample user, whose states the server
 * keys by TOKEN. The tests cover uploading a local bookmark and a new user quiz, downloading the
 * server's states into the provider, and handling an unauthorized answer by clearing the token and
 * broadcasting a sign-in request. They also cover deleting local states older than a reset made on
 * the server, and turning periodic sync on or off according to how long ago the user state last
 * updated.
 */
package com.qualadex.android.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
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
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.provider.DatabaseContract.Bookmarks;
import com.qualadex.android.provider.DatabaseContract.CategoryStates;
import com.qualadex.android.provider.DatabaseContract.UserProfileStateEntries;
import com.qualadex.android.provider.DatabaseContract.UserQuiz;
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

    /**
     * StubServer.states and resetUser look up the signed-in sample user's data under this token.
     */
    private static final String TOKEN = "sample-token-501";

    @Rule
    public final LocalServer server = new LocalServer();
    /**
     * Filled before every test by the rule's signIn, which saves this user as active.
     */
    private UserAsset mUser;

    @Before
    public void signIn() {
        mUser = server.signIn();
    }

    @Test
    public void localChangesAreUploadedAndMarkedSynced() {
        bookmark(1002, System.currentTimeMillis());
        UserQuizAsset quiz = UserHelper.createUserQuiz(server.context, "Evening review", new int[]{1004, 1005}, false);

        // Both the unsynced bookmark and the new quiz go out in this one upload.
        assertTrue(SyncUtils.uploadStatesNetworkRequest(server.context, mUser));

        assertTrue(StubServer.states(TOKEN, "bookmarks").toString().contains("\"asset_id\":1002"));
        // No bookmark may remain with synced 0 once the upload succeeds.
        assertEquals(0, server.count(Bookmarks.CONTENT_URI, "synced=?", "0"));
        // The second entry of the server's user_quizzes list is taken as the quiz just sent.
        JsonObject sent = StubServer.states(TOKEN, "user_quizzes").get(1).getAsJsonObject();
        assertEquals("Evening review", sent.get("quiz_name").getAsString());
        // The local row, matched by the local _id from createUserQuiz, must now be synced. It must
        // also carry the id and category_id the server recorded for it.
        assertEquals(1, server.count(UserQuiz.CONTENT_URI, "synced=? AND _id=? AND id=? AND category_id=?", "1",
                String.valueOf(quiz.getId()), sent.get("id").getAsString(), sent.get("category_id").getAsString()));
    }

    @Test
    public void downloadSavesTheServerStates() {
        SyncUtils.downloadStates(server.context, mUser);

        // After the download, category 101 is stored with status 2 and already marked synced.
        assertEquals(1, server.count(CategoryStates.CONTENT_URI, "category_id=? AND category_status_id=? AND synced=?", "101", "2", "1"));
        assertEquals(1, server.count(Bookmarks.CONTENT_URI, "asset_type=? AND asset_id=?", "V3Topic", "401"));
        assertEquals(1, server.count(UserQuiz.CONTENT_URI, "quiz_name=?", "Bladder warm-up"));
        assertEquals(1, server.count(UserProfileStateEntries.CONTENT_URI, "key=?", "goal"));
        // The download also records a last update time for the user state.
        assertTrue(SyncUtils.getLastUpdateAtForUserStates(server.context, mUser, UserAsset.class) > 0);
    }

    @Test
    public void unauthorizedClearsTheTokenAndAsksToSignInAgain() {
        // Registered before the download so that the broadcast is caught.
        List<Intent> requests = server.broadcasts(SyncUtils.SYNC_AUTHENTICATE);
        // The stub server does not accept this token, so the request comes back unauthorized.
        mUser.setAuthenticationToken("expired-token");
        AssetHelper.saveUser(server.context, mUser);

        SyncUtils.downloadStates(server.context, mUser);
        // Delivers the local broadcast that the download posted.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, requests.size());
        assertNull(AssetHelper.loadUser(server.context, mUser.getId()).getAuthenticationToken());
    }

    @Test
    public void userResetOnTheServerDeletesOlderLocalStates() throws Exception {
        // One bookmark is created at 1 ms, long before the reset below, and one 5 minutes in the
        // future, after it. Only the first one should be deleted.
        bookmark(1002, 1);
        bookmark(1003, System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(5));
        StubServer.resetUser(TOKEN);

        // Off the main thread SyncUtils deletes synchronously.
        Thread download = new Thread(() -> SyncUtils.downloadStates(server.context, mUser));
        download.start();
        // join() waits for the download, so the assertions see the finished deletion.
        download.join();

        assertEquals(0, server.count(Bookmarks.CONTENT_URI, "asset_id=?", "1002"));
        assertEquals(1, server.count(Bookmarks.CONTENT_URI, "asset_id=?", "1003"));
        assertTrue(AssetHelper.loadUser(server.context, mUser.getId()).getLastResetAt() > 0);
    }

    @Test
    public void periodicSyncFollowsTheInactivityRule() {
        Account account = SyncUtils.getContentAccount();
        // Seconds, because the last update times below are set in seconds.
        long now = System.currentTimeMillis() / 1000;

        // Last update 4 days ago keeps automatic sync on, with a periodic sync every 12 days.
        SyncUtils.setLastUpdatedAtForUserStates(server.context, mUser, UserAsset.class, now - TimeUnit.DAYS.toSeconds(4));
        SyncUtils.updateSyncLogic(server.context, mUser);
        assertTrue(ContentResolver.getSyncAutomatically(account, DatabaseContract.AUTHORITY));
        assertEquals(TimeUnit.DAYS.toSeconds(12), ContentResolver.getPeriodicSyncs(account, DatabaseContract.AUTHORITY).get(0).period);

        // Last update 10 days ago turns automatic sync off and leaves no periodic sync.
        SyncUtils.setLastUpdatedAtForUserStates(server.context, mUser, UserAsset.class, now - TimeUnit.DAYS.toSeconds(10));
        SyncUtils.updateSyncLogic(server.context, mUser);
        assertFalse(ContentResolver.getSyncAutomatically(account, DatabaseContract.AUTHORITY));
        assertTrue(ContentResolver.getPeriodicSyncs(account, DatabaseContract.AUTHORITY).isEmpty());
    }

    /**
     * Inserts an unsynced V3Flashcard bookmark. createdAt is in milliseconds, the same unit as
     * System.currentTimeMillis.
     */
    private void bookmark(int flashcardId, long createdAt) {
        ContentValues values = new ContentValues();
        values.put("asset_type", "V3Flashcard");
        values.put("asset_id", flashcardId);
        values.put("synced", 0);
        values.put("mobile_created_at", createdAt);
        server.context.getContentResolver().insert(Bookmarks.CONTENT_URI, values);
    }
}
