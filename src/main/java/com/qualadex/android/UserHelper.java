package com.qualadex.android;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.qualadex.android.model.App;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.model.PurchaseReceiptAsset;
import com.qualadex.android.model.SavedSearch;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.model.UserQuizAsset;
import com.qualadex.android.provider.DatabaseContract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

/**
 * The signed-in user and what the app keeps for them in the default SharedPreferences: the active
 * user id, recent searches, the upgrade pop-up flag and the local ids of custom quizzes.
 */
public final class UserHelper {

    /** Default SharedPreferences key of the active user id (int, 0 = none); the provider scopes state tables by it. */
    public static final String PREF_ACTIVE_USER_ID = "active_user_id";
    /**
     * Keys in the default SharedPreferences. Renaming one loses the value already stored under it.
     */
    private static final String PREF_RECENT_SEARCHES = "recent_searches";
    private static final String PREF_VIEWED_UPGRADE_SCREEN_POPUP = "viewed_upgrade_screen_popup";
    private static final String PREF_LAST_USER_QUIZ_ID = "last_user_quiz_id";
    private static final String PREF_LAST_LOCAL_CATEGORY_ID = "last_local_category_id";

    /**
     * On save, the oldest searches beyond this count are dropped.
     */
    private static final int MAX_RECENT_SEARCHES = 10;
    /**
     * A Gson instance is thread-safe, so one instance is shared by all callers.
     */
    private static final Gson GSON = new Gson();

    private UserHelper() {
    }

    /**
     * What the user can still buy, from the owned purchase orders of the app's order type and
     * the user's receipts.
     */
    public static class UpgradeStatus {
        public enum Status {
            /** A paid order (or a higher tier) is available and no trial is or was running. */
            UPGRADE_AVAILABLE,
            /** A paid order is held in its trial period. */
            TRIAL_ACTIVE,
            /** A trial ended and nothing paid is held. */
            TRIAL_EXPIRED,
            /** Nothing is left to buy. */
            NO_UPGRADE_AVAILABLE
        }

        @NonNull
        public Status status = Status.NO_UPGRADE_AVAILABLE;

        /** The highest owned order that is not in a trial (a free order counts); null when none is owned. */
        @Nullable
        public PurchaseOrderAsset highestNonTrialActivePurchaseOrder;
    }

    /** The active user id; 0 when nobody is signed in. */
    public static int getActiveUser(@NonNull Context context) {
        // Returns 0 when no user id has been stored.
        return prefs(context).getInt(PREF_ACTIVE_USER_ID, 0);
    }

    /** Signs the given user in as the active one (0 signs out). */
    public static void setActiveUser(@NonNull Context context, int userId) {
        // commit writes synchronously, so the new id is on disk before this returns, unlike apply.
        prefs(context).edit().putInt(PREF_ACTIVE_USER_ID, userId).commit();
    }

    @NonNull
    public static UpgradeStatus getUpgradeStatus(@NonNull Context context) {
        UpgradeStatus upgradeStatus = new UpgradeStatus();
        String typeName = App.getInstance(context).getPurchaseOrderTypeName();
        if (TextUtils.isEmpty(typeName)) {
            // No app record yet: there is nothing to buy.
            return upgradeStatus;
        }
        ContentResolver contentResolver = context.getContentResolver();

        // Owned orders come in ascending tier order, so the last non-trial one is the highest.
        boolean trialActive = false;
        boolean paidNonTrial = false;
        // A paid order with a trial receipt counts as a trial. Every other owned order, free ones
        // included, is non-trial.
        for (PurchaseOrderAsset order : AssetHelper.loadPurchaseOrdersOwned(contentResolver, typeName, false, true, false, false, false)) {
            PurchaseReceiptAsset receipt = order.getPurchaseReceipt();
            if (!order.isFree() && receipt != null && receipt.isTrialMode()) {
                trialActive = true;
            } else {
                // The last one wins, which relies on the ascending tier order.
                upgradeStatus.highestNonTrialActivePurchaseOrder = order;
                // Only a paid non-trial order stops the subscription branch below from finding
                // anything to buy.
                paidNonTrial |= !order.isFree();
            }
        }

        ArrayList<PurchaseOrderAsset> allOrders = AssetHelper.loadAllPurchaseOrders(contentResolver, typeName, false, false);
        boolean upgradeAvailable = false;
        if ("Tiered Pricing".equals(typeName)) {
            // A paid tier ranked above the highest one held.
            int rank = -1;
            if (upgradeStatus.highestNonTrialActivePurchaseOrder != null) {
                for (int i = 0; i < allOrders.size(); i++) {
                    if (allOrders.get(i).getId() == upgradeStatus.highestNonTrialActivePurchaseOrder.getId()) {
                        rank = i;
                    }
                }
            }
            for (int i = rank + 1; i < allOrders.size(); i++) {
                upgradeAvailable |= !allOrders.get(i).isFree();
            }
        } else if (!paidNonTrial) {
            // Subscriptions are one tier: any paid one held leaves nothing to buy.
            for (PurchaseOrderAsset order : allOrders) {
                upgradeAvailable |= !order.isFree();
            }
        }

        // Nothing to buy outranks any trial, and a running trial outranks an expired one.
        if (!upgradeAvailable) {
            upgradeStatus.status = UpgradeStatus.Status.NO_UPGRADE_AVAILABLE;
        } else if (trialActive) {
            upgradeStatus.status = UpgradeStatus.Status.TRIAL_ACTIVE;
        } else if (hasExpiredTrial(context, allOrders)) {
            upgradeStatus.status = UpgradeStatus.Status.TRIAL_EXPIRED;
        } else {
            upgradeStatus.status = UpgradeStatus.Status.UPGRADE_AVAILABLE;
        }
        Debug.v("status: %s, highestNonTrialActivePurchaseOrder: %s", upgradeStatus.status, upgradeStatus.highestNonTrialActivePurchaseOrder);
        return upgradeStatus;
    }

    /** True when the active user holds a trial receipt of one of the orders that has run out. */
    private static boolean hasExpiredTrial(@NonNull Context context, @NonNull ArrayList<PurchaseOrderAsset> orders) {
        // Without an active user there is no receipt, so no trial can have expired.
        UserAsset user = AssetHelper.loadUser(context, getActiveUser(context));
        if (user == null) {
            return false;
        }
        HashSet<Integer> orderIds = new HashSet<>();
        for (PurchaseOrderAsset order : orders) {
            orderIds.add(order.getId());
        }
        long now = System.currentTimeMillis();
        for (PurchaseReceiptAsset receipt : AssetHelper.loadPurchaseReceipts(context.getContentResolver(), user, false)) {
            // An expiry of 0 or less means no expiry and never counts as expired.
            if (!receipt.isDeleted() && receipt.isTrialMode() && receipt.getExpiresAt() > 0 && receipt.getExpiresAt() <= now
                    && orderIds.contains(receipt.getPurchaseOrderId())) {
                return true;
            }
        }
        return false;
    }

    /* Recent searches, newest first, one per query (case-insensitive). */

    public static void saveRecentSearch(@NonNull Context context, @Nullable String query) {
        // Null or blank queries are never saved.
        if (query == null || TextUtils.isEmpty(query.trim())) {
            return;
        }
        String trimmed = query.trim();
        // The read, change and write all hold the class lock, which getRecentSearches and
        // clearRecentSearches also take, so two saves cannot drop each other's entries.
        synchronized (UserHelper.class) {
            ArrayList<SavedSearch> searches = readRecentSearches(context);
            for (Iterator<SavedSearch> iterator = searches.iterator(); iterator.hasNext(); ) {
                // For example, saving "Anatomy" removes a stored "anatomy" and puts "Anatomy"
                // first with the current time.
                if (trimmed.equalsIgnoreCase(iterator.next().query)) {
                    iterator.remove();
                }
            }
            searches.add(0, new SavedSearch(trimmed, System.currentTimeMillis()));
            while (searches.size() > MAX_RECENT_SEARCHES) {
                searches.remove(searches.size() - 1);
            }
            // apply updates memory at once and writes to disk later, so later reads in this
            // process already see the change.
            prefs(context).edit().putString(PREF_RECENT_SEARCHES, GSON.toJson(searches)).apply();
        }
    }

    /** The saved searches, newest first when {@code newestFirst}, else oldest first; never null. */
    @NonNull
    public static ArrayList<SavedSearch> getRecentSearches(@NonNull Context context, boolean newestFirst) {
        ArrayList<SavedSearch> searches;
        synchronized (UserHelper.class) {
            searches = readRecentSearches(context);
        }
        if (!newestFirst) {
            // Reverses the copy just read, not the stored order.
            Collections.reverse(searches);
        }
        return searches;
    }

    public static void clearRecentSearches(@NonNull Context context) {
        synchronized (UserHelper.class) {
            prefs(context).edit().remove(PREF_RECENT_SEARCHES).apply();
        }
    }

    @NonNull
    private static ArrayList<SavedSearch> readRecentSearches(@NonNull Context context) {
        String json = prefs(context).getString(PREF_RECENT_SEARCHES, null);
        ArrayList<SavedSearch> searches = null;
        if (json != null) {
            try {
                // Unreadable JSON is logged and reads as no searches. The stored value stays until
                // the next save overwrites it.
                searches = GSON.fromJson(json, new TypeToken<ArrayList<SavedSearch>>() { }.getType());
            } catch (RuntimeException e) {
                Debug.v(e);
            }
        }
        // A missing or unreadable value gives an empty list.
        return searches != null ? searches : new ArrayList<>();
    }

    /* Custom quizzes */

    /**
     * Saves a new custom quiz of the active user, not yet synced, under a new local id and a new
     * local category id of its own (negative, so it never meets a server category; the upload
     * replaces it with the server's).
     */
    @NonNull
    public static UserQuizAsset createUserQuiz(@NonNull Context context, String name, int[] flashcardIds, boolean reviewAfterFinish) {
        UserQuizAsset userQuizAsset = new UserQuizAsset();
        userQuizAsset.setId(createUserQuizId(context));
        userQuizAsset.setCategoryId(createLocalCategoryId(context));
        userQuizAsset.setQuizName(name);
        userQuizAsset.setFlashcardIds(flashcardIds);
        userQuizAsset.setReviewAfterFinish(reviewAfterFinish);
        userQuizAsset.setSynced(false);
        userQuizAsset.setMobileCreatedAt(System.currentTimeMillis());
        AssetHelper.saveState(context, userQuizAsset);
        Debug.v("userQuiz: %d, category: %d", userQuizAsset.getId(), userQuizAsset.getCategoryId());
        return userQuizAsset;
    }

    /**
     * A new local id (the {@code _id}) for a user quiz: one above both the last one handed out
     * and the highest stored one.
     */
    public static int createUserQuizId(@NonNull Context context) {
        synchronized (UserHelper.class) {
            // Taking the larger of the counter and the table keeps ids unique even when the
            // preferences were cleared. For example, counter 5 and table max 8 give 9.
            int last = Math.max(prefs(context).getInt(PREF_LAST_USER_QUIZ_ID, 0), readUserQuizzes(context, "MAX(" + BaseColumns._ID + ")"));
            int id = last + 1;
            // Committed synchronously, so the counter is stored before the id is used.
            prefs(context).edit().putInt(PREF_LAST_USER_QUIZ_ID, id).commit();
            return id;
        }
    }

    /** A new negative category id for a custom quiz, below every one handed out or stored. */
    private static int createLocalCategoryId(@NonNull Context context) {
        synchronized (UserHelper.class) {
            // The counter defaults to 0 and is only ever stored as a negative value, so the result
            // is always -1 or lower, even when stored category ids are positive. For example,
            // counter -3 and table min -5 give -6.
            int last = Math.min(prefs(context).getInt(PREF_LAST_LOCAL_CATEGORY_ID, 0), readUserQuizzes(context, "MIN(category_id)"));
            int id = last - 1;
            prefs(context).edit().putInt(PREF_LAST_LOCAL_CATEGORY_ID, id).commit();
            return id;
        }
    }

    /** One aggregate over the active user's user quizzes; 0 when there are none. */
    private static int readUserQuizzes(@NonNull Context context, @NonNull String aggregate) {
        // The aggregate is passed as the projection. It is only ever one of the two fixed
        // expressions in this class.
        Cursor cursor = context.getContentResolver().query(DatabaseContract.UserQuiz.CONTENT_URI, new String[] {aggregate}, null, null, null);
        if (cursor == null) {
            return 0;
        }
        try {
            // MIN or MAX over no rows gives one NULL row, which is read as 0.
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /* Upgrade pop-up */

    public static boolean hasViewedUpgradeScreenPopup(@NonNull Context context) {
        return prefs(context).getBoolean(PREF_VIEWED_UPGRADE_SCREEN_POPUP, false);
    }

    /** Records that the upgrade pop-up was shown, so the splash screen does not offer it again. */
    public static void setViewedUpgradeScreenPopup(@NonNull Context context) {
        prefs(context).edit().putBoolean(PREF_VIEWED_UPGRADE_SCREEN_POPUP, true).apply();
    }

    private static SharedPreferences prefs(@NonNull Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
