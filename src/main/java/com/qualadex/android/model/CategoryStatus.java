package com.qualadex.android.model;

import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;

import com.qualadex.android.provider.DatabaseContract;

import java.util.Locale;

/**
 * Ids of the category (quiz) statuses, read by name ("Not Started", "In Progress", "Completed") from
 * the category_statuses table. It is cached once all three are there.
 */
public class CategoryStatus {

    private static CategoryStatus sInstance;

    public int notStarted;
    public int inProgress;
    public int completed;

    private CategoryStatus(@NonNull Context context) {
        Cursor cursor = context.getContentResolver().query(DatabaseContract.CategoryStatuses.CONTENT_URI,
                new String[] {"id", "name"}, null, null, null);
        if (cursor == null) {
            return;
        }
        while (cursor.moveToNext()) {
            String name = cursor.isNull(1) ? "" : cursor.getString(1).replaceAll("[^A-Za-z]", "").toLowerCase(Locale.US);
            switch (name) {
                case "notstarted":
                    notStarted = cursor.getInt(0);
                    break;
                case "inprogress":
                    inProgress = cursor.getInt(0);
                    break;
                case "completed":
                    completed = cursor.getInt(0);
                    break;
            }
        }
        cursor.close();
    }

    @NonNull
    public static synchronized CategoryStatus getInstance(@NonNull Context context) {
        if (sInstance == null) {
            CategoryStatus categoryStatus = new CategoryStatus(context);
            if (categoryStatus.notStarted == 0 || categoryStatus.inProgress == 0 || categoryStatus.completed == 0) {
                // Not synced yet: read again next time.
                return categoryStatus;
            }
            sInstance = categoryStatus;
        }
        return sInstance;
    }
}
