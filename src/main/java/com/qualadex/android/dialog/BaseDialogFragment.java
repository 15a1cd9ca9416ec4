/*
 * Base for dialogs that show text content and a main image, plus a row of tappable thumbnails when
 * there is more than one image. displayContent puts mContent into the content view and loads the
 * first image with Picasso. Tapping a thumbnail reloads the main image from that thumbnail's
 * asset. A missing URL or a failed load shows the missing-image view, and a successful main-image
 * load hides it. The code relies on mDialogLayout and mContext being ready, and on mContentView
 * and mMainImage being bound, before displayContent runs.
 */
package com.qualadex.android.dialog;

import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.qualadex.android.model.Imagery;
import com.qualadex.android.ui.ContentSmartView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public abstract class BaseDialogFragment extends SuperDialogFragment implements View.OnClickListener {

    protected static final String KEY_ASSETS = "key_assets";

    /**
     * The first element is shown as the main image when the dialog opens.
     */
    protected ArrayList<? extends Imagery> mImages;
    protected String mContent;

    protected ContentSmartView mContentView;
    protected ImageView mMainImage;

    /**
     * Empty content leaves the content view untouched. A single image is shown without a thumbnail
     * row, since thumbnails are built only for two or more images.
     */
    protected void displayContent() {
        if (!TextUtils.isEmpty(mContent)) {
            mContentView.setContent(null, mContent);
        }
        if (mImages != null && !mImages.isEmpty()) {
            loadMainImage(mImages.get(0));
            if (mImages.size() > 1) {
                setThumbnails();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only the close button is handled here; subclasses can override to handle their own
        // views.
        if (v.getId() == R.id.btn_close) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        setCancelable(true);

        final Window window = getDialog().getWindow();
        if (window != null) {
            // A color value of 0 is fully transparent, so the window draws no background of its
            // own around the dialog layout.
            window.setBackgroundDrawable(new ColorDrawable(0));
        }
    }

    private void loadMainImage(@Nullable final Imagery imageAsset) {
        String imageUrl;

        // A null asset or an empty URL shows the missing-image view straight away, without calling
        // Picasso.
        if (imageAsset == null || TextUtils.isEmpty(imageAsset.getUrl())) {
            displayImageDownloadError();
            return;
        }

        imageUrl = imageAsset.getUrl();
        // For stored assets, the URL is replaced by the result of getImagePathWithUrlAsDefault. If
        // that result is empty, nothing is loaded and the missing-image view keeps its current
        // state.
        if (imageAsset.isLoadFromStorage()) {
            imageUrl = Utils.getImagePathWithUrlAsDefault(mContext, imageAsset.getUrl());
        }

        if (!TextUtils.isEmpty(imageUrl)) {

            Picasso.get()
                    .load(imageUrl)
                    .into(mMainImage, new Callback() {

                        @Override
                        public void onSuccess() {
                            Debug.v("Image loaded: %s", imageAsset.getUrl());
                            mMainImage.setContentDescription(imageAsset.getUrl());
                            // Hides the missing-image view even if an earlier image failed, so
                            // switching to a good thumbnail clears the error.
                            mDialogLayout.findViewById(R.id.missing_image).setVisibility(View.GONE);
                        }

                        @Override
                        public void onError(Exception e) {
                            Debug.v();
                            displayImageDownloadError();
                        }
                    });
        }

    }

    private void setThumbnails() {
        String thumbUrl;
        // Existing children are removed so that repeated calls do not stack duplicate thumbnails.
        ViewGroup thumbnailsParent = mDialogLayout.findViewById(R.id.thumbnails_parent);
        thumbnailsParent.removeAllViews();
        int thumbPadding = getResources().getDimensionPixelSize(R.dimen.dialog_thumbnail_padding);
        LinearLayout.LayoutParams thumbLP = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The padding dimension is applied as a margin on all four sides of each thumbnail.
        thumbLP.setMargins(thumbPadding, thumbPadding, thumbPadding, thumbPadding);
        for (final Imagery image : mImages) {
            final ImageView thumbView = new ImageView(mContext);
            // Each tap passes that thumbnail's own asset to loadMainImage, which applies the same
            // null, URL and storage checks.
            thumbView.setOnClickListener(v -> loadMainImage(image));
            thumbnailsParent.addView(thumbView, thumbLP);
            // A thumbnail view is added even when its URL is empty; it simply stays blank.
            if (!TextUtils.isEmpty(image.getUrl())) {
                // Thumbnails always go through getImagePathWithUrlAsDefault, whatever
                // isLoadFromStorage returns, unlike the main image.
                thumbUrl = Utils.getImagePathWithUrlAsDefault(mContext, image.getUrl());
                Picasso.get()
                        .load(thumbUrl)
                        .into(thumbView, new Callback() {
                            @Override
                            public void onSuccess() {
                                Debug.v("Thumbnail loaded: %s", image.getUrl());
                                thumbView.setContentDescription(image.getUrl());
                            }

                            @Override
                            public void onError(Exception e) {

                            }
                        });
            }
        }
    }

    /**
     * Called both when an asset has no usable URL and when Picasso reports a failed main-image
     * load; it only ever shows the view.
     */
    protected void displayImageDownloadError() {
        Debug.v("Displaying download error");
        // A later successful load of the main image hides it again.
        mDialogLayout.findViewById(R.id.missing_image).setVisibility(View.VISIBLE);
    }
}
