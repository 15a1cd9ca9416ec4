package com.qualadex.android.fdb;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.qualadex.android.Debug;
import com.qualadex.android.provider.DatabaseContract;

import java.util.TreeSet;

/**
 * Drug-data (First Databank) cache of the medication features: the brand and generic drug names
 * of the monographs, sorted and without duplicates. Filled by the splash screen.
 */
public final class FdbData {

    /**
     * Created lazily, under the class lock held by getInstance.
     */
    private static FdbData sInstance;

    /**
     * Case-insensitive: "Aspirin" and "aspirin" count as one name, and the first one added is
     * kept.
     */
    private final TreeSet<String> mDrugNames = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

    private FdbData() {
    }

    @NonNull
    public static synchronized FdbData getInstance() {
        if (sInstance == null) {
            sInstance = new FdbData();
        }
        return sInstance;
    }

    /** Reads the drug names of the stored monographs again. */
    @WorkerThread
    public synchronized void initialize(@NonNull Context context) {
        // Cleared first, so a second run replaces the names instead of adding to them. The method
        // lock keeps readers from seeing a half-filled set.
        mDrugNames.clear();
        Cursor cursor = context.getContentResolver().query(DatabaseContract.Monographs.CONTENT_URI,
                new String[] {"brand_names", "generic_names"}, null, null, null);
        // A null cursor leaves the set empty.
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                // Column 0 is brand_names and column 1 is generic_names, in the order of the
                // projection.
                for (int column = 0; column < 2; column++) {
                    String names = cursor.getString(column);
                    if (names != null) {
                        // Names are listed comma- or semicolon-separated.
                        for (String name : names.split("[,;]")) {
                            if (!TextUtils.isEmpty(name.trim())) {
                                mDrugNames.add(name.trim());
                            }
                        }
                    }
                }
            }
        } finally {
            // Closed even when reading a row throws.
            cursor.close();
        }
        Debug.v("drug names: %d", mDrugNames.size());
    }
}
