package com.qualadex.android;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.apptimize.Apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the Apptimize experiments this device is enrolled in. Two experiments drive the app:
 * {@value #EXPERIMENT_HIDDEN_NAVIGATION_ITEMS}, whose variant lists navigation item ids to hide
 * ("12,15"), and {@value #EXPERIMENT_PREFERRED_PURCHASE_ORDER}&lt;classification id&gt;, whose variant
 * is the purchase order id to offer users of that classification.
 */
public final class ApptimizeHelper {

    public static final String EXPERIMENT_HIDDEN_NAVIGATION_ITEMS = "hidden_navigation_item_ids";
    public static final String EXPERIMENT_PREFERRED_PURCHASE_ORDER = "preferred_purchase_order_id_";

    private ApptimizeHelper() {
    }

    /** Experiment name to variant name; empty when Apptimize is disabled. */
    @NonNull
    public static Map<String, String> getAllApptimizeValues(@NonNull Context context) {
        // A new HashMap, so callers can change the result without touching the map Apptimize
        // returned.
        return new HashMap<>(Apptimize.getVariants());
    }

    /** The navigation item ids the experiment hides, as a new mutable list. */
    @NonNull
    public static List<Integer> getHiddenNavigationItemsIds(@NonNull Context context) {
        ArrayList<Integer> ids = new ArrayList<>();
        // Without an enrolment in the experiment there is no variant, and the list comes back
        // empty.
        String variant = Apptimize.getVariants().get(EXPERIMENT_HIDDEN_NAVIGATION_ITEMS);
        if (variant != null) {
            // A variant of "12, 15,,x" gives [12, 15]: parts are trimmed, and empty or non-numeric
            // parts are dropped.
            for (String part : variant.split(",")) {
                Integer id = parseInt(part);
                if (id != null) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    /**
     * Maps the classification to its preferred purchase order id: the experiment's variant when the
     * device is in it, else the default (which may be null).
     */
    @NonNull
    public static Map<String, Integer> getPreferredPOIds(@NonNull Context context, @NonNull String classificationId, @Nullable Integer defaultPurchaseOrderId) {
        // For classification "7" the experiment is "preferred_purchase_order_id_7". A missing or
        // non-numeric variant falls back to the default.
        Integer override = parseInt(Apptimize.getVariants().get(EXPERIMENT_PREFERRED_PURCHASE_ORDER + classificationId));
        HashMap<String, Integer> ids = new HashMap<>();
        ids.put(classificationId, override != null ? override : defaultPurchaseOrderId);
        return ids;
    }

    @Nullable
    private static Integer parseInt(@Nullable String value) {
        try {
            // Trimmed so " 15" reads as 15. Null and non-numbers give null instead of throwing.
            return value != null ? Integer.valueOf(value.trim()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
