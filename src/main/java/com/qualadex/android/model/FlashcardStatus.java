package com.qualadex.android.model;

import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;

import com.qualadex.android.provider.DatabaseContract;

import java.util.Locale;

/**
 * Ids of the flashcard statuses, read by name ("Unanswered", "Red", "Yellow", "Green") from the
 * flashcard_statuses table. It is cached once all four are there.
 */
public class FlashcardStatus {

    private static FlashcardStatus sInstance;

    public int unanswered;
    public int red;
    public int yellow;
    public int green;

    private FlashcardStatus(@NonNull Context context) {
        Cursor cursor = context.getContentResolver().query(DatabaseContract.FlashcardStatuses.CONTENT_URI,
                new String[] {"id", "name"}, null, null, null);
        if (cursor == null) {
            return;
        }
        while (cursor.moveToNext()) {
            String name = cursor.isNull(1) ? "" : cursor.getString(1).replaceAll("[^A-Za-z]", "").toLowerCase(Locale.US);
            switch (name) {
                case "unanswered":
                    unanswered = cursor.getInt(0);
                    break;
                case "red":
                    red = cursor.getInt(0);
                    break;
                case "yellow":
                    yellow = cursor.getInt(0);
                    break;
                case "green":
                    green = cursor.getInt(0);
                    break;
            }
        }
        cursor.close();
    }

    @NonNull
    public static synchronized FlashcardStatus getInstance(@NonNull Context context) {
        if (sInstance == null) {
            FlashcardStatus flashcardStatus = new FlashcardStatus(context);
            if (flashcardStatus.unanswered == 0 || flashcardStatus.red == 0 || flashcardStatus.yellow == 0 || flashcardStatus.green == 0) {
                // Not synced yet: read again next time.
                return flashcardStatus;
            }
            sInstance = flashcardStatus;
        }
        return sInstance;
    }

    public static synchronized void destroy() {
        sInstance = null;
    }
}
