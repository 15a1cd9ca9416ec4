/*
 * Loads the decks tied to a dashboard widget taken from the loader arguments, then attaches each
 * deck's cards. When there is no widget, an empty list is returned.
 */
package com.qualadex.android.loader;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.content.AsyncTaskLoader;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.DeckAsset;

import java.util.ArrayList;

public class DecksAndCardsLoader extends AsyncTaskLoader<ArrayList<DeckAsset>> {

    private DashboardWidgetAsset mDashboardWidgetAsset;

    public DecksAndCardsLoader(@NonNull Context context, @Nullable Bundle args) {
        super(context);
        Debug.v("args: %s", args);
        if (args != null) {
            // The field stays null if args is null or has no "args_dashboard_widget" entry, and
            // loadInBackground then returns an empty list.
            mDashboardWidgetAsset = args.getParcelable("args_dashboard_widget");
        }
    }

/* Protected */

    @Override
    protected void onStartLoading() {
        // Loads on every start, with no cached result.
        forceLoad();
    }

/* Public */

    @Override
    public ArrayList<DeckAsset> loadInBackground() {
        Debug.v();
        // This empty list is what the caller receives when no widget was supplied.
        ArrayList<DeckAsset> deckAssets = new ArrayList<>();
        if (mDashboardWidgetAsset != null) {
            Context context = getContext();
            deckAssets = AssetHelper.loadDashboardWidgetsDecks(context, mDashboardWidgetAsset.getId());
            // Cards are loaded with one query per deck, so the cost grows with the deck count.
            for (DeckAsset deckAsset : deckAssets) {
                deckAsset.setCards(AssetHelper.loadCardAssets(context, deckAsset.getId()));
            }
            Debug.v("deckAssets: %s", deckAssets);
        }
        return deckAssets;
    }
}
