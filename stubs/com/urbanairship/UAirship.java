// Stand-in for the Airship SDK's UAirship (com.urbanairship.UAirship), which no registry here
// serves. It talks to no network; its contact keeps what it is given.
package com.urbanairship;

import androidx.annotation.NonNull;

import com.urbanairship.contacts.Contact;

public final class UAirship {

    private static final UAirship INSTANCE = new UAirship();

    private final Contact mContact = new Contact();

    private UAirship() { }

    /**
     * Works without takeOff here, unlike Airship, which throws.
     */
    @NonNull
    public static UAirship shared() {
        return INSTANCE;
    }

    @NonNull
    public Contact getContact() {
        return mContact;
    }
}
