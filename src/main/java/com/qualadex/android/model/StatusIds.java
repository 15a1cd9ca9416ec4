package com.qualadex.android.model;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Reads the ids of a status table's rows by name, for {@link CategoryStatus} and {@link FlashcardStatus}.
 * Names match by their letters in any case ("Not Started" is "notstarted").
 */
final class StatusIds {

    private StatusIds() {
    }

    /** The id of each name, in order; 0 for a name that is not there (yet). */
    @NonNull
    static int[] read(@NonNull Context context, @NonNull Uri uri, String... names) {
        int[] ids = new int[names.length];
        // The loop below relies on this order: id is column 0 and name is column 1.
        Cursor cursor = context.getContentResolver().query(uri, new String[] {"id", "name"}, null, null, null);
        if (cursor == null) {
            // Without a cursor every id stays 0, and complete() then reports the ids as not ready.
            return ids;
        }
        List<String> nameList = Arrays.asList(names);
        while (cursor.moveToNext()) {
            // Everything but ASCII letters is dropped and the rest lowercased, so names passed in
            // must already be in that form. Rows with a null name are ignored.
            int index = cursor.isNull(1) ? -1 : nameList.indexOf(cursor.getString(1).replaceAll("[^A-Za-z]", "").toLowerCase(Locale.US));
            if (index >= 0) {
                // If two rows normalize to the same name, the later row's id wins.
                ids[index] = cursor.getInt(0);
            }
        }
        cursor.close();
        return ids;
    }

    /** True once every status has its id, i.e. the table is synced and the ids may be cached. */
    static boolean complete(@NonNull int[] ids) {
        for (int id : ids) {
            if (id == 0) {
                return false;
            }
        }
        return true;
    }
}
