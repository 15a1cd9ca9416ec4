/*
 * Binds a list of saved searches to plain text rows. A tap hands the row's query back to the
 * hosting pager activity, which sets it in its search view. setRecentSearches replaces the whole
 * list and redraws every row.
 */
package com.qualadex.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.activity.BasePagerActivity;
import com.qualadex.android.model.SavedSearch;

import java.util.ArrayList;

/**
 * The recent searches, one row per query; a row click runs that search again in the hosting screen.
 */
public class RecentSearchesAdapter extends RecyclerView.Adapter<RecentSearchesAdapter.ViewHolder> {

    private final Context mContext;
    private ArrayList<SavedSearch> mRecentSearches = new ArrayList<>();

    public RecentSearchesAdapter(@NonNull Context context) {
        mContext = context;
    }

    public void setRecentSearches(@NonNull ArrayList<SavedSearch> recentSearches) {
        // The given list is kept by reference and every row is redrawn.
        mRecentSearches = recentSearches;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The root of simple_list_item_1 is itself a TextView, which is what the ViewHolder casts
        // the row to.
        return new ViewHolder(LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        String query = mRecentSearches.get(position).query;
        holder.query.setText(query);
        // The context must be a BasePagerActivity, or the cast fails when a row is clicked; the
        // query is captured when the row is bound.
        holder.itemView.setOnClickListener(v -> ((BasePagerActivity) mContext).setSearchViewQuery(query, true));
    }

    @Override
    public int getItemCount() {
        return mRecentSearches.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView query;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            query = (TextView) itemView;
        }
    }
}
