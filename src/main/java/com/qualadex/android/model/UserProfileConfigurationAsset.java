/*
 * Maps a user profile configuration to the UserProfileConfigurations table as Syncable content
 * from the server; name and configuration have no accessors in this class.
 */
package com.qualadex.android.model;

import android.net.Uri;

import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

/**
 * A user profile question/configuration entry.
 */
@Api(path = "user_profile_configurations")
public class UserProfileConfigurationAsset extends BaseAsset implements Syncable {

    @SerializedName("name")
    private String name;

    @SerializedName("configuration")
    private String configuration;

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.UserProfileConfigurations.CONTENT_URI;
    }
}
