package com.qualadex.android.loader;

import android.content.ContentProviderOperation;
import android.content.Context;

import com.qualadex.android.AssetFactory;
import com.qualadex.android.UserHelper;
import com.qualadex.android.model.App;
import com.qualadex.android.model.AppAsset;
import com.qualadex.android.model.AssetAssociation;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.CategoryState;
import com.qualadex.android.model.CategoryStatusAsset;
import com.qualadex.android.model.CategoryTypeAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.FlashcardState;
import com.qualadex.android.model.FlashcardStatus;
import com.qualadex.android.model.FlashcardStatusAsset;
import com.qualadex.android.model.MnemonicAsset;
import com.qualadex.android.model.NavigationGroupAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.ProductAssociation;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.model.PurchaseOrderTypeAsset;
import com.qualadex.android.model.PurchaseReceiptAsset;
import com.qualadex.android.model.TopicAsset;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.model.UserQuizAsset;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.provider.DatabaseProvider;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A small content set written the way the sync writes it: server JSON (lenient, one array per model) read by
 * AssetFactory, then each asset's insert operations applied as one batch through the app's provider.
 * Type 1 "Systems" (Card/Cards): Bladder 10 > Anatomy 11, Disorders 12; Bowel 20 > Therapy 21; Skin 30; Wound 40.
 * Type 2 "Resources" (no nouns): Guides 50, Extras 51. Orders: 1 free (10-12, 30, 50), 2 "Plus" (20, 21, 51),
 * 3 "Pro" (40); order type 1 is the app's type, the free order is of type 2 ("Free") unless the app is tiered.
 * Navigation: group 1 dashboard_nav (101-103 free, 104 in Plus), group 2 shortcuts (111, 112).
 * A test class that extends it gets the set written before each test.
 */
public abstract class LoaderTestContent {

    /**
     * Ids in the content set: user 1, category types 1 and 2, orders 1 to 3.
     */
    public static final int USER = 1, SYSTEMS = 1, RESOURCES = 2, FREE = 1, PLUS = 2, PRO = 3;

    protected final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * Subclasses get the whole set written before each test; other tests call setUp themselves.
     */
    @Before
    public void writeContent() {
        setUp(mContext);
    }

    /** App caches the app record JVM-wide. */
    @After
    public void forgetApp() {
        App.destroy();
    }

    public static void setUp(Context c) {
        setUp(c, "Subscription");
    }

    /** The content set with the app's purchase order type ("Subscription" or "Tiered Pricing"); no receipt. */
    public static void setUp(Context c, String orderType) {
        // Dropped first, so that the app record with this order type is read rather than the one
        // from an earlier setUp.
        App.destroy();
        statuses(c);
        int freeType = "Tiered Pricing".equals(orderType) ? 1 : 2;
        put(c, UserAsset.class, "[{id:1,email:'a@b.c',first_name:Ann,authentication_token:t}]");
        put(c, PurchaseOrderTypeAsset.class, "[{id:1,name:'" + orderType + "'},{id:2,name:Free}]");
        // purchase_order_type_id 1 makes order type 1 the app's type, named by orderType.
        put(c, AppAsset.class, "[{id:965029941,product_name:Care,purchase_order_type_id:1}]");
        put(c, CategoryTypeAsset.class, "[{id:1,name:Systems,display_name_singular:Card,display_name_plural:Cards},"
                + "{id:2,name:Resources}]");
        // Position orders the categories within their parent and type; the home sections list them
        // in that order.
        put(c, CategoryAsset.class, "[{id:10,name:Bladder,category_type_id:1,position:1},"
                + "{id:11,name:Anatomy,category_type_id:1,parent_category_id:10,position:1},"
                + "{id:12,name:Disorders,category_type_id:1,parent_category_id:10,position:2},"
                + "{id:20,name:Bowel,category_type_id:1,position:2},"
                + "{id:21,name:Therapy,category_type_id:1,parent_category_id:20,position:1},"
                + "{id:30,name:Skin,category_type_id:1,position:3},{id:40,name:Wound,category_type_id:1,position:4},"
                + "{id:50,name:Guides,category_type_id:2,position:1},{id:51,name:Extras,category_type_id:2,position:2}]");
        // Only Plus and Pro have google product ids; Pro has no attachments or navigation items.
        put(c, PurchaseOrderAsset.class, "[{id:1,name:Basic,purchase_order_type_id:" + freeType + ",position:1,free:true,"
                + "category_ids:[10,11,12,30,50],attachment_ids:[301,303],navigation_item_ids:[101,102,103,111,112]},"
                + "{id:2,name:Plus,purchase_order_type_id:1,position:2,google_product_id:plus,"
                + "category_ids:[20,21,51],attachment_ids:[302],navigation_item_ids:[104]},"
                + "{id:3,name:Pro,purchase_order_type_id:1,position:3,google_product_id:pro,category_ids:[40]}]");
        put(c, NavigationGroupAsset.class, "[{id:1,name:dashboard_nav},{id:2,name:shortcuts}]");
        // 112 has position 1 and 111 has position 2, which sets their shortcut ranks.
        put(c, NavigationItemAsset.class, "[{id:101,name:Home,navigation_destination:home,navigation_group_id:1,position:1},"
                + "{id:102,name:Cards,navigation_destination:flashcard_categories,resource_id:1,navigation_group_id:1,position:2},"
                + "{id:103,name:Upgrade,navigation_destination:upgrade,navigation_group_id:1,position:3},"
                + "{id:104,name:Progress,navigation_destination:progress,resource_id:1,navigation_group_id:1,position:4},"
                + "{id:111,name:Search,navigation_destination:search,navigation_group_id:2,position:2},"
                + "{id:112,name:Quizzes,navigation_destination:quiz_categories,resource_id:1,navigation_group_id:2,position:1}]");
        // Cards 1, 2, 7 (category 11), 3 (12) and 4 (30) are free, and 5 and 6 are in Plus
        // category 21: 5 free of 7.
        put(c, FlashcardAsset.class, "[{id:1,question:Q1},{id:2,question:Q2},{id:3,question:Q3},{id:4,question:Q4},"
                + "{id:5,question:Q5},{id:6,question:Q6},{id:7,question:Q7}]");
        put(c, TopicAsset.class, "[{id:201,title:'Pelvic floor',position:1},{id:202,title:Kegels,parent_id:201,path:'201',position:1},"
                + "{id:203,title:Biofeedback,position:2}]");
        put(c, AttachmentAsset.class, "[{id:301,name:Intro,content_content_type:'video/mp4',duration:125},"
                + "{id:302,name:Chart,content_content_type:'image/png'},{id:303,name:Notes,content_content_type:'text/plain'}]");
        // Each association's position equals its id, so the listing order follows the argument
        // order.
        put(c, ProductAssociation.class, "[" + String.join(",", assoc(1, "V3Flashcard", 1, 11), assoc(2, "V3Flashcard", 2, 11),
                assoc(3, "V3Flashcard", 7, 11), assoc(4, "V3Flashcard", 3, 12), assoc(5, "V3Flashcard", 4, 30),
                assoc(6, "V3Flashcard", 5, 21), assoc(7, "V3Flashcard", 6, 21), assoc(8, "V3Topic", 201, 50),
                assoc(9, "V3Topic", 203, 51), assoc(10, "V3Attachment", 301, 50), assoc(11, "V3Attachment", 302, 51),
                assoc(12, "V3Attachment", 303, 50)) + "]");
        // 401 is in free category 50 and 402 in Plus category 51.
        put(c, MnemonicAsset.class, "[{id:401,category_id:50,number:1,title:ABC,content:x},{id:402,category_id:51,number:2,title:XYZ,content:y}]");
        // The only association in the base set; tests add more with their own ids.
        put(c, AssetAssociation.class, "[{id:501,asset_a_id:201,asset_a_type:V3Topic,asset_a_context:content,"
                + "asset_b_id:301,asset_b_type:V3Attachment,position:1,button_text:Watch}]");
        // The user's states: Anatomy answered last (green/correct, red/incorrect, yellow unanswered), Skin completed.
        put(c, FlashcardState.class, "[{flashcard_id:1,category_id:11,flashcard_status_id:4,correct:true,time_in_seconds:30,mobile_created_at:3000},"
                + "{flashcard_id:2,category_id:11,flashcard_status_id:2,correct:false,time_in_seconds:20,mobile_created_at:2000},"
                + "{flashcard_id:7,category_id:11,flashcard_status_id:3,mobile_created_at:1000},"
                + "{flashcard_id:4,category_id:30,flashcard_status_id:4,correct:true,time_in_seconds:5,bookmarked:true,mobile_created_at:500}]");
        // Skin (30) is completed and Disorders (12) in progress; Anatomy has flashcard states but
        // no category state.
        put(c, CategoryState.class, "[{category_id:30,category_status_id:3,number:1,longest_streak:4,mobile_created_at:500},"
                + "{category_id:12,category_status_id:2,number:0,longest_streak:2,mobile_created_at:400}]");
    }

    /** The active user and the statuses: category 1 not started, 2 in progress, 3 completed; flashcard 1 unanswered, 2 red, 3 yellow, 4 green. */
    public static void statuses(Context c) {
        // The provider of this test's application: a background task left by the previous test may otherwise have made
        // it between the tests, with that test's application and database.
        Robolectric.setupContentProvider(DatabaseProvider.class, DatabaseContract.AUTHORITY);
        // Cleared before the flashcard statuses below are written again.
        FlashcardStatus.destroy();
        // Matches user 1 of setUp, whose receipts and states the loaders read.
        UserHelper.setActiveUser(c, USER);
        put(c, CategoryStatusAsset.class, "[{id:1,name:'Not Started'},{id:2,name:'In Progress'},{id:3,name:Completed}]");
        put(c, FlashcardStatusAsset.class, "[{id:1,name:Unanswered},{id:2,name:Red},{id:3,name:Yellow},{id:4,name:Green}]");
    }

    /** Two user quizzes with their own categories: 900 completed (cards 1, 3, 4), 901 in progress (cards 2, 4). */
    public static void userQuizzes(Context c) {
        // Categories 900 and 901 belong only to the quizzes and are not in the category set.
        put(c, UserQuizAsset.class, "[{quiz_name:Mine,category_id:900,flashcard_ids:[1,3,4],review_after_finish:true},"
                + "{quiz_name:Quick,category_id:901,flashcard_ids:[2,4]}]");
        // 900 is completed and 901 in progress, which sets each quiz's status in the custom quiz
        // section.
        put(c, CategoryState.class, "[{category_id:900,category_status_id:3,number:3,longest_streak:2},"
                + "{category_id:901,category_status_id:2,number:1}]");
        put(c, FlashcardState.class, "[{flashcard_id:1,category_id:900,flashcard_status_id:4,correct:true,time_in_seconds:40},"
                + "{flashcard_id:3,category_id:900,flashcard_status_id:2,correct:false,time_in_seconds:25}]");
    }

    /** The active user's receipt of the order. */
    public static void receipt(Context c, int orderId, boolean trial) {
        // Each call adds one receipt; the trial flag sets trial_mode.
        put(c, PurchaseReceiptAsset.class, "[{purchase_order_id:" + orderId + ",platform_receipt:r" + orderId + ",trial_mode:" + trial + "}]");
    }

    /** A navigation item as the screens pass it to the loaders. */
    public static NavigationItemAsset item(String destination, int resourceId, int extraInt, boolean purchased) {
        NavigationItemAsset item = new NavigationItemAsset();
        item.setNavigationDestination(destination);
        item.setResourceId(resourceId);
        item.setExtraInt(extraInt);
        item.setPurchased(purchased);
        return item;
    }

    /** "name destination resourceId[/extraInt][extraInts][ extraString][ !upgrade source]" of each item. */
    public static String items(Iterable<?> items) {
        ArrayList<String> parts = new ArrayList<>();
        for (Object o : items) {
            NavigationItemAsset i = (NavigationItemAsset) o;
            // Every item needs an extra bundle here; only the upgrade source is read from it.
            String source = i.getExtraBundle().getString("property_source_type");
            parts.add(i.getName() + " " + i.getNavigationDestination() + " " + i.getResourceId()
                    + (i.getExtraInt() != 0 ? "/" + i.getExtraInt() : "") + (i.getExtraInts() != null ? Arrays.toString(i.getExtraInts()) : "")
                    + (i.getExtraString() != null ? " " + i.getExtraString() : "")
                    + (i.isPurchased() ? "" : " !" + (source == null ? "" : source.replace("property_upgrade_screen_source_home_screen_", ""))));
        }
        return parts.toString();
    }

    /** Writes the records (lenient JSON, an array or one object) of the model through the provider as the sync does. */
    public static void put(Context c, Class<? extends BaseAsset> cls, String json) {
        // All records of one call are applied as a single batch; an empty array gives an empty
        // batch.
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        for (BaseAsset asset : AssetFactory.createAssetsFromResponse(cls, json).assets) {
            operations.addAll(asset.createInsertDatabaseOperations());
        }
        try {
            c.getContentResolver().applyBatch(DatabaseContract.AUTHORITY, operations);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String assoc(int id, String type, int assetId, int categoryId) {
        // Every association is visible, and its position equals its id.
        return "{id:" + id + ",asset_type:" + type + ",asset_id:" + assetId + ",category_id:" + categoryId + ",visibility:true,position:" + id + "}";
    }
}
