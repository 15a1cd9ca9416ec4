package com.qualadex.android;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.qualadex.android.model.NavigationItemAsset;

/**
 * Onboarding tours: each step of a tour is shown once, remembered in the default SharedPreferences.
 */
public final class TourHelper {

    private TourHelper() {
    }

    /**
     * Shows the step of the tour as a dialog unless it was shown before (or {@code force}). The dialog offers
     * the action item, opened through {@link FragmentFactory}, and a dismiss button.
     *
     * @param actionItem        where the step's action leads (its name is the button text); null for none.
     * @param onDismissListener called when the step is closed; may be null.
     */
    public static void checkForTour(@NonNull Context context, @NonNull String tourKey, String title, String text,
                                    @Nullable NavigationItemAsset actionItem, @Nullable DialogInterface.OnDismissListener onDismissListener,
                                    boolean force, int step) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // For example, tour "home" at step 2 is stored as "tour_home_2", so each step is
        // remembered on its own.
        String key = "tour_" + tourKey + "_" + step;
        if (!force && preferences.getBoolean(key, false)) {
            return;
        }
        // No dialog can be shown on a finishing activity. The step is left unmarked, so it shows
        // the next time.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        Debug.v("tour: %s", key);
        // Marked before the dialog appears, so the step counts as seen even if the user never taps
        // a button.
        preferences.edit().putBoolean(key, true).apply();

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(text)
                .setNegativeButton(R.string.got_it, null)
                .setOnDismissListener(onDismissListener);
        // Only an Activity can open the action through FragmentFactory. With any other context the
        // dialog offers just the dismiss button.
        if (actionItem != null && context instanceof Activity) {
            builder.setPositiveButton(actionItem.getName(), (dialog, which) -> FragmentFactory.setFragment((Activity) context, actionItem));
        }
        builder.show();
    }
}
