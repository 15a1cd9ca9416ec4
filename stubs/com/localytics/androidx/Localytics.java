// Stand-in for the Localytics SDK (com.localytics.androidx.Localytics), which no registry here serves.
// It talks to no network: it keeps what it is given (profile attributes, custom dimensions, the
// customer, tagged events, inbox campaigns) in memory, so that reads return what was written.
package com.localytics.androidx;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Localytics {

    private static final Map<String, String> sProfileAttributes = new ConcurrentHashMap<>();
    private static final Map<Integer, String> sCustomDimensions = new ConcurrentHashMap<>();
    private static final List<Map.Entry<String, Map<String, String>>> sTaggedEvents = new CopyOnWriteArrayList<>();
    /** The inbox campaigns the dashboard would send; tests add to it through {@link #addInboxCampaign}. */
    static final List<InboxCampaign> sInboxCampaigns = new CopyOnWriteArrayList<>();
    private static volatile String sCustomerId;
    private static volatile String sCustomerEmail;
    private static volatile String sCustomerFirstName;

    private Localytics() { }

    /** A null value removes the attribute. */
    public static void setProfileAttribute(@NonNull String name, @Nullable String value) {
        put(sProfileAttributes, name, value);
    }

    /** A null value clears the dimension. */
    public static void setCustomDimension(int dimension, @Nullable String value) {
        put(sCustomDimensions, dimension, value);
    }

    @Nullable
    public static String getCustomDimension(int dimension) {
        return sCustomDimensions.get(dimension);
    }

    public static void setCustomerId(@Nullable String customerId) {
        sCustomerId = customerId;
    }

    public static void setCustomerEmail(@Nullable String email) {
        sCustomerEmail = email;
    }

    public static void setCustomerFirstName(@Nullable String firstName) {
        sCustomerFirstName = firstName;
    }

    /** The customer value increase is kept as the attribute {@code customer_value_increase} when not 0. */
    public static void tagEvent(@NonNull String eventName, @Nullable Map<String, String> attributes,
                                long customerValueIncrease) {
        Map<String, String> copy = attributes == null ? new HashMap<>() : new HashMap<>(attributes);
        if (customerValueIncrease != 0) {
            copy.put("customer_value_increase", String.valueOf(customerValueIncrease));
        }
        sTaggedEvents.add(new AbstractMap.SimpleImmutableEntry<>(eventName, Collections.unmodifiableMap(copy)));
    }

    public static void tagCustomerLoggedIn(@Nullable Customer customer, @Nullable String methodName,
                                           @Nullable Map<String, String> attributes) {
        tagCustomer("Customer Logged In", customer, methodName, attributes);
    }

    public static void tagCustomerRegistered(@Nullable Customer customer, @Nullable String methodName,
                                             @Nullable Map<String, String> attributes) {
        tagCustomer("Customer Registered", customer, methodName, attributes);
    }

    /** Forgets the customer, as a logout does. */
    public static void tagCustomerLoggedOut(@Nullable Map<String, String> attributes) {
        sCustomerId = null;
        sCustomerEmail = null;
        sCustomerFirstName = null;
        tagEvent("Customer Logged Out", attributes, 0);
    }

    private static void tagCustomer(String eventName, Customer customer, String methodName,
                                    Map<String, String> attributes) {
        if (customer != null) {
            sCustomerId = customer.getCustomerId();
            sCustomerEmail = customer.getEmailAddress();
            sCustomerFirstName = customer.getFirstName();
        }
        Map<String, String> all = attributes == null ? new HashMap<>() : new HashMap<>(attributes);
        if (methodName != null) {
            all.put("method", methodName);
        }
        tagEvent(eventName, all, 0);
    }

    /** Answers on the main thread with the campaigns held, as the SDK does after a download. */
    public static void refreshInboxCampaigns(@NonNull InboxRefreshListener listener) {
        new Handler(Looper.getMainLooper()).post(
                () -> listener.localyticsRefreshedInboxCampaigns(getDisplayableInboxCampaigns()));
    }

    /** A fresh list of the campaigns not deleted. */
    @NonNull
    public static List<InboxCampaign> getDisplayableInboxCampaigns() {
        return new ArrayList<>(sInboxCampaigns);
    }

    // Read-back and set-up members of the stand-in (not in the SDK).

    public static void addInboxCampaign(@NonNull InboxCampaign campaign) {
        sInboxCampaigns.add(campaign);
    }

    @NonNull
    public static Map<String, String> getProfileAttributes() {
        return new HashMap<>(sProfileAttributes);
    }

    /** Every event tagged so far, oldest first: the name and its attributes. */
    @NonNull
    public static List<Map.Entry<String, Map<String, String>>> getTaggedEvents() {
        return new ArrayList<>(sTaggedEvents);
    }

    @Nullable
    public static String getCustomerId() {
        return sCustomerId;
    }

    @Nullable
    public static String getCustomerEmail() {
        return sCustomerEmail;
    }

    @Nullable
    public static String getCustomerFirstName() {
        return sCustomerFirstName;
    }

    private static <K> void put(Map<K, String> map, K key, String value) {
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, value);
        }
    }
}
