// Stand-in for the Apptimize SDK (com.apptimize.Apptimize), which no registry here serves. It talks
// to no network: it keeps the customer id and the user attributes in memory; with no dashboard, this
// device is enrolled in no experiment variant.
package com.apptimize;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Apptimize {

    private static final Map<String, String> sUserAttributes = new ConcurrentHashMap<>();
    private static volatile String sCustomerUserId;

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

    /** Opts this device out of every experiment; it is enrolled in none here. */
    public static void disable() {
    }

    /** Experiment name to enrolled variant name: always empty here. */
    @NonNull
    public static Map<String, String> getVariants() {
        return new HashMap<>();
    }

    // Read-back members of the stand-in (not in the SDK).

    @Nullable
    public static String getCustomerUserId() {
        return sCustomerUserId;
    }

    @NonNull
    public static Map<String, String> getUserAttributes() {
        return new HashMap<>(sUserAttributes);
    }
}
