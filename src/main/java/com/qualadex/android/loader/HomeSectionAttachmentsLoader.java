/*
 * Fills the home-screen attachments section. It resolves the category type from the section item's
 * resource id and loads that type's attachments. Each attachment of a supported media type becomes
 * an item: an "attachment" item if purchased, an "upgrade" item if only available. Every other
 * attachment is dropped. The two counts then go through the base class's setupItemData, which
 * writes the section subtext.
 */
package com.qualadex.android.loader;

import android.content.Context;

import androidx.annotation.NonNull;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.MediaHelper;
import com.qualadex.android.PurchaseOrderHelper;
import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.CategoryTypeAsset;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.ArrayList;

public class HomeSectionAttachmentsLoader extends HomeSectionBaseLoader {

    public HomeSectionAttachmentsLoader(@NonNull Context context, @NonNull NavigationItemAsset navigationItemAsset) {
        super(context, navigationItemAsset);
        Debug.v();
    }

/* Protected */

    @Override
    SectionLoaderData loadSectionData(SectionLoaderData sectionLoaderData) {
        Debug.v();
        Context context = getContext();
        // When no category type is found, the returned data has no items and a null subtext.
        CategoryTypeAsset categoryType = AssetHelper.loadCategoryType(context.getContentResolver(), mNavigationItemAsset.getResourceId());
        Debug.v("categoryType: %s", categoryType);
        if (categoryType != null) {
            PurchaseOrderHelper.Data data = PurchaseOrderHelper.getPurchaseAttachmentData(context);
            ArrayList<AttachmentAsset> attachmentAssets = AssetHelper.loadAttachmentsForCategoryTypeId(context, categoryType.getId());
            int totalAvailableCount = 0;
            int totalPaidCount = 0;
            for (AttachmentAsset attachmentAsset : attachmentAssets) {
                NavigationItemAsset navigationItemAsset = null;
                // Attachments of unsupported media types are skipped even when they are purchased.
                if (MediaHelper.isCategoriesSupportedMediaType(attachmentAsset.getContentContentType())) {
                    // The purchased set is checked first, so an id that appears in both sets
                    // becomes a purchased item.
                    if (data.purchasedAttachmentsIds.contains(attachmentAsset.getId())) {
                        navigationItemAsset = new NavigationItemAsset();
                        navigationItemAsset.setNavigationDestination("attachment");
                        navigationItemAsset.setExtraParcelable(attachmentAsset);
                        navigationItemAsset.setResourceId(attachmentAsset.getId());
                        navigationItemAsset.setPurchased(true);
                        totalAvailableCount++;
                    } else if (data.availableAttachmentsIds.contains(attachmentAsset.getId())) {
                        navigationItemAsset = new NavigationItemAsset();
                        navigationItemAsset.setNavigationDestination("upgrade");
                        // Upgrade items store a source-type entry, built from this attachment's
                        // id, in their extra bundle.
                        navigationItemAsset.getExtraBundle().putString(context.getString(R.string.property_source_type), context.getString(R.string.property_upgrade_screen_source_home_screen_attachment_x, attachmentAsset.getId()));
                        navigationItemAsset.setPurchased(false);
                        totalPaidCount++;
                    }
                }
                if (navigationItemAsset != null) {
                    String contentType = attachmentAsset.getContentContentType();
                    String name = null;
                    String durationString = null;
                    // Only audio and video get a name and a duration string. Other supported types
                    // keep both as null.
                    if (MediaHelper.isMediaTypeAudio(contentType) || MediaHelper.isMediaTypeVideo(contentType)) {
                        name = attachmentAsset.getName();
                        durationString = Utils.getAttachmentDurationString(attachmentAsset.getDuration());
                    }
                    navigationItemAsset.setName(name);
                    navigationItemAsset.setExtraString(durationString);
                    sectionLoaderData.items.add(navigationItemAsset);
                }
            }
            Debug.v("totalAvailableCount: %d, totalPaidCount: %d", totalAvailableCount, totalPaidCount);
            // With nothing to show, the subtext stays null. For example, 3 purchased and 2 upgrade
            // attachments give total 5, free 3 and paid 2, which is the "free of" subtext form.
            if (totalAvailableCount + totalPaidCount > 0) {
                // Available counts are passed as "free" and upgrade counts as "paid". As in the
                // other sections, the section's own purchase flag is left as it is.
                setupItemData(mNavigationItemAsset, categoryType, totalAvailableCount + totalPaidCount, totalAvailableCount, totalPaidCount, true, false, false);
                // setupItemData wrote the subtext into the section item's extra string, so it is
                // copied from there.
                sectionLoaderData.subtext = mNavigationItemAsset.getExtraString();
            }
        }
        return sectionLoaderData;
    }
}
