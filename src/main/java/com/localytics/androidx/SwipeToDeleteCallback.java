package com.localytics.androidx;

import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Helper functions for allowing Inbox Campaigns to be swiped to delete.
 */
public class SwipeToDeleteCallback extends ItemTouchHelper.SimpleCallback {

    public interface SwipeToDeleteListener {
        void onDismiss(int position);
    }

    private final SwipeToDeleteListener listener;
    private final Drawable icon;
    private final ColorDrawable background;

    public SwipeToDeleteCallback(SwipeToDeleteListener listener, Drawable icon, int backgroundColor) {
        // Zero drag directions disables reordering. Both horizontal swipe directions count as
        // dismissal.
        super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        this.listener = listener;
        this.icon = icon;
        background = new ColorDrawable(backgroundColor);
    }

    /**
     * Intended helper method to add swipe to delete to a proper RecyclerView, providing the
     * listener to be called on swipe, the icon used to indicate the view will be swipped, and
     * the background color to be seen while the icon indicates the dismissal.
     *
     * @param recyclerView The RecyclerView to add swiping to.
     * @param listener     The listener called on swipe.
     * @param icon         The icon used to indicate swipe action.
     * @param backgroundColor    The backgroundColor that will be drawn while the view is being shown to
     *                     be swiped.
     */
    public static void attachToRecyclerView(RecyclerView recyclerView,
                                      SwipeToDeleteListener listener,
                                      Drawable icon,
                                      int backgroundColor) {
        ItemTouchHelper touchHelper = new ItemTouchHelper(new SwipeToDeleteCallback(listener,
                icon,
                backgroundColor));
        touchHelper.attachToRecyclerView(recyclerView);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView,
                          @NonNull RecyclerView.ViewHolder viewHolder,
                          @NonNull RecyclerView.ViewHolder target) {
        // Never called for moves, since no drag directions are enabled.
        return false;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        // Callback the deletion listener.
        int position = viewHolder.getAdapterPosition();
        // The position is passed on unchanged. The listener must remove the item and notify the
        // adapter, otherwise the swiped row stays off-screen.
        listener.onDismiss(position);
    }

    @Override
    public void onChildDraw(@NonNull Canvas canvas,
                            @NonNull RecyclerView recyclerView,
                            @NonNull RecyclerView.ViewHolder viewHolder,
                            float dX,
                            float dY,
                            int actionState,
                            boolean isCurrentlyActive) {
        // The superclass moves the item by dX. The background and icon are then drawn into the
        // strip it uncovers.
        super.onChildDraw(canvas,
                recyclerView,
                viewHolder,
                dX,
                dY,
                actionState,
                isCurrentlyActive);

        View itemView = viewHolder.itemView;
        // The same margin centers the icon vertically and insets it from the side edge. Example:
        // row height 120 and icon height 48 give a margin of 36, so the icon spans top+36 to
        // top+84.
        int iconMargin = (itemView.getHeight() - icon.getIntrinsicHeight()) / 2;
        int iconTop = itemView.getTop() + (itemView.getHeight() - icon.getIntrinsicHeight()) / 2;
        int iconBottom = iconTop + icon.getIntrinsicHeight();

        // The icon is anchored to the edge the row is moving away from.
        if (dX > 0) { // swiping to the right
            int iconLeft = itemView.getLeft() + iconMargin;
            int iconRight = itemView.getLeft() + iconMargin + icon.getIntrinsicWidth();
            icon.setBounds(iconLeft, iconTop, iconRight, iconBottom);

            // 20 pixels to extend the end a while longer
            background.setBounds(itemView.getLeft(), itemView.getTop(), itemView.getLeft() + ((int) dX) + 20,
                    itemView.getBottom());
        } else if (dX < 0) { // swiping to the left
            int iconLeft = itemView.getRight() - iconMargin - icon.getIntrinsicWidth();
            int iconRight = itemView.getRight() - iconMargin;
            icon.setBounds(iconLeft, iconTop, iconRight, iconBottom);

            // 20 pixels to extend the end a while longer
            background.setBounds(itemView.getRight() + ((int) dX) - 20, itemView.getTop(), itemView.getRight(),
                    itemView.getBottom());
        } else { // view is unSwiped
            // Empty bounds stop the previous frame's background from being drawn when the row is
            // back at rest.
            background.setBounds(0, 0, 0, 0);
        }

        // Drawn in this order so the icon sits on top of the background.
        background.draw(canvas);
        icon.draw(canvas);
    }
}
