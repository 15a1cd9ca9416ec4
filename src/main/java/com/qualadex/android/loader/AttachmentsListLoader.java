package com.qualadex.android.loader;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.loader.content.AsyncTaskLoader;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.MediaHelper;
import com.qualadex.android.PurchaseOrderHelper;
import com.qualadex.android.adapter.AttachmentsAdapter;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.PurchaseOrderAsset;

import java.util.ArrayList;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Loads the attachment list shown for one navigation item. With no extra ints, owned attachments
 * come first, then one header plus its attachments per available purchase order; otherwise a flat
 * list of attachments for the given category ids.
 */
public class AttachmentsListLoader extends AsyncTaskLoader<ArrayList<AttachmentsAdapter.AttachmentHolder>> {

    private NavigationItemAsset mNavigationItemAsset;

    public AttachmentsListLoader(@NonNull Context context, @NonNull NavigationItemAsset navigationItemAsset) {
        super(context);
        Debug.v();
        mNavigationItemAsset = navigationItemAsset;
    }

    @Override
    protected void onStartLoading() {
        // Always reloads on start, so no cached result is reused between starts.
        forceLoad();
    }

    @Override
    public ArrayList<AttachmentsAdapter.AttachmentHolder> loadInBackground() {
        Debug.v();

        final Context context = getContext();

        // Allocate the new data set to return which contains a list of AttachmentsAdapter.AttachmentHolder objects
        // and category header objects.
        final ArrayList<AttachmentsAdapter.AttachmentHolder> data = new ArrayList<>();

        final long timeStart = System.currentTimeMillis();

        final int[] extraInts = mNavigationItemAsset.getExtraInts();
        // Null or empty extra ints select the sectioned purchase view; any non-empty array selects
        // the flat category view.
        if (extraInts == null || mNavigationItemAsset.getExtraInts().length == 0) {
            // Load the attachments that belong to purchases at this time.
            final PurchaseOrderHelper.Data purchaseData = PurchaseOrderHelper.getPurchaseAttachmentData(context);

            final long timePurchasesLoaded = System.currentTimeMillis();
            Debug.v("Loading purchase receipts time: %dms", timePurchasesLoaded - timeStart);

            // Next, load all the attachment items.
            // NOTE: Some of these attachments can belong to a purchase order.
            final long timeAttachmentStart = System.currentTimeMillis();

            // The resource id is used as the category type id whose attachments are loaded.
            final ArrayList<AttachmentAsset> attachmentAssets = AssetHelper.loadAttachmentsForCategoryTypeId(context, mNavigationItemAsset.getResourceId());
            Debug.v("Attachments: %s", attachmentAssets);

            final long timeAttachmentsEnd = System.currentTimeMillis();
            Debug.v("Loading attachment time: %dms", timeAttachmentsEnd - timeAttachmentStart);

            // After all possible purchases have been loaded, we will start collecting the attachments into their
            // original purchases. There is one bucket per available purchase order.
            final int size = purchaseData.availableOrderAssets.size();
            // The logged count is one more than the number of available purchase orders, covering
            // the owned group.
            Debug.v("sections: %d", size + 1);

            // This list will be the data set that serves as the attachments for each category. There will be a list
            // per position in this ArrayList. Each index contains a list of attachments that belongs to the
            // purchase order asset with the same index.
            final ArrayList<ArrayList<AttachmentsAdapter.AttachmentHolder>> sectionedAttachments = new ArrayList<>();

            // All attachments that are owned via subscription at this time.
            final ArrayList<AttachmentsAdapter.AttachmentHolder> ownedAttachments = new ArrayList<>();

            // Initialize each sectioned attachments.
            for (int i = 0; i < size; ++i) {
                // One empty bucket per available order, so bucket i always lines up with
                // availableOrderAssets index i.
                sectionedAttachments.add(new ArrayList<AttachmentsAdapter.AttachmentHolder>());
            }

            for (AttachmentAsset attachmentAsset : attachmentAssets) {
                Debug.v("attachment: %s", attachmentAsset.getName());

                // Only include supported media types.
                if (MediaHelper.isCategoriesSupportedMediaType(attachmentAsset.getContentContentType())) {
                    // Purchased attachments are checked first, so an owned attachment never also
                    // appears under an order header.
                    if (purchaseData.purchasedAttachmentsIds.contains(attachmentAsset.getId())) {
                        // The attachments can be purchased by subscription, so place those attachments into a separate
                        // list so they don't appear with category headers.
                        AttachmentsAdapter.AttachmentHolder attachmentHolder = new AttachmentsAdapter.AttachmentHolder();
                        attachmentHolder.attachmentAsset = attachmentAsset;
                        attachmentHolder.owned = true;
                        ownedAttachments.add(attachmentHolder);

                        Debug.v("Attachment is purchased.");
                    } else {
                        // Determine which bucket (section) the attachment belongs to.
                        // Attachments that belong to no purchase order are not included.
                        for (int i = 0; i < size; ++i) {
                            final PurchaseOrderAsset orderAsset = purchaseData.availableOrderAssets.get(i);
                            // An attachment listed by several orders goes only to the first
                            // matching order in list order; one matching none is dropped.
                            if (ArrayUtils.contains(orderAsset.getAttachmentIds(), attachmentAsset.getId())) {
                                // At this point, it belongs to purchase order asset.
                                AttachmentsAdapter.AttachmentHolder attachmentHolder = new AttachmentsAdapter.AttachmentHolder();
                                attachmentHolder.attachmentAsset = attachmentAsset;
                                attachmentHolder.purchaseOrderAsset = orderAsset;
                                attachmentHolder.owned = false;
                                sectionedAttachments.get(i).add(attachmentHolder);
                                Debug.v("Attachment belongs to %s", orderAsset.getName());
                                // Stops at the first match so an attachment is added to at most
                                // one section.
                                break;
                            }
                        }
                    }
                }
            }

            // Next, each attachment section must be inserted into the data list along with a
            // header item before each section.
            // However, attachments on a subscription are owned. Put these attachments at the top of the list.
            data.addAll(ownedAttachments);

            for (int i = 0; i < size; ++i) {
                // Buckets are read in the same index order they were filled, keeping headers in
                // purchase order list order.
                final ArrayList<AttachmentsAdapter.AttachmentHolder> categoryList = sectionedAttachments.get(i);
                final PurchaseOrderAsset orderAsset = purchaseData.availableOrderAssets.get(i);

                // Don't create a section if the attachment list is empty.
                if (categoryList.size() > 0) {
                    // First add the category header item.
                    AttachmentsAdapter.AttachmentHolder attachmentHolder = new AttachmentsAdapter.AttachmentHolder();
                    // A header holder has a purchase order but no attachment asset, which is how
                    // it differs from an item row.
                    attachmentHolder.purchaseOrderAsset = orderAsset;
                    data.add(attachmentHolder);

                    // Add the attachments belonging to this purchase order asset.
                    data.addAll(categoryList);
                }
            }
        } else {
            // Show all results without sectioning them
            final ArrayList<AttachmentAsset> attachmentAssets = AssetHelper.loadSupportedAttachmentsForCategories(context, mNavigationItemAsset.getExtraInts());
            for (AttachmentAsset attachmentAsset : attachmentAssets) {
                AttachmentsAdapter.AttachmentHolder attachmentHolder = new AttachmentsAdapter.AttachmentHolder();
                attachmentHolder.attachmentAsset = attachmentAsset;
                // Everything in the flat category view is marked owned and no purchase order is
                // set, so no headers appear.
                attachmentHolder.owned = true;
                data.add(attachmentHolder);
            }

            final long timeEnd = System.currentTimeMillis();
            Debug.v("Loading attachments time: %dms", timeEnd - timeStart);
        }

        return data;
    }
}
