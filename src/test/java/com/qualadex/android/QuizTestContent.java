package com.qualadex.android;

import static com.qualadex.android.loader.LoaderTestContent.put;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualadex.android.loader.LoaderTestContent;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.CategoryState;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.FlashcardState;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.ProductAssociation;
import com.qualadex.android.model.PurchaseOrderAsset;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Quiz content for the quiz, builder and image dialog tests, written with {@link LoaderTestContent#put} on top of
 * {@link LoaderTestContent#statuses}, and small helpers to wait for loaders and find texts on screen.
 */
public final class QuizTestContent {

    /**
     * Category type written into every category by category(); the builder test passes the same
     * value as the resource id of its "Flashcards" navigation item.
     */
    public static final int CATEGORY_TYPE_ID = 1;

    /** Ids of the statuses of LoaderTestContent.statuses. */
    public static final int IN_PROGRESS = 2, COMPLETED = 3, RED = 2, GREEN = 4;

    /**
     * Static helpers only; never instantiated.
     */
    private QuizTestContent() {
    }

    public static void category(Context context, int id, String name, int parentId, int position) {
        // A parent id of 0 marks a top-level category in these tests. The name goes between single
        // quotes, so it must not hold one.
        put(context, CategoryAsset.class, "{id:" + id + ",name:'" + name + "',category_type_id:" + CATEGORY_TYPE_ID
                + ",parent_category_id:" + parentId + ",position:" + position + "}");
    }

    /** A flashcard, visible in the category at the position. */
    public static void flashcard(Context context, int id, String question, int categoryId, int position) {
        put(context, FlashcardAsset.class, "{id:" + id + ",question:'" + question + "'}");
        // The association id is id * 100 + categoryId, so card 101 in category 11 gets 10111. Ids
        // stay distinct only while category ids are below 100.
        put(context, ProductAssociation.class, "{id:" + (id * 100 + categoryId) + ",asset_id:" + id + ",asset_type:V3Flashcard,category_id:"
                + categoryId + ",visibility:true,position:" + position + "}");
    }

    /** A free purchase order holding the categories (every user owns it). */
    public static void freeOrder(Context context, int id, String categoryIdsJson) {
        // categoryIdsJson goes in as written, so it must be a JSON array such as "[10,11,12,20]".
        put(context, PurchaseOrderAsset.class, "{id:" + id + ",name:Free,free:true,position:1,category_ids:" + categoryIdsJson + "}");
    }

    public static void flashcardState(Context context, int flashcardId, int categoryId, int statusId, boolean correct, int seconds) {
        // statusId is one of the status ids above. The state is written with synced set to true.
        put(context, FlashcardState.class, "{flashcard_id:" + flashcardId + ",category_id:" + categoryId + ",flashcard_status_id:" + statusId
                + ",correct:" + correct + ",time_in_seconds:" + seconds + ",synced:true}");
    }

    public static void categoryState(Context context, int categoryId, int statusId, int number) {
        put(context, CategoryState.class, "{category_id:" + categoryId + ",category_status_id:" + statusId + ",number:" + number + ",synced:true}");
    }

    public static void navigationItem(Context context, int id, String name, String destination, int resourceId) {
        // Name and destination go in unquoted, so each must be a single plain word. The position
        // is the id, so items sort by id.
        put(context, NavigationItemAsset.class, "{id:" + id + ",name:" + name + ",navigation_destination:" + destination
                + ",resource_id:" + resourceId + ",position:" + id + "}");
    }

    public static NavigationItemAsset item(int id, String name, String destination, int resourceId) {
        // Built in memory for intents and not written with put. The id and name are set over what
        // LoaderTestContent.item returns.
        NavigationItemAsset item = LoaderTestContent.item(destination, resourceId, 0, false);
        item.setId(id);
        item.setName(name);
        return item;
    }

    /**
     * Runs the main looper until the condition holds, letting background loaders and image loads
     * finish; the clock moves on too, for delayed messages (Picasso batches its results).
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        // Wall-clock budget of 20 s. fail() throws, which ends the loop.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // idleFor moves the paused looper clock 20 ms and runs the messages that are now due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            // Checked after the condition, so a condition that holds on the last round still
            // passes.
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                // Real time for background threads. idleFor only advances the looper clock.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /** Whether a shown TextView in the tree has exactly this text. */
    public static boolean showsText(View view, String text) {
        // isShown() also needs every ancestor to be visible. The text must match exactly, not as a
        // substring.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        // Depth-first search that stops at the first match.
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
