/*
 * Collects what the user owns and what they can buy next for the app's purchase-order type, and
 * reorders category lists to match. Each get*Data method builds a fresh Data, sets the type name
 * through setupData, then loads one owned set from AssetHelper. Only the category and attachment
 * variants also call includeAvailablePurchaseOrders and gather ids from the orders it finds.
 * sortCategoryInfosAddSections uses a category Data to rewrite a category list in place: purchased
 * entries first, then buyable ones grouped by available order, with section headers for tiered
 * pricing.
 */
package com.qualadex.android;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.common.primitives.Ints;
import com.qualadex.android.model.CategoriesSection;
import com.qualadex.android.model.CategoryInfo;
import com.qualadex.android.model.ParentCategoryInfo;
import com.qualadex.android.model.PurchaseOrderAsset;

import java.util.ArrayList;
import java.util.HashSet;

import org.apache.commons.lang3.ArrayUtils;

public class PurchaseOrderHelper
{
    /**
     * Result holder filled by one get*Data call. purchaseOrderTypeName is always set, but only the
     * sets that call loads are filled; the rest stay empty.
     */
    public static class Data
    {
        public String purchaseOrderTypeName;
        /**
         * Orders the user can buy next, filled only by includeAvailablePurchaseOrders. Their order
         * decides the bucket and section order in sortCategoryInfosAddSections.
         */
        public ArrayList<PurchaseOrderAsset> availableOrderAssets = new ArrayList<>();
        public HashSet<Integer> purchasedCategoryIds = new HashSet<>();
        public HashSet<Integer> availableCategoryIds = new HashSet<>();
        public HashSet<Integer> purchasedNavigationItemIds = new HashSet<>();
        public HashSet<Integer> purchasedMonographIds = new HashSet<>();
        public HashSet<Integer> purchasedTopicIds = new HashSet<>();
        public HashSet<Integer> purchasedFlashcardIds = new HashSet<>();
        public HashSet<Integer> purchasedMnemonicIds = new HashSet<>();
        public HashSet<Integer> purchasedLearningModuleIds = new HashSet<>();
        public HashSet<Integer> purchasedAttachmentsIds = new HashSet<>();
        public HashSet<Integer> availableAttachmentsIds = new HashSet<>();
        public HashSet<String> purchasedFeatures = new HashSet<>();
    }

    public static Data getPurchaseAttachmentData(@NonNull Context context)
    {
        Debug.v();

        Data data = new Data();
        // setupData must run first: includeAvailablePurchaseOrders switches on the type name it
        // sets, and a null name would throw.
        setupData(context, data);
        data.purchasedAttachmentsIds = AssetHelper.loadPurchaseOrderAttachmentsOwned(context.getContentResolver(), null);

        // Attachments are requested but categories are not; getPurchaseCategoryData asks for the
        // reverse.
        includeAvailablePurchaseOrders(context, data, false, true);

        for (PurchaseOrderAsset purchaseOrderAsset : data.availableOrderAssets)
        {
            // Union of attachment ids across all available orders; duplicates collapse in the set.
            data.availableAttachmentsIds.addAll(Ints.asList(purchaseOrderAsset.getAttachmentIds()));
        }

        return data;
    }

    public static Data getPurchaseCategoryData(@NonNull Context context)
    {
        Debug.v();

        Data data = new Data();
        setupData(context, data);
        data.purchasedCategoryIds = AssetHelper.loadPurchaseOrderCategoriesOwned(context.getContentResolver(), null);

        includeAvailablePurchaseOrders(context, data, true, false);

        for (PurchaseOrderAsset purchaseOrderAsset : data.availableOrderAssets)
        {
            data.availableCategoryIds.addAll(Ints.asList(purchaseOrderAsset.getCategoryIds()));
        }

        return data;
    }

    /**
     * Unlike the category and attachment variants, this loader and the single-set ones after it
     * leave availableOrderAssets empty.
     */
    public static Data getPurchaseFeatureData(@NonNull Context context)
    {
        Debug.v();

        Data data = new Data();
        setupData(context, data);
        data.purchasedFeatures = AssetHelper.loadPurchaseOrderFeaturesOwned(context.getContentResolver(), null);

        return data;
    }

    public static Data getPurchaseFlashcardData(@NonNull Context context)
    {
        Debug.v();

        Data data = new Data();
        setupData(context, data);
        data.purchasedFlashcardIds = AssetHelper.loadPurchaseOrderFlashcardsOwned(context.getContentResolver(), null);

        return data;
    }

    public static Data getPurchaseLearningModuleData(@NonNull Context context)
    {
        Debug.v();

        Data data = new Data();
        setupData(context, data);
        data.purchasedLearningModuleIds = AssetHelper.loadPurchaseOrderLearningModulesOwned(context.getContentResolver(), null);

        return data;
    }

    public static Data getPurchaseMnemonicData(@NonNull Context context)
    {
        Debug.v();

        Data data = new Data();
        setupData(context, data);
        data.purchasedMnemonicIds = AssetHelper.loadPurchaseOrderMnemonicsOwned(context.getContentResolver(), null);

        return data;
    }

    public static Data getPurchaseMonographData(@NonNull Context context)
    {
        Debug.v();

        Data data = new Data();
        setupData(context, data);
        data.purchasedMonographIds = AssetHelper.loadPurchaseOrderMonographsOwned(context.getContentResolver(), null);

        return data;
    }

    public static Data getPurchaseNavigationItemData(@NonNull Context context)
    {
        Debug.v();

        Data data = new Data();
        setupData(context, data);
        data.purchasedNavigationItemIds = AssetHelper.loadPurchaseOrderNavigationItemsOwned(context.getContentResolver(), null);

        return data;
    }

    public static Data getPurchaseTopicData(@NonNull Context context)
    {
        Debug.v();

        Data data = new Data();
        setupData(context, data);
        data.purchasedTopicIds = AssetHelper.loadPurchaseOrderTopicsOwned(context.getContentResolver(), null);

        return data;
    }

    private static void setupData(@NonNull Context context, @NonNull Data data)
    {
        Debug.v();

        // The type id is only logged; only the name is kept on Data.
        int purchaseOrderTypeId = com.qualadex.android.model.App.getInstance(context).getPurchaseOrderTypeId();
        data.purchaseOrderTypeName = com.qualadex.android.model.App.getInstance(context).getPurchaseOrderTypeName();

        Debug.v("purchaseOrderTypeId: %d, purchaseOrderTypeName: %s", purchaseOrderTypeId, data.purchaseOrderTypeName);
    }

    /**
     * Adds nothing for types other than these two. What it adds depends on ownership: subscription
     * orders appear only while none is owned, and tier orders only once one is owned.
     */
    private static void includeAvailablePurchaseOrders(@NonNull Context context, @NonNull Data data, boolean includeCategories, boolean includeAttachments)
    {
        Debug.v();

        switch (data.purchaseOrderTypeName)
        {
            case "Subscription":
                ArrayList<PurchaseOrderAsset> ownedSubscriptionPurchaseOrders = AssetHelper.loadPurchaseOrdersOwned(context.getContentResolver(), data.purchaseOrderTypeName, false, false, false, false, false);
                Debug.v("Owned Subscription orders: %d", ownedSubscriptionPurchaseOrders.size());
                // Once any subscription is owned, no subscription orders are offered.
                if (ownedSubscriptionPurchaseOrders.size() == 0)
                {
                    ArrayList<PurchaseOrderAsset> tiersPurchaseOrders = AssetHelper.loadAllPurchaseOrders(context.getContentResolver(), "Subscription", includeCategories, includeAttachments);
                    Debug.v("Subscription orders all: %d", tiersPurchaseOrders.size());

                    for (PurchaseOrderAsset purchaseOrderAsset : tiersPurchaseOrders)
                    {
                        // Every offered subscription order gets the same localized name.
                        purchaseOrderAsset.setName(context.getString(R.string.subscription));
                    }

                    data.availableOrderAssets.addAll(tiersPurchaseOrders);
                }
                break;
            case "Tiered Pricing":
                ArrayList<PurchaseOrderAsset> ownedPurchaseOrders = AssetHelper.loadPurchaseOrdersOwned(context.getContentResolver(), data.purchaseOrderTypeName, false, false, false, false, false);
                Debug.v("Owned Tiers orders: %d", ownedPurchaseOrders.size());
                // With no owned tier, nothing is added, so there are no available orders and no
                // available category or attachment ids.
                if (ownedPurchaseOrders.size() != 0)
                {
                    // The last entry of the owned list is passed to loadPurchaseOrdersAvailable as
                    // the reference order.
                    int index = ownedPurchaseOrders.size() - 1;
                    data.availableOrderAssets.addAll(AssetHelper.loadPurchaseOrdersAvailable(context.getContentResolver(), "Tiered Pricing", ownedPurchaseOrders.get(index), includeCategories, includeAttachments));
                }
                break;
        }
    }

    /**
     * Rewrites categories in place and sets purchased flags and purchase orders on its items; data
     * should come from getPurchaseCategoryData so both id sets are filled. Entries that are
     * neither purchased nor in any available order are not re-added, and neither are parent
     * entries when includeParentCategories is false. Example with tiers and available orders [X,
     * Y]: A purchased, B in Y, C in X and D in none gives A, header X, C, header Y, B.
     */
    public static void sortCategoryInfosAddSections(@NonNull ArrayList<CategoryInfo> categories, @NonNull Data data, @Nullable CategoryInfo parentCategoryInfo, boolean includeParentCategories, boolean sortPurchasedCategories)
    {
        Debug.v();

        ArrayList<CategoryInfo> purchasedCategories = new ArrayList<CategoryInfo>();
        boolean hasTiers = "Tiered Pricing".equals(data.purchaseOrderTypeName);
        // Tiered pricing gets one bucket per available order, by list position; other types get
        // one bucket. With tiers and no available orders there are zero buckets, and only
        // purchased categories remain.
        int childBucketCount = hasTiers ? data.availableOrderAssets.size() : 1;
        ArrayList<ArrayList<CategoryInfo>> availableCategories = new ArrayList<ArrayList<CategoryInfo>>();

        // Create K number of arrays to distribute all available categories based on each purchase order requested
        for (int i = 0; i < childBucketCount; i++)
        {
            availableCategories.add(new ArrayList<CategoryInfo>());
        }

        // Purchased categories go into one list; available ones are split into one bucket per available purchase order.
        for (CategoryInfo category : categories)
        {
            if (includeParentCategories || !(category instanceof ParentCategoryInfo))
            {
                if (!data.purchasedCategoryIds.contains(category.getId()))
                {
                    // Determine which bucket to send the category.
                    for (int i = 0; i < data.availableOrderAssets.size(); i++)
                    {
                        // A category goes to the first available order whose category ids contain
                        // it.
                        PurchaseOrderAsset purchaseOrder = data.availableOrderAssets.get(i);
                        if (ArrayUtils.contains(purchaseOrder.getCategoryIds(), category.getId()))
                        {
                            if (hasTiers)
                            {
                                // add category to available purchase order bucket in Category's listed order
                                availableCategories.get(i).add(category);
                            }
                            else
                            {
                                // add to the single bucket
                                availableCategories.get(0).add(category);
                            }
                            // This is set before the sub-category recursion below, so the nested
                            // call can compare each bucket's order with this parent's order.
                            category.setPurchaseOrder(purchaseOrder);
                            break;
                        }
                    }
                }
                else
                {
                    // This category has been purchased.
                    category.setPurchased(true);
                    purchasedCategories.add(category);
                }

                // The nested call passes false for both flags, so sorting goes one level down.
                // There, parent entries among the sub-categories are dropped, and grandchildren
                // only get their purchased flag set.
                if (sortPurchasedCategories)
                {
                    // Recursively sort the sub-categories
                    sortCategoryInfosAddSections(category.subcategoryInfos, data, category, false, false);
                }
                else
                {
                    // Don't sort sub-categories, but still update their purchased status.
                    for (CategoryInfo subcategory : category.subcategoryInfos)
                    {
                        // On this branch sub-categories keep their order and none are removed;
                        // only their purchased flag changes.
                        if (data.purchasedCategoryIds.contains(subcategory.getId()))
                        {
                            subcategory.setPurchased(true);
                        }
                    }
                }
            }
        }

        // Add the newly sorted category array objects
        categories.clear();
        // Purchased categories come first, in their original relative order.
        categories.addAll(purchasedCategories);
        
        if (hasTiers)
        {
            for (int i = 0; i < childBucketCount; i++)
            {
                ArrayList<CategoryInfo> availableCategoryBucket = availableCategories.get(i);

                if (availableCategoryBucket.size() > 0)
                {
                    PurchaseOrderAsset nextUnlocked = data.availableOrderAssets.get(i);
                    // A reference comparison: the header is left out when the parent category's
                    // purchase order is this same order object.
                    if (parentCategoryInfo == null || parentCategoryInfo.getPurchaseOrder() != nextUnlocked)
                    {
                        // Add a Section header for the categories
                        categories.add(new CategoriesSection(nextUnlocked.getName()));
                    }
                    categories.addAll(availableCategoryBucket);
                }
            }
        }
        else
        {
            // Without tiers, the single bucket is appended with no section header.
            categories.addAll(availableCategories.get(0));
        }
    }

}
