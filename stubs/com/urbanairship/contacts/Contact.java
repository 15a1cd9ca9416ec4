// Stand-in for the Airship SDK's Contact (com.urbanairship.contacts.Contact), which no registry here
// serves. It talks to no network: it keeps the named user, the registered emails and the applied
// attributes in memory.
package com.urbanairship.contacts;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.urbanairship.channel.AttributeEditor;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Contact {

    private final Map<String, String> mAttributes = new ConcurrentHashMap<>();
    private final Map<String, EmailRegistrationOptions> mEmails = new ConcurrentHashMap<>();
    private volatile String mNamedUserId;

    public void identify(@NonNull String externalId) {
        mNamedUserId = externalId;
    }

    @Nullable
    public String getNamedUserId() {
        return mNamedUserId;
    }

    public void registerEmail(@NonNull String address, @NonNull EmailRegistrationOptions options) {
        mEmails.put(address, options);
    }

    /** Changes reach this contact's attributes when the editor's apply() is called. */
    @NonNull
    public AttributeEditor editAttributes() {
        return new AttributeEditor(mAttributes);
    }

    // Read-back members of the stand-in (not in the SDK).

    @NonNull
    public Map<String, String> getAttributes() {
        return new HashMap<>(mAttributes);
    }

    @NonNull
    public Map<String, EmailRegistrationOptions> getRegisteredEmails() {
        return new HashMap<>(mEmails);
    }
}
