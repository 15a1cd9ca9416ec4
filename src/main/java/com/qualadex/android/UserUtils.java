package com.qualadex.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.qualadex.android.model.UserAsset;

/**
 * Keeps the signed-in user across a forced reset of the database, and restarts the UI after one.
 */
public final class UserUtils {

    private static final String PREF_APP_RESET_USER = "app_reset_user";
    private static final Gson GSON = new Gson();

    private UserUtils() {
    }

    /** Snapshots the user record (with its tokens) before the database is wiped. */
    public static void saveUserDataForAppReset(@NonNull Context context, @NonNull UserAsset user) {
        Debug.v();
        // commit writes synchronously, so the snapshot is on disk before the wipe begins.
        prefs(context).edit().putString(PREF_APP_RESET_USER, GSON.toJson(user)).commit();
    }

    /**
     * Puts the snapshot back when its user record is missing (the wipe happened), then drops it.
     * Without a snapshot it does nothing.
     */
    public static void restoreUserForAppReset(@NonNull Context context) {
        String json = prefs(context).getString(PREF_APP_RESET_USER, null);
        if (json == null) {
            return;
        }
        Debug.v();
        try {
            UserAsset user = GSON.fromJson(json, UserAsset.class);
            // Restored only when the record is missing, so an existing record is never
            // overwritten. Ids of 0 or less are ignored.
            if (user != null && user.getId() > 0 && AssetHelper.loadUser(context, user.getId()) == null) {
                AssetHelper.saveUser(context, user);
            }
        } catch (JsonParseException e) {
            Debug.v(e);
        }
        // Removed in every case, so each snapshot is restored at most once.
        prefs(context).edit().remove(PREF_APP_RESET_USER).commit();
    }

    /** Starts the app again from its launcher activity, on a new task. */
    public static void resetActivity(@NonNull Context context) {
        Debug.v();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Without a launcher intent nothing is started.
        if (intent != null) {
            // Together these flags finish the existing task, so no screen from before the reset
            // stays on the back stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
    }

    private static SharedPreferences prefs(@NonNull Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
