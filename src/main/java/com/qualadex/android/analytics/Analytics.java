package com.qualadex.android.analytics;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.annotation.VisibleForTesting;
import androidx.annotation.WorkerThread;

import com.google.firebase.FirebaseApp;
import com.localytics.androidx.Localytics;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.MessageHelper;
import com.qualadex.android.R;
import com.qualadex.android.UserHelper;
import com.qualadex.android.model.App;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.model.UserAsset;
import com.urbanairship.UAirship;
import com.urbanairship.analytics.CustomEvent;
import com.urbanairship.channel.AttributeEditor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends events, purchases and the user's identity to Localytics and Airship (in-memory stand-ins in
 * this build; neither needs an integration step, so both are ready once {@link #initialise(Context)}
 * has run from the Application). Safe to call from any thread.
 */
public final class Analytics {

    /** Advertising id of the device and its limit-ad-tracking flag. */
    public static class AdInfo {
        public String id;
        public boolean lat;
    }

    /**
     * Created when the class loads, so getInstance needs no lock and always returns this one
     * object.
     */
    private static final Analytics sInstance = new Analytics();

    /** Stays null: the Play-services advertising-id client is not part of this build. */
    @Nullable
    public volatile AdInfo mAdInfo;

    /** Runs identify tasks one after another, off the main thread (they read the database). */
    @VisibleForTesting
    final ExecutorService mExecutor = Executors.newSingleThreadExecutor(runnable -> {
        // Tasks run one at a time on this single thread, in the order they were submitted.
        Thread thread = new Thread(runnable, "analytics");
        // A daemon thread, so a queued identify never keeps the VM alive at exit.
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Written by initialise and read from any thread. Readers copy it into a local first, so the
     * null check and the use see the same value.
     */
    private volatile Context mContext;

    private Analytics() {
    }

    @NonNull
    public static Analytics getInstance() {
        return sInstance;
    }

    /** Called by the Application at start; events before it are dropped. */
    public void initialise(@NonNull Context context) {
        // Only the application context is kept, so this process-wide object never holds an
        // Activity.
        mContext = context.getApplicationContext();
    }

    /**
     * Both SDK checks depend only on initialise having run. They turn true together and stay true.
     */
    public boolean isLocalyticsInitialized() {
        return mContext != null;
    }

    public boolean isAirshipInitialized() {
        return mContext != null;
    }

    /** Crashlytics works only in a configured Firebase app, which this build does not set up. */
    public boolean isCrashlyticsInitialized() {
        // Read once, so the null check and getApps see the same value.
        Context context = mContext;
        return context != null && !FirebaseApp.getApps(context).isEmpty();
    }

    public void trackEvent(@StringRes int event) {
        trackEvent(event, null);
    }

    public void trackEvent(@StringRes int event, @Nullable HashMap<String, String> properties) {
        tag(event, properties, 0);
    }

    /** A purchase of {@code amountInCents}, added to the customer's value in Localytics. */
    public void trackPurchase(long amountInCents, @Nullable HashMap<String, String> properties) {
        tag(R.string.event_purchased, properties, amountInCents);
    }

    /**
     * Identifies the active user with every SDK, in the background. The attributes carry the
     * result code of the screen that led here and the first name.
     */
    public void identify(@Nullable HashMap<String, String> attributes) {
        // Read once; a null here drops the identify without queuing anything.
        Context context = mContext;
        if (context == null) {
            Debug.v("not initialised, identify dropped");
            return;
        }
        IdentifyTask task = new IdentifyTask(context);
        if (attributes != null) {
            // putAll copies the entries into the task's own map, so the caller may change or reuse
            // its map after this call.
            task.mAnalyticsInfo.eventProperties.putAll(attributes);    // the task clears its copy
        }
        // Queued rather than run, because the task reads the database.
        mExecutor.execute(task);
    }

    /**
     * Adds one to a numeric custom dimension (9: sessions, 10: answered practice questions). It
     * runs on the calling thread, so the new count is in place for whatever reads it next.
     */
    public void incrementCustomDimension(int dimension) {
        Context context = mContext;
        if (context == null) {
            Debug.v("not initialised, increment of %d dropped", dimension);
            return;
        }
        IncrementCustomDimensionTask task = new IncrementCustomDimensionTask(context);
        task.mAnalyticsInfo.customDimension = dimension;
        // Runs on the caller's thread. run() catches a RuntimeException from the task and only
        // logs it, so a failed increment never reaches the caller.
        task.run();
    }

    /** The dimension as a number; 0 when unset, not numeric, or Localytics is not initialised. */
    public int getLocalyticsDimensionAsInt(int dimension) {
        if (!isLocalyticsInitialized()) {
            return 0;
        }
        String value = Localytics.getCustomDimension(dimension);
        if (value == null) {
            return 0;
        }
        try {
            // Surrounding spaces are allowed: " 12 " gives 12. Text such as "abc", or a number
            // beyond the int range, ends in the catch and gives 0.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Records the names of the paid orders the active user owns (unset when none). */
    @WorkerThread
    public void updatePurchasedPackageInfo() {
        Context context = mContext;
        if (context == null) {
            return;
        }
        ArrayList<String> names = new ArrayList<>();
        // When the active user can't be loaded, names stays empty and the attribute is unset.
        UserAsset user = AssetHelper.loadUser(context, UserHelper.getActiveUser(context));
        if (user != null) {
            ArrayList<PurchaseOrderAsset> orders = AssetHelper.loadPurchaseOrdersOwned(context.getContentResolver(), user,
                    App.getInstance(context).getPurchaseOrderTypeName(), false, false, false, false, false);
            for (PurchaseOrderAsset order : orders) {
                // Free orders and orders without a name are never listed.
                if (!order.isFree() && !TextUtils.isEmpty(order.getName())) {
                    names.add(order.getName());
                }
            }
        }
        // For example, "Gold" and "Silver" become "Gold, Silver". With no names the value is null,
        // which unsets the attribute.
        setUserAttribute(context, R.string.property_purchase_order_name, names.isEmpty() ? null : TextUtils.join(", ", names));
    }

    /** Records whether the user's trial is active, expired or absent ("none"). */
    @WorkerThread
    public void updateTrialStatus() {
        Context context = mContext;
        if (context == null) {
            return;
        }
        UserHelper.UpgradeStatus.Status status = UserHelper.getUpgradeStatus(context).status;
        String trialStatus;
        if (status == UserHelper.UpgradeStatus.Status.TRIAL_ACTIVE) {
            trialStatus = "active";
        } else if (status == UserHelper.UpgradeStatus.Status.TRIAL_EXPIRED) {
            trialStatus = "expired";
        } else {
            trialStatus = "none";
        }
        // Always one of the three values; every status other than the two trial states is recorded
        // as "none".
        setUserAttribute(context, R.string.property_trial_status, trialStatus);
    }

    private void tag(@StringRes int event, @Nullable Map<String, String> properties, long amountInCents) {
        Context context = mContext;
        if (context == null) {
            Debug.v("not initialised, event dropped");
            return;
        }
        // The event must be a string resource id, since it is resolved to its text here.
        String name = context.getString(event);
        Debug.v("event: %s, properties: %s", name, properties);

        if (isLocalyticsInitialized()) {
            // The amount is 0 for plain events and non-zero only for trackPurchase.
            Localytics.tagEvent(name, properties, amountInCents);
        }
        if (isAirshipInitialized()) {
            CustomEvent.Builder builder = CustomEvent.newBuilder(name);
            if (properties != null) {
                // A null map sends the event with no properties.
                for (Map.Entry<String, String> property : properties.entrySet()) {
                    builder.addProperty(property.getKey(), property.getValue());
                }
            }
            builder.build().track();
        }
    }

    /** A Localytics profile attribute and an Airship contact attribute; null unsets both. */
    private void setUserAttribute(Context context, @StringRes int name, @Nullable String value) {
        String key = context.getString(name);
        if (isLocalyticsInitialized()) {
            Localytics.setProfileAttribute(key, value);
        }
        if (isAirshipInitialized()) {
            AttributeEditor editor = UAirship.shared().getContact().editAttributes();
            // Airship gets the normalised key and value; Localytics gets the raw key and value.
            editor.setAttribute(MessageHelper.normalizeAirshipKey(key), MessageHelper.normalizeAirshipValue(value));
            // The edits are sent only when apply runs.
            editor.apply();
        }
    }
}
