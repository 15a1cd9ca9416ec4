package com.qualadex.android.model;

import android.content.Context;

import androidx.annotation.NonNull;

import com.qualadex.android.provider.DatabaseContract;

/**
 * Ids of the flashcard statuses, read by name ("Unanswered", "Red", "Yellow", "Green") from the
 * flashcard_statuses table. It is cached once all four are there.
 */
public class FlashcardStatus {

    /**
     * Guarded by the class lock; destroy clears it.
     */
    private static FlashcardStatus sInstance;

    public int unanswered;
    public int red;
    public int yellow;
    public int green;

    private FlashcardStatus(int[] ids) {
        unanswered = ids[0];
        red = ids[1];
        yellow = ids[2];
        green = ids[3];
    }

    @NonNull
    public static synchronized FlashcardStatus getInstance(@NonNull Context context) {
        if (sInstance == null) {
            // Names in the order the constructor reads them: unanswered, red, yellow, green.
            int[] ids = StatusIds.read(context, DatabaseContract.FlashcardStatuses.CONTENT_URI, "unanswered", "red", "yellow", "green");
            if (!StatusIds.complete(ids)) {
                // Not synced yet: read again next time.
                return new FlashcardStatus(ids);
            }
            sInstance = new FlashcardStatus(ids);
        }
        return sInstance;
    }

    /**
     * Drops the cached ids so the next getInstance reads the table again.
     */
    public static synchronized void destroy() {
        sInstance = null;
    }
}
