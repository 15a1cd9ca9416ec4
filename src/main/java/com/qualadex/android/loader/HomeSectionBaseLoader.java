/*
 * Abstract base for home-screen section loaders. It holds the section's NavigationItemAsset. On
 * each load it creates a new SectionLoaderData and passes it to the subclass's loadSectionData.
 * setupItemData formats a count subtext and, optionally, a purchase flag onto a navigation item.
 * Subclasses call it on mNavigationItemAsset and then copy that item's extra string into the
 * subtext.
 */
package com.qualadex.android.loader;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.loader.content.AsyncTaskLoader;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.model.Asset;
import com.qualadex.android.model.CategoryTypeAsset;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.ArrayList;

public abstract class HomeSectionBaseLoader extends AsyncTaskLoader<HomeSectionBaseLoader.SectionLoaderData> {

    /**
     * The subtext is null unless a subclass sets it, and the items list starts empty.
     */
    public static class SectionLoaderData {
        public String subtext;
        public ArrayList<Asset> items = new ArrayList<>();
    }

    protected NavigationItemAsset mNavigationItemAsset;

/* Package */

    HomeSectionBaseLoader(@NonNull Context context, @NonNull NavigationItemAsset navigationItemAsset) {
        super(context);
        Debug.v();
        mNavigationItemAsset = navigationItemAsset;
        Debug.v("navigationItem: %s", mNavigationItemAsset);
    }

/* Protected */

    @Override
    protected void onStartLoading() {
        // Loads on every start; no result is kept between loads.
        forceLoad();
    }

    /**
     * Picks singular and plural item names, writes one of three count phrasings into the given
     * item's extra string, and returns true exactly when free is above 0. The fallback names are
     * chosen by mNavigationItemAsset's destination, not by the navigationItemAsset parameter.
     */
    boolean setupItemData(@NonNull NavigationItemAsset navigationItemAsset, @NonNull CategoryTypeAsset categoryTypeAsset, int total, int free, int paid, boolean isAddExtraSubtext, boolean emboldenSubtext, boolean isAddIsPurchased) {
        boolean isPurchased = false;

        Context context = getContext();
        String extraSubtext;
        String itemNameSingular = categoryTypeAsset.getDisplayNameSingular();
        String itemNamePlural = categoryTypeAsset.getDisplayNamePlural();
        // The fallback applies when either display name is empty. The switch then needs a non-null
        // destination, because switching on a null String throws a NullPointerException.
        if (TextUtils.isEmpty(itemNameSingular) || TextUtils.isEmpty(itemNamePlural)) {
            switch (mNavigationItemAsset.getNavigationDestination()) {
                case "flashcards":
                case "flashcard_categories":
                case "term_categories":
                    itemNameSingular = context.getString(R.string.question);
                    itemNamePlural = context.getString(R.string.questions);
                    break;
                case "mnemonics":
                case "mnemonic_categories":
                    itemNameSingular = context.getString(R.string.mnemonic);
                    itemNamePlural = context.getString(R.string.mnemonics);
                    break;
                case "quizzes":
                case "quiz_categories":
                case "custom_quiz":
                    itemNameSingular = context.getString(R.string.quiz);
                    itemNamePlural = context.getString(R.string.quizzes);
                    break;
                default:
                    itemNameSingular = context.getString(R.string.item);
                    itemNamePlural = context.getString(R.string.items);
                    break;
            }
        }
        // With no free items, the phrase shows the total. For example, total 1 gives "1 quiz" and
        // total 3 gives "3 quizzes".
        if (free == 0) {
            if (isAddExtraSubtext) {
                if (emboldenSubtext) {
                    // The emboldened form wraps only the number in strong tags.
                    extraSubtext = "<strong>" + total + "</strong> " + (total == 1 ? itemNameSingular : itemNamePlural);
                } else {
                    extraSubtext = total + " " + (total == 1 ? itemNameSingular : itemNamePlural);
                }
                navigationItemAsset.setExtraString(extraSubtext);
            }
        } else {
            // Free items but no paid ones: only the free count is shown, with the same
            // singular/plural rule.
            if (paid == 0) {
                if (isAddExtraSubtext) {
                    if (emboldenSubtext) {
                        extraSubtext = "<strong>" + free + "</strong> " + (free == 1 ? itemNameSingular : itemNamePlural);
                    } else {
                        extraSubtext = free + " " + (free == 1 ? itemNameSingular : itemNamePlural);
                    }
                    navigationItemAsset.setExtraString(extraSubtext);
                }
            } else {
                // Both kinds are present. For example, free 3 and total 5 give "3 <free_of> 5
                // items", and the noun agrees with the total.
                if (isAddExtraSubtext) {
                    if (emboldenSubtext) {
                        extraSubtext = "<strong>" + free + "</strong> " + context.getString(R.string.free_of) + " <strong>" + total + "</strong> " + (total == 1 ? itemNameSingular : itemNamePlural);
                    } else {
                        extraSubtext = free + " " + context.getString(R.string.free_of) + " " + total + " " + (total == 1 ? itemNameSingular : itemNamePlural);
                    }
                    navigationItemAsset.setExtraString(extraSubtext);
                }
            }
            // Any free item marks the result as purchased, whatever the paid count.
            isPurchased = true;
        }
        // The flag is written only when requested and total is above 0; otherwise the item keeps
        // its current flag.
        if (isAddIsPurchased && total > 0) {
            navigationItemAsset.setPurchased(isPurchased);
        }
        return isPurchased;
    }

/* Public */

    @Override
    public SectionLoaderData loadInBackground() {
        // A new data object on each load keeps items from piling up across reloads.
        return loadSectionData(new SectionLoaderData());
    }

    abstract SectionLoaderData loadSectionData(SectionLoaderData sectionLoaderData);
}
