/*
 * A JUnit rule. Before each test it starts the stub server, keeps the Robolectric application as
 * context and writes the server's base URL into the default preferences under the network client's
 * key. After the test it stops the server. The tests then use its helpers to save the sample user,
 * run a manual sync, collect local broadcasts and count provider rows.
 */
package com.qualadex.android.sync;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.qualadex.android.AssetFactory;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.UserHelper;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.network.NetworkClient;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.stubserver.StubServer;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Test rule: the stub server on 127.0.0.1 for one test, with the app pointed at it. */
public class LocalServer extends ExternalResource {

    public Context context;

    @Override
    protected void before() throws IOException {
        StubServer.start(0);
        context = RuntimeEnvironment.getApplication();
        // The base URL is known only after start, and commit() writes before returning, ahead of
        // the test's first request.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(NetworkClient.PREF_SERVER_BASE_URL, StubServer.baseUrl()).commit();
    }

    @Override
    protected void after() {
        // ExternalResource calls after() even when the test fails, so a stopped server never
        // carries over to the next test.
        StubServer.stop();
    }

    /** Saves the server's sample user as the active user. */
    public UserAsset signIn() {
        // Parses the server's sample user with the same factory the app uses for responses, and
        // takes the first asset.
        UserAsset user = AssetFactory.createAssetsFromResponse(UserAsset.class, StubServer.sampleUser().toString()).assets.get(0);
        AssetHelper.saveUser(context, user);
        // The user is saved first, then made active by id.
        UserHelper.setActiveUser(context, user.getId());
        return user;
    }

    /** A manual content sync, as the sync framework runs it. */
    public void syncContent(SyncContentAdapter adapter, SyncResult result) {
        Bundle extras = new Bundle();
        // The manual flag matters: ContentSyncTest shows that a sync without it, run soon after
        // the last one, makes no request.
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        adapter.onPerformSync(SyncUtils.getContentAccount(), extras, DatabaseContract.AUTHORITY, null, result);
    }

    /**
     * Returns a live list that the receiver keeps appending to. Intents show up only after the
     * main looper is idled, and the receiver is never unregistered.
     */
    public List<Intent> broadcasts(String action) {
        List<Intent> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(action));
        return received;
    }

    /**
     * Returns the number of rows matching the selection. The try-with-resources closes the cursor.
     */
    public int count(Uri uri, String selection, String... selectionArgs) {
        try (Cursor cursor = context.getContentResolver().query(uri, null, selection, selectionArgs, null)) {
            return cursor.getCount();
        }
    }
}
