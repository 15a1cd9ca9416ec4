// Stand-in for the Localytics SDK's Customer (com.localytics.androidx.Customer), which no registry
// here serves. It talks to no network and keeps what it is given.
package com.localytics.androidx;

import androidx.annotation.Nullable;

public final class Customer {

    private final String customerId;
    private final String emailAddress;
    private final String firstName;

    private Customer(Builder builder) {
        customerId = builder.customerId;
        emailAddress = builder.emailAddress;
        firstName = builder.firstName;
    }

    @Nullable
    public String getCustomerId() {
        return customerId;
    }

    @Nullable
    public String getEmailAddress() {
        return emailAddress;
    }

    @Nullable
    public String getFirstName() {
        return firstName;
    }

    public static final class Builder {
        private String customerId;
        private String emailAddress;
        private String firstName;

        public Builder setCustomerId(@Nullable String customerId) {
            this.customerId = customerId;
            return this;
        }

        public Builder setEmailAddress(@Nullable String emailAddress) {
            this.emailAddress = emailAddress;
            return this;
        }

        public Builder setFirstName(@Nullable String firstName) {
            this.firstName = firstName;
            return this;
        }

        public Customer build() {
            return new Customer(this);
        }
    }
}
