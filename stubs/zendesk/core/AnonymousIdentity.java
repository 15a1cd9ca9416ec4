// Stand-in for the Zendesk SDK's AnonymousIdentity, which no registry here serves. It talks to no
// network and keeps the name and email it is given.
package zendesk.core;

import androidx.annotation.Nullable;

public final class AnonymousIdentity implements Identity {

    private final String mName;
    private final String mEmail;

    private AnonymousIdentity(String name, String email) {
        mName = name;
        mEmail = email;
    }

    @Nullable
    public String getName() {
        return mName;
    }

    @Nullable
    public String getEmail() {
        return mEmail;
    }

    public static class Builder {
        private String mName;
        private String mEmail;

        public Builder withNameIdentifier(@Nullable String name) {
            mName = name;
            return this;
        }

        public Builder withEmailIdentifier(@Nullable String email) {
            mEmail = email;
            return this;
        }

        public Identity build() {
            return new AnonymousIdentity(mName, mEmail);
        }
    }
}
