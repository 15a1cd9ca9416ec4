package com.qualadex.android;

import android.content.Context;
import android.database.Cursor;
import android.util.SparseIntArray;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.qualadex.android.model.TopicAsset;
import com.qualadex.android.provider.DatabaseContract;

import java.util.ArrayList;

/**
 * Cache that maps every topic id to the top-level topic it now lives under (the first id of its
 * path), so ids saved before topics were nested into subtopics can be followed to their page.
 * Rebuilt by the splash screen after each content sync.
 */
public final class TopicsMigrationHelper {

    private static TopicsMigrationHelper sInstance;

    /**
     * Maps a topic id to its root topic id. A top-level topic maps to itself.
     */
    private final SparseIntArray mRootTopicIds = new SparseIntArray();

    private TopicsMigrationHelper() {
    }

    @NonNull
    public static synchronized TopicsMigrationHelper getInstance() {
        if (sInstance == null) {
            sInstance = new TopicsMigrationHelper();
        }
        return sInstance;
    }

    /**
     * The next getInstance starts with an empty map until init runs again.
     */
    public static synchronized void destroy() {
        sInstance = null;
    }

    @WorkerThread
    public synchronized void init(@NonNull Context context) {
        // Cleared first, so topics removed by the sync no longer map to anything.
        mRootTopicIds.clear();
        Cursor cursor = context.getContentResolver().query(DatabaseContract.Topics.CONTENT_URI, new String[] {"id", "path"}, null, null, null);
        // A null cursor leaves the map empty.
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                int id = cursor.getInt(0);
                ArrayList<Integer> path = TopicAsset.getPathAsList(cursor.getString(1));
                // A topic with an empty path is its own root. For example, topic 12 with path [3,
                // 12] maps to 3.
                mRootTopicIds.put(id, path.isEmpty() ? id : path.get(0));
            }
        } finally {
            cursor.close();
        }
        Debug.v("topics: %d", mRootTopicIds.size());
    }
}
