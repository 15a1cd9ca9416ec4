/*
 * Keeps its own list of inbox campaigns and shows each one as an InboxListItem row. getData reads
 * the stored campaigns on a background thread and posts them to the main thread, where they are
 * shown before a refresh is requested. The refresh result replaces the list, optionally starts
 * thumbnail downloads, and then notifies the caller's listener. The swipe-enabled constructor
 * deletes a campaign when its row is swiped away.
 */
package com.localytics.androidx;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class InboxRecyclerViewAdapter extends RecyclerView.Adapter<InboxRecyclerViewAdapter.ViewHolder> {

    public interface OnItemClick {
        void onItemClick(int position, InboxCampaign campaign);
    }

    public interface Listener {
        void didFinishLoadingCampaigns();
    }

    @NonNull
    private final List<InboxCampaign> inboxCampaigns;
    @Nullable
    private final OnItemClick onItemClick;
    @NonNull
    private final Context context;
    /**
     * Bound to the main looper so that getData can hand results from its background thread back to
     * the UI thread before it touches the list or the adapter.
     */
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * Read at each refresh and each bind, so changing it only affects later refreshes and newly
     * bound rows.
     */
    private boolean downloadsThumbnails = true;

    public InboxRecyclerViewAdapter(@NonNull Context context,
                                    @Nullable OnItemClick onItemClick) {
        this.context = context;
        this.inboxCampaigns = new ArrayList<>();
        this.onItemClick = onItemClick;
    }

    /**
     * Constructs an adapter using default design elements, with swipe to delete enabled, allowing
     * for customization of the swipe icon and swipe background color.
     *
     * @param context         The context.
     * @param onItemClick     The item click listener. May be null.
     * @param recyclerView    The recycler view.
     * @param icon            The icon shown while swiping.
     * @param backgroundColor The background color shown while swiping.
     */
    public InboxRecyclerViewAdapter(@NonNull Context context,
                                    @Nullable OnItemClick onItemClick,
                                    @NonNull RecyclerView recyclerView,
                                    @NonNull Drawable icon,
                                    int backgroundColor) {
        this.context = context;
        this.inboxCampaigns = new ArrayList<>();
        this.onItemClick = onItemClick;
        // The campaign is removed from the list before notifyItemRemoved, so getItemCount already
        // reflects the removal when RecyclerView animates it.
        SwipeToDeleteCallback.attachToRecyclerView(recyclerView, (pos) -> {
            InboxCampaign campaign = inboxCampaigns.get(pos);
            if (campaign != null) {
                campaign.delete();
                inboxCampaigns.remove(pos);
            }
            notifyItemRemoved(pos);
        }, icon, backgroundColor);
    }

    private void inboxRefreshed(@NonNull List<InboxCampaign> campaigns,
                                @Nullable Listener listener) {
        // The list is replaced first, then thumbnails are downloaded, and only then is the
        // listener called, so the listener sees the new items.
        setCampaigns(campaigns);
        if (downloadsThumbnails) {
            LocalyticsManager.getInstance().downloadInboxThumbnails(campaigns);
        }
        if (listener != null) {
            listener.didFinishLoadingCampaigns();
        }
    }

    private void refreshData(@Nullable Listener listener) {
        Localytics.refreshInboxCampaigns(new InboxRefreshListener() {
            @Override
            public void localyticsRefreshedInboxCampaigns(@NonNull List<InboxCampaign> campaigns) {
                inboxRefreshed(campaigns, listener);
            }
        });
    }

    private void setCampaigns(@NonNull List<InboxCampaign> campaigns) {
        // Clearing and refilling keeps the same list object that the swipe lambda captures,
        // instead of replacing it.
        inboxCampaigns.clear();
        inboxCampaigns.addAll(campaigns);
        notifyDataSetChanged();
    }

    /**
     * Refreshes and gets the inbox data from Localytics.
     */
    public void getData(@Nullable Listener listener) {
        // The stored campaigns are shown first and the refresh starts afterwards, so the cached
        // items appear while the refresh is running.
        new Thread(() -> {
            List<InboxCampaign> storedCampaigns = Localytics.getDisplayableInboxCampaigns();
            mainThreadHandler.post(() -> {
                setCampaigns(storedCampaigns);
                refreshData(listener);
            });
        }).start();
    }

    @Override
    public int getItemCount() {
        return inboxCampaigns.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        InboxListItem itemView = new InboxListItem(context);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {
        InboxCampaign campaign = inboxCampaigns.get(position);
        viewHolder.inboxListItemContainer.populateViews(campaign, downloadsThumbnails);
        if (onItemClick != null) {
            // The position is read when the click happens rather than when the row is bound, so it
            // stays correct after earlier rows are removed.
            viewHolder.itemView.setOnClickListener(v -> onItemClick.onItemClick(viewHolder.getAdapterPosition(), campaign));
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        InboxListItem inboxListItemContainer;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            // This cast always holds because onCreateViewHolder only ever creates InboxListItem
            // views.
            inboxListItemContainer = (InboxListItem) itemView;
        }
    }

    public void setDownloadsThumbnails(boolean downloadsThumbnails) {
        this.downloadsThumbnails = downloadsThumbnails;
    }
}
