package com.qualadex.android.model;

import android.content.Context;

import androidx.annotation.NonNull;

import com.qualadex.android.provider.DatabaseContract;

/**
 * Ids of the category (quiz) statuses, read by name ("Not Started", "In Progress", "Completed") from
 * the category_statuses table. It is cached once all three are there.
 */
public class CategoryStatus {

    /**
     * Guarded by the class lock; there is no reset, so once cached it lasts for the process.
     */
    private static CategoryStatus sInstance;

    public int notStarted;
    public int inProgress;
    public int completed;

    /**
     * ids holds the looked-up ids in the order of the names given to read.
     */
    private CategoryStatus(int[] ids) {
        notStarted = ids[0];
        inProgress = ids[1];
        completed = ids[2];
    }

    @NonNull
    public static synchronized CategoryStatus getInstance(@NonNull Context context) {
        if (sInstance == null) {
            // Names in the order the constructor reads them: not started, in progress, completed.
            int[] ids = StatusIds.read(context, DatabaseContract.CategoryStatuses.CONTENT_URI, "notstarted", "inprogress", "completed");
            if (!StatusIds.complete(ids)) {
                // Not synced yet: read again next time.
                return new CategoryStatus(ids);
            }
            sInstance = new CategoryStatus(ids);
        }
        return sInstance;
    }
}
