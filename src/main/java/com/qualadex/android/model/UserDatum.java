package com.qualadex.android.model;

import com.google.gson.annotations.Expose;
import com.qualadex.android.annotation.Api;

import java.util.Map;

/**
 * Device and usage data reported for the user.
 */
@Api(path = "user_data")
public class UserDatum {

    /**
     * Sent under the JSON key "data", since the field name is the key.
     */
    @Expose
    public Map<String, String> data;
}
