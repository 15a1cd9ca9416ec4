/*
 * Checks and requests the runtime permissions held in one static list, which contains
 * POST_NOTIFICATIONS only on API 33 and later and is empty below that. checkRuntimePermissions
 * requests only the permissions not yet granted, and getUserPermissionsSettings reports each one's
 * state. handleResults logs the outcome for each result entry. The request and report paths read
 * the same list and check each entry through hasGrantedPermission.
 */
package com.qualadex.android;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Objects;

public abstract class PermissionHelper {
    /**
     * Filled once by the static block below. Below API 33 it stays empty, so no request is made
     * and the settings text has only its prefix.
     */
    private static ArrayList<String> sPermissions;

    public static final String PREFS_CHECKED_PERMISSIONS = "prefs_checked_permissions";

    static {
        sPermissions = new ArrayList<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On Android 13\api 33+ only
            sPermissions.add(Manifest.permission.POST_NOTIFICATIONS);
        }
    }

    public static void checkRuntimePermissions(@NonNull Activity activity) {
        Debug.v();

        ArrayList<String> permissionsToCheck = new ArrayList<>();

        for (String permission : sPermissions) {
            if (!hasGrantedPermission(activity, permission)) {
                permissionsToCheck.add(permission);
            }
        }

        // requestPermissions is called only when at least one listed permission is missing. The
        // answer reaches the activity's result callback with request code 72.
        if (permissionsToCheck.size() > 0) {
            ActivityCompat.requestPermissions(activity, permissionsToCheck.toArray(new String[permissionsToCheck.size()]), 72);
        }
    }

    public static String getUserPermissionsSettings(@NonNull Context context) {
        StringBuilder sb = new StringBuilder("Permissions: ");

        for (String permission : sPermissions) {
            // Each entry starts with an HTML line break, e.g. "Permissions: <br>
            // android.permission.POST_NOTIFICATIONS: Granted".
            sb.append(String.format("<br> %s: %s", permission, hasGrantedPermission(context, permission) ? "Granted" : "Not Granted"));
        }

        return sb.toString();
    }

    public static void handleResults(String permissions[], int[] grantResults) {
        // The loop is bounded by grantResults and indexes permissions in step, so permissions must
        // be at least as long. requireNonNull throws if a granted entry is null.
        for(int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                Debug.v("Permission granted.");

                Objects.requireNonNull(permissions[i]);
            } else {
                Debug.v("Permission denied.");

            }
        }
    }

    public static boolean hasGrantedPermission(Context context, String permission) {
        boolean granted = false;

        // A null context or permission is reported as not granted instead of throwing.
        if (context != null && permission != null) {
            granted = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        }

        Debug.v("permission: %s, granted: %b", permission, granted);

        return granted;
    }

}
