// Stand-in for the Airship SDK's CustomEvent (com.urbanairship.analytics.CustomEvent), which no
// registry here serves. It talks to no network: track() adds the event to an in-memory list.
package com.urbanairship.analytics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class CustomEvent {

    private static final List<CustomEvent> sTracked = new CopyOnWriteArrayList<>();

    private final String eventName;
    private final Map<String, String> properties;

    private CustomEvent(Builder builder) {
        eventName = builder.eventName;
        properties = Collections.unmodifiableMap(new HashMap<>(builder.properties));
    }

    @NonNull
    public static Builder newBuilder(@NonNull String eventName) {
        return new Builder(eventName);
    }

    @NonNull
    public String getEventName() {
        return eventName;
    }

    @NonNull
    public Map<String, String> getProperties() {
        return properties;
    }

    public void track() {
        sTracked.add(this);
    }

    /** Every event tracked so far, oldest first (a read-back member of the stand-in). */
    @NonNull
    public static List<CustomEvent> getTrackedEvents() {
        return new ArrayList<>(sTracked);
    }

    public static class Builder {
        private final String eventName;
        private final Map<String, String> properties = new HashMap<>();

        private Builder(String eventName) {
            this.eventName = eventName;
        }

        /** A null value is left out. */
        @NonNull
        public Builder addProperty(@NonNull String name, @Nullable String value) {
            if (value != null) {
                properties.put(name, value);
            }
            return this;
        }

        @NonNull
        public CustomEvent build() {
            return new CustomEvent(this);
        }
    }
}
