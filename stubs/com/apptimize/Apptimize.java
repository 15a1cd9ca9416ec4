// Stand-in for the Apptimize SDK (com.apptimize.Apptimize), which no registry here serves. It talks
// to no network: it keeps the customer id, the user attributes and the experiment variants this
// device is enrolled in (set through setVariant, in place of the dashboard) in memory.
package com.apptimize;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Apptimize {

    private static final Map<String, String> sUserAttributes = new ConcurrentHashMap<>();
    private static final Map<String, String> sVariants = new ConcurrentHashMap<>();
    private static volatile String sCustomerUserId;
    private static volatile boolean sDisabled;

    private Apptimize() { }

    public static void setCustomerUserId(@Nullable String customerUserId) {
        sCustomerUserId = customerUserId;
    }

    /** A null value removes the attribute. */
    public static void setUserAttribute(@NonNull String name, @Nullable String value) {
        if (value == null) {
            sUserAttributes.remove(name);
        } else {
            sUserAttributes.put(name, value);
        }
    }

    /** Opts this device out of every experiment for the rest of the process. */
    public static void disable() {
        sDisabled = true;
    }

    // Set-up and read-back members of the stand-in (not in the SDK).

    /** Enrols this device in a variant of an experiment, as the dashboard would. */
    public static void setVariant(@NonNull String experiment, @NonNull String variant) {
        sVariants.put(experiment, variant);
    }

    /** Experiment name to enrolled variant name; empty once disabled. */
    @NonNull
    public static Map<String, String> getVariants() {
        return sDisabled ? new HashMap<>() : new HashMap<>(sVariants);
    }

    @Nullable
    public static String getCustomerUserId() {
        return sCustomerUserId;
    }

    @NonNull
    public static Map<String, String> getUserAttributes() {
        return new HashMap<>(sUserAttributes);
    }
}
