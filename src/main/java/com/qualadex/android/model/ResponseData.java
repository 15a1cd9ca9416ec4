package com.qualadex.android.model;

import java.util.ArrayList;

/**
 * One page of assets from the API.
 */
public class ResponseData<T> {

    /**
     * Empty by default, so a page whose JSON has no assets key still gives an empty list.
     */
    public ArrayList<T> assets = new ArrayList<>();

    /** Total number of records on the server (0 = no paging). */
    public int totalRecords;
}
