package com.qualadex.android.mathml;

/**
 * A MathML fragment found in synced content (a mathml_images row): rendered once by the MathML
 * server and kept by name.
 */
public class MathmlImage {

    /** Local row id. */
    public int id;

    /** Stable name of the fragment (hash of its markup). */
    public String name;

    /** The fragment, URL-encoded, ready to be appended to the renderer's query string. */
    public String url_content;

    /**
     * Fields are assigned after construction; id stays 0 until a row id is set.
     */
    public MathmlImage() {
    }
}
