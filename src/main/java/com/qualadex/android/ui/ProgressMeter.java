package com.qualadex.android.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.Debug;
import com.qualadex.android.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Basic progress meter used to show progress related information.
 * <p>
 * Holds a horizontal {@link LinearLayout} whose children are the parts of the progress bar.
 */
public class ProgressMeter extends FrameLayout {

    /**
     * Holder for the "x of y" progress number.
     */
    private TextView mProgressNumber;

    /**
     * Holder for the progress bar.
     */
    private LinearLayout mProgressBar;

    /**
     * The running animation of the progress bar, if any.
     */
    @Nullable
    private AnimatorSet mAnimatorSet;

    public ProgressMeter(Context context) {
        super(context);
        initialize(context, null);
    }

    public ProgressMeter(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    public ProgressMeter(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context, attrs);
    }

    /**
     * A zero total yields 0 rather than the NaN or Infinity that float division would give.
     * Example: 3 of 12 gives 25.0, which is used directly as a layout weight.
     */
    private float getProgressPercentage(int progress, int total) {
        return (total == 0) ? 0f : ((float) progress / (float) total) * 100;
    }

    private void initialize(@NonNull Context context, @Nullable AttributeSet attributes) {
        // Inflated without attaching, so the styling below can be adjusted before the view is
        // added at the end.
        View rootView = LayoutInflater.from(context).inflate(R.layout.progress_meter, this, false);
        mProgressNumber = rootView.findViewById(R.id.progress_number);
        mProgressBar = rootView.findViewById(R.id.progress_bar);

        // Creates three zero-weight sections. updateProgressBar addresses sections by index, so it
        // must not receive more values than there are sections.
        setColors(context, R.color.accent_two, R.color.accent_three, R.color.accent_four);

        // Handle attributes (if set in XML).
        boolean showNumbers = false;
        if (attributes != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attributes, R.styleable.ProgressMeter);

            showNumbers = typedArray.getBoolean(R.styleable.ProgressMeter_show_progress_numbers, false);

            typedArray.recycle();
        }

        // If "x of y" numbers are not to be shown, then also remove any styling that would be on the root view.
        if (!showNumbers) {
            mProgressNumber.setVisibility(View.GONE);
            // Resource id 0 removes the background.
            rootView.setBackgroundResource(0);
            rootView.setElevation(0);
            rootView.setPadding(0, 0, 0, 0);
        }

        this.addView(rootView);
    }

    /**
     * Completely clears the progress bar, so only the drawable background is shown.
     */
    public void clearProgressBar() {
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
        }
        // Setting each weight to 0 collapses the section to nothing, because its width is also 0.
        for (int i = 0, size = mProgressBar.getChildCount(); i < size; i++) {
            View child = mProgressBar.getChildAt(i);
            LinearLayout.LayoutParams childLayoutParams = (LinearLayout.LayoutParams) child.getLayoutParams();
            childLayoutParams.weight = 0;
            child.requestLayout();
        }
    }

    /**
     * Sets the colors used to paint the progress bar sections.
     */
    public void setColors(@NonNull Context context, @NonNull @ColorRes int... colorResources) {
        Debug.v("colorValues: %s", Arrays.toString(colorResources));
        // Any previous sections and their weights are discarded. A new color set always starts
        // empty.
        mProgressBar.removeAllViews();
        for (@ColorRes int colorResource : colorResources) {
            View progressBarSection = new View(context);
            // Width 0 lets the weight alone decide the section's width. A starting weight of 0
            // keeps the section hidden until updateProgressBar runs.
            LinearLayout.LayoutParams progressBarSectionLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0);
            progressBarSection.setLayoutParams(progressBarSectionLayoutParams);
            progressBarSection.setBackgroundResource(colorResource);
            mProgressBar.addView(progressBarSection);
        }
        Debug.v(getChildCount());
    }

    /**
     * Updates the progress bar sections based on percentages (of total) for the different areas.
     */
    public void updateProgressBar(boolean animate, int total, @NonNull int... progressValues) {
        Debug.v("total: %d, counts: %s", total, Arrays.toString(progressValues));

        // Store the values being set, to make sure the correct information is getting to accessibility.
        mProgressBar.setContentDescription(Arrays.toString(progressValues));

        AnimatorSet animatorSet = new AnimatorSet();
        ArrayList<Animator> animators = new ArrayList<>();
        for (int i = 0, count = progressValues.length; i < count; i++) {
            View progressBarSection = mProgressBar.getChildAt(i);
            LinearLayout.LayoutParams progressBarSectionLayoutParams = (LinearLayout.LayoutParams) progressBarSection.getLayoutParams();
            // Captured before animating so each frame interpolates from the section's current
            // width, not from 0.
            float startWeight = progressBarSectionLayoutParams.weight;

            int progress = progressValues[i];
            float progressPercentage = getProgressPercentage(progress, total);

            Debug.v("startWeight: %s", startWeight);
            // Sections already at their target get no animator and no relayout.
            if (startWeight != progressPercentage) {
                if (animate) {
                    ValueAnimator animator = ValueAnimator.ofFloat(startWeight, progressPercentage);
                    animator.addUpdateListener(animation -> {
                        float percentage = animation.getAnimatedFraction();
                        Debug.v("updatedWeight: %s", percentage);
                        // The animated fraction already has the set's interpolator applied.
                        // Example: start 20, target 60, fraction 0.5 gives a weight of 40.
                        float updatedWeight = startWeight + (percentage * (progressPercentage - startWeight));
                        progressBarSectionLayoutParams.weight = updatedWeight;
                        // Reassigning the params triggers a relayout on every frame. Changing the
                        // weight alone would not.
                        progressBarSection.setLayoutParams(progressBarSectionLayoutParams);
                    });
                    animators.add(animator);
                } else {
                    progressBarSectionLayoutParams.weight = progressPercentage;
                    // Needed because the weight was changed in place on the existing params.
                    progressBarSection.requestLayout();
                }
            }
        }
        // All sections grow together with one shared easing and duration. An empty list starts an
        // empty set.
        animatorSet.playTogether(animators);
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.setDuration(getResources().getInteger(R.integer.animation_duration));
        animatorSet.start();
        mAnimatorSet = animatorSet;
    }

    /**
     * Sets the "x of y" number value.
     */
    public void updateProgressNumber(int progress, int total) {
        Debug.v("Setting progress number: %d of %d", progress, total);
        mProgressNumber.setText(getContext().getString(R.string.x_of_y, progress, total));
    }
}
