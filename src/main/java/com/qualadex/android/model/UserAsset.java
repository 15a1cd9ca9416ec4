/*
 * Maps a user record between JSON, through the SerializedName keys, and the Users table. The
 * @Expose fields are the only ones a Gson that requires the annotation reads and writes, as when
 * StatesHolder.user uploads the user. These are the profile details, the test date and the A/B
 * opt-out. The tokens, reset times, streak, account type and the tester and previewer flags are
 * handled only by a Gson that does not require it. NetworkClient reads getAuthenticationToken to
 * authenticate its requests.
 */
package com.qualadex.android.model;

import android.net.Uri;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

/**
 * A signed-in user (users table, by server id). A null authentication token means signed out.
 */
@Api(path = "users")
public class UserAsset extends BaseAsset {

    @Expose
    @SerializedName("email")
    private String email;

    @Expose
    @SerializedName("first_name")
    private String firstName;

    @SerializedName("authentication_token")
    private String authenticationToken;

    @SerializedName("facebook_authentication_token")
    private String facebookAuthenticationToken;

    /** Epoch seconds of the last remote state reset. */
    @SerializedName("last_reset_at")
    private long lastResetAt;

    /** Epoch seconds of the last forced content reset. */
    @SerializedName("last_forced_mobile_data_reset_at")
    private long lastForcedMobileDataResetAt;

    @SerializedName("longest_streak")
    private int longestStreak;

    /** Epoch ms, 0 when not scheduled. */
    @Expose
    @SerializedName("estimated_test_date")
    private long estimatedTestDate;

    @Expose
    @SerializedName("classification")
    private String classification;

    @SerializedName("account_type")
    private String accountType;

    @Expose
    @SerializedName("institution")
    private String institution;

    @SerializedName("tester")
    private boolean tester;

    @SerializedName("previewer")
    private boolean previewer;

    @Expose
    @SerializedName("ab_test_opt_out")
    private boolean abTestOptOut;

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.Users.CONTENT_URI;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getAuthenticationToken() {
        return authenticationToken;
    }

    /**
     * Passing null signs the user out in this class's terms. NetworkClient then sends requests
     * without an Authorization header, as it also does for an empty string.
     */
    public void setAuthenticationToken(String authenticationToken) {
        this.authenticationToken = authenticationToken;
    }

    public String getFacebookAuthenticationToken() {
        return facebookAuthenticationToken;
    }

    public void setFacebookAuthenticationToken(String facebookAuthenticationToken) {
        this.facebookAuthenticationToken = facebookAuthenticationToken;
    }

    /**
     * Seconds, unlike estimatedTestDate in milliseconds, so multiply by 1000 before comparing with
     * System.currentTimeMillis(): 1,700,000,000 s becomes 1,700,000,000,000 ms.
     */
    public long getLastResetAt() {
        return lastResetAt;
    }

    public long getLastForcedMobileDataResetAt() {
        return lastForcedMobileDataResetAt;
    }

    public int getLongestStreak() {
        return longestStreak;
    }

    public long getEstimatedTestDate() {
        return estimatedTestDate;
    }

    public String getClassification() {
        return classification;
    }

    public String getAccountType() {
        return accountType;
    }

    public String getInstitution() {
        return institution;
    }

    public boolean isTester() {
        return tester;
    }

    public boolean isPreviewer() {
        return previewer;
    }

    public boolean isABTestOptOut() {
        return abTestOptOut;
    }
}
