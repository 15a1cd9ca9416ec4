// Stand-in for the Airship SDK's CustomEvent (com.urbanairship.analytics.CustomEvent), which no
// registry here serves. It talks to no network: track() adds the event to an in-memory list.
package com.urbanairship.analytics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CustomEvent {

    private static final List<CustomEvent> sTracked = new CopyOnWriteArrayList<>();

    private final String mEventName;

    private CustomEvent(String eventName) {
        mEventName = eventName;
    }

    @NonNull
    public static Builder newBuilder(@NonNull String eventName) {
        return new Builder(eventName);
    }

    @NonNull
    public String getEventName() {
        return mEventName;
    }

    public void track() {
        sTracked.add(this);
    }

    /** Every event tracked so far, oldest first (a read-back member of the stand-in). */
    @NonNull
    public static List<CustomEvent> getTrackedEvents() {
        return new ArrayList<>(sTracked);
    }

    /** Nothing reads the properties back here, so they are not kept. */
    public static class Builder {
        private final String mEventName;

        private Builder(String eventName) {
            mEventName = eventName;
        }

        @NonNull
        public Builder addProperty(@NonNull String name, @Nullable String value) {
            return this;
        }

        @NonNull
        public CustomEvent build() {
            return new CustomEvent(mEventName);
        }
    }
}
