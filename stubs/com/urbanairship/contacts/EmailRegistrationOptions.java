// Stand-in for the Airship SDK's EmailRegistrationOptions, which no registry here serves. It talks
// to no network, and nothing reads the options back, so it keeps none of them.
package com.urbanairship.contacts;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.urbanairship.json.JsonMap;

public final class EmailRegistrationOptions {

    private EmailRegistrationOptions() { }

    /** The only two-argument overload, so that {@code options(null, false)} stays unambiguous. */
    @NonNull
    public static EmailRegistrationOptions options(@Nullable JsonMap properties, boolean doubleOptIn) {
        return new EmailRegistrationOptions();
    }
}
