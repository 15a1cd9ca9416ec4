package com.qualadex.android.network;

import androidx.annotation.NonNull;

import com.qualadex.android.model.Asset;

import java.util.ArrayList;

/**
 * Assets of one type gathered from one or more pages of an API download.
 */
public class AssetData<T extends Asset> {

    /**
     * Each page's assets are appended in the order received.
     */
    public ArrayList<T> assets = new ArrayList<>();

    /** Server time (epoch seconds) of the first successful page, or the timestamp asked for. */
    public long lastUpdatedAt;

    /** HTTP status of the last request. */
    public int status;

    /** True if the last request succeeded. */
    public boolean successful;

    /**
     * Starts unsuccessful with status 0 and no assets until a request fills it in.
     */
    public AssetData() {
    }
}
