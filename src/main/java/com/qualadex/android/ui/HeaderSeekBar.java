package com.qualadex.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

/**
 * A header text above a slider that picks a value between a lower and an upper limit
 * (the SeekBar runs from 0 to upper - lower; the value is the progress plus the lower limit).
 */
public class HeaderSeekBar extends LinearLayout {

    private TextView mHeader;
    private SeekBar mSeekBar;
    private SeekBar.OnSeekBarChangeListener mListener;

    private int mLowerLimit;
    private int mUpperLimit;

    public HeaderSeekBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        mHeader = new TextView(context);
        addView(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mSeekBar = new SeekBar(context);
        addView(mSeekBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setLimits(int lower, int upper) {
        mLowerLimit = lower;
        // An upper limit below the lower one is raised to it, so the SeekBar max is never
        // negative. For example, setLimits(5, 3) gives max 0, and the value is always 5.
        mUpperLimit = Math.max(lower, upper);
        mSeekBar.setMax(mUpperLimit - mLowerLimit);
    }

    public void setSeekBarOnChangeListener(@Nullable SeekBar.OnSeekBarChangeListener listener) {
        mListener = listener;
        mSeekBar.setOnSeekBarChangeListener(listener);
    }

    public void setHeaderText(CharSequence text) {
        mHeader.setText(text);
    }

    /** The selected value, between the lower and the upper limit. */
    public int getSeekBarProgress() {
        // Progress runs from 0 to upper - lower, so this stays between the limits.
        return mSeekBar.getProgress() + mLowerLimit;
    }

    /** Selects a value (kept within the limits); the listener is told even when the value does not change. */
    public void setSeekBarProgress(int value) {
        // For limits 10..20: a value of 25 gives progress 10 (value 20), and a value of 3 gives
        // max(0, -7) = 0 (value 10).
        int progress = Math.max(0, Math.min(value, mUpperLimit) - mLowerLimit);
        // SeekBar does not notify its listener when progress is unchanged, so the listener is
        // called directly with fromUser false.
        if (mSeekBar.getProgress() == progress) {
            if (mListener != null) {
                mListener.onProgressChanged(mSeekBar, progress, false);
            }
        } else {
            mSeekBar.setProgress(progress);
        }
    }

    public int getSeekBarUpperLimit() {
        return mUpperLimit;
    }
}
