/*
 * Builds a home-screen section that lists the categories (or quizzes) of one category type, each
 * as a NavigationItemAsset with counts and a tap target. loadSectionData loads the category type
 * from mNavigationItemAsset's resource id and fetches purchase data once. For each top-level entry
 * it gathers the entry and its recursive subcategories and splits them into purchased and
 * available sets. It then counts content for each set through getCategoryFlashcardCounts and
 * getFlashcardCount. The section's navigation destination string picks the query table, the
 * counting rule and the tap target at each step, so the switches must list destinations
 * consistently. Per-entry counts also add up into section totals for the header subtext, and items
 * end up reordered with purchased ones first.
 */
package com.qualadex.android.loader;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.MediaHelper;
import com.qualadex.android.PurchaseOrderHelper;
import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.qualadex.android.model.Asset;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.CategoryInfo;
import com.qualadex.android.model.CategoryTypeAsset;
import com.qualadex.android.model.MnemonicAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.TopicAsset;
import com.qualadex.android.provider.DatabaseContract;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class HomeSectionFlashcardCategoriesLoader extends HomeSectionBaseLoader {

    /**
     * Returns the number of content rows linked to the given categories, summed over batched count
     * queries. The column in the IN clause must match the table behind the URI that
     * getFlashcardCount picks for the same destination.
     */
    private int getCategoryFlashcardCounts(ArrayList<CategoryAsset> categories) {
        String destination = mNavigationItemAsset.getNavigationDestination();
        // This default column serves the flashcard association URI used by flashcard_categories,
        // term_categories and flashcards. The four destinations below query tables keyed by
        // category_id instead.
        String groupBy = "categories.id";
        switch (destination) {
            case "attachment_categories":
            case "web_page_categories":
            case "mnemonic_categories":
            case "topic_categories":
                groupBy = "category_id";
                break;
        }
        int count = 0;
        // Query in batches of 50 categories.
        ArrayList<List<CategoryAsset>> batches = Utils.split(categories, 50);
        for (List<CategoryAsset> categoriesBatch : batches) {
            int batchSize = categoriesBatch.size();
            StringBuilder selection = new StringBuilder();
            selection.append(groupBy);
            selection.append(" IN(");
            String[] arguments = new String[batchSize];
            for (int i = 0; i < batchSize; i++) {
                CategoryAsset categoryAsset = categoriesBatch.get(i);
                arguments[i] = String.valueOf(categoryAsset.getId());
                // For three ids this yields "IN(?,?,?)". The ids go in as bound arguments, not as
                // text inside the SQL.
                selection.append(i == 0 ? "?" : ",?");
            }
            selection.append(")");
            count += getFlashcardCount(selection.toString(), arguments);
        }
        Debug.v("count: %d", count);
        return count;
    }

    /**
     * Runs one count(*) query against the destination's table with the given selection and
     * arguments and returns the single value. It returns 0 when the resolver gives no cursor or
     * the cursor has no row.
     */
    private int getFlashcardCount(String selection, String[] arguments) {
        Uri uri = DatabaseContract.ProductAssociations.CONTENT_URI_TYPE_FLASHCARDS;
        String destination = mNavigationItemAsset.getNavigationDestination();
        switch (destination) {
            case "attachment_categories":
                uri = DatabaseContract.ProductAssociations.CONTENT_URI_TYPE_ATTACHMENTS;
                // Attachments are further narrowed by MediaHelper's supported-attachment
                // condition, joined with AND after the IN clause. The other destinations use the
                // selection as given.
                selection += " AND " + MediaHelper.getCategoriesSupportedAttachmentsQuerySelection();
                break;
            case "web_page_categories":
                uri = DatabaseContract.CategoriesWebPages.CONTENT_URI;
                break;
            case "mnemonic_categories":
                uri = DatabaseContract.CategoriesMnemonics.CONTENT_URI;
                break;
            case "topic_categories":
                uri = DatabaseContract.ProductAssociations.CONTENT_URI_TYPE_TOPICS;
                break;
        }
        int count = 0;
        Cursor cursor = getContext().getContentResolver().query(
                uri,
                new String[] {"count(*) AS count"},
                selection,
                arguments,
                null
        );
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            // The cursor is closed here whether or not a row was read.
            cursor.close();
        }
        return count;
    }

    /**
     * Fills data.items with one item per category or quiz of the category type and sets
     * data.subtext from the section totals. When the category type cannot be loaded, only the
     * final purchased-first reordering runs.
     */
    @Override
    SectionLoaderData loadSectionData(SectionLoaderData data) {
        Debug.v();
        // start is the reference point for the elapsed-time debug logs below.
        long start = System.currentTimeMillis();
        Context context = getContext();
        CategoryTypeAsset categoryType = AssetHelper.loadCategoryType(context.getContentResolver(), mNavigationItemAsset.getResourceId());
        Debug.v("categoryType: %s", categoryType);
        if (categoryType != null) {
            Debug.v("Setup time: %s", (System.currentTimeMillis() - start));
            // Purchase data is loaded once and reused for every category, subcategory and the
            // topic lookup below.
            PurchaseOrderHelper.Data purchaseData = PurchaseOrderHelper.getPurchaseCategoryData(context);
            Debug.v("Purchase orders time: %s", (System.currentTimeMillis() - start));
            
            // Only category destinations walk subcategories and add the count subtext; "quizzes"
            // lists the quizzes themselves. Any other destination leaves the list empty, so no
            // items are added.
            boolean loadSubcategories = false;
            boolean isAddExtraSubtext = false;
            ArrayList<CategoryAsset> categories = new ArrayList<>();
            switch (mNavigationItemAsset.getNavigationDestination()) {
                case "quizzes":
                    // Quizzes are loaded as CategoryAsset entries, so each quiz is handled as a
                    // category with no subcategories.
                    categories.addAll(AssetHelper.loadQuizzes(context.getContentResolver(), categoryType));
                    break;
                case "flashcard_categories":
                case "flashcards":
                case "term_categories":
                case "quiz_categories":
                case "attachment_categories":
                case "web_page_categories":
                case "mnemonic_categories":
                case "topic_categories":
                    loadSubcategories = true;
                    isAddExtraSubtext = true;
                    // Top-level categories of this category type, loaded with the filter arguments
                    // as passed. Each one becomes at most one item.
                    categories.addAll(AssetHelper.loadCategories(
                            context.getContentResolver(),
                            new HashSet<Integer>() {{ add(categoryType.getId()); }},
                            "0",
                            null, null, false, false, false)
                    );
                    break;
            }
            // These running section totals cover all entries and feed the header subtext after the
            // loop.
            int purchasedTotal = 0, availableTotal = 0;
            for (CategoryAsset category : categories) {
                Debug.v("Category: %s", category.getName());
                ArrayList<CategoryAsset> subcategories = new ArrayList<>();
                // Include the category itself, so the counts cover the category and all of its subcategories.
                subcategories.add(category);
                if (loadSubcategories) {
                    // Quiz subcategories are loaded from the category info.
                    if ("quiz_categories".equals(mNavigationItemAsset.getNavigationDestination())) {
                        subcategories.addAll(AssetHelper.loadCategorySubcategoriesRecursive(context.getContentResolver(), new CategoryInfo(category), true));
                    } else {
                        subcategories.addAll(AssetHelper.loadCategorySubcategoriesRecursive(context.getContentResolver(), category.getId()));
                    }
                }
                // count is the category plus all its subcategories, so count - 1 below is the
                // number of subcategories. For example, a category with two subcategories gives
                // count 3.
                int count = subcategories.size();
                // Holds ids of purchased entries only, at their positions in subcategories.
                // Positions of entries that are not purchased keep 0. The array is later passed as
                // the item's extra ints.
                int[] categoryIds = new int[count];
                ArrayList<CategoryAsset> purchasedCategories = new ArrayList<>();
                ArrayList<CategoryAsset> remainingCategories = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    CategoryAsset subcategory = subcategories.get(i);
                    // Purchased takes precedence over available. An entry in neither set lands in
                    // neither list and so is left out of every count.
                    if (purchaseData.purchasedCategoryIds.contains(subcategory.getId())) {
                        purchasedCategories.add(subcategory);
                        categoryIds[i] = subcategory.getId();
                    } else if (purchaseData.availableCategoryIds.contains(subcategory.getId())) {
                        remainingCategories.add(subcategory);
                    }
                }
                int total = 0;
                int purchased = 0;
                int remaining = 0;
                switch (mNavigationItemAsset.getNavigationDestination()) {
                    case "flashcard_categories":
                    case "term_categories":
                    case "flashcards":
                    case "attachment_categories":
                    case "web_page_categories":
                    case "mnemonic_categories":
                    case "topic_categories":
                        // Content rows are counted separately over the purchased and the available
                        // categories, and total is their sum.
                        purchased = getCategoryFlashcardCounts(purchasedCategories);
                        remaining = getCategoryFlashcardCounts(remainingCategories);
                        total = purchased + remaining;
                        // Add category counts to running totals
                        purchasedTotal += purchased;
                        availableTotal += remaining;
                        break;
                    case "quizzes":
                        // A quiz counts as one, either purchased or available, and as zero when it
                        // is in neither set.
                        if (purchasedCategories.contains(category)) {
                            purchased = 1;
                        } else if (remainingCategories.contains(category)) {
                            remaining = 1;
                        }
                        total = purchased + remaining;
                        // Add category counts to running totals
                        purchasedTotal += purchased;
                        availableTotal += remaining;
                        break;
                    case "quiz_categories":
                        // Count the subcategories, leaving out the category itself.
                        purchased = purchasedCategories.size();
                        // Example: for a purchased category with two purchased subcategories and
                        // one available one, purchasedCategories holds three entries, so purchased
                        // becomes 2 and remaining 1.
                        if (purchasedCategories.contains(category)) {
                            purchased--;
                        }

                        remaining = remainingCategories.size();
                        if (remainingCategories.contains(category)) {
                            remaining--;
                        }

                        total = purchased + remaining;

                        // Add category counts to running totals
                        purchasedTotal += purchased;
                        availableTotal += remaining;

                        // Only a category with no counted subcategories adds itself to the totals,
                        // so a parent with children is not counted on top of them.
                        if (purchasedCategories.contains(category) && purchased == 0 && remaining == 0) {
                            // A purchased category without subcategories counts as one.
                            purchasedTotal++;
                        }
                        if (remainingCategories.contains(category) && remaining == 0 && purchased == 0) {
                            // An available category without subcategories counts as one.
                            availableTotal++;
                        }
                        break;
                }
                // The item keeps the section's id, shows the category name and carries the
                // category itself as its parcelable extra.
                NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
                navigationItemAsset.setId(mNavigationItemAsset.getId());
                navigationItemAsset.setName(category.getName());
                navigationItemAsset.setExtraParcelable(category);
                switch (mNavigationItemAsset.getNavigationDestination()) {
                    case "flashcard_categories":
                    case "term_categories":
                    case "attachment_categories":
                    case "web_page_categories":
                    case "mnemonic_categories":
                    case "topic_categories":
                        if (total > 0) {
                            // setupItemData fills the item's display data from the counts. Its
                            // boolean result is used as ownership and decides between opening
                            // content and the upgrade screen.
                            boolean purchasedFlag = setupItemData(navigationItemAsset, categoryType, total, purchased, remaining, isAddExtraSubtext, true, true);
                            boolean topicList = "topic_categories".equalsIgnoreCase(mNavigationItemAsset.getNavigationDestination());

                            if (count - 1 > 0) {
                                // If there are nested sub-categories then drill into the next category level.
                                navigationItemAsset.setNavigationDestination(mNavigationItemAsset.getNavigationDestination());
                                navigationItemAsset.setResourceId(mNavigationItemAsset.getResourceId());
                                // The drilled item reuses this section's destination and resource
                                // id and passes the category id as its extra int.
                                navigationItemAsset.setExtraInt(category.getId());
                            } else if (purchasedFlag || topicList) {
                                // Only allow flattening if topic list or if the user has ownership.
                                // Flatten if this is the last category level.
                                navigationItemAsset.setExtraInts(categoryIds);
                                switch (mNavigationItemAsset.getNavigationDestination()) {
                                    case "flashcard_categories":
                                        navigationItemAsset.setNavigationDestination("flashcards");
                                        break;
                                    case "term_categories":
                                        navigationItemAsset.setNavigationDestination("terminology");
                                        break;
                                    case "attachment_categories":
                                        navigationItemAsset.setNavigationDestination("attachments");
                                        // Attachments replace the flattened ids with the category
                                        // id alone, whether or not it is purchased.
                                        navigationItemAsset.setExtraInts(new int[] {category.getId()});
                                        break;
                                    case "web_page_categories":
                                        navigationItemAsset.setNavigationDestination("web_pages");
                                        break;
                                    case "mnemonic_categories":
                                        // More than one mnemonic opens a list for the category. A
                                        // single one is loaded and opened directly through
                                        // internal_mnemonic_viewpager with its id.
                                        if (total > 1) {
                                            navigationItemAsset.setNavigationDestination("mnemonics");
                                            navigationItemAsset.setResourceId(mNavigationItemAsset.getResourceId());
                                            navigationItemAsset.setExtraInt(category.getId());
                                        } else {
                                            ArrayList<MnemonicAsset> mnemonics = AssetHelper.loadMnemonics(context.getContentResolver(), String.valueOf(category.getId()));
                                            if (mnemonics.size() == 1) {
                                                MnemonicAsset mnemonic = mnemonics.get(0);
                                                navigationItemAsset.setNavigationDestination("internal_mnemonic_viewpager");
                                                navigationItemAsset.setResourceId(mnemonic.getId());
                                                navigationItemAsset.setExtraInts(new int[] {mnemonic.getId()});
                                            }
                                        }
                                        break;
                                    case "topic_categories":
                                        navigationItemAsset.setNavigationDestination("topics");
                                        navigationItemAsset.setExtraInt(category.getId());
                                        // A category with exactly one topic skips the list: a
                                        // purchased topic opens directly, and otherwise (remaining
                                        // is then 1) the item goes to the upgrade screen.
                                        if (total == 1) {
                                            if (purchased == 1) {
                                                // A single purchased topic opens the topic directly.
                                                ArrayList<TopicAsset> topics = AssetHelper.loadTopicsForCategoryId(context, category.getId(), purchaseData);
                                                // The direct link is used only if the topic load
                                                // agrees, with exactly one topic that is purchased;
                                                // otherwise the item stays on the topics
                                                // destination.
                                                if (topics.size() == 1) {
                                                    TopicAsset topic = topics.get(0);
                                                    if (topic.isPurchased()) {
                                                        navigationItemAsset.setNavigationDestination("topic");
                                                        navigationItemAsset.setResourceId(topic.getId());
                                                    }
                                                }
                                            } else {
                                                navigationItemAsset.setNavigationDestination("upgrade");
                                                // The source-type extra records that the upgrade
                                                // screen was reached from this category item,
                                                // formatted with the category id.
                                                navigationItemAsset.getExtraBundle().putString(context.getString(R.string.property_source_type), context.getString(R.string.property_upgrade_screen_source_home_screen_category_item_x, category.getId()));
                                            }
                                        }
                                        break;
                                }
                            } else {
                                // Outside topic lists, a leaf the user does not own leads to the
                                // upgrade screen.
                                navigationItemAsset.setNavigationDestination("upgrade");
                                navigationItemAsset.getExtraBundle().putString(context.getString(R.string.property_source_type), context.getString(R.string.property_upgrade_screen_source_home_screen_category_item_x, category.getId()));
                            }
                            // Items are added only when total is above 0, so categories with no
                            // counted content do not appear for these destinations.
                            data.items.add(navigationItemAsset);
                        }
                        break;
                    case "flashcards":
                        if (total > 0) {
                            // Flashcards never drill down: an owned category opens flashcards for
                            // all purchased ids of the category and its subcategories at once.
                            if (setupItemData(navigationItemAsset, categoryType, total, purchased, remaining, isAddExtraSubtext, true, true)) {
                                navigationItemAsset.setNavigationDestination("flashcards");
                                navigationItemAsset.setResourceId(mNavigationItemAsset.getResourceId());
                                navigationItemAsset.setExtraInts(categoryIds);
                            } else {
                                navigationItemAsset.setNavigationDestination("upgrade");
                                navigationItemAsset.getExtraBundle().putString(context.getString(R.string.property_source_type), context.getString(R.string.property_upgrade_screen_source_home_screen_category_item_x, category.getId()));
                            }
                            data.items.add(navigationItemAsset);
                        }
                        break;
                    case "quizzes":
                        if (total > 0) {
                            if (setupItemData(navigationItemAsset, categoryType, total, purchased, remaining, isAddExtraSubtext, true, true)) {
                                // An owned quiz opens by its own id, since the quiz was loaded as
                                // a category.
                                navigationItemAsset.setNavigationDestination("quiz");
                                navigationItemAsset.setResourceId(category.getId());
                            } else {
                                navigationItemAsset.setNavigationDestination("upgrade");
                                navigationItemAsset.getExtraBundle().putString(context.getString(R.string.property_source_type), context.getString(R.string.property_upgrade_screen_source_home_screen_category_item_x, category.getId()));
                            }
                            data.items.add(navigationItemAsset);
                        }
                        break;
                    case "quiz_categories":
                        // Quiz categories are shown even at total 0, and the subtext is requested
                        // only when there is something to count.
                        if (count - 1 > 0) {
                            navigationItemAsset.setNavigationDestination("quiz_categories");
                            navigationItemAsset.setResourceId(mNavigationItemAsset.getResourceId());
                            navigationItemAsset.setExtraInt(category.getId());
                            // Nested quiz categories drill into the next level and show counts of
                            // subcategories only, as computed above.
                            setupItemData(navigationItemAsset, categoryType, total, purchased, remaining, isAddExtraSubtext && total > 0, true, true);
                        } else {
                            boolean purchasedFlag = purchasedCategories.contains(category);
                            // A leaf quiz category is shown as a single quiz with total 1, and 1
                            // purchased when the category itself is purchased, else 0.
                            if (setupItemData(navigationItemAsset, categoryType, 1, purchasedFlag ? 1 : 0, 0, isAddExtraSubtext && total > 0, true, true)) {
                                navigationItemAsset.setNavigationDestination("quiz");
                            } else {
                                navigationItemAsset.setNavigationDestination("upgrade");
                                navigationItemAsset.getExtraBundle().putString(context.getString(R.string.property_source_type), context.getString(R.string.property_upgrade_screen_source_home_screen_category_item_x, category.getId()));
                            }
                            // Both the quiz and the upgrade target get the category id as resource
                            // id.
                            navigationItemAsset.setResourceId(category.getId());
                        }
                        data.items.add(navigationItemAsset);
                        break;
                }
            }
            // The section-wide total is the sum of the running totals; for example, purchasedTotal
            // 12 and availableTotal 30 give 42.
            int total = purchasedTotal + availableTotal;
            if (total > 0) {
                // Set the section header counts.
                setupItemData(mNavigationItemAsset, categoryType, total, purchasedTotal, availableTotal, isAddExtraSubtext, false, false);
                data.subtext = mNavigationItemAsset.getExtraString();
                Debug.v("subtext: %s", data.subtext);
            }
        }
        // Stable partition: purchased items move to the front and both groups keep their load
        // order. Every entry in data.items must be a NavigationItemAsset for the cast below.
        ArrayList<Asset> purchasedItems = new ArrayList<>();
        ArrayList<Asset> remainingItems = new ArrayList<>();
        for (Asset asset : data.items) {
            if (((NavigationItemAsset) asset).isPurchased()) {
                purchasedItems.add(asset);
            } else {
                remainingItems.add(asset);
            }
        }
        data.items.clear();
        data.items.addAll(purchasedItems);
        data.items.addAll(remainingItems);
        Debug.v("Loading time: %dms", (System.currentTimeMillis() - start));
        return data;
    }

    /**
     * Creates a loader for the given navigation item.
     *
     * @param context             the context
     * @param navigationItemAsset the item asset
     */
    public HomeSectionFlashcardCategoriesLoader(@NonNull Context context, @NonNull NavigationItemAsset navigationItemAsset) {
        super(context, navigationItemAsset);
        Debug.v();
    }
}
