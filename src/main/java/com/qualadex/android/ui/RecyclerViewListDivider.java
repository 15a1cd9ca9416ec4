package com.qualadex.android.ui;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;

/**
 * The theme's list divider between the rows of a vertical RecyclerView.
 */
public class RecyclerViewListDivider extends DividerItemDecoration {

    public RecyclerViewListDivider(@NonNull Context context) {
        // VERTICAL draws the divider from the theme's android:listDivider below each row.
        super(context, VERTICAL);
    }
}
