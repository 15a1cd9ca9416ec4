/*
 * A Robolectric test that puts two campaigns in the inbox and lets the adapter load them
 * asynchronously. It then lays the list out and fires a left swipe on the first row through the
 * swipe callback. It checks that only that campaign is deleted and that it is gone from both the
 * adapter and the displayable list.
 */
package com.localytics.androidx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class InboxRecyclerViewAdapterTest {

    @Test
    public void showsTheCampaignsAndASwipeDeletesThatCampaign() throws Exception {
        InboxCampaign first = new InboxCampaign("Welcome", "Start here");
        InboxCampaign second = new InboxCampaign("New quiz", "Try it");
        Localytics.addInboxCampaign(first);
        Localytics.addInboxCampaign(second);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        activity.setContentView(list);
        InboxRecyclerViewAdapter adapter = new InboxRecyclerViewAdapter(activity, null, list,
                new ColorDrawable(Color.WHITE), Color.RED);
        list.setAdapter(adapter);

        AtomicBoolean finished = new AtomicBoolean();
        adapter.getData(() -> finished.set(true));
        // Polls at most 50 times, 20 ms apart (about one second in all). Each pass idles the main
        // looper so that work posted to it can run and the getData callback can fire.
        for (int i = 0; i < 50 && !finished.get(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Measuring and laying the list out at 480 by 800 creates the view holders, so
        // findViewHolderForAdapterPosition(0) returns a row rather than null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);

        assertTrue(finished.get());
        assertEquals(2, adapter.getItemCount());
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        assertEquals("Welcome", ((TextView) ((InboxListItem) row.itemView).getChildAt(0)).getText().toString());

        // The swipe callback is read from ItemTouchHelper's private mCallback field by reflection.
        // The helper itself is taken to be the list's first item decoration.
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(0))).onSwiped(row, ItemTouchHelper.LEFT);

        assertTrue(first.isDeleted());
        assertFalse(second.isDeleted());
        assertEquals(1, adapter.getItemCount());
        assertFalse(Localytics.getDisplayableInboxCampaigns().contains(first));
    }
}
