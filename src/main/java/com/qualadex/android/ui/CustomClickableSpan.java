/*
 * Draws a span of text as a coloured link and forwards clicks on it. The colour resource is turned
 * into a colour int once, when the span is built. updateDrawState applies that colour on each
 * draw, and onClick passes the click to a listener if one was given.
 */
package com.qualadex.android.ui;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

/**
 * A link inside a text: drawn in the given colour without underline; a click goes to the listener.
 */
public class CustomClickableSpan extends ClickableSpan {

    private final int mColor;
    private final View.OnClickListener mListener;

    public CustomClickableSpan(@NonNull Context context, @ColorRes int color, @Nullable View.OnClickListener listener) {
        // Looked up here once, so each draw reuses the int instead of resolving the resource
        // again.
        mColor = ContextCompat.getColor(context, color);
        mListener = listener;
    }

    @Override
    public void onClick(@NonNull View widget) {
        if (mListener != null) {
            mListener.onClick(widget);
        }
    }

    @Override
    public void updateDrawState(@NonNull TextPaint textPaint) {
        textPaint.setColor(mColor);
        textPaint.setUnderlineText(false);
    }
}
