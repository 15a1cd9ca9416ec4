// Stand-in for the Zendesk SDK's AnonymousIdentity, which no registry here serves. It talks to no
// network and keeps the name and email it is given.
package zendesk.core;

import androidx.annotation.Nullable;

public final class AnonymousIdentity implements Identity {

    private final String name;
    private final String email;

    private AnonymousIdentity(String name, String email) {
        this.name = name;
        this.email = email;
    }

    @Nullable
    public String getName() {
        return name;
    }

    @Nullable
    public String getEmail() {
        return email;
    }

    public static class Builder {
        private String name;
        private String email;

        public Builder withNameIdentifier(@Nullable String name) {
            this.name = name;
            return this;
        }

        public Builder withEmailIdentifier(@Nullable String email) {
            this.email = email;
            return this;
        }

        public Identity build() {
            return new AnonymousIdentity(name, email);
        }
    }
}
