/*
 * Packs each image's url and load-from-storage flag into two parallel argument entries and
 * rebuilds them as Image objects in onCreate, so a recreated dialog gets the same images from its
 * arguments alone. onCreateView inflates the layout, makes this fragment the close button's click
 * listener, hides the content view when there is no HTML and then calls displayContent. mImages
 * and mContent must therefore be set in onCreate before the view is built.
 */
package com.qualadex.android.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.R;
import com.qualadex.android.model.Imagery;

import java.util.ArrayList;

/**
 * Shows one or more images (the first as the main image, thumbnails when there are several) with
 * optional HTML content below them.
 */
public class ImageDialogFragment extends BaseDialogFragment {

    private static final String KEY_LOAD_FROM_STORAGE = "key_load_from_storage";
    private static final String KEY_CONTENT = "key_content";

    /**
     * @param images  the images to show; their urls travel in the arguments
     * @param content HTML shown below the images, or null
     */
    @NonNull
    public static ImageDialogFragment newInstance(@NonNull ArrayList<? extends Imagery> images, @Nullable String content) {
        // The two collections stay index-aligned: flag i belongs to url i, so three images give
        // three urls and a flag array of length three.
        ArrayList<String> urls = new ArrayList<>();
        boolean[] loadFromStorage = new boolean[images.size()];
        for (int i = 0; i < images.size(); i++) {
            urls.add(images.get(i).getUrl());
            loadFromStorage[i] = images.get(i).isLoadFromStorage();
        }
        Bundle args = new Bundle();
        args.putStringArrayList(KEY_ASSETS, urls);
        args.putBooleanArray(KEY_LOAD_FROM_STORAGE, loadFromStorage);
        args.putString(KEY_CONTENT, content);

        ImageDialogFragment fragment = new ImageDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title bar; theme 0 keeps the default dialog theme.
        setStyle(STYLE_NO_TITLE, 0);

        Bundle args = requireArguments();
        ArrayList<String> urls = args.getStringArrayList(KEY_ASSETS);
        boolean[] loadFromStorage = args.getBooleanArray(KEY_LOAD_FROM_STORAGE);
        ArrayList<Image> images = new ArrayList<>();
        if (urls != null) {
            for (int i = 0; i < urls.size(); i++) {
                // A missing flag array, or one shorter than the url list, counts as false, so
                // every url still gets an Image; for example, 3 urls with a 2-flag array give the
                // third image false.
                images.add(new Image(urls.get(i), loadFromStorage != null && i < loadFromStorage.length && loadFromStorage[i]));
            }
        }
        mImages = images;
        // Null when no content was passed; onCreateView then hides the content view.
        mContent = args.getString(KEY_CONTENT);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mDialogLayout = inflater.inflate(R.layout.dialog_image, container, false);
        mContentView = mDialogLayout.findViewById(R.id.content_view);
        mMainImage = mDialogLayout.findViewById(R.id.main_image);
        mDialogLayout.findViewById(R.id.btn_close).setOnClickListener(this);
        // Visibility is set before displayContent runs, from the content read in onCreate.
        mContentView.setVisibility(TextUtils.isEmpty(mContent) ? View.GONE : View.VISIBLE);

        displayContent();
        return mDialogLayout;
    }

    /** An image given by its url. */
    public static class Image implements Imagery {
        /**
         * Fixed at construction; the url may be null and is passed through unchanged.
         */
        private final String mUrl;
        private final boolean mLoadFromStorage;

        public Image(@Nullable String url, boolean loadFromStorage) {
            mUrl = url;
            mLoadFromStorage = loadFromStorage;
        }

        @Override
        public String getUrl() {
            return mUrl;
        }

        @Override
        public boolean isLoadFromStorage() {
            return mLoadFromStorage;
        }
    }
}
