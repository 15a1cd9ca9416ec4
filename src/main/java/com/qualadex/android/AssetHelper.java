package com.qualadex.android;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseIntArray;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.qualadex.android.model.AppAsset;
import com.qualadex.android.model.AssetAssociable;
import com.qualadex.android.model.AssetAssociation;
import com.qualadex.android.model.AssetAssociationState;
import com.qualadex.android.model.AssociableAsset;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.AttachmentState;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.BaseState;
import com.qualadex.android.model.BookmarkState;
import com.qualadex.android.model.CardAsset;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.CategoryInfo;
import com.qualadex.android.model.CategoryState;
import com.qualadex.android.model.CategoryStatus;
import com.qualadex.android.model.CategoryTypeAsset;
import com.qualadex.android.model.CertificationAsset;
import com.qualadex.android.model.CertificationFlashcardAsset;
import com.qualadex.android.model.ClassificationAsset;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.DeckAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.FlashcardState;
import com.qualadex.android.model.FlashcardStatus;
import com.qualadex.android.model.GroupingAsset;
import com.qualadex.android.model.GroupingAssetAssociation;
import com.qualadex.android.model.HighlightState;
import com.qualadex.android.model.ImageAsset;
import com.qualadex.android.model.LearningModuleAsset;
import com.qualadex.android.model.MnemonicAsset;
import com.qualadex.android.model.ModuleSectionAsset;
import com.qualadex.android.model.MonographAsset;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.NavigationGroupAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.NoteState;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.model.PurchaseReceiptAsset;
import com.qualadex.android.model.SyncHistoryItem;
import com.qualadex.android.model.Syncable;
import com.qualadex.android.model.TopicAsset;
import com.qualadex.android.model.TopicState;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.model.UserCertificationAsset;
import com.qualadex.android.model.UserProfileStateEntry;
import com.qualadex.android.model.UserQuizAsset;
import com.qualadex.android.model.UserState;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.provider.DatabaseContract.Categories;
import com.qualadex.android.provider.DatabaseContract.CategoryStates;
import com.qualadex.android.provider.DatabaseContract.FlashcardStates;
import com.qualadex.android.provider.DatabaseContract.ProductAssociations;
import com.qualadex.android.provider.DatabaseContract.UserQuiz;
import com.qualadex.android.provider.DatabaseContractHelper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Function;

/**
 * Reads and writes the app's assets and the user's states through the app's content provider.
 */
public final class AssetHelper {

    private AssetHelper() {
    }

    // ---- users and product vars ----

    /** The users row of the id, or null when the id is not a user (<= 0) or there is no row. */
    @Nullable
    public static UserAsset loadUser(@NonNull Context context, int userId) {
        // Ids of 0 or less are never users, so no query runs.
        if (userId <= 0) {
            return null;
        }
        // The users row is matched on the server id column, not the local _id.
        return queryFirst(context.getContentResolver(), DatabaseContract.Users.CONTENT_URI, null, "id=?",
                new String[] {String.valueOf(userId)}, c -> BaseAsset.fromCursor(UserAsset.class, c));
    }

    /** Inserts or replaces the users row, every field as given (a null token signs the user out). */
    public static void saveUser(@NonNull Context context, @NonNull UserAsset user) {
        // The row is written from the object's content values, so stale fields on the object
        // overwrite the stored ones.
        context.getContentResolver().insert(DatabaseContract.Users.CONTENT_URI, user.getContentValues());
    }

    /** The longest streak stored in the user's user_states, 0 without rows. */
    public static int getLongestStreak(@NonNull Context context, @NonNull UserAsset user) {
        // MAX over the user's rows. No row at all gives null here, which the next line turns into
        // 0.
        Integer streak = queryFirst(context.getContentResolver(), forUser(DatabaseContract.UserStates.CONTENT_URI, user),
                new String[] {"MAX(longest_streak)"}, null, null, c -> c.getInt(0));
        return streak != null ? streak : 0;
    }

    public static ArrayList<UserState> loadUserStates(@NonNull ContentResolver contentResolver, @NonNull UserAsset user, boolean unsyncedOnly) {
        return loadStates(contentResolver, DatabaseContract.UserStates.CONTENT_URI, user, unsyncedOnly, UserState.class);
    }

    public static ArrayList<UserProfileStateEntry> loadUserProfileStateEntries(@NonNull Context context, @NonNull UserAsset user, boolean unsyncedOnly) {
        // Sorted by local _id so entries come back in insertion order.
        return query(context.getContentResolver(), forUser(DatabaseContract.UserProfileStateEntries.CONTENT_URI, user), null,
                unsyncedOnly ? "synced=0" : null, null, "_id", c -> BaseAsset.fromCursor(UserProfileStateEntry.class, c));
    }

    /** The classification named by the user's classification, or null. */
    @Nullable
    public static ClassificationAsset loadClassification(@NonNull Context context, @NonNull UserAsset user) {
        // Without a classification name there is nothing to match, so no query runs.
        if (TextUtils.isEmpty(user.getClassification())) {
            return null;
        }
        return queryFirst(context.getContentResolver(), DatabaseContract.Classifications.CONTENT_URI, null, "name=?",
                new String[] {user.getClassification()}, c -> BaseAsset.fromCursor(ClassificationAsset.class, c));
    }

    /** The product variable of that name; the default when it is absent or empty. */
    @Nullable
    public static String loadProductVar(@NonNull Context context, @NonNull String name, @Nullable String defaultValue) {
        String value = queryFirst(context.getContentResolver(), DatabaseContract.ProductVars.CONTENT_URI, new String[] {"value"},
                "name=?", new String[] {name}, c -> c.getString(0));
        // A stored empty string counts as absent and yields the default.
        return TextUtils.isEmpty(value) ? defaultValue : value;
    }

    /** The product variable as a boolean ("true"/"1", "false"/"0"); the default otherwise. */
    public static boolean loadProductVar(@NonNull Context context, @NonNull String name, boolean defaultValue) {
        // Reads the raw string first, so absent and empty values both arrive here as null.
        String value = loadProductVar(context, name, (String) null);
        if (value == null) {
            return defaultValue;
        }
        value = value.trim();
        // Only "true" (any case) and "1" mean true.
        if (value.equalsIgnoreCase("true") || value.equals("1")) {
            return true;
        }
        // "false" or "0" gives false. Anything else, such as "yes", gives the default.
        return !(value.equalsIgnoreCase("false") || value.equals("0")) && defaultValue;
    }

    /** The product variable as an int; the default when it is absent or not a number. */
    public static int loadProductVar(@NonNull Context context, @NonNull String name, int defaultValue) {
        String value = loadProductVar(context, name, (String) null);
        try {
            // Trimmed so " 5" reads as 5. "5.0" or "" gives the default.
            return value == null ? defaultValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    // ---- navigation ----

    @Nullable
    public static NavigationGroupAsset loadNavigationGroupByName(@NonNull ContentResolver contentResolver, @NonNull String name) {
        return queryFirst(contentResolver, DatabaseContract.NavigationGroups.CONTENT_URI, null, "name=?", new String[] {name},
                c -> BaseAsset.fromCursor(NavigationGroupAsset.class, c));
    }

    /** The items of the group in group order, without the hidden ids (null hides nothing). */
    public static ArrayList<NavigationItemAsset> loadNavigationItemsByGroupId(@NonNull ContentResolver contentResolver, int groupId,
                                                                             @Nullable List<Integer> hiddenIds) {
        // The group id stays the first argument, matching the first placeholder.
        ArrayList<String> args = new ArrayList<>(Collections.singletonList(String.valueOf(groupId)));
        String selection = "navigation_group_id=?";
        // For hidden [12, 15] the selection becomes "navigation_group_id=? AND id NOT IN (?,?)"
        // with args ["3","12","15"] for group 3. An empty list adds no clause, so there is never
        // an empty "IN ()".
        if (hiddenIds != null && !hiddenIds.isEmpty()) {
            selection += " AND id NOT IN (" + placeholders(hiddenIds.size()) + ")";
            args.addAll(Arrays.asList(args(hiddenIds)));
        }
        return navigationItems(contentResolver, selection, args);
    }

    /** As {@link #loadNavigationItemsByGroupId}, each flagged purchased when an owned order of the active user holds it. */
    public static ArrayList<NavigationItemAsset> loadNavigationItemsByGroupIdWithOwnership(@NonNull Context context, int groupId,
                                                                                          @Nullable List<Integer> hiddenIds) {
        ContentResolver contentResolver = context.getContentResolver();
        // The owned set is read once for all items rather than once per item. A null user means
        // the active user.
        HashSet<Integer> owned = loadPurchaseOrderNavigationItemsOwned(contentResolver, null);
        ArrayList<NavigationItemAsset> items = loadNavigationItemsByGroupId(contentResolver, groupId, hiddenIds);
        for (NavigationItemAsset item : items) {
            item.setPurchased(owned.contains(item.getId()));
        }
        return items;
    }

    /** The navigation items the purchase order lists. */
    public static ArrayList<NavigationItemAsset> loadNavigationItems(@NonNull ContentResolver contentResolver, int purchaseOrderId) {
        PurchaseOrderAsset order = loadPurchaseOrder(contentResolver, purchaseOrderId);
        // A missing order reads as no ids.
        int[] ids = order != null ? order.getNavigationItemIds() : new int[0];
        // Returns before building the IN list, which would otherwise be empty.
        if (ids.length == 0) {
            return new ArrayList<>();
        }
        ArrayList<Integer> values = new ArrayList<>();
        for (int id : ids) {
            values.add(id);
        }
        // Items come back in navigation order, not in the order's own id order.
        return navigationItems(contentResolver, "id IN (" + placeholders(ids.length) + ")", Arrays.asList(args(values)));
    }

    /** Every navigation item whose destination is one of the given ones. */
    public static ArrayList<NavigationItemAsset> loadNavigationItems(@NonNull ContentResolver contentResolver, String... destinations) {
        // Empty input returns early so the IN list is never empty.
        if (destinations == null || destinations.length == 0) {
            return new ArrayList<>();
        }
        return navigationItems(contentResolver, "navigation_destination IN (" + placeholders(destinations.length) + ")",
                Arrays.asList(destinations));
    }

    /**
     * Stores on the item how many assets its destination holds for its category type (resource id)
     * and how many of them the active user owns: user quizzes and bookmarks count the user's rows;
     * attachments (supported media types only) are owned by the orders' attachment ids, other content by its owned categories.
     */
    public static void setNavItemCounts(@NonNull Context context, @NonNull NavigationItemAsset item) {
        ContentResolver contentResolver = context.getContentResolver();
        String destination = item.getNavigationDestination() != null ? item.getNavigationDestination() : "";
        int count = 0;
        int purchased = 0;
        // These destinations count the active user's own rows. Every such row is the user's, so
        // purchased equals count. ifnull makes a NULL deleted count as not deleted.
        if (NavigationDestination.isUserQuiz(destination) || destination.equals("custom_quiz") || destination.equals("bookmarks")) {
            Uri uri = destination.equals("bookmarks") ? DatabaseContract.Bookmarks.CONTENT_URI : DatabaseContract.UserQuiz.CONTENT_URI;
            // count(*) always gives one row, but queryFirst can still give null, which the next
            // line maps to 0.
            Integer rows = queryFirst(contentResolver, uri, new String[] {"count(*)"}, "ifnull(deleted, 0)=0", null, c -> c.getInt(0));
            count = purchased = rows != null ? rows : 0;
        } else {
            // The destination's content of the category type: its table (or view), id and category columns.
            Uri uri = DatabaseContract.Categories.CONTENT_URI;
            // The defaults count the categories of the type themselves, each owned when its own id
            // is owned.
            String id = "id";
            String category = "id";
            String selection = "category_type_id=?";
            String table = null;
            // Drops a "_category" or "_categories" suffix so "topic_categories" and "topics" reach
            // the same case. A destination that matches no case keeps the defaults.
            String content = destination.replaceAll("_categor(y|ies)$", "");
            switch (content) {
                case "flashcard": case "flashcards": case "term": case "terminology": case "quiz": case "quizzes": case "progress":
                    uri = DatabaseContract.ProductAssociations.CONTENT_URI_TYPE_FLASHCARDS;
                    table = "flashcards";
                    break;
                case "attachment": case "attachments":
                    uri = DatabaseContract.ProductAssociations.CONTENT_URI_TYPE_ATTACHMENTS;
                    table = "attachments";
                    selection += " AND " + MediaHelper.getCategoriesSupportedAttachmentsQuerySelection();
                    break;
                case "topic": case "topics":
                    uri = DatabaseContract.ProductAssociations.CONTENT_URI_TYPE_TOPICS;
                    table = "topics";
                    break;
                case "learning_module": case "learning_modules":
                    uri = DatabaseContract.ProductAssociations.CONTENT_URI_TYPE_LEARNING_MODULES;
                    table = "learning_modules";
                    break;
                case "mnemonic": case "mnemonics":
                    uri = DatabaseContract.CategoriesMnemonics.CONTENT_URI;
                    table = "mnemonics";
                    break;
                case "web_page": case "web_pages":
                    uri = DatabaseContract.CategoriesWebPages.CONTENT_URI;
                    table = "web_pages";
                    break;
                case "monograph": case "monographs":
                    uri = DatabaseContract.Monographs.CONTENT_URI;
                    category = "category_id";
                    // Monographs hold category_id themselves, so the selection is replaced rather
                    // than extended. It still takes the one type-id argument.
                    selection = "category_id IN (SELECT id FROM " + DatabaseContract.Categories.TABLE + " WHERE category_type_id=?)";
                    break;
            }
            // With a table named, the id is qualified with that table so each counted row is a
            // content row, and the category comes from the association's category_id.
            if (table != null) {
                id = table + ".id";
                category = "category_id";
            }
            // Attachments are owned by id through the orders' attachment ids. Everything else is
            // owned through its category.
            boolean byAttachment = NavigationDestination.isAttachment(destination);
            HashSet<Integer> owned = byAttachment ? loadPurchaseOrderAttachmentsOwned(contentResolver, null)
                    : loadPurchaseOrderCategoriesOwned(contentResolver, null);
            HashMap<Integer, Boolean> assets = new HashMap<>();
            for (int[] row : query(contentResolver, uri, new String[] {id, category}, selection,
                    new String[] {String.valueOf(item.getResourceId())}, null, c -> new int[] {c.getInt(0), c.getInt(1)})) {
                boolean isOwned = owned.contains(byAttachment ? row[0] : row[1]);
                // An asset in several categories yields several rows but one entry, owned if any
                // of its rows is owned. For example, card 7 in owned category 2 and unowned
                // category 5 counts once, as purchased.
                assets.put(row[0], isOwned || Boolean.TRUE.equals(assets.get(row[0])));
            }
            count = assets.size();
            // Counts the distinct assets marked owned.
            purchased = Collections.frequency(assets.values(), true);
        }
        item.setCount(count);
        item.setPurchasedCount(purchased);
    }

    /** The ids of one list (category, attachment or navigation item ids) of every order. */
    private static HashSet<Integer> idsOf(ArrayList<PurchaseOrderAsset> orders, Function<PurchaseOrderAsset, int[]> list) {
        // A set, so an id listed by several orders counts once.
        HashSet<Integer> ids = new HashSet<>();
        for (PurchaseOrderAsset order : orders) {
            for (int id : list.apply(order)) {
                ids.add(id);
            }
        }
        return ids;
    }

    private static ArrayList<NavigationItemAsset> navigationItems(ContentResolver contentResolver, String selection, List<String> args) {
        // Ties on position are broken by id so the order is stable.
        return query(contentResolver, DatabaseContract.NavigationItems.CONTENT_URI, null, selection, args.toArray(new String[0]),
                "position, id", c -> BaseAsset.fromCursor(NavigationItemAsset.class, c));
    }

    // ---- purchase orders and receipts ----
    // Orders are listed by tier: ascending position, then id. Owned = free, or holding a non-deleted receipt of the
    // user (the active one unless given) that has not expired (expires_at NULL/0 or in the future).

    private static final String TIER_ORDER = "position, id";

    @Nullable
    public static PurchaseOrderAsset loadPurchaseOrder(@NonNull ContentResolver contentResolver, int id) {
        // All JSON lists are loaded. TIER_ORDER only matters if ids repeat.
        ArrayList<PurchaseOrderAsset> orders = orders(contentResolver, null, "id=?", new String[] {String.valueOf(id)},
                orderColumns(true, true, true, true), TIER_ORDER);
        return orders.isEmpty() ? null : orders.get(0);
    }

    public static ArrayList<PurchaseOrderAsset> loadPurchaseOrders(@NonNull ContentResolver contentResolver) {
        // Every order of every type, owned or not.
        return orders(contentResolver, null, null, null, orderColumns(true, true, true, true), TIER_ORDER);
    }

    /** Every order of the type, owned or not. */
    public static ArrayList<PurchaseOrderAsset> loadAllPurchaseOrders(@NonNull ContentResolver contentResolver, @NonNull String typeName) {
        return loadAllPurchaseOrders(contentResolver, typeName, true, true);
    }

    /** Every order of the type, owned or not, with its category and/or attachment ids when asked for. */
    public static ArrayList<PurchaseOrderAsset> loadAllPurchaseOrders(@NonNull ContentResolver contentResolver, @NonNull String typeName,
                                                                      boolean includeCategories, boolean includeAttachments) {
        // Navigation item ids and features are always included.
        return orders(contentResolver, typeName, null, null, orderColumns(includeCategories, includeAttachments, true, true),
                TIER_ORDER);
    }

    /** The orders of the type ranked above the highest owned one (the next tiers), in tier order. */
    public static ArrayList<PurchaseOrderAsset> loadPurchaseOrdersAvailable(@NonNull ContentResolver contentResolver, @NonNull String typeName,
                                                                            @Nullable PurchaseOrderAsset highestOwned,
                                                                            boolean includeCategories, boolean includeAttachments) {
        // Subquery for the position of the highest owned order. It is used twice, so its id is
        // bound once per use.
        String rank = "(SELECT position FROM " + DatabaseContract.PurchaseOrders.TABLE + " WHERE id=?)";
        // With no owned order there is no lower bound, and every order of the type is returned.
        String id = highestOwned != null ? String.valueOf(highestOwned.getId()) : null;
        // "position > p OR (position = p AND id > h)" keeps exactly the orders after the owned one
        // in TIER_ORDER. The three copies of the id fill its three placeholders in order.
        return orders(contentResolver, typeName, id == null ? null : "position>" + rank + " OR (position=" + rank + " AND id>?)",
                id == null ? null : new String[] {id, id, id}, orderColumns(includeCategories, includeAttachments, true, true),
                TIER_ORDER);
    }

    /** The active user's owned orders of the type (null = any type); see the 8-argument version for the flags. */
    public static ArrayList<PurchaseOrderAsset> loadPurchaseOrdersOwned(@NonNull ContentResolver contentResolver, @Nullable String typeName,
                                                                        boolean includeCategories, boolean includeReceipts,
                                                                        boolean includeAttachments, boolean includeNavigationItems,
                                                                        boolean includeFeatures) {
        return loadPurchaseOrdersOwned(contentResolver, null, typeName, includeCategories, includeReceipts, includeAttachments,
                includeNavigationItems, includeFeatures);
    }

    /**
     * The user's owned orders of the type (null = any type), in ascending tier order (the last one is the highest).
     * Reading of the flags: none filters; each attaches data: category ids, the user's receipt (null for an
     * order owned without one), attachment ids, navigation item ids, feature names.
     */
    public static ArrayList<PurchaseOrderAsset> loadPurchaseOrdersOwned(@NonNull ContentResolver contentResolver, @Nullable UserAsset user,
                                                                        @Nullable String typeName, boolean includeCategories,
                                                                        boolean includeReceipts, boolean includeAttachments,
                                                                        boolean includeNavigationItems, boolean includeFeatures) {
        // Receipts are read once. Ownership is then decided in memory over every order of the
        // type.
        HashMap<Integer, PurchaseReceiptAsset> receipts = validReceipts(contentResolver, user);
        ArrayList<PurchaseOrderAsset> owned = new ArrayList<>();
        for (PurchaseOrderAsset order : orders(contentResolver, typeName, null, null,
                orderColumns(includeCategories, includeAttachments, includeNavigationItems, includeFeatures), TIER_ORDER)) {
            // Free orders count as owned without any receipt.
            if (order.isFree() || receipts.containsKey(order.getId())) {
                // The receipt is attached only when asked for. Otherwise it stays null even for a
                // purchased order.
                order.setPurchaseReceipt(includeReceipts ? receipts.get(order.getId()) : null);
                owned.add(order);
            }
        }
        return owned;
    }

    /** The top-ranked order of the type whatever the user owns (the scope of global search); the user does not narrow it. */
    @Nullable
    public static PurchaseOrderAsset loadPurchaseOrderHighestIgnoreOwnership(@NonNull ContentResolver contentResolver, @NonNull UserAsset user,
                                                                             @Nullable String typeName) {
        // Sorting descending makes the first row the top tier.
        ArrayList<PurchaseOrderAsset> orders = orders(contentResolver, typeName, null, null, orderColumns(true, true, true, true),
                "position DESC, id DESC");
        return orders.isEmpty() ? null : orders.get(0);
    }

    /** Attachment ids of every order the user (null = active user) owns. */
    public static HashSet<Integer> loadPurchaseOrderAttachmentsOwned(@NonNull ContentResolver contentResolver, @Nullable UserAsset user) {
        // Flags in order are categories, receipts, attachments, navigation items and features.
        // Only attachment ids are loaded here, and the other lists read as empty.
        return idsOf(loadPurchaseOrdersOwned(contentResolver, user, null, false, false, true, false, false), PurchaseOrderAsset::getAttachmentIds);
    }

    /** Category ids of every order the user (null = active user) owns. */
    public static HashSet<Integer> loadPurchaseOrderCategoriesOwned(@NonNull ContentResolver contentResolver, @Nullable UserAsset user) {
        // Only category ids are loaded.
        return idsOf(loadPurchaseOrdersOwned(contentResolver, user, null, true, false, false, false, false), PurchaseOrderAsset::getCategoryIds);
    }

    /** Feature names of every order the user (null = active user) owns. */
    public static HashSet<String> loadPurchaseOrderFeaturesOwned(@NonNull ContentResolver contentResolver, @Nullable UserAsset user) {
        HashSet<String> features = new HashSet<>();
        // Only feature names are loaded.
        for (PurchaseOrderAsset order : loadPurchaseOrdersOwned(contentResolver, user, null, false, false, false, false, true)) {
            features.addAll(Arrays.asList(order.getFeatures()));
        }
        return features;
    }

    /** Navigation item ids of every order the user (null = active user) owns. */
    public static HashSet<Integer> loadPurchaseOrderNavigationItemsOwned(@NonNull ContentResolver contentResolver, @Nullable UserAsset user) {
        // Only navigation item ids are loaded.
        return idsOf(loadPurchaseOrdersOwned(contentResolver, user, null, false, false, false, true, false), PurchaseOrderAsset::getNavigationItemIds);
    }

    /** Flashcards associated with an owned category. */
    public static HashSet<Integer> loadPurchaseOrderFlashcardsOwned(@NonNull ContentResolver contentResolver, @Nullable UserAsset user) {
        return associatedOwned(contentResolver, DatabaseContract.ProductAssociations.ASSET_TYPE_FLASHCARD, user);
    }

    /** Learning modules associated with an owned category. */
    public static HashSet<Integer> loadPurchaseOrderLearningModulesOwned(@NonNull ContentResolver contentResolver, @Nullable UserAsset user) {
        return associatedOwned(contentResolver, DatabaseContract.ProductAssociations.ASSET_TYPE_LEARNING_MODULE, user);
    }

    /** Mnemonics of an owned category. */
    public static HashSet<Integer> loadPurchaseOrderMnemonicsOwned(@NonNull ContentResolver contentResolver, @Nullable UserAsset user) {
        return inOwnedCategories(contentResolver, DatabaseContract.Mnemonics.CONTENT_URI,
                loadPurchaseOrderCategoriesOwned(contentResolver, user));
    }

    /** Monographs of an owned category. */
    public static HashSet<Integer> loadPurchaseOrderMonographsOwned(@NonNull ContentResolver contentResolver, @Nullable UserAsset user) {
        return inOwnedCategories(contentResolver, DatabaseContract.Monographs.CONTENT_URI,
                loadPurchaseOrderCategoriesOwned(contentResolver, user));
    }

    /** Topics associated with an owned category, and their subtopics (topics whose path passes through one). */
    public static HashSet<Integer> loadPurchaseOrderTopicsOwned(@NonNull ContentResolver contentResolver, @Nullable UserAsset user) {
        // Starts from the topics directly associated with an owned category. Subtopics are added
        // below only when there is at least one.
        HashSet<Integer> owned = associatedOwned(contentResolver, DatabaseContract.ProductAssociations.ASSET_TYPE_TOPIC, user);
        if (!owned.isEmpty()) {
            // A fixed copy, so the subtree test checks only the associated roots and not topics
            // added during the scan.
            HashSet<Integer> roots = new HashSet<>(owned);
            // The mapper returns null for a topic whose path shares no id with a root. Topics
            // without a path are excluded by the selection.
            for (Integer id : query(contentResolver, DatabaseContract.Topics.CONTENT_URI, new String[] {"id", "path"}, "path IS NOT NULL", null,
                    null, c -> Collections.disjoint(roots, TopicAsset.getPathAsList(c.getString(1))) ? null : c.getInt(0))) {
                if (id != null) {
                    owned.add(id);
                }
            }
        }
        return owned;
    }

    /** The user's receipts, only the unsynced ones when asked. */
    public static ArrayList<PurchaseReceiptAsset> loadPurchaseReceipts(@NonNull ContentResolver contentResolver, @NonNull UserAsset user,
                                                                       boolean unsyncedOnly) {
        // Sorted by local _id so rows come back in insertion order.
        return query(contentResolver, forUser(DatabaseContract.PurchaseReceipts.CONTENT_URI, user), null, unsyncedOnly ? "synced=0" : null,
                null, "_id", c -> BaseAsset.fromCursor(PurchaseReceiptAsset.class, c));
    }

    /** The stored columns of purchase_orders, without the JSON lists not asked for (those then read as empty). */
    private static String[] orderColumns(boolean categories, boolean attachments, boolean navigationItems, boolean features) {
        // Starts from every stored column of the model. Each list not asked for is dropped, so the
        // caller reads only what it uses.
        ArrayList<String> columns = new ArrayList<>(BaseAsset.columns(PurchaseOrderAsset.class).keySet());
        if (!categories) {
            columns.remove("category_ids");
        }
        if (!attachments) {
            columns.remove("attachment_ids");
        }
        if (!navigationItems) {
            columns.remove("navigation_item_ids");
        }
        if (!features) {
            columns.remove("features");
        }
        return columns.toArray(new String[0]);
    }

    /** Orders of the type (null = any) matching the selection. */
    private static ArrayList<PurchaseOrderAsset> orders(ContentResolver contentResolver, @Nullable String typeName, @Nullable String selection,
                                                           @Nullable String[] selectionArgs, String[] projection, String sortOrder) {
        ArrayList<String> clauses = new ArrayList<>();
        ArrayList<String> args = new ArrayList<>();
        if (typeName != null) {
            // The type is matched by name through a subquery. Its argument is added first because
            // its clause comes first.
            clauses.add("purchase_order_type_id IN (SELECT id FROM " + DatabaseContract.PurchaseOrderTypes.TABLE + " WHERE name=?)");
            args.add(typeName);
        }
        if (selection != null) {
            // The parentheses keep an OR inside the caller's selection bound under the AND with
            // the type clause. selectionArgs must not be null whenever a selection is given, and
            // they follow the type argument.
            clauses.add("(" + selection + ")");
            args.addAll(Arrays.asList(selectionArgs));
        }
        // With no clauses an empty argument array is passed alongside a null selection.
        return query(contentResolver, DatabaseContract.PurchaseOrders.CONTENT_URI, projection,
                clauses.isEmpty() ? null : TextUtils.join(" AND ", clauses), args.toArray(new String[0]), sortOrder,
                c -> BaseAsset.fromCursor(PurchaseOrderAsset.class, c));
    }

    /** The user's valid receipts by purchase order; of several, the one that runs longest (0 = never expires). */
    private static HashMap<Integer, PurchaseReceiptAsset> validReceipts(ContentResolver contentResolver, @Nullable UserAsset user) {
        HashMap<Integer, PurchaseReceiptAsset> receipts = new HashMap<>();
        // Kept when not deleted (NULL counts as kept) and not expired. Comparing with
        // currentTimeMillis means expires_at must hold epoch milliseconds. Sorted by _id so rows
        // are seen in insertion order.
        for (PurchaseReceiptAsset receipt : query(contentResolver, forUser(DatabaseContract.PurchaseReceipts.CONTENT_URI, user), null,
                "ifnull(deleted, 0)=0 AND (expires_at IS NULL OR expires_at=0 OR expires_at>?)", new String[] {String.valueOf(System.currentTimeMillis())},
                "_id", c -> BaseAsset.fromCursor(PurchaseReceiptAsset.class, c))) {
            PurchaseReceiptAsset other = receipts.get(receipt.getPurchaseOrderId());
            // With ">=", of two receipts that run equally long the later row (higher _id) wins.
            if (other == null || runsUntil(receipt) >= runsUntil(other)) {
                receipts.put(receipt.getPurchaseOrderId(), receipt);
            }
        }
        return receipts;
    }

    private static long runsUntil(PurchaseReceiptAsset receipt) {
        // 0 means no expiry, so it maps to the largest value and beats any dated receipt.
        return receipt.getExpiresAt() == 0 ? Long.MAX_VALUE : receipt.getExpiresAt();
    }

    /** Assets of the type that a product association puts in an owned category. */
    private static HashSet<Integer> associatedOwned(ContentResolver contentResolver, String assetType, @Nullable UserAsset user) {
        HashSet<Integer> categories = loadPurchaseOrderCategoriesOwned(contentResolver, user);
        HashSet<Integer> ids = new HashSet<>();
        // With no owned category nothing can match, so no query runs.
        if (!categories.isEmpty()) {
            // Reads every association of the type and filters by owned category in memory.
            for (int[] row : query(contentResolver, DatabaseContract.ProductAssociations.CONTENT_URI, new String[] {"asset_id", "category_id"},
                    "asset_type=?", new String[] {assetType}, null, c -> new int[] {c.getInt(0), c.getInt(1)})) {
                if (categories.contains(row[1])) {
                    ids.add(row[0]);
                }
            }
        }
        return ids;
    }

    /** Ids of the rows (with their own category_id) that belong to one of the categories. */
    private static HashSet<Integer> inOwnedCategories(ContentResolver contentResolver, Uri uri, HashSet<Integer> categories) {
        HashSet<Integer> ids = new HashSet<>();
        if (!categories.isEmpty()) {
            // Reads every row of the table and keeps those whose category is owned.
            for (int[] row : query(contentResolver, uri, new String[] {"id", "category_id"}, null, null, null,
                    c -> new int[] {c.getInt(0), c.getInt(1)})) {
                if (categories.contains(row[1])) {
                    ids.add(row[0]);
                }
            }
        }
        return ids;
    }

    // ---- sync history and state writes ----

    /** One item per class, in list order, then (stably) priority items first; a class never synced is priority. */
    public static ArrayList<SyncHistoryItem> loadSyncHistoryItems(@NonNull ContentResolver contentResolver,
                                                                  @NonNull List<Class<? extends Syncable>> assetClasses) {
        // Stored history is keyed by asset_uri, which holds the class's simple name.
        HashMap<String, SyncHistoryItem> stored = new HashMap<>();
        for (SyncHistoryItem item : query(contentResolver, DatabaseContract.SyncHistory.CONTENT_URI, new String[] {"asset_uri", "updated_at", "priority"},
                null, null, null, AssetHelper::syncHistoryItem)) {
            stored.put(item.asset_uri, item);
        }
        ArrayList<SyncHistoryItem> items = new ArrayList<>();
        for (Class<? extends Syncable> assetClass : assetClasses) {
            SyncHistoryItem item = stored.get(assetClass.getSimpleName());
            // A class with no stored row gets a fresh item marked priority.
            items.add(item != null ? item : newSyncHistoryItem(assetClass));
        }
        // List.sort is stable, so priority items move to the front and each group keeps the list
        // order. Comparing b before a puts true ahead of false.
        items.sort((a, b) -> Boolean.compare(b.priority, a.priority));
        return items;
    }

    /** The sync history of the class; updated_at 0 and priority when it never synced. Never null. */
    @NonNull
    public static SyncHistoryItem loadSyncHistoryItem(@NonNull ContentResolver contentResolver, @NonNull Class<?> assetClass) {
        // The uri carries the class's simple name, the same key loadSyncHistoryItems reads.
        SyncHistoryItem item = queryFirst(contentResolver, DatabaseContract.SyncHistory.buildSyncHistoryAssetUri(assetClass.getSimpleName()),
                new String[] {"asset_uri", "updated_at", "priority"}, null, null, AssetHelper::syncHistoryItem);
        return item != null ? item : newSyncHistoryItem(assetClass);
    }

    private static SyncHistoryItem syncHistoryItem(Cursor cursor) {
        SyncHistoryItem item = new SyncHistoryItem();
        item.asset_uri = cursor.getString(0);
        item.updated_at = cursor.getLong(1);
        // Any nonzero value counts as priority.
        item.priority = cursor.getInt(2) != 0;
        return item;
    }

    private static SyncHistoryItem newSyncHistoryItem(Class<?> assetClass) {
        SyncHistoryItem item = new SyncHistoryItem();
        item.asset_uri = assetClass.getSimpleName();
        // Priority, so a class that never synced is synced first. updated_at keeps its default.
        item.priority = true;
        return item;
    }

    /**
     * Inserts the state into its table, replacing the row with the same natural key (or local id) of the
     * active user; synced and mobile_created_at are written as on the object (a 0 time becomes now).
     */
    public static void saveState(@NonNull Context context, @NonNull BaseState state) {
        // The state's own uri picks its table and user scope.
        context.getContentResolver().insert(state.getDatabaseUri(), state.getContentValues());
    }

    /** Inserts the profile entry for that user, replacing the user's entry of the same key. */
    public static void saveState(@NonNull Context context, @NonNull UserAsset user, @NonNull UserProfileStateEntry entry) {
        // Scoped to the given user rather than the active one.
        context.getContentResolver().insert(forUser(DatabaseContract.UserProfileStateEntries.CONTENT_URI, user), entry.getContentValues());
    }

    // ---- app asset ----

    @Nullable
    public static AppAsset loadAppAsset(@NonNull ContentResolver contentResolver, int appId) {
        // Matched on the app's server id.
        return queryFirst(contentResolver, DatabaseContract.Apps.CONTENT_URI, null, "id=?", new String[] {String.valueOf(appId)},
                c -> BaseAsset.fromCursor(AppAsset.class, c));
    }

    // ---- categories and category types ----

    /** Listed order of categories. */
    private static final String CATEGORY_ORDER = "position, name COLLATE NOCASE, id";
    /** Selection on categories: the category holds a visible flashcard (one arg: the flashcard asset type). */
    private static final String HOLDS_FLASHCARDS = "EXISTS (SELECT 1 FROM product_associations WHERE "
            + "product_associations.category_id=categories.id AND product_associations.asset_type=? "
            + "AND product_associations.visibility=1 AND product_associations.asset_id IN (SELECT id FROM flashcards))";
    /** Category state columns under the join aliases CategoryAsset/UserQuizAsset read; column 0 is the key. */
    private static final String[] CATEGORY_STATE_JOIN = {"category_id AS state_category_id", "_id AS category_state_id",
            "category_status_id AS category_state_status_id", "longest_streak AS category_state_longest_streak",
            "number AS category_state_number"};
    /** Flashcard columns of ProductAssociations.CONTENT_URI_TYPE_FLASHCARDS. */
    private static final String[] FLASHCARD = {"flashcards.id AS id", "flashcards.question AS question",
            "product_associations.category_id AS category_id"};
    private static final String[] FLASHCARD_STATE = {"flashcard_states._id AS flashcard_state_id",
            "flashcard_states.flashcard_status_id AS flashcard_status_id", "flashcard_states.correct AS correct",
            "flashcard_states.time_in_seconds AS time_in_seconds"};
    private static final String ASSOCIATION_ORDER = "product_associations.position, product_associations.id";
    /** asset_associations type of a mnemonic (the flashcard side is ProductAssociations.ASSET_TYPE_FLASHCARD). */
    private static final String ASSET_TYPE_MNEMONIC = "V3Mnemonic";
    /** Largest IN list per query. */
    private static final int CHUNK = 500;

    @Nullable
    public static CategoryTypeAsset loadCategoryType(ContentResolver cr, int id) {
        // Matched through the item uri of the id.
        return queryFirst(cr, ContentUris.withAppendedId(DatabaseContract.CategoryTypes.CONTENT_URI, id), null, null, null,
                c -> BaseAsset.fromCursor(CategoryTypeAsset.class, c));
    }

    /** The category types that navigation items with one of the destinations point to (their resource_id). */
    public static ArrayList<CategoryTypeAsset> loadCategoryTypes(ContentResolver cr, String... navigationDestinations) {
        if (navigationDestinations == null || navigationDestinations.length == 0) {
            return new ArrayList<>();
        }
        // Types are found through navigation items' resource_id, so a type no item points to is
        // left out.
        return query(cr, DatabaseContract.CategoryTypes.CONTENT_URI, null,
                "id IN (SELECT resource_id FROM navigation_items WHERE navigation_destination IN ("
                        + placeholders(navigationDestinations.length) + "))",
                navigationDestinations, "id", c -> BaseAsset.fromCursor(CategoryTypeAsset.class, c));
    }

    /**
     * The category, or null. {@code withCategoryState} also joins the active user's category state. Every call
     * passes false for {@code withSubcategories}: subcategories load through loadCategorySubcategoriesRecursive.
     */
    @Nullable
    public static CategoryAsset loadCategory(ContentResolver cr, int id, boolean withSubcategories, boolean withCategoryState) {
        // withSubcategories has no effect here.
        CategoryAsset category = queryFirst(cr, ContentUris.withAppendedId(Categories.CONTENT_URI, id), null, null, null,
                c -> BaseAsset.fromCursor(CategoryAsset.class, c));
        if (category != null && withCategoryState) {
            // The key is the category's own id.
            joinCategoryStates(cr, Collections.singletonList(category), Collections.singletonList(id));
        }
        return category;
    }

    public static ArrayList<CategoryAsset> loadCategories(ContentResolver cr) {
        return query(cr, Categories.CONTENT_URI, null, null, null, CATEGORY_ORDER, c -> BaseAsset.fromCursor(CategoryAsset.class, c));
    }

    /**
     * Categories of the types in listed order. parentCategoryId: null = any depth, "0" = top level, else
     * the direct children. searchText: name contains it (none when empty). purchasedCategoryIds only
     * flags. monographCategoriesOnly keeps categories holding monographs themselves or below;
     * quizzesOnly keeps categories holding flashcards (see loadQuizzes).
     */
    public static ArrayList<CategoryInfo> loadCategories(ContentResolver cr, HashSet<Integer> categoryTypeIds, @Nullable String parentCategoryId,
                                                         @Nullable String searchText, @Nullable HashSet<Integer> purchasedCategoryIds,
                                                         boolean withCategoryStates, boolean monographCategoriesOnly, boolean quizzesOnly) {
        if (categoryTypeIds == null || categoryTypeIds.isEmpty()) {
            return new ArrayList<>();
        }
        // One placeholder per type id, bound in the set's iteration order by args().
        StringBuilder selection = new StringBuilder("category_type_id IN (").append(placeholders(categoryTypeIds.size())).append(")");
        ArrayList<String> selectionArgs = new ArrayList<>(Arrays.asList(args(categoryTypeIds)));
        // "0" means top level, where the parent may be stored as NULL or 0.
        if ("0".equals(parentCategoryId)) {
            selection.append(" AND (parent_category_id IS NULL OR parent_category_id=0)");
        } else if (parentCategoryId != null) {
            selection.append(" AND parent_category_id=?");
            selectionArgs.add(parentCategoryId);
        }
        if (!TextUtils.isEmpty(searchText)) {
            // The Java string gives SQL ESCAPE '\', matching the escapes likeSelection adds.
            selection.append(" AND name LIKE ? ESCAPE '\\'");
            selectionArgs.add(likeSelection(searchText));
        }
        if (quizzesOnly) {
            selection.append(" AND ").append(HOLDS_FLASHCARDS);
            // The flashcard asset type fills the one placeholder inside HOLDS_FLASHCARDS, after
            // the name argument.
            selectionArgs.add(ProductAssociations.ASSET_TYPE_FLASHCARD);
        }
        ArrayList<CategoryInfo> categories = query(cr, Categories.CONTENT_URI, null, selection.toString(),
                selectionArgs.toArray(new String[0]), CATEGORY_ORDER, c -> BaseAsset.fromCursor(CategoryInfo.class, c));
        if (monographCategoriesOnly) {
            // Filtered in memory after the query. The set also holds ancestors, so parents of
            // monograph categories stay.
            HashSet<Integer> monographCategoryIds = monographCategoryIds(cr);
            ArrayList<CategoryInfo> kept = new ArrayList<>();
            for (CategoryInfo category : categories) {
                if (monographCategoryIds.contains(category.getId())) {
                    kept.add(category);
                }
            }
            categories = kept;
        }
        // Applied after filtering. A null set leaves the flag as loaded.
        flagPurchased(categories, purchasedCategoryIds);
        if (withCategoryStates) {
            joinCategoryStates(cr, categories, null);
        }
        return categories;
    }

    /** The local categories of the map's ids and the types, by ascending rank (the map value). */
    public static ArrayList<CategoryInfo> loadCategoriesWithOrder(Context context, @Nullable SparseIntArray idToRank,
                                                                  HashSet<Integer> categoryTypeIds, @Nullable HashSet<Integer> purchasedCategoryIds) {
        // Nothing to look up without both ids and types.
        if (idToRank == null || idToRank.size() == 0 || categoryTypeIds == null || categoryTypeIds.isEmpty()) {
            return new ArrayList<>();
        }
        ArrayList<Integer> ids = new ArrayList<>();
        for (int i = 0; i < idToRank.size(); i++) {
            ids.add(idToRank.keyAt(i));
        }
        // Chunked by id. The type ids are appended after each chunk's id arguments, matching their
        // placeholders.
        ArrayList<CategoryInfo> categories = queryIn(context.getContentResolver(), Categories.CONTENT_URI, null, "id", ids,
                "category_type_id IN (" + placeholders(categoryTypeIds.size()) + ")", args(categoryTypeIds), null,
                c -> BaseAsset.fromCursor(CategoryInfo.class, c));
        // Every loaded id is a key of the map, so each category has a real rank.
        Collections.sort(categories, (a, b) -> Integer.compare(idToRank.get(a.getId()), idToRank.get(b.getId())));
        flagPurchased(categories, purchasedCategoryIds);
        return categories;
    }

    /** Every descendant of the category, depth-first in listed order, without the category itself. */
    public static ArrayList<CategoryInfo> loadCategorySubcategoriesRecursive(ContentResolver cr, CategoryInfo parent, boolean withCategoryStates) {
        ArrayList<CategoryInfo> categories = descendantsOf(cr, CategoryInfo.class, parent.getId());
        if (withCategoryStates) {
            joinCategoryStates(cr, categories, null);
        }
        return categories;
    }

    public static ArrayList<CategoryAsset> loadCategorySubcategoriesRecursive(ContentResolver cr, int categoryId) {
        return descendantsOf(cr, CategoryAsset.class, categoryId);
    }

    /** The categories the flashcard is visibly associated with, in association order. */
    public static List<Integer> loadCategoryIdsForFlashcard(ContentResolver cr, int flashcardId) {
        // The LinkedHashSet drops repeated categories and keeps the first association's position.
        return new ArrayList<>(new LinkedHashSet<>(query(cr, ProductAssociations.CONTENT_URI_TYPE_FLASHCARDS,
                new String[] {"product_associations.category_id"}, "product_associations.asset_id=?",
                new String[] {String.valueOf(flashcardId)}, ASSOCIATION_ORDER, c -> c.getInt(0))));
    }

    /**
     * The category the active user studied last: the later of the category of the latest flashcard state
     * (of a visible association) and the latest category state of an existing category. Null if none.
     */
    @Nullable
    public static CategoryAsset loadCategoryResume(Context context) {
        ContentResolver cr = context.getContentResolver();
        // Only associations that have a flashcard state take part. "LIMIT 1" rides in the sort
        // order, so at most one row comes back.
        ArrayList<long[]> latest = query(cr, ProductAssociations.CONTENT_URI_TYPE_FLASHCARDS,
                new String[] {"product_associations.category_id", "flashcard_states.mobile_created_at"},
                "flashcard_states._id IS NOT NULL", null, "flashcard_states.mobile_created_at DESC LIMIT 1",
                c -> new long[] {c.getLong(0), c.getLong(1)});
        // Only states whose category still exists take part.
        latest.addAll(query(cr, CategoryStates.CONTENT_URI, new String[] {"category_id", "mobile_created_at"},
                "category_id IN (SELECT id FROM categories)", null, "mobile_created_at DESC LIMIT 1",
                c -> new long[] {c.getLong(0), c.getLong(1)}));
        long[] last = null;
        for (long[] candidate : latest) {
            // With strict ">", on equal times the flashcard candidate (read first) wins.
            if (last == null || candidate[1] > last[1]) {
                last = candidate;
            }
        }
        // Neither subcategories nor the category state are loaded.
        return last == null ? null : loadCategory(cr, (int) last[0], false, false);
    }

    // ---- flashcards and flashcard states ----

    /**
     * The flashcards of the category in association order, with the category id set. Each card's
     * correct value is joined; withStates also joins the active user's FlashcardState.
     */
    public static ArrayList<FlashcardAsset> loadFlashcards(Context context, int categoryId, boolean withStates) {
        ArrayList<String> projection = new ArrayList<>(Arrays.asList(FLASHCARD));
        // Without states only correct is joined, under the same alias, so the card still shows its
        // answer.
        projection.addAll(withStates ? Arrays.asList(FLASHCARD_STATE) : Collections.singletonList("flashcard_states.correct AS correct"));
        return query(context.getContentResolver(), ProductAssociations.CONTENT_URI_TYPE_FLASHCARDS, projection.toArray(new String[0]),
                "product_associations.category_id=?", new String[] {String.valueOf(categoryId)}, ASSOCIATION_ORDER,
                c -> BaseAsset.fromCursor(FlashcardAsset.class, c));
    }

    /** The flashcards of the category and its descendants (depth-first, association order), each once. */
    public static ArrayList<FlashcardAsset> loadFlashcardsForCategoryRecursive(ContentResolver cr, int categoryId) {
        // The root comes first, then its descendants depth-first. A card's rank is its category's
        // index in this list.
        ArrayList<Integer> categoryIds = new ArrayList<>(Collections.singletonList(categoryId));
        for (CategoryAsset category : descendantsOf(cr, CategoryAsset.class, categoryId)) {
            categoryIds.add(category.getId());
        }
        // queryIn sorts each chunk on its own, so the category order is restored below.
        ArrayList<FlashcardAsset> flashcards = queryIn(cr, ProductAssociations.CONTENT_URI_TYPE_FLASHCARDS, FLASHCARD,
                "product_associations.category_id", categoryIds, null, null, ASSOCIATION_ORDER,
                c -> BaseAsset.fromCursor(FlashcardAsset.class, c));
        HashMap<Integer, Integer> rank = new HashMap<>();
        // Walking backwards leaves each id with its first index.
        for (int i = categoryIds.size() - 1; i >= 0; i--) {
            rank.put(categoryIds.get(i), i);
        }
        // Collections.sort is stable, so association order is kept within one category.
        Collections.sort(flashcards, (a, b) -> Integer.compare(rank.get(a.getCategoryId()), rank.get(b.getCategoryId())));
        ArrayList<FlashcardAsset> distinct = new ArrayList<>();
        HashSet<Integer> seen = new HashSet<>();
        for (FlashcardAsset flashcard : flashcards) {
            // A card in several categories is kept once, under the first category in rank order.
            if (seen.add(flashcard.getId())) {
                distinct.add(flashcard);
            }
        }
        return distinct;
    }

    /** The flashcards linked to the mnemonic by asset_associations (either direction), in association order. */
    public static ArrayList<FlashcardAsset> loadFlashcardsForMnemonicId(ContentResolver cr, MnemonicAsset mnemonic) {
        String flashcard = ProductAssociations.ASSET_TYPE_FLASHCARD;
        String id = String.valueOf(mnemonic.getId());
        // The link may be stored either way round. The mapper takes the id on the flashcard side:
        // for a row whose a side is the flashcard, asset_a_id, otherwise asset_b_id.
        ArrayList<Integer> ids = query(cr, DatabaseContract.AssetAssociations.CONTENT_URI,
                new String[] {"asset_a_type", "asset_a_id", "asset_b_id"},
                "(asset_a_type=? AND asset_a_id=? AND asset_b_type=?) OR (asset_b_type=? AND asset_b_id=? AND asset_a_type=?)",
                new String[] {ASSET_TYPE_MNEMONIC, id, flashcard, ASSET_TYPE_MNEMONIC, id, flashcard},
                "position, id", c -> flashcard.equals(c.getString(0)) ? c.getInt(1) : c.getInt(2));
        // Cards come back in association order. Ids with no flashcard row are skipped.
        return flashcardsByIds(cr, ids);
    }

    /**
     * Flashcards of categories of the types whose question or an answer contains the query, each once,
     * with the category of its first association.
     */
    public static ArrayList<FlashcardAsset> searchFlashcards(ContentResolver cr, HashSet<Integer> categoryTypeIds, @Nullable String query,
                                                             HashSet<Integer> purchasedFlashcardIds) {
        if (categoryTypeIds == null || categoryTypeIds.isEmpty()) {
            return new ArrayList<>();
        }
        String selection = "category_type_id IN (" + placeholders(categoryTypeIds.size()) + ")";
        ArrayList<String> selectionArgs = new ArrayList<>(Arrays.asList(args(categoryTypeIds)));
        if (!TextUtils.isEmpty(query)) {
            // The arguments bind as the type ids, then the question pattern, then the answer
            // pattern.
            selection += " AND (flashcards.question LIKE ? ESCAPE '\\' OR EXISTS (SELECT 1 FROM answers"
                    + " WHERE answers.flashcard_id=flashcards.id AND answers.answer LIKE ? ESCAPE '\\'))";
            selectionArgs.add(likeSelection(query));
            selectionArgs.add(likeSelection(query));
        }
        ArrayList<FlashcardAsset> flashcards = new ArrayList<>();
        HashSet<Integer> seen = new HashSet<>();
        // Sorted by question, then id, so all rows of one card are adjacent and its first
        // association comes first.
        for (FlashcardAsset flashcard : query(cr, ProductAssociations.CONTENT_URI_TYPE_FLASHCARDS, FLASHCARD, selection,
                selectionArgs.toArray(new String[0]), "flashcards.question COLLATE NOCASE, flashcards.id, " + ASSOCIATION_ORDER,
                c -> BaseAsset.fromCursor(FlashcardAsset.class, c))) {
            // Later rows of a card, one per further association, are dropped.
            if (seen.add(flashcard.getId())) {
                // purchasedFlashcardIds must not be null.
                flashcard.setPurchased(purchasedFlashcardIds.contains(flashcard.getId()));
                flashcards.add(flashcard);
            }
        }
        return flashcards;
    }

    /** The user's state of the card in the category; an empty state (id 0, mobile_created_at 0) if none. */
    @NonNull
    public static FlashcardState loadFlashcardState(Context context, UserAsset user, int flashcardId, int categoryId) {
        FlashcardState state = queryFirst(context.getContentResolver(), forUser(FlashcardStates.CONTENT_URI, user), null,
                "flashcard_id=? AND category_id=?", new String[] {String.valueOf(flashcardId), String.valueOf(categoryId)},
                c -> BaseAsset.fromCursor(FlashcardState.class, c));
        // The empty state is not saved.
        return state != null ? state : new FlashcardState();
    }

    public static ArrayList<FlashcardState> loadFlashcardStates(ContentResolver cr, UserAsset user, boolean unsyncedOnly, boolean withLocalImageOnly) {
        ArrayList<String> selection = new ArrayList<>();
        if (unsyncedOnly) {
            selection.add("synced=0");
        }
        if (withLocalImageOnly) {
            // Excludes both NULL and empty image paths.
            selection.add("local_image_url IS NOT NULL AND local_image_url!=''");
        }
        return query(cr, forUser(FlashcardStates.CONTENT_URI, user), null, selection.isEmpty() ? null : TextUtils.join(" AND ", selection),
                null, "_id", c -> BaseAsset.fromCursor(FlashcardState.class, c));
    }

    /** The rows SyncUtils.deleteStates is about to delete (same user and timestamp) that have a local image. */
    public static ArrayList<FlashcardState> loadFlashcardStatesWithLocalImagesToReset(ContentResolver cr, @Nullable String userId, long resetTimestamp) {
        String selection = "local_image_url IS NOT NULL AND local_image_url!=''";
        String[] selectionArgs = null;
        // A timestamp of 0 or less sets no time limit, so every row with an image is returned.
        if (resetTimestamp > 0) {
            selection += " AND mobile_created_at<=?";
            selectionArgs = new String[] {String.valueOf(resetTimestamp)};
        }
        return query(cr, DatabaseContractHelper.addOverrideUserId(FlashcardStates.CONTENT_URI, userId), null, selection, selectionArgs,
                "_id", c -> BaseAsset.fromCursor(FlashcardState.class, c));
    }

    /**
     * Resets the active user's state of the card in its category (inserted when missing): resetAnswer
     * clears correct and time, resetStatus sets unanswered. Bookmark and drawing are kept.
     */
    public static void resetFlashcardState(Context context, FlashcardAsset flashcard, boolean resetAnswer, boolean resetStatus, long timestamp) {
        // With nothing to reset, no row is written.
        if (!resetAnswer && !resetStatus) {
            return;
        }
        FlashcardState state = new FlashcardState();
        state.setFlashcardId(flashcard.getId());
        state.setCategoryId(flashcard.getCategoryId());
        // The status on the object only matters for an insert: a new row starts unanswered even
        // when only the answer is reset.
        state.setFlashcardStatusId(FlashcardStatus.getInstance(context).unanswered);
        ContentValues changes = new ContentValues();
        if (resetAnswer) {
            // correct is cleared to NULL, not false.
            changes.putNull("correct");
            changes.put("time_in_seconds", 0);
        }
        if (resetStatus) {
            changes.put("flashcard_status_id", state.getFlashcardStatusId());
        }
        state.setMobileCreatedAt(timestamp);
        // Matched on card and category within the active user's rows. The update writes only the
        // reset columns plus synced and mobile_created_at.
        upsert(context.getContentResolver(), state, changes, "flashcard_id=? AND category_id=?",
                String.valueOf(flashcard.getId()), String.valueOf(flashcard.getCategoryId()));
    }

    // ---- quizzes, category states and user quizzes ----

    /** The quizzes of the type: its categories that hold flashcards, in listed order. */
    public static ArrayList<CategoryAsset> loadQuizzes(ContentResolver cr, @Nullable CategoryTypeAsset categoryType) {
        if (categoryType == null) {
            return new ArrayList<>();
        }
        // The flashcard asset type fills HOLDS_FLASHCARDS's placeholder, after the type id.
        return query(cr, Categories.CONTENT_URI, null, "category_type_id=? AND " + HOLDS_FLASHCARDS,
                new String[] {String.valueOf(categoryType.getId()), ProductAssociations.ASSET_TYPE_FLASHCARD}, CATEGORY_ORDER,
                c -> BaseAsset.fromCursor(CategoryAsset.class, c));
    }

    @Nullable
    public static CategoryState loadCategoryState(ContentResolver cr, int categoryId) {
        // Looked up through the category-id uri rather than a selection.
        return queryFirst(cr, CategoryStates.buildCategoryStateCategoryIdUri(String.valueOf(categoryId)), null, null, null,
                c -> BaseAsset.fromCursor(CategoryState.class, c));
    }

    public static ArrayList<CategoryState> loadCategoryStates(ContentResolver cr, UserAsset user, boolean unsyncedOnly) {
        return loadStates(cr, CategoryStates.CONTENT_URI, user, unsyncedOnly, CategoryState.class);
    }

    /** A blank (not started) unsynced state of the category for the active user; saved at once if {@code save}. */
    @NonNull
    public static CategoryState createCategoryState(Context context, int categoryId, boolean save) {
        CategoryState state = new CategoryState();
        state.setCategoryId(categoryId);
        state.setCategoryStatusId(CategoryStatus.getInstance(context).notStarted);
        // Now, so the blank state counts as the latest change.
        state.setMobileCreatedAt(System.currentTimeMillis());
        state.setSynced(false);
        if (save) {
            ContentValues changes = new ContentValues();
            changes.put("category_status_id", state.getCategoryStatusId());
            // An existing row gets number and longest streak zeroed. A missing row is inserted
            // from the object.
            changes.put("number", 0);
            changes.put("longest_streak", 0);
            upsert(context.getContentResolver(), state, changes, "category_id=?", String.valueOf(categoryId));
        }
        return state;
    }

    /** Not started, number 0 (the longest streak is kept), fresh and unsynced; saved if {@code save}. */
    public static void resetCategoryState(Context context, CategoryState state, boolean save) {
        state.setCategoryStatusId(CategoryStatus.getInstance(context).notStarted);
        // The longest streak is left as it is on the object and in the row.
        state.setNumber(0);
        state.setMobileCreatedAt(System.currentTimeMillis());
        state.setSynced(false);
        if (save) {
            ContentValues changes = new ContentValues();
            changes.put("category_status_id", state.getCategoryStatusId());
            changes.put("number", 0);
            // Only status and number are written, so a stored longest streak survives.
            upsert(context.getContentResolver(), state, changes, "category_id=?", String.valueOf(state.getCategoryId()));
        }
    }

    /** Sets the status, and the number and longest streak unless null, and saves the state fresh and unsynced. */
    public static void updateCategoryState(Context context, CategoryState state, int categoryStatusId, @Nullable Integer number,
                                           @Nullable Integer longestStreak) {
        ContentValues changes = new ContentValues();
        state.setCategoryStatusId(categoryStatusId);
        changes.put("category_status_id", categoryStatusId);
        // Null leaves the column untouched both on the object and in the row.
        if (number != null) {
            state.setNumber(number);
            changes.put("number", number);
        }
        if (longestStreak != null) {
            state.setLongestStreak(longestStreak);
            changes.put("longest_streak", longestStreak);
        }
        state.setMobileCreatedAt(System.currentTimeMillis());
        // upsert also marks the state unsynced.
        upsert(context.getContentResolver(), state, changes, "category_id=?", String.valueOf(state.getCategoryId()));
    }

    /** The active user's quizzes that are not deleted, in created order; withStates joins their category states. */
    public static ArrayList<UserQuizAsset> loadUserQuizzesWithStates(Context context, boolean withStates) {
        ContentResolver cr = context.getContentResolver();
        // Only rows with deleted=0 match, so a NULL deleted is left out here.
        ArrayList<UserQuizAsset> quizzes = query(cr, UserQuiz.CONTENT_URI, null, "deleted=0", null, "_id",
                c -> BaseAsset.fromCursor(UserQuizAsset.class, c));
        if (withStates) {
            ArrayList<Integer> categoryIds = new ArrayList<>();
            for (UserQuizAsset quiz : quizzes) {
                // The list is parallel to quizzes, so each quiz receives its own category's state.
                categoryIds.add(quiz.getCategoryId());
            }
            joinCategoryStates(cr, quizzes, categoryIds);
        }
        return quizzes;
    }

    /**
     * The active user's quiz by local id with its flashcards in flashcard_ids order, each under the quiz's
     * category id with its correct value (and its FlashcardState if withFlashcardStates). Null if missing.
     */
    @Nullable
    public static UserQuizAsset loadUserQuizWithFlashcards(Context context, int userQuizId, boolean withFlashcardStates) {
        ContentResolver cr = context.getContentResolver();
        // Looked up by local id. A deleted quiz reads as missing.
        UserQuizAsset quiz = queryFirst(cr, UserQuiz.buildUserQuizUri(String.valueOf(userQuizId)), null, "deleted=0", null,
                c -> BaseAsset.fromCursor(UserQuizAsset.class, c));
        if (quiz == null) {
            return null;
        }
        ArrayList<Integer> ids = new ArrayList<>();
        for (int id : quiz.getFlashcardIds()) {
            ids.add(id);
        }
        ArrayList<FlashcardAsset> flashcards = flashcardsByIds(cr, ids);
        HashMap<Integer, ArrayList<FlashcardAsset>> byId = new HashMap<>();
        for (FlashcardAsset flashcard : flashcards) {
            // Set to the quiz's category, whose states are read below.
            flashcard.setCategoryId(quiz.getCategoryId());
            putValue(byId, flashcard.getId(), flashcard);
        }
        String[] projection = withFlashcardStates
                ? new String[] {"flashcard_id", "_id AS flashcard_state_id", "flashcard_status_id", "correct", "time_in_seconds"}
                : new String[] {"flashcard_id", "correct"};
        // Reads every state of the quiz's category. Cards outside the quiz find no list and are
        // ignored by readInto.
        try (Cursor cursor = cr.query(FlashcardStates.CONTENT_URI, projection, "category_id=?",
                new String[] {String.valueOf(quiz.getCategoryId())}, null)) {
            while (cursor != null && cursor.moveToNext()) {
                // A card listed twice in the quiz is the same object twice, so it is filled twice.
                readInto(byId.get(cursor.getInt(0)), cursor);
            }
        }
        quiz.setFlashcardAssets(flashcards);
        return quiz;
    }

    /** The user's unsynced quizzes, deleted ones included. */
    public static ArrayList<UserQuizAsset> loadUnsyncedUserQuizzes(ContentResolver cr, UserAsset user) {
        // Deleted quizzes are included so their deletion can sync.
        return query(cr, forUser(UserQuiz.CONTENT_URI, user), null, "synced=0", null, "_id", c -> BaseAsset.fromCursor(UserQuizAsset.class, c));
    }

    public static ArrayList<UserQuizAsset> loadDeletedUserQuizzes(ContentResolver cr, UserAsset user) {
        return query(cr, forUser(UserQuiz.CONTENT_URI, user), null, "deleted=1", null, "_id", c -> BaseAsset.fromCursor(UserQuizAsset.class, c));
    }

    // ---- topics, groupings, case studies ----

    /** asset_a_context of the association that is a topic's main button. */
    private static final String CONTEXT_PRIMARY = "primary";
    /** The join columns an {@link AssetAssociable} reads from its association. */
    private static final String[] ASSOCIATION_COLUMNS = {"asset_association_asset_a_context", "asset_association_order", "asset_association_button_text"};
    /** Order of rows of a product-association view: the categories' order, then the association's. */
    private static final String VIEW_ORDER = "categories.position, product_associations.position, product_associations.id";

    /** The topic with the active user's topic state time, or null. */
    @Nullable
    public static TopicAsset loadTopicAsset(Context context, int topicId) {
        return topic(context.getContentResolver(), topicId);
    }

    /** The target of the topic's first association in the "primary" context, or null. */
    @Nullable
    public static AssetAssociable loadTopicAssetAssociationsPrimary(Context context, int topicId) {
        ArrayList<AssetAssociable> associables = topicAssociables(context, topicId, true);
        return associables.isEmpty() ? null : associables.get(0);
    }

    /** The targets of the topic's other associations, in order. */
    public static ArrayList<AssetAssociable> loadTopicAssetAssociationsContent(Context context, int topicId) {
        return topicAssociables(context, topicId, false);
    }

    /** The direct children of the topic, in order. */
    public static ArrayList<TopicAsset> loadTopicAssetSubtopics(Context context, int topicId) {
        // Only direct children, by parent_id.
        return topicRows(context.getContentResolver(), "parent_id=?", new String[] {String.valueOf(topicId)}, "position, id");
    }

    /** The topics of the category, purchased when the category is. */
    public static ArrayList<TopicAsset> loadTopicsForCategoryId(Context context, int categoryId, PurchaseOrderHelper.Data data) {
        // data.purchasedCategoryIds must not be null.
        return categoryTopics(context.getContentResolver(), "category_id=?", new String[] {String.valueOf(categoryId)}, data.purchasedCategoryIds);
    }

    /** The topics of every category of the type, each once, purchased when its category is. */
    public static ArrayList<TopicAsset> loadTopicsForCategoryTypeId(Context context, int categoryTypeId, PurchaseOrderHelper.Data data) {
        return categoryTopics(context.getContentResolver(), "category_type_id=?", new String[] {String.valueOf(categoryTypeId)}, data.purchasedCategoryIds);
    }

    /** The local topics of the online results, best rank first. */
    public static ArrayList<TopicAsset> loadTopicsWithOrder(ContentResolver cr, @Nullable SparseIntArray idToRank, HashSet<Integer> purchasedTopicIds) {
        // ranked() orders the ids best first, and byIds keeps that order and skips ids not stored
        // locally.
        ArrayList<TopicAsset> topics = joinTopics(cr, byIds(cr, DatabaseContract.Topics.CONTENT_URI, TopicAsset.class, ranked(idToRank), null));
        for (TopicAsset topic : topics) {
            topic.setPurchased(purchasedTopicIds.contains(topic.getId()));
        }
        return topics;
    }

    /**
     * Topics whose title matches the query, associated with a category of the types (null: any type; empty: none)
     * and, unless categoryId is 0, with that category.
     */
    public static ArrayList<TopicAsset> searchTopics(ContentResolver cr, @Nullable String query, @Nullable HashSet<Integer> categoryTypeIds, int categoryId,
                                                     HashSet<Integer> purchasedTopicIds) {
        // An empty type set matches nothing, while null adds no type clause.
        if (categoryTypeIds != null && categoryTypeIds.isEmpty()) {
            return new ArrayList<>();
        }
        ArrayList<String> clauses = new ArrayList<>();
        ArrayList<String> values = new ArrayList<>();
        if (categoryTypeIds != null) {
            clauses.add("category_type_id IN (" + placeholders(categoryTypeIds.size()) + ")");
            values.addAll(Arrays.asList(args(categoryTypeIds)));
        }
        if (categoryId != 0) {
            clauses.add("category_id=?");
            values.add(String.valueOf(categoryId));
        }
        if (!TextUtils.isEmpty(query)) {
            clauses.add("topics.title LIKE ? ESCAPE '\\'");
            values.add(likeSelection(query));
        }
        ArrayList<TopicAsset> topics = distinctById(cr, DatabaseContract.ProductAssociations.CONTENT_URI_TYPE_TOPICS,
                projection("topics", TopicAsset.class, "category_id"), clauses.isEmpty() ? null : TextUtils.join(" AND ", clauses),
                values.toArray(new String[0]), "topics.title COLLATE NOCASE, " + VIEW_ORDER, TopicAsset.class);
        for (TopicAsset topic : topics) {
            topic.setPurchased(purchasedTopicIds.contains(topic.getId()));
        }
        // Fills the state time and any missing category.
        return joinTopics(cr, topics);
    }

    /**
     * The topic of the tree under rootTopicId (the root included) that the active user viewed last, or null. It is
     * returned in the primary context: a case study resumes at it through its start topic's primary button.
     */
    @Nullable
    public static TopicAsset loadLastViewedTopicInTree(Context context, int rootTopicId) {
        TopicAsset last = null;
        // "%7%" also matches paths holding 17 or 70. Those are dropped by the in-tree check below.
        for (TopicAsset topic : topicRows(context.getContentResolver(), "id=? OR path LIKE ?",
                new String[] {String.valueOf(rootTopicId), "%" + rootTopicId + "%"}, null)) {
            boolean inTree = topic.getId() == rootTopicId || TopicAsset.getPathAsList(topic.getPath()).contains(rootTopicId);
            // A time of 0 means the topic was never viewed.
            if (inTree && topic.getTopicStateMobileCreatedAt() > 0
                    && (last == null || topic.getTopicStateMobileCreatedAt() > last.getTopicStateMobileCreatedAt())) {
                last = topic;
            }
        }
        // Sets the asset_a_context join field to "primary" on the returned topic.
        return last != null ? joinRows(last, new String[] {"asset_association_asset_a_context"}, CONTEXT_PRIMARY) : null;
    }

    /** The topics associated with the grouping, in the grouping's order. */
    public static ArrayList<TopicAsset> loadTopicsForGroupingId(Context context, int groupingId) {
        ArrayList<TopicAsset> topics = new ArrayList<>();
        for (ContentValues association : associations(context.getContentResolver(), "Grouping", groupingId)) {
            // Only Topic or V3Topic targets count. A topic not stored locally is skipped.
            if (isType(association.getAsString("asset_b_type"), "Topic")) {
                TopicAsset topic = loadTopicAsset(context, intColumn(association, "asset_b_id"));
                if (topic != null) {
                    topics.add(associated(topic, association));
                }
            }
        }
        return topics;
    }

    @Nullable
    public static GroupingAsset loadGrouping(Context context, int groupingId) {
        return queryFirst(context.getContentResolver(), DatabaseContract.Groupings.CONTENT_URI, null, "id=?", new String[] {String.valueOf(groupingId)},
                c -> BaseAsset.fromCursor(GroupingAsset.class, c));
    }

    /** The groupings of the categories of type resourceId, in the categories' order. */
    public static ArrayList<GroupingAsset> loadInteractiveCaseStudies(Context context, int resourceId) {
        ContentResolver cr = context.getContentResolver();
        // Category order is position, then id.
        ArrayList<Integer> categoryIds = query(cr, DatabaseContract.Categories.CONTENT_URI, new String[] {"id"}, "category_type_id=?",
                new String[] {String.valueOf(resourceId)}, "position, id", c -> c.getInt(0));
        if (categoryIds.isEmpty()) {
            return new ArrayList<>();
        }
        // Groupings are read in id order and then reordered by category.
        ArrayList<GroupingAsset> groupings = query(cr, DatabaseContract.Groupings.CONTENT_URI, null, "category_id IN (" + placeholders(categoryIds.size()) + ")",
                args(categoryIds), "id", c -> BaseAsset.fromCursor(GroupingAsset.class, c));
        // The sort is stable, so groupings of one category stay in id order.
        groupings.sort(Comparator.comparingInt(grouping -> categoryIds.indexOf(grouping.getCategoryId())));
        return groupings;
    }

    // ---- mnemonics ----

    public static ArrayList<MnemonicAsset> loadMnemonics(ContentResolver cr, String categoryId) {
        // Sorted by number, then title regardless of case.
        return query(cr, DatabaseContract.CategoriesMnemonics.CONTENT_URI, MnemonicAsset.PROJECTION_FTS, "category_id=?", new String[] {categoryId},
                "mnemonics.number, mnemonics.title COLLATE NOCASE", c -> BaseAsset.fromCursor(MnemonicAsset.class, c));
    }

    /** Mnemonics of categories of the types whose title or content matches the query. */
    public static ArrayList<MnemonicAsset> searchMnemonics(ContentResolver cr, HashSet<Integer> categoryTypeIds, @Nullable String query, HashSet<Integer> purchasedMnemonicIds) {
        // categoryTypeIds must not be null.
        if (categoryTypeIds.isEmpty()) {
            return new ArrayList<>();
        }
        ArrayList<String> values = new ArrayList<>(Arrays.asList(args(categoryTypeIds)));
        String selection = "category_type_id IN (" + placeholders(categoryTypeIds.size()) + ")";
        if (!TextUtils.isEmpty(query)) {
            // Each pattern is bound twice, once for title and once for content.
            selection += " AND (mnemonics.title LIKE ? ESCAPE '\\' OR mnemonics.content LIKE ? ESCAPE '\\')";
            values.add(likeSelection(query));
            values.add(likeSelection(query));
        }
        // A mnemonic in several categories is kept once, in its first row's position.
        ArrayList<MnemonicAsset> mnemonics = distinctById(cr, DatabaseContract.CategoriesMnemonics.CONTENT_URI, MnemonicAsset.PROJECTION_FTS, selection,
                values.toArray(new String[0]), "mnemonics.number, mnemonics.title COLLATE NOCASE", MnemonicAsset.class);
        for (MnemonicAsset mnemonic : mnemonics) {
            mnemonic.setPurchased(purchasedMnemonicIds.contains(mnemonic.getId()));
        }
        return mnemonics;
    }

    // ---- attachments and images ----

    public static ArrayList<ImageAsset> loadImages(ContentResolver cr) {
        return query(cr, DatabaseContract.Images.CONTENT_URI, null, null, null, "id", c -> BaseAsset.fromCursor(ImageAsset.class, c));
    }

    public static ArrayList<ImageAsset> loadImages(ContentResolver cr, int flashcardId) {
        return query(cr, DatabaseContract.Images.CONTENT_URI, null, "flashcard_id=?", new String[] {String.valueOf(flashcardId)}, "id",
                c -> BaseAsset.fromCursor(ImageAsset.class, c));
    }

    public static ArrayList<AttachmentAsset> loadAttachments(ContentResolver cr) {
        return query(cr, DatabaseContract.Attachments.CONTENT_URI, null, null, null, "id", c -> BaseAsset.fromCursor(AttachmentAsset.class, c));
    }

    /** The attachment, or null (also for id 0). */
    @Nullable
    public static AttachmentAsset loadAttachment(ContentResolver cr, int id) {
        // Id 0 means no attachment, so no query runs.
        if (id == 0) {
            return null;
        }
        return queryFirst(cr, DatabaseContract.Attachments.CONTENT_URI, null, "id=?", new String[] {String.valueOf(id)},
                c -> BaseAsset.fromCursor(AttachmentAsset.class, c));
    }

    /** The attachments of the categories of the type, each once, in category then association order. */
    public static ArrayList<AttachmentAsset> loadAttachmentsForCategoryTypeId(Context context, int categoryTypeId) {
        // The single type id binds to the one placeholder.
        return categoryAttachments(context.getContentResolver(), "category_type_id=?", Collections.singletonList(categoryTypeId), VIEW_ORDER);
    }

    /** The attachments of supported media types of the categories, each once. */
    public static ArrayList<AttachmentAsset> loadSupportedAttachmentsForCategories(Context context, @Nullable int[] categoryIds) {
        // No categories means no query, which also avoids an empty IN list.
        if (categoryIds == null || categoryIds.length == 0) {
            return new ArrayList<>();
        }
        ArrayList<Integer> ids = new ArrayList<>();
        for (int categoryId : categoryIds) {
            ids.add(categoryId);
        }
        return categoryAttachments(context.getContentResolver(), "category_id IN (" + placeholders(ids.size()) + ") AND "
                + MediaHelper.getCategoriesSupportedAttachmentsQuerySelection(), ids, VIEW_ORDER);
    }

    /**
     * Attachments of supported media types of categories of the types whose name matches the query.
     */
    public static ArrayList<AttachmentAsset> searchAttachments(Context context, HashSet<Integer> categoryTypeIds, @Nullable String query,
                                                               HashSet<Integer> purchasedAttachmentIds) {
        if (categoryTypeIds.isEmpty()) {
            return new ArrayList<>();
        }
        // Raw ids. categoryAttachments turns them into strings.
        ArrayList<Object> values = new ArrayList<>(categoryTypeIds);
        String selection = "category_type_id IN (" + placeholders(categoryTypeIds.size()) + ") AND " + MediaHelper.getCategoriesSupportedAttachmentsQuerySelection();
        if (!TextUtils.isEmpty(query)) {
            selection += " AND attachments.name LIKE ? ESCAPE '\\'";
            values.add(likeSelection(query));
        }
        // Sorted by name, then category and association order. An attachment in several categories
        // keeps its first row.
        ArrayList<AttachmentAsset> attachments = categoryAttachments(context.getContentResolver(), selection, values, "attachments.name COLLATE NOCASE, " + VIEW_ORDER);
        for (AttachmentAsset attachment : attachments) {
            attachment.setPurchased(purchasedAttachmentIds.contains(attachment.getId()));
        }
        return attachments;
    }

    /** The user's attachment states (only the unsynced ones when asked). */
    public static ArrayList<AttachmentState> loadAttachmentStates(ContentResolver cr, UserAsset user, boolean unsyncedOnly) {
        return loadStates(cr, DatabaseContract.AttachmentStates.CONTENT_URI, user, unsyncedOnly, AttachmentState.class);
    }

    // ---- learning modules ----

    /** The module with its sections and their associations, each with the active user's state and its topic or attachment. */
    @Nullable
    public static LearningModuleAsset loadLearningModuleAsset(ContentResolver cr, int id) {
        LearningModuleAsset module = queryFirst(cr, DatabaseContract.LearningModules.CONTENT_URI, null, "id=?", new String[] {String.valueOf(id)},
                c -> BaseAsset.fromCursor(LearningModuleAsset.class, c));
        if (module == null) {
            return null;
        }
        HashMap<Integer, String> states = new HashMap<>();
        // Sorted by timestamp, so the latest state of an association overwrites earlier ones in
        // the map.
        for (String[] row : query(cr, DatabaseContract.AssetAssociationStates.CONTENT_URI, new String[] {"asset_association_id", "state"}, null, null,
                "timestamp, _id", c -> new String[] {c.getString(0), c.getString(1)})) {
            states.put(Integer.valueOf(row[0]), row[1]);
        }
        ArrayList<ModuleSectionAsset> sections = query(cr, DatabaseContract.ModuleSections.CONTENT_URI, null, "learning_module_id=?",
                new String[] {String.valueOf(id)}, "position, id", c -> BaseAsset.fromCursor(ModuleSectionAsset.class, c));
        for (ModuleSectionAsset section : sections) {
            // Only the top level expands groupings. The nested call passes false, so a grouping
            // inside a grouping stays a plain association.
            section.setSectionAssets(moduleAssociations(cr, "ModuleSection", section.getId(), states, true));
        }
        module.setModuleSectionAssets(sections);
        return module;
    }

    /** The modules of the given categories, or else of the categories of the type, each once. */
    public static ArrayList<LearningModuleAsset> loadLearningModuleAssets(ContentResolver cr, int categoryTypeId, @Nullable int[] categoryIds) {
        String selection = "category_type_id=?";
        ArrayList<Integer> values = new ArrayList<>(Collections.singletonList(categoryTypeId));
        // Given category ids replace the type clause rather than narrowing it.
        if (categoryIds != null && categoryIds.length > 0) {
            selection = "category_id IN (" + placeholders(categoryIds.length) + ")";
            values.clear();
            for (int categoryId : categoryIds) {
                values.add(categoryId);
            }
        }
        return distinctById(cr, DatabaseContract.ProductAssociations.CONTENT_URI_TYPE_LEARNING_MODULES,
                projection("learning_modules", LearningModuleAsset.class), selection, args(values), VIEW_ORDER, LearningModuleAsset.class);
    }

    // ---- monographs, bookmarks, highlights, notes ----

    /** Monographs whose title or drug names match the query. */
    public static ArrayList<MonographAsset> searchMonographs(ContentResolver cr, @Nullable String query, HashSet<Integer> purchasedMonographIds) {
        return searchMonographsDrugNames(cr, query, 0, purchasedMonographIds);
    }

    /** Monographs of the category (0: all) whose title, brand or generic names match the query (null: all). */
    public static ArrayList<MonographAsset> searchMonographsDrugNames(ContentResolver cr, @Nullable String query, int categoryId, HashSet<Integer> purchased) {
        ArrayList<String> clauses = new ArrayList<>();
        ArrayList<String> values = new ArrayList<>();
        if (categoryId != 0) {
            clauses.add("category_id=?");
            values.add(String.valueOf(categoryId));
        }
        if (!TextUtils.isEmpty(query)) {
            clauses.add("(title LIKE ? ESCAPE '\\' OR brand_names LIKE ? ESCAPE '\\' OR generic_names LIKE ? ESCAPE '\\')");
            // One copy for each of the three placeholders.
            values.addAll(Collections.nCopies(3, likeSelection(query)));
        }
        ArrayList<MonographAsset> monographs = query(cr, DatabaseContract.Monographs.CONTENT_URI, null, clauses.isEmpty() ? null : TextUtils.join(" AND ", clauses),
                values.toArray(new String[0]), "title COLLATE NOCASE, id", c -> BaseAsset.fromCursor(MonographAsset.class, c));
        for (MonographAsset monograph : monographs) {
            monograph.setPurchased(purchased.contains(monograph.getId()));
        }
        return monographs;
    }

    /** The local monographs of the online results, best rank first. */
    public static ArrayList<MonographAsset> loadMonographsWithOrder(ContentResolver cr, @Nullable SparseIntArray idToRank, HashSet<Integer> purchased) {
        ArrayList<MonographAsset> monographs = byIds(cr, DatabaseContract.Monographs.CONTENT_URI, MonographAsset.class, ranked(idToRank), null);
        for (MonographAsset monograph : monographs) {
            monograph.setPurchased(purchased.contains(monograph.getId()));
        }
        return monographs;
    }

    /** The active user's bookmarked monographs (title filtered by the query), newest bookmark first. */
    public static ArrayList<MonographAsset> loadBookmarkedTypesMonograph(Context context, @Nullable String query, HashSet<Integer> purchased) {
        ContentResolver cr = context.getContentResolver();
        // The ids arrive newest bookmark first, and byIds keeps that order. With no query the
        // selection is null and its null argument is not used.
        ArrayList<MonographAsset> monographs = byIds(cr, DatabaseContract.Monographs.CONTENT_URI, MonographAsset.class, bookmarkedIds(cr, "Monograph"),
                TextUtils.isEmpty(query) ? null : "title LIKE ? ESCAPE '\\'", TextUtils.isEmpty(query) ? null : likeSelection(query));
        for (MonographAsset monograph : monographs) {
            monograph.setPurchased(purchased.contains(monograph.getId()));
        }
        return monographs;
    }

    /** The active user's bookmarked topics (title filtered by the query), newest bookmark first. */
    public static ArrayList<TopicAsset> loadBookmarkedTypesTopic(Context context, @Nullable String query, HashSet<Integer> purchased) {
        ContentResolver cr = context.getContentResolver();
        ArrayList<TopicAsset> topics = joinTopics(cr, byIds(cr, DatabaseContract.Topics.CONTENT_URI, TopicAsset.class, bookmarkedIds(cr, "Topic"),
                TextUtils.isEmpty(query) ? null : "title LIKE ? ESCAPE '\\'", TextUtils.isEmpty(query) ? null : likeSelection(query)));
        for (TopicAsset topic : topics) {
            topic.setPurchased(purchased.contains(topic.getId()));
        }
        return topics;
    }

    /** The user's bookmarks, deleted ones included (only the unsynced ones when asked). */
    public static ArrayList<BookmarkState> loadBookmarkStates(ContentResolver cr, UserAsset user, boolean unsyncedOnly) {
        return loadStates(cr, DatabaseContract.Bookmarks.CONTENT_URI, user, unsyncedOnly, BookmarkState.class);
    }

    /** The user's topic states (only the unsynced ones when asked). */
    public static ArrayList<TopicState> loadTopicStates(ContentResolver cr, UserAsset user, boolean unsyncedOnly) {
        return loadStates(cr, DatabaseContract.TopicStates.CONTENT_URI, user, unsyncedOnly, TopicState.class);
    }

    /** The user's asset association states (only the unsynced ones when asked). */
    public static ArrayList<AssetAssociationState> loadAssetAssociationStates(ContentResolver cr, UserAsset user, boolean unsyncedOnly) {
        return loadStates(cr, DatabaseContract.AssetAssociationStates.CONTENT_URI, user, unsyncedOnly, AssetAssociationState.class);
    }

    /** The user's rows of a state table, ordered by local id (only the unsynced ones when asked). */
    private static <T extends BaseState> ArrayList<T> loadStates(ContentResolver cr, Uri uri, UserAsset user, boolean unsyncedOnly, Class<T> cls) {
        return query(cr, forUser(uri, user), null, unsyncedOnly ? "synced=0" : null, null, "_id", c -> BaseAsset.fromCursor(cls, c));
    }

    /** The user's highlights, deleted ones included (only the unsynced ones when asked). */
    public static ArrayList<HighlightState> loadHighlightStates(ContentResolver cr, UserAsset user, boolean unsyncedOnly) {
        return loadStates(cr, DatabaseContract.Highlights.CONTENT_URI, user, unsyncedOnly, HighlightState.class);
    }

    /** The user's notes, deleted ones included (only the unsynced ones when asked). */
    public static ArrayList<NoteState> loadNoteStates(ContentResolver cr, UserAsset user, boolean unsyncedOnly) {
        return loadStates(cr, DatabaseContract.Notes.CONTENT_URI, user, unsyncedOnly, NoteState.class);
    }

    // ---- certifications ----

    /**
     * The active user's certifications, each with its certification (those whose certification is not stored are
     * left out). The app passes false for both flags; a sync removes deleted rows, so {@code withDeleted} has none
     * to add, and no row stores an expiry for {@code withExpired} to select on.
     */
    public static ArrayList<UserCertificationAsset> loadUserCertifications(Context context, boolean withDeleted, boolean withExpired) {
        ContentResolver cr = context.getContentResolver();
        ArrayList<UserCertificationAsset> userCertifications = new ArrayList<>();
        for (UserCertificationAsset userCertification : query(cr, DatabaseContract.UserCertifications.CONTENT_URI, null, null, null, "id",
                c -> BaseAsset.fromCursor(UserCertificationAsset.class, c))) {
            // Each certification is looked up on its own. One not stored drops the user
            // certification from the list.
            CertificationAsset certification = loadCertification(cr, userCertification.getCertificationId());
            if (certification != null) {
                userCertification.setCertificationAsset(certification);
                userCertifications.add(userCertification);
            }
        }
        return userCertifications;
    }

    @Nullable
    public static CertificationAsset loadCertification(ContentResolver cr, int certificationId) {
        return queryFirst(cr, DatabaseContract.Certifications.CONTENT_URI, null, "id=?", new String[] {String.valueOf(certificationId)},
                c -> BaseAsset.fromCursor(CertificationAsset.class, c));
    }

    /** The delivered question (flashcard id) as stored in the user's user certification, or null. */
    @Nullable
    public static CertificationFlashcardAsset loadCertificationFlashcard(Context context, UserAsset user, int userCertificationId, int certificationFlashcardId) {
        UserCertificationAsset userCertification = queryFirst(context.getContentResolver(), forUser(DatabaseContract.UserCertifications.CONTENT_URI, user),
                null, "id=?", new String[] {String.valueOf(userCertificationId)}, c -> BaseAsset.fromCursor(UserCertificationAsset.class, c));
        if (userCertification != null && userCertification.getQuestionsDelivered() != null) {
            // Null entries in the delivered list are skipped.
            for (CertificationFlashcardAsset question : userCertification.getQuestionsDelivered()) {
                if (question != null && question.getId() == certificationFlashcardId) {
                    return question;
                }
            }
        }
        return null;
    }

    // ---- dashboard decks and cards ----

    /** The first widget of the app's dashboard, or null. */
    @Nullable
    public static DashboardWidgetAsset loadDashboardWidget(Context context) {
        // The first widget by position, then id.
        ArrayList<DashboardWidgetAsset> widgets = query(context.getContentResolver(), DatabaseContract.DashboardWidgets.CONTENT_URI, null, null, null,
                "position, id", c -> BaseAsset.fromCursor(DashboardWidgetAsset.class, c));
        return widgets.isEmpty() ? null : widgets.get(0);
    }

    /** The widget's decks in the widget's order. */
    public static ArrayList<DeckAsset> loadDashboardWidgetsDecks(Context context, int dashboardWidgetId) {
        ContentResolver cr = context.getContentResolver();
        // Deck ids are in widget order. byIds keeps that order and drops decks not stored.
        ArrayList<Integer> deckIds = query(cr, DatabaseContract.DashboardWidgetsDecks.CONTENT_URI, new String[] {"deck_id"}, "dashboard_widget_id=?",
                new String[] {String.valueOf(dashboardWidgetId)}, "position, id", c -> c.getInt(0));
        return byIds(cr, DatabaseContract.Decks.CONTENT_URI, DeckAsset.class, deckIds, null);
    }

    public static ArrayList<CardAsset> loadCardAssets(Context context, int deckId) {
        // Sorted by position, then id.
        return query(context.getContentResolver(), DatabaseContract.Cards.CONTENT_URI, null, "deck_id=?", new String[] {String.valueOf(deckId)},
                "position, id", c -> BaseAsset.fromCursor(CardAsset.class, c));
    }

    // ---- private helpers ----

    /** Runs the query once per chunk of ids with {@code column IN (ids)} and the optional selection. */
    private static <T> ArrayList<T> queryIn(ContentResolver cr, Uri uri, @Nullable String[] projection, String column, Collection<Integer> ids,
                                               @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder,
                                               Function<Cursor, T> mapper) {
        ArrayList<T> list = new ArrayList<>();
        ArrayList<Integer> all = new ArrayList<>(ids);
        // 1203 ids run as chunks of 500, 500 and 203. The sort order applies within each chunk
        // only, not across the whole result.
        for (int from = 0; from < all.size(); from += CHUNK) {
            List<Integer> chunk = all.subList(from, Math.min(all.size(), from + CHUNK));
            // Each chunk's id arguments come first, matching "column IN (...)", then the
            // selection's own.
            ArrayList<String> chunkArgs = new ArrayList<>(Arrays.asList(args(chunk)));
            if (selectionArgs != null) {
                chunkArgs.addAll(Arrays.asList(selectionArgs));
            }
            list.addAll(query(cr, uri, projection, column + " IN (" + placeholders(chunk.size()) + ")" + (selection != null ? " AND (" + selection + ")" : ""),
                    chunkArgs.toArray(new String[0]), sortOrder, mapper));
        }
        return list;
    }

    /** The descendants of the category (not itself), depth-first in listed order; one query per level. */
    private static <T extends CategoryAsset> ArrayList<T> descendantsOf(ContentResolver cr, Class<T> cls, int rootId) {
        HashMap<Integer, ArrayList<T>> children = new HashMap<>();
        // The root starts as seen, so a child pointing back to it or any repeated id is not added
        // twice, and the loop ends even if parent links form a cycle.
        HashSet<Integer> seen = new HashSet<>(Collections.singleton(rootId));
        ArrayList<Integer> level = new ArrayList<>(seen);
        while (!level.isEmpty()) {
            ArrayList<Integer> next = new ArrayList<>();
            // One chunked query per level, children of all the level's parents at once.
            for (T category : queryIn(cr, Categories.CONTENT_URI, null, "parent_category_id", level, null, null, CATEGORY_ORDER,
                    c -> BaseAsset.fromCursor(cls, c))) {
                if (seen.add(category.getId())) {
                    // Children are grouped under their parent in CATEGORY_ORDER within a chunk.
                    putValue(children, category.getParentCategoryId(), category);
                    next.add(category.getId());
                }
            }
            level = next;
        }
        ArrayList<T> result = new ArrayList<>();
        // Depth-first from the root. The root itself is not added.
        addDepthFirst(children, rootId, result);
        return result;
    }

    private static <T extends CategoryAsset> void addDepthFirst(HashMap<Integer, ArrayList<T>> children, int parentId, ArrayList<T> result) {
        // A category with no children has no list and adds nothing.
        ArrayList<T> list = children.get(parentId);
        if (list != null) {
            for (T child : list) {
                result.add(child);
                addDepthFirst(children, child.getId(), result);
            }
        }
    }

    /** Ids of the categories that hold monographs, and of all their ancestors. */
    private static HashSet<Integer> monographCategoryIds(ContentResolver cr) {
        HashMap<Integer, Integer> parents = new HashMap<>();
        for (int[] row : query(cr, Categories.CONTENT_URI, new String[] {"id", "parent_category_id"}, null, null, null,
                c -> new int[] {c.getInt(0), c.getInt(1)})) {
            // The parent of each category. Top-level categories map to 0 when stored as 0.
            parents.put(row[0], row[1]);
        }
        HashSet<Integer> ids = new HashSet<>();
        for (Integer id : query(cr, DatabaseContract.Monographs.CONTENT_URI, new String[] {"DISTINCT category_id"}, null, null, null,
                c -> c.getInt(0))) {
            // Walks up from each monograph category. It stops at 0, at an unknown parent, or at an
            // id already added, whose ancestors are then already in. For a monograph in 12 with
            // parents 12→4→0, it adds 12 and 4.
            while (id != null && id != 0 && ids.add(id)) {
                id = parents.get(id);
            }
        }
        return ids;
    }

    private static void flagPurchased(ArrayList<CategoryInfo> categories, @Nullable HashSet<Integer> purchasedCategoryIds) {
        // A null set leaves every flag as loaded.
        if (purchasedCategoryIds != null) {
            for (CategoryInfo category : categories) {
                category.setPurchased(purchasedCategoryIds.contains(category.getId()));
            }
        }
    }

    /**
     * Reads the active user's category state of each asset's category into the asset's category_state_*
     * join fields. categoryIds are the assets' category ids (null: the assets' own ids).
     */
    private static void joinCategoryStates(ContentResolver cr, List<? extends BaseAsset> assets, @Nullable List<Integer> categoryIds) {
        HashMap<Integer, ArrayList<BaseAsset>> byCategory = new HashMap<>();
        for (int i = 0; i < assets.size(); i++) {
            // Assets may share a category, and each of them receives its state.
            putValue(byCategory, categoryIds != null ? categoryIds.get(i) : assets.get(i).getId(), assets.get(i));
        }
        if (byCategory.isEmpty()) {
            return;
        }
        // One query for a short list; otherwise all of the user's states (no size limit on the IN list).
        boolean filter = byCategory.size() <= CHUNK;
        // Column 0 of CATEGORY_STATE_JOIN is the category id used as the key below.
        try (Cursor cursor = cr.query(CategoryStates.CONTENT_URI, CATEGORY_STATE_JOIN,
                filter ? "category_id IN (" + placeholders(byCategory.size()) + ")" : null,
                filter ? args(byCategory.keySet()) : null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                readInto(byCategory.get(cursor.getInt(0)), cursor);
            }
        }
    }

    /** The flashcards of the ids, in the ids' order (missing ones skipped). */
    private static ArrayList<FlashcardAsset> flashcardsByIds(ContentResolver cr, List<Integer> ids) {
        HashMap<Integer, FlashcardAsset> byId = new HashMap<>();
        // The LinkedHashSet queries each id once.
        for (FlashcardAsset flashcard : queryIn(cr, DatabaseContract.Flashcards.CONTENT_URI, null, "id", new LinkedHashSet<>(ids),
                null, null, null, c -> BaseAsset.fromCursor(FlashcardAsset.class, c))) {
            byId.put(flashcard.getId(), flashcard);
        }
        ArrayList<FlashcardAsset> flashcards = new ArrayList<>();
        // Walks the original ids, so order is kept. An id listed twice yields the same object
        // twice.
        for (Integer id : ids) {
            if (byId.containsKey(id)) {
                flashcards.add(byId.get(id));
            }
        }
        return flashcards;
    }

    /** Fills each asset's fields from the columns of the cursor's current row. */
    private static void readInto(@Nullable List<? extends BaseAsset> assets, Cursor cursor) {
        // A null list, for a row no asset wants, is ignored.
        if (assets != null) {
            for (BaseAsset asset : assets) {
                asset.readFrom(cursor);
            }
        }
    }

    private static <T> void putValue(HashMap<Integer, ArrayList<T>> map, int key, T value) {
        // Creates the bucket for a new key on first use.
        ArrayList<T> list = map.get(key);
        if (list == null) {
            list = new ArrayList<>();
            map.put(key, list);
        }
        list.add(value);
    }

    /**
     * Writes the changes plus synced=0 and the state's mobile_created_at to the active user's row of the
     * selection, or inserts the whole state when there is none (its local id is then set).
     */
    private static void upsert(ContentResolver cr, BaseState state, ContentValues changes, String selection, String... selectionArgs) {
        // The object is marked unsynced too, so an insert below writes synced=0.
        state.setSynced(false);
        ContentValues values = new ContentValues(changes);
        values.put("synced", 0);
        values.put("mobile_created_at", state.getMobileCreatedAt());
        // The update runs first. Only when it matches no row is the whole state inserted, with the
        // object's current values for every column.
        if (cr.update(state.getDatabaseUri(), values, selection, selectionArgs) == 0) {
            Uri uri = cr.insert(state.getDatabaseUri(), state.getContentValues());
            if (uri != null) {
                // The local id from the inserted row's uri.
                state.setId((int) ContentUris.parseId(uri));
            }
        }
    }

    /** A LIKE pattern matching the text anywhere (with ESCAPE '\'). */
    private static String likeSelection(String text) {
        // The backslash must be escaped first, or the escapes added for % and _ would be doubled.
        // "50%_a" becomes "%50\%\_a%".
        return "%" + text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
    }

    /** True if an asset type names the model, with or without the "V3" prefix (e.g. "V3Topic" or "Topic"). */
    private static boolean isType(@Nullable String type, String name) {
        // Case-insensitive. A null type never matches.
        return name.equalsIgnoreCase(type) || ("V3" + name).equalsIgnoreCase(type);
    }

    private static int intColumn(ContentValues values, String key) {
        Integer value = values.getAsInteger(key);
        return value != null ? value : 0;
    }

    /** Fills join (transient) fields of the asset from the given column values. */
    private static <T extends BaseAsset> T joinRows(T asset, String[] columns, Object... values) {
        // A one-row cursor, moved to its row before readFrom. values must match columns in count
        // and order.
        try (MatrixCursor cursor = new MatrixCursor(columns, 1)) {
            cursor.addRow(values);
            cursor.moveToFirst();
            asset.readFrom(cursor);
        }
        return asset;
    }

    /** Fills fields of the asset from the values (column -> value). */
    private static <T extends BaseAsset> T joinRows(T asset, ContentValues values) {
        // Columns and values are taken from the same key iteration, so they line up.
        ArrayList<String> columns = new ArrayList<>(values.keySet());
        Object[] row = new Object[columns.size()];
        for (int i = 0; i < row.length; i++) {
            row[i] = values.get(columns.get(i));
        }
        return joinRows(asset, columns.toArray(new String[0]), row);
    }

    /** The asset with the context, order and button text of the association that points at it. */
    private static <T extends BaseAsset> T associated(T asset, ContentValues association) {
        // The association's position is read into the asset as asset_association_order. A missing
        // position gives 0.
        return joinRows(asset, ASSOCIATION_COLUMNS, association.getAsString("asset_a_context"), intColumn(association, "position"),
                association.getAsString("button_text"));
    }

    /** "table.column AS column" for every stored column of the model, plus the extra columns. */
    private static String[] projection(String table, Class<? extends BaseAsset> cls, String... extra) {
        ArrayList<String> projection = new ArrayList<>();
        for (String column : BaseAsset.columns(cls).keySet()) {
            // Produces, for example, "topics.title AS title", so the model reads its own table's
            // column under the plain name.
            projection.add(table + "." + column + " AS " + column);
        }
        projection.addAll(Arrays.asList(extra));
        return projection.toArray(new String[0]);
    }

    /** The rows with the given ids (and the selection), in the order of the ids, each once. */
    private static <T extends BaseAsset> ArrayList<T> byIds(ContentResolver cr, Uri uri, Class<T> cls, List<Integer> ids,
                                                             @Nullable String selection, String... selectionArgs) {
        ArrayList<T> list = new ArrayList<>();
        // Duplicates are dropped before the query. The first position of each id decides the
        // order.
        LinkedHashSet<Integer> distinct = new LinkedHashSet<>(ids);
        if (distinct.isEmpty()) {
            return list;
        }
        ArrayList<String> values = new ArrayList<>(Arrays.asList(args(distinct)));
        if (selection != null) {
            values.addAll(Arrays.asList(selectionArgs));
        }
        HashMap<Integer, T> rows = new HashMap<>();
        // The ids bind first, then the selection's arguments, matching the clause order.
        for (T row : query(cr, uri, null, "id IN (" + placeholders(distinct.size()) + ")" + (selection != null ? " AND (" + selection + ")" : ""),
                values.toArray(new String[0]), null, c -> BaseAsset.fromCursor(cls, c))) {
            rows.put(row.getId(), row);
        }
        for (Integer id : distinct) {
            // Ids with no row, or that fail the selection, are skipped.
            if (rows.containsKey(id)) {
                list.add(rows.get(id));
            }
        }
        return list;
    }

    /** The ids of an online result map (id -> rank), best rank first; empty for null. */
    private static ArrayList<Integer> ranked(@Nullable SparseIntArray idToRank) {
        ArrayList<Integer> ids = new ArrayList<>();
        if (idToRank == null) {
            return ids;
        }
        for (int i = 0; i < idToRank.size(); i++) {
            ids.add(idToRank.keyAt(i));
        }
        // A lower rank comes first. {7→2, 3→1} gives [3, 7].
        ids.sort(Comparator.comparingInt(idToRank::get));
        return ids;
    }

    /** Asset ids of the active user's bookmarks of the type (not deleted), newest first. */
    private static ArrayList<Integer> bookmarkedIds(ContentResolver cr, String type) {
        // Both the "V3" and plain type names match. NULL deleted counts as not deleted.
        return query(cr, DatabaseContract.Bookmarks.CONTENT_URI, new String[] {"asset_id"}, "IFNULL(deleted, 0)=0 AND asset_type IN (?,?)",
                new String[] {"V3" + type, type}, "mobile_created_at DESC, _id DESC", c -> c.getInt(0));
    }

    /** The asset associations of asset A (a model name such as "Topic"), in order, as rows. */
    private static ArrayList<ContentValues> associations(ContentResolver cr, String type, int id) {
        return query(cr, DatabaseContract.AssetAssociations.CONTENT_URI, null, "asset_a_type IN (?,?) AND asset_a_id=?",
                new String[] {"V3" + type, type, String.valueOf(id)}, "position, id", c -> {
                    ContentValues values = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(c, values);
                    return values;
                });
    }

    /** The topics and attachments the topic's associations point at, of the primary context or of the others. */
    private static ArrayList<AssetAssociable> topicAssociables(Context context, int topicId, boolean primary) {
        ArrayList<AssetAssociable> associables = new ArrayList<>();
        for (ContentValues association : associations(context.getContentResolver(), "Topic", topicId)) {
            // When primary is true only "primary" rows (any case) are resolved, otherwise only the
            // others. Rows not selected resolve nothing.
            AssetAssociable target = primary == CONTEXT_PRIMARY.equalsIgnoreCase(association.getAsString("asset_a_context"))
                    ? target(context.getContentResolver(), association) : null;
            if (target != null) {
                associables.add(target);
            }
        }
        return associables;
    }

    /** The topic or attachment the association (a row) points at, with the association's context, order and button text; else null. */
    @Nullable
    private static AssetAssociable target(ContentResolver cr, ContentValues association) {
        String type = association.getAsString("asset_b_type");
        int id = intColumn(association, "asset_b_id");
        // Only Topic and Attachment targets resolve. Other types give null.
        AssociableAsset target = isType(type, "Topic") ? topic(cr, id) : isType(type, "Attachment") ? loadAttachment(cr, id) : null;
        return target != null ? associated(target, association) : null;
    }

    /** The topic with the active user's topic state time, or null. */
    @Nullable
    private static TopicAsset topic(ContentResolver cr, int topicId) {
        // No sort order is needed when selecting by id.
        ArrayList<TopicAsset> topics = topicRows(cr, "id=?", new String[] {String.valueOf(topicId)}, null);
        return topics.isEmpty() ? null : topics.get(0);
    }

    /**
     * The associations of asset A with the user's states and their topic or attachment; at the top level an association
     * to a grouping is a GroupingAssetAssociation holding the grouping's own associations.
     */
    private static ArrayList<AssetAssociation> moduleAssociations(ContentResolver cr, String type, int id, HashMap<Integer, String> states, boolean withGroupings) {
        ArrayList<AssetAssociation> associations = new ArrayList<>();
        for (ContentValues row : associations(cr, type, id)) {
            boolean grouping = withGroupings && isType(row.getAsString("asset_b_type"), "Grouping");
            // The association's state from the map, or null when it has none. The value is added
            // to the row so joinRows reads it.
            row.put("state", states.get(intColumn(row, "id")));
            // A grouping association gets the subclass that can hold nested associations.
            AssetAssociation association = joinRows(grouping ? new GroupingAssetAssociation() : new AssetAssociation(), row);
            association.setTarget(target(cr, row));
            if (grouping) {
                ((GroupingAssetAssociation) association).setGroupingAssetAssociations(
                        moduleAssociations(cr, "Grouping", intColumn(row, "asset_b_id"), states, false));
            }
            associations.add(association);
        }
        return associations;
    }

    /** Topics from the topics table, with their category and the active user's topic state. */
    private static ArrayList<TopicAsset> topicRows(ContentResolver cr, String selection, String[] selectionArgs, @Nullable String sortOrder) {
        // Every topic comes back through joinTopics, so state time and category are always filled.
        return joinTopics(cr, query(cr, DatabaseContract.Topics.CONTENT_URI, null, selection, selectionArgs, sortOrder,
                c -> BaseAsset.fromCursor(TopicAsset.class, c)));
    }

    /** Topics associated with the categories of the selection (on the topics view), each once, purchased by category. */
    private static ArrayList<TopicAsset> categoryTopics(ContentResolver cr, String selection, String[] selectionArgs, HashSet<Integer> purchasedCategoryIds) {
        LinkedHashMap<Integer, TopicAsset> topics = new LinkedHashMap<>();
        for (TopicAsset topic : query(cr, DatabaseContract.ProductAssociations.CONTENT_URI_TYPE_TOPICS, projection("topics", TopicAsset.class, "category_id"),
                selection, selectionArgs, VIEW_ORDER, c -> BaseAsset.fromCursor(TopicAsset.class, c))) {
            // A topic counts as purchased through the category of this row.
            topic.setPurchased(purchasedCategoryIds.contains(topic.getCategoryId()));
            TopicAsset seen = topics.get(topic.getId());
            // A topic in several categories is kept once. A later purchased row replaces an
            // unpurchased one, and LinkedHashMap keeps the first row's position.
            if (seen == null || !seen.isPurchased() && topic.isPurchased()) {
                topics.put(topic.getId(), topic);
            }
        }
        return joinTopics(cr, new ArrayList<>(topics.values()));
    }

    /**
     * Sets the active user's topic state time on each topic and, where missing, the category of the product
     * association of the topic or of its nearest associated ancestor.
     */
    private static ArrayList<TopicAsset> joinTopics(ContentResolver cr, ArrayList<TopicAsset> topics) {
        if (topics.isEmpty()) {
            return topics;
        }
        HashMap<Integer, Long> times = new HashMap<>();
        for (long[] row : query(cr, DatabaseContract.TopicStates.CONTENT_URI, new String[] {"topic_id", "mobile_created_at"}, null, null, null,
                c -> new long[] {c.getLong(0), c.getLong(1)})) {
            // The latest time per topic across all of its states.
            times.merge((int) row[0], row[1], Math::max);
        }
        HashMap<Integer, Integer> categories = null;
        for (TopicAsset topic : topics) {
            if (topic.getCategoryId() == 0) {
                // The association map is read only once, and only if some topic lacks a category.
                if (categories == null) {
                    categories = new HashMap<>();
                    for (int[] row : query(cr, DatabaseContract.ProductAssociations.CONTENT_URI, new String[] {"asset_id", "category_id"},
                            "asset_type=? AND visibility=1", new String[] {DatabaseContract.ProductAssociations.ASSET_TYPE_TOPIC}, "position, id",
                            c -> new int[] {c.getInt(0), c.getInt(1)})) {
                        // putIfAbsent keeps each topic's first visible association in position
                        // order.
                        categories.putIfAbsent(row[0], row[1]);
                    }
                }
                ArrayList<Integer> path = TopicAsset.getPathAsList(topic.getPath());
                // The topic itself is added last, so the walk from the end checks the topic, then
                // its nearest ancestor. For path [1, 4] and topic 9 it checks 9, 4, then 1.
                path.add(topic.getId());
                for (int i = path.size() - 1; i >= 0 && topic.getCategoryId() == 0; i--) {
                    Integer categoryId = categories.get(path.get(i));
                    if (categoryId != null) {
                        topic.setCategoryId(categoryId);
                    }
                }
            }
            Long time = times.get(topic.getId());
            // 0 when the user has no state for the topic.
            joinRows(topic, new String[] {"topic_state_mobile_created_at"}, time != null ? time : 0L);
        }
        return topics;
    }

    /** Attachments of the attachments view rows of the selection, each once. */
    private static ArrayList<AttachmentAsset> categoryAttachments(ContentResolver cr, String selection, List<?> selectionArgs, String sortOrder) {
        return distinctById(cr, DatabaseContract.ProductAssociations.CONTENT_URI_TYPE_ATTACHMENTS, projection("attachments", AttachmentAsset.class),
                selection, args(selectionArgs), sortOrder, AttachmentAsset.class);
    }

    /** The assets of the rows (a view may hold one several times), each once, in the order of its first row. */
    private static <T extends BaseAsset> ArrayList<T> distinctById(ContentResolver cr, Uri uri, String[] projection, String selection,
                                                                String[] selectionArgs, String sortOrder, Class<T> cls) {
        LinkedHashMap<Integer, T> assets = new LinkedHashMap<>();
        for (T asset : query(cr, uri, projection, selection, selectionArgs, sortOrder, c -> BaseAsset.fromCursor(cls, c))) {
            // putIfAbsent keeps the first row, so the sort order decides which row represents each
            // asset.
            assets.putIfAbsent(asset.getId(), asset);
        }
        return new ArrayList<>(assets.values());
    }


    /** Runs a query and maps each row; a null cursor gives an empty list. */
    private static <T> ArrayList<T> query(ContentResolver cr, Uri uri, @Nullable String[] projection, @Nullable String selection,
                                          @Nullable String[] selectionArgs, @Nullable String sortOrder, Function<Cursor, T> mapper) {
        ArrayList<T> list = new ArrayList<>();
        // The cursor is closed even if the mapper throws. A null cursor yields an empty list.
        try (Cursor cursor = cr.query(uri, projection, selection, selectionArgs, sortOrder)) {
            while (cursor != null && cursor.moveToNext()) {
                list.add(mapper.apply(cursor));
            }
        }
        return list;
    }

    /** The first mapped row, or null. */
    @Nullable
    private static <T> T queryFirst(ContentResolver cr, Uri uri, @Nullable String[] projection, @Nullable String selection,
                                    @Nullable String[] selectionArgs, Function<Cursor, T> mapper) {
        ArrayList<T> list = query(cr, uri, projection, selection, selectionArgs, null, mapper);
        return list.isEmpty() ? null : list.get(0);
    }

    /** "?,?,?" for n values. */
    private static String placeholders(int n) {
        // n = 3 gives "?,?,?". n = 0 gives "", so callers return early on empty input.
        return TextUtils.join(",", Collections.nCopies(n, "?"));
    }

    /** The values as selection arguments. */
    private static String[] args(Collection<?> values) {
        String[] args = new String[values.size()];
        int i = 0;
        for (Object value : values) {
            // Each value is bound as its string form, so ids bind as text.
            args[i++] = String.valueOf(value);
        }
        return args;
    }

    /** The uri scoped to the given user (see DatabaseContractHelper.addOverrideUserId). */
    private static Uri forUser(Uri uri, @Nullable UserAsset user) {
        // A null user passes a null id.
        return DatabaseContractHelper.addOverrideUserId(uri, user == null ? null : String.valueOf(user.getId()));
    }
}
