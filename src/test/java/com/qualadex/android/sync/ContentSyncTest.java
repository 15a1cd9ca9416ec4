/*
 * Runs the content sync adapter against the stub server. A first manual sync fills the provider
 * tables and records a since timestamp for categories. A second sync sends that timestamp and
 * applies a category renamed on the server. A periodic sync right after that makes no request. The
 * second test refreshes a stale certification flashcard from the server's updated question, and
 * the image named in its HTML is then fetched. Both tests read the stub server's request log,
 * which keeps growing, so they slice it at a saved size.
 */
package com.qualadex.android.sync;

import static com.qualadex.android.provider.DatabaseContract.AUTHORITY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;

import com.google.gson.JsonPrimitive;
import com.qualadex.android.AssetFactory;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.provider.DatabaseContract.Answers;
import com.qualadex.android.provider.DatabaseContract.Categories;
import com.qualadex.android.provider.DatabaseContract.Flashcards;
import com.qualadex.android.provider.DatabaseContract.MathmlImages;
import com.qualadex.android.provider.DatabaseContract.ProductAssociations;
import com.qualadex.stubserver.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContentSyncTest {

    @Rule
    public final LocalServer server = new LocalServer();

    @Test
    public void syncFillsTheProviderThenAsksOnlyForChanges() {
        SyncService.sSyncAdapter = null; // a fresh adapter on this test's application
        Robolectric.setupService(SyncService.class);
        // The receiver has to be registered before the sync, or the completion broadcast is
        // missed.
        List<Intent> completed = server.broadcasts(SyncUtils.SYNC_CONTENT_COMPLETED);
        SyncResult result = new SyncResult();
        server.syncContent(SyncService.sSyncAdapter, result);
        // Local broadcasts reach receivers only once the main looper runs, so completed stays
        // empty until this idle.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(result.tooManyRetries);
        assertEquals(1, completed.size());
        assertNotNull(AssetHelper.loadAppAsset(server.context.getContentResolver(), 965029941));
        // These counts are the stub server's sample content after one full sync.
        assertEquals(9, server.count(Categories.CONTENT_URI, null));
        assertEquals(7, server.count(Flashcards.CONTENT_URI, null));
        assertEquals(14, server.count(Answers.CONTENT_URI, null));
        assertEquals(14, server.count(ProductAssociations.CONTENT_URI, null));
        assertEquals(1, server.count(MathmlImages.CONTENT_URI, "content LIKE '<svg%'"));
        // The sync history for categories holds the updated_at that the next sync sends as since.
        long since = AssetHelper.loadSyncHistoryItem(server.context.getContentResolver(), CategoryAsset.class).updated_at;
        assertTrue(since > 0);

        StubServer.updateContent("categories", 102, "name", new JsonPrimitive("Pelvic Floor Training"));
        int before = StubServer.requests().size();
        server.syncContent(SyncService.sSyncAdapter, new SyncResult());

        List<String> second = StubServer.requests().subList(before, StubServer.requests().size());
        // The request must carry the exact timestamp recorded above. The count staying at 9 shows
        // the rename replaced row 102 instead of adding a new row.
        assertTrue(second.toString(), second.contains("GET /api/v3/categories?since=" + since));
        assertEquals(9, server.count(Categories.CONTENT_URI, null));
        assertEquals(1, server.count(Categories.CONTENT_URI, "name='Pelvic Floor Training'"));

        // A periodic sync within the day of the last one makes no request.
        before = StubServer.requests().size();
        // Unlike syncContent, the empty Bundle has no SYNC_EXTRAS_MANUAL, so the adapter treats
        // this as a periodic sync.
        SyncService.sSyncAdapter.onPerformSync(SyncUtils.getContentAccount(), new Bundle(), AUTHORITY, null, new SyncResult());
        assertEquals(before, StubServer.requests().size());
    }

    @Test
    public void certificationFlashcardImagesComeFromTheDownloadedQuestion() {
        server.signIn();
        // The local copy has the old question and no image. The server's copy of flashcard 1001 is
        // then given a new question that holds an img tag.
        ArrayList<FlashcardAsset> stale = AssetFactory.createAssetsFromResponse(FlashcardAsset.class, "[{id:1001,question:'<p>Old</p>'}]").assets;
        StubServer.updateContent("flashcards", 1001, "question",
                new JsonPrimitive("<p>New</p><img src=\"https://sync-service.example/images/new-question.png\"/>"));

        // The call must report success, and the stub server's log must show that the image path
        // was requested.
        assertTrue(SyncUtils.downloadCertificationFlashcardContentFromApi(server.context, stale, new HashSet<>()));
        assertTrue(StubServer.requests().contains("GET /images/new-question.png"));
    }
}
