package com.qualadex.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;


import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.activity.BaseActivity;
import com.qualadex.android.activity.MainActivity;
import com.qualadex.android.activity.QuizActivity;
import com.qualadex.android.activity.QuizReviewActivity;
import com.qualadex.android.activity.SearchActivity;
import com.qualadex.android.activity.UpgradeActivity;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.ProgressMeterData;

import java.util.ArrayList;

/**
 * Opens the screen of a navigation destination.
 */
public class FragmentFactory
{
    /**
     * Opens the upgrade screen. The source is carried to the purchase analytics as {@code property_source_type}
     * and {@code property_source_value}.
     *
     * @param sourceType  where the upgrade was asked for (an analytics value).
     * @param sourceValue optional detail of the source, e.g. the id of the locked item.
     */
    public static void showUpgradeScreen(@NonNull Context context, String sourceType, @Nullable String sourceValue)
    {
        Debug.v("sourceType: %s; sourceValue: %s", sourceType, sourceValue);

        NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
        navigationItemAsset.setNavigationDestination("upgrade");
        // The source type is always put, even when null; the source value only when given.
        navigationItemAsset.getExtraBundle().putString(context.getString(R.string.property_source_type), sourceType);
        if (sourceValue != null)
        {
            navigationItemAsset.getExtraBundle().putString(context.getString(R.string.property_source_value), sourceValue);
        }

        Intent intent = BaseActivity.newIntent(context, UpgradeActivity.class, navigationItemAsset);
        // Android refuses to start an activity from a non-Activity context unless
        // FLAG_ACTIVITY_NEW_TASK is set.
        if (!(context instanceof Activity))
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Opens the screen of the item's destination. The lists show in the main screen's body (started with the item
     * from any other screen). A destination without a screen in this app is logged and opens nothing.
     */
    public static void setFragment(@NonNull Activity activity, @NonNull NavigationItemAsset navigationItemAsset)
    {
        String destination = navigationItemAsset.getNavigationDestination();
        Debug.v("destination: %s", destination);
        // Also guards the switch below, which throws NullPointerException on a null string;
        // nothing is opened or warned.
        if (destination == null)
        {
            return;
        }

        switch (destination)
        {
            // The searches and scoped lists of SearchActivity.
            case "search":
            case "bookmarks":
            case "monographs":
            case "monograph_category":
            case "monograph_categories":
            case "topics":
            case "topic_categories":
            {
                activity.startActivity(BaseActivity.newIntent(activity, SearchActivity.class, navigationItemAsset));
                break;
            }
            case "upgrade":
                activity.startActivity(BaseActivity.newIntent(activity, UpgradeActivity.class, navigationItemAsset));
                break;
            case "quiz":
            case "internal_user_quiz_item_quiz_style":
            case "internal_user_quiz_item_questions_style":
                // The quiz destinations start no screen here; QuizUtils.checkForQuizStart gets the
                // item and its resource id.
                QuizUtils.checkForQuizStart(activity, navigationItemAsset, navigationItemAsset.getResourceId());
                break;
            case "internal_quiz_review":
            case "internal_custom_quiz_review":
                activity.startActivity(BaseActivity.newIntent(activity, QuizReviewActivity.class, navigationItemAsset));
                break;
            case "attachment":
                // An image opens in the image dialog.
                if (navigationItemAsset.getExtraParcelable() instanceof AttachmentAsset)
                {
                    Utils.openAssetAssociation(activity, (AttachmentAsset) navigationItemAsset.getExtraParcelable());
                }
                // Reached also when the extra is not an AttachmentAsset or is missing: nothing
                // opens and no warning is logged.
                break;
            // The list screen: a category list only when the resource id is a category type.
            case "quizzes":
            case "flashcards":
            case "terminology":
            case "mnemonics":
            case "web_pages":
                if (AssetHelper.loadCategoryType(activity.getContentResolver(), navigationItemAsset.getResourceId()) == null)
                {
                    Debug.w("No screen for destination: %s", destination);
                    // This break stops the fall-through; without it a plain resource id would open
                    // the list screen too.
                    break;
                }
                // fall through
            case "quiz_categories":
            case "progress":
            case "flashcard_categories":
            case "term_categories":
            case "learning_module_categories":
            case "attachment_categories":
            case "mnemonic_categories":
            case "web_page_categories":
            case "attachments":
            case "topic":
            case "internal_mnemonic_viewpager":
            case "home":
            case "custom_quiz":
            // These constants must stay compile-time constants whose values differ from every
            // other label here, or the switch will not compile.
            case NavigationDestination.LEARNING_MODULES:
            case NavigationDestination.LEARNING_MODULE:
            case NavigationDestination.INTERACTIVE_CASE_STUDIES:
            case NavigationDestination.INTERACTIVE_CASE_STUDY:
                // In the main screen the list is shown in place; from any other screen a new
                // MainActivity is started with the item.
                if (activity instanceof MainActivity)
                {
                    ((MainActivity) activity).showNavigationList(navigationItemAsset);
                }
                else
                {
                    activity.startActivity(BaseActivity.newIntent(activity, MainActivity.class, navigationItemAsset));
                }
                break;
            // Unknown destinations only log a warning, so a new destination needs its own case to
            // open anything.
            default:
                Debug.w("No screen for destination: %s", destination);
                break;
        }
    }

    /**
     * Opens the quiz screen with the session's cards, in order, and its progress.
     */
    public static void setFragment(@NonNull Activity activity, @NonNull NavigationItemAsset navigationItemAsset,
                                   @NonNull ArrayList<FlashcardAsset> flashcardAssets, @NonNull ProgressMeterData progressMeterData)
    {
        Debug.v("destination: %s; cards: %d; %s", navigationItemAsset.getNavigationDestination(), flashcardAssets.size(), progressMeterData);
        activity.startActivity(QuizActivity.newIntent(activity, navigationItemAsset, flashcardAssets, progressMeterData));
    }
}
