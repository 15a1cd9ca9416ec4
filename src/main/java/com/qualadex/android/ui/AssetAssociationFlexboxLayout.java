/*
 * Shows one button per asset associable whose association context matches a given type, as a
 * wrapping row of buttons. setAssociations rebuilds the children from scratch on every call: it
 * filters the associables, sorts them by association order, prepares audio/video attachments and
 * inflates a button for each. Each button opens its associable and then informs an optional
 * listener. The layout hides itself when no button was created.
 */
package com.qualadex.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.flexbox.FlexboxLayout;
import com.qualadex.android.Debug;
import com.qualadex.android.MediaHelper;
import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.qualadex.android.model.AssetAssociable;
import com.qualadex.android.model.AttachmentAsset;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class AssetAssociationFlexboxLayout extends FlexboxLayout {
    public AssetAssociationFlexboxLayout(Context context) {
        super(context);
        Debug.v();
    }

    public AssetAssociationFlexboxLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        Debug.v();
    }

    public AssetAssociationFlexboxLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Debug.v();
    }

    //
    // Public - Methods
    //

    /**
     * Set associations for associables with associationAssetAContext equal to assetAssociationType
     * NOTE: Always call this method from the UI thread.
     */
    public void setAssociations(@NonNull ArrayList<AssetAssociable> associables, @NonNull String assetAssociationType, int associationResourceId, @Nullable AssetAssociableClickedListener assetAssociableClickedListener) {
        // Must run on the UI thread, since it removes and adds child views; earlier buttons are
        // discarded first, so repeated calls never stack duplicates.
        Debug.v();

        // Remove any existing buttons.
        this.removeAllViews();

        // Create filtered list. Only add matching items to it.
        final ArrayList<AssetAssociable> filteredAssociables = new ArrayList<AssetAssociable>();
        // Matching ignores case, so "Photo" matches a context of "PHOTO"; an associable with a
        // null context is skipped because equalsIgnoreCase returns false for null.
        for (final AssetAssociable assetAssociable : associables) {
            if (assetAssociationType.equalsIgnoreCase(assetAssociable.getAssetAssociationAssetAContext())) {
                filteredAssociables.add(assetAssociable);
            }
        }

        // Ascending by association order, e.g. orders 3, 1, 2 become 1, 2, 3; the sort is stable,
        // so equal orders keep their input order.
        Collections.sort(filteredAssociables, (assetAssociable1, assetAssociable2) ->
                Integer.compare(assetAssociable1.getAssetAssociationOrder(), assetAssociable2.getAssetAssociationOrder()));

        // Create a button for each asset in the list.
        for (final AssetAssociable assetAssociable : filteredAssociables) {
            Debug.v("assetAssociable: %s", assetAssociable);
            if (assetAssociable instanceof AttachmentAsset) {
                final AttachmentAsset attachmentAsset = (AttachmentAsset) assetAssociable;
                // Only audio/video attachments get the resource id and the asset-association type
                // put into their source properties, before the button that opens them is built.
                if (MediaHelper.isAttachmentMediaTypeAudioVideo(attachmentAsset)) {
                    final HashMap<String, String> sourceProperties = attachmentAsset.getSourceProperties();
                    sourceProperties.put(getContext().getString(R.string.property_av_resource_id), String.valueOf(associationResourceId));
                    sourceProperties.put(getContext().getString(R.string.property_av_resource_type), getContext().getString(R.string.value_asset_association));
                }
            }
            // Inflated with attachToRoot false so this layout supplies the layout params, and the
            // view is added explicitly below.
            final View associationButtonView = LayoutInflater.from(getContext()).inflate(R.layout.asset_association_button, this, false);
            final Button associationButton = associationButtonView.findViewById(R.id.button);
            associationButton.setText(assetAssociable.getAssetAssociationButtonText());
            // Opening the association happens before the listener is notified; with a null
            // listener a click only opens it.
            associationButton.setOnClickListener(v -> {
                Utils.openAssetAssociation(getContext(), assetAssociable);
                if (assetAssociableClickedListener != null) {
                    assetAssociableClickedListener.onAssetAssociableClicked(assetAssociable);
                }
            });
            addView(associationButtonView);
        }

        // Update visibility based on amount of buttons created.
        setVisibility(getChildCount() == 0 ? GONE : VISIBLE);
    }

    //
    // Listener
    //

    public interface AssetAssociableClickedListener {
        /**
         * Called after the clicked associable has already been opened.
         */
        void onAssetAssociableClicked(AssetAssociable assetAssociable);
    }
}
