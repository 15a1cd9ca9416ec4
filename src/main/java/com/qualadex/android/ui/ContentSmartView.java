package com.qualadex.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import androidx.annotation.Nullable;

import com.qualadex.android.model.BaseAsset;

/**
 * Shows the HTML content of an asset.
 */
public class ContentSmartView extends WebView {

    public ContentSmartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param asset the asset the content belongs to, or null
     * @param html  the HTML to show
     */
    public void setContent(@Nullable BaseAsset asset, @Nullable String html) {
        // Null HTML loads an empty page. With a null base URL, relative links in the HTML have
        // nothing to resolve against.
        loadDataWithBaseURL(null, html == null ? "" : html, "text/html", "UTF-8", null);
    }
}
