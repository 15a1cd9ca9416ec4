package com.qualadex.android.model;

import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;

import java.util.Map;

/**
 * The user profile as the server sends it; stored locally as UserProfileStateEntry rows.
 */
@Api(path = "user_profile")
public class UserProfileState implements Asset {

    /**
     * The whole profile in one map; locally, each entry becomes a UserProfileStateEntry row.
     */
    @SerializedName("user_profile")
    public Map<String, String> user_profile;
}
