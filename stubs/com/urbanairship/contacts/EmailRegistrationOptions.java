// Stand-in for the Airship SDK's EmailRegistrationOptions, which no registry here serves. It talks
// to no network and keeps what it is given.
package com.urbanairship.contacts;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.urbanairship.json.JsonMap;

public final class EmailRegistrationOptions {

    private final JsonMap properties;
    private final boolean doubleOptIn;

    private EmailRegistrationOptions(JsonMap properties, boolean doubleOptIn) {
        this.properties = properties;
        this.doubleOptIn = doubleOptIn;
    }

    /** The only two-argument overload, so that {@code options(null, false)} stays unambiguous. */
    @NonNull
    public static EmailRegistrationOptions options(@Nullable JsonMap properties, boolean doubleOptIn) {
        return new EmailRegistrationOptions(properties, doubleOptIn);
    }

    @Nullable
    public JsonMap getProperties() {
        return properties;
    }
}
