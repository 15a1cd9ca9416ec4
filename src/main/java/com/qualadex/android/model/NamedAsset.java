package com.qualadex.android.model;

import com.google.gson.annotations.SerializedName;

/**
 * An asset that is only an id and a name (a status, a type, a group).
 */
public abstract class NamedAsset extends BaseAsset {

    /**
     * Gson fills this from the API's "name" field. There is no setter.
     */
    @SerializedName("name")
    private String name;

    public String getName() {
        return name;
    }
}
