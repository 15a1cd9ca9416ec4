package com.qualadex.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualadex.android.activity.BaseActivity;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.provider.DatabaseContract;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Quiz content written through the app's provider for the quiz, builder and image dialog tests, and
 * small helpers to wait for loaders and find texts on screen.
 */
public final class QuizTestContent {

    public static final int USER_ID = 1;
    public static final int CATEGORY_TYPE_ID = 1;

    public static final int NOT_STARTED = 1;
    public static final int IN_PROGRESS = 2;
    public static final int COMPLETED = 3;

    public static final int UNANSWERED = 1;
    public static final int RED = 2;
    public static final int YELLOW = 3;
    public static final int GREEN = 4;

    private QuizTestContent() {
    }

    /** The statuses the sync delivers, and the signed-in user. */
    public static void setUp(Context context) {
        ContentResolver cr = context.getContentResolver();
        insert(cr, DatabaseContract.CategoryStatuses.CONTENT_URI, "id", NOT_STARTED, "name", "Not Started");
        insert(cr, DatabaseContract.CategoryStatuses.CONTENT_URI, "id", IN_PROGRESS, "name", "In Progress");
        insert(cr, DatabaseContract.CategoryStatuses.CONTENT_URI, "id", COMPLETED, "name", "Completed");
        insert(cr, DatabaseContract.FlashcardStatuses.CONTENT_URI, "id", UNANSWERED, "name", "Unanswered");
        insert(cr, DatabaseContract.FlashcardStatuses.CONTENT_URI, "id", RED, "name", "Red");
        insert(cr, DatabaseContract.FlashcardStatuses.CONTENT_URI, "id", YELLOW, "name", "Yellow");
        insert(cr, DatabaseContract.FlashcardStatuses.CONTENT_URI, "id", GREEN, "name", "Green");
        UserHelper.setActiveUser(context, USER_ID);
    }

    public static void category(Context context, int id, String name, int parentId, int position) {
        insert(context.getContentResolver(), DatabaseContract.Categories.CONTENT_URI, "id", id, "name", name,
                "category_type_id", CATEGORY_TYPE_ID, "parent_category_id", parentId, "position", position);
    }

    /** A flashcard, visible in the category at the position. */
    public static void flashcard(Context context, int id, String question, int categoryId, int position) {
        ContentResolver cr = context.getContentResolver();
        insert(cr, DatabaseContract.Flashcards.CONTENT_URI, "id", id, "question", question);
        insert(cr, DatabaseContract.ProductAssociations.CONTENT_URI, "id", id * 100 + categoryId, "asset_id", id,
                "asset_type", DatabaseContract.ProductAssociations.ASSET_TYPE_FLASHCARD, "category_id", categoryId,
                "visibility", 1, "position", position);
    }

    /** A free purchase order holding the categories (every user owns it). */
    public static void freeOrder(Context context, int id, String categoryIdsJson) {
        insert(context.getContentResolver(), DatabaseContract.PurchaseOrders.CONTENT_URI, "id", id, "name", "Free",
                "free", 1, "position", 1, "category_ids", categoryIdsJson);
    }

    public static void flashcardState(Context context, int flashcardId, int categoryId, int statusId, boolean correct, int seconds) {
        insert(context.getContentResolver(), DatabaseContract.FlashcardStates.CONTENT_URI, "flashcard_id", flashcardId,
                "category_id", categoryId, "flashcard_status_id", statusId, "correct", correct ? 1 : 0,
                "time_in_seconds", seconds, "synced", 1);
    }

    public static void categoryState(Context context, int categoryId, int statusId, int number) {
        insert(context.getContentResolver(), DatabaseContract.CategoryStates.CONTENT_URI, "category_id", categoryId,
                "category_status_id", statusId, "number", number, "longest_streak", 0, "synced", 1);
    }

    public static void navigationItem(Context context, int id, String name, String destination, int resourceId) {
        insert(context.getContentResolver(), DatabaseContract.NavigationItems.CONTENT_URI, "id", id, "name", name,
                "navigation_destination", destination, "resource_id", resourceId, "position", id);
    }

    public static NavigationItemAsset item(int id, String name, String destination, int resourceId) {
        NavigationItemAsset item = new NavigationItemAsset();
        item.setId(id);
        item.setName(name);
        item.setNavigationDestination(destination);
        item.setResourceId(resourceId);
        return item;
    }

    /** An intent with the item the way the app's screens are started. */
    public static Intent intent(Context context, Class<?> activity, NavigationItemAsset item) {
        Bundle extra = new Bundle();
        extra.putParcelable(BaseActivity.KEY_NAVIGATION_ITEM_ASSET, item);
        return new Intent(context, activity).putExtra(BaseActivity.KEY_INTENT_EXTRA, extra);
    }

    public static NavigationItemAsset item(Intent intent) {
        Bundle extra = intent.getBundleExtra(BaseActivity.KEY_INTENT_EXTRA);
        extra.setClassLoader(NavigationItemAsset.class.getClassLoader());
        return extra.getParcelable(BaseActivity.KEY_NAVIGATION_ITEM_ASSET);
    }

    public static void insert(ContentResolver cr, Uri uri, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            Object value = columnsAndValues[i + 1];
            if (value instanceof Integer) {
                values.put((String) columnsAndValues[i], (Integer) value);
            } else {
                values.put((String) columnsAndValues[i], (String) value);
            }
        }
        cr.insert(uri, values);
    }

    /**
     * Runs the main looper until the condition holds, letting background loaders and image loads
     * finish; the clock moves on too, for delayed messages (Picasso batches its results).
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Whether a shown TextView in the tree has exactly this text. */
    public static boolean showsText(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (showsText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
