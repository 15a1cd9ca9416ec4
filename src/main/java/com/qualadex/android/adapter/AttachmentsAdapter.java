package com.qualadex.android.adapter;

import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.PurchaseOrderAsset;

/**
 * Rows of the attachments list: a header row (a purchase order that is available) has no attachment.
 */
public class AttachmentsAdapter {

    /**
     * Plain fields, unset by default: null assets and owned false until the caller fills them.
     */
    public static class AttachmentHolder {
        public AttachmentAsset attachmentAsset;
        public PurchaseOrderAsset purchaseOrderAsset;
        public boolean owned;
    }
}
