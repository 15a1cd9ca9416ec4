package com.qualadex.android.model;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;

import com.qualadex.android.provider.DatabaseContract;

/**
 * App-wide cache of the app record and its purchase order type, read from the database. Until the
 * record has been synced the values are empty and the next {@link #getInstance(Context)} reads again.
 */
public class App {

    /**
     * One shared instance; getInstance and destroy are synchronized on the class, so they never
     * race.
     */
    private static App sInstance;

    private boolean loaded;
    private String productName;
    private boolean masteryApp;
    private int purchaseOrderTypeId;
    private String purchaseOrderTypeName = "";
    /** Longest free-trial length of the Play subscriptions, in days. */
    private int subscriptionTrialPeriod;

    /**
     * Private, so instances only come from getInstance.
     */
    private App() {
    }

    @NonNull
    public static synchronized App getInstance(@NonNull Context context) {
        if (sInstance == null) {
            sInstance = new App();
        }
        // Reads again on every call until a load has completed, so values appear once the app
        // record is synced.
        if (!sInstance.loaded) {
            sInstance.load(context.getContentResolver());
        }
        return sInstance;
    }

    /** Drops the cache; the next getInstance reads the database again. */
    public static synchronized void destroy() {
        sInstance = null;
    }

    private void load(ContentResolver contentResolver) {
        // Only the row with AppAsset.ID is read. A null cursor or missing row returns early and
        // leaves loaded false.
        Cursor cursor = contentResolver.query(DatabaseContract.Apps.CONTENT_URI, null, "id=?",
                new String[] {String.valueOf(AppAsset.ID)}, null);
        if (cursor == null) {
            return;
        }
        try {
            if (!cursor.moveToFirst()) {
                return;
            }
            AppAsset appAsset = new AppAsset(cursor);
            productName = appAsset.getProductName();
            masteryApp = appAsset.isMasteryApp();
            purchaseOrderTypeId = appAsset.getPurchaseOrderTypeId();
            // Set before the second query, which clears it again when the type name is missing.
            // The whole record is then read again next time.
            loaded = true;
        } finally {
            cursor.close();
        }

        // Uses purchaseOrderTypeId from the first query, so the two queries must stay in this
        // order.
        cursor = contentResolver.query(DatabaseContract.PurchaseOrderTypes.CONTENT_URI, new String[] {"name"}, "id=?",
                new String[] {String.valueOf(purchaseOrderTypeId)}, null);
        if (cursor != null) {
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                purchaseOrderTypeName = cursor.getString(0);
            } else {
                loaded = false;
            }
            cursor.close();
        }
    }

    public String getProductName() {
        return productName;
    }

    public boolean isMasteryApp() {
        return masteryApp;
    }

    public int getPurchaseOrderTypeId() {
        return purchaseOrderTypeId;
    }

    /** "Subscription" or "Tiered Pricing"; empty (never null) while unknown. */
    @NonNull
    public String getPurchaseOrderTypeName() {
        return purchaseOrderTypeName;
    }

    public void setSubscriptionTrialPeriod(int subscriptionTrialPeriod) {
        this.subscriptionTrialPeriod = subscriptionTrialPeriod;
    }
}
