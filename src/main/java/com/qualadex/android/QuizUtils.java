/*
 * Decides how a quiz category starts, then hands its flashcards to the quiz screen.
 * checkForQuizStart loads or creates the category's stored state and loads the flashcards, by
 * navigation item id for user quizzes and by category id otherwise. It then branches on the stored
 * status: an in-progress quiz offers continue or start over, a completed one offers start over or
 * review, and anything else starts fresh. Starting fresh shuffles the cards, resets the stored
 * category and flashcard states and marks the category in progress before showing the quiz
 * fragment. Continuing puts the answered cards first instead. getQuizStatusText turns the same
 * status ids into a summary line.
 */
package com.qualadex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import androidx.annotation.NonNull;

import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.CategoryState;
import com.qualadex.android.model.CategoryStatus;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.FlashcardStatus;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.ProgressMeterData;
import com.qualadex.android.model.UserQuizAsset;

import java.util.ArrayList;
import java.util.HashMap;

public class QuizUtils {

    /**
     * If a previous session exists, prompt the user if they want to continue.
     * If the quiz is complete, prompt the user if they want to restart or review.
     * Otherwise just start the quiz.
     *
     * @param context            used to start activities.
     * @param navigationItemAsset used for navigation.
     * @param categoryId         the quiz category.
     */
    public static void checkForQuizStart(@NonNull final Context context, @NonNull final NavigationItemAsset navigationItemAsset, int categoryId) {
        Debug.v("categoryId: %d", categoryId);

        // First, try loading the category state
        CategoryState categoryState = AssetHelper.loadCategoryState(context.getContentResolver(), categoryId);
        if (categoryState == null) {
            // We need the category state to know if we need to resume or restart the quiz,
            // so if none exists yet, create a blank category state here.
            categoryState = AssetHelper.createCategoryState(context, categoryId, false);
        }
        // The list is loaded before any dialog is shown, so every branch and the dialog button
        // lambdas share it. It stays empty if a user quiz cannot be loaded.
        final ArrayList<FlashcardAsset> flashcardAssetList = new ArrayList<>();
        switch (navigationItemAsset.getNavigationDestination()) {
            case "internal_user_quiz_item_quiz_style":
            case "internal_user_quiz_item_questions_style":
                // User quizzes are loaded by the navigation item id rather than the category id.
                UserQuizAsset userQuizAsset = AssetHelper.loadUserQuizWithFlashcards(context, navigationItemAsset.getId(), false);
                if (userQuizAsset != null) {
                    flashcardAssetList.addAll(userQuizAsset.getFlashcardAssets());
                }
                break;
            default:
                flashcardAssetList.addAll(AssetHelper.loadFlashcards(context, categoryId, false));
                break;
        }

        // Status ids come from the CategoryStatus instance, not constants. A status matching
        // neither in-progress nor completed, such as not started, goes straight to a new session.
        if (CategoryStatus.getInstance(context).inProgress == categoryState.getCategoryStatusId()) {
            Debug.v("IN_PROGRESS");
            // categoryState is reassigned above, so it is not effectively final and the lambdas
            // cannot capture it; they capture this final copy instead.
            final CategoryState tempCategoryState = categoryState;
            new AlertDialog.Builder(context)
                    .setMessage(R.string.continue_or_start_over)
                    .setPositiveButton(R.string.choice_continue, (dialogInterface, i) -> {
                        continueQuizSession(context, navigationItemAsset, tempCategoryState, flashcardAssetList);
                        dialogInterface.dismiss();
                    })
                    .setNeutralButton(R.string.choice_start_over, (dialogInterface, i) -> {
                        restartedQuizSession(context, navigationItemAsset, tempCategoryState, flashcardAssetList);
                        dialogInterface.dismiss();
                    })
                    .setNegativeButton(android.R.string.cancel, (dialogInterface, i) -> dialogInterface.dismiss())
                    .create().show();
        } else if (CategoryStatus.getInstance(context).completed == categoryState.getCategoryStatusId()) {
            Debug.v("COMPLETED");
            final CategoryState tempCategoryState = categoryState;
            new AlertDialog.Builder(context)
                    .setMessage(R.string.start_over)
                    .setPositiveButton(R.string.choice_start_over, (dialogInterface, i) -> {
                        restartedQuizSession(context, navigationItemAsset, tempCategoryState, flashcardAssetList);
                        dialogInterface.dismiss();
                    })
                    .setNeutralButton(R.string.review, (dialogInterface, i) -> {
                        // Review needs only the navigation item, so the loaded flashcard list is
                        // not passed on.
                        reviewQuizSession(context, navigationItemAsset, tempCategoryState);
                        dialogInterface.dismiss();
                    })
                    .setNegativeButton(android.R.string.cancel, (dialogInterface, i) -> dialogInterface.dismiss())
                    .create().show();
        } else {
            startNewQuizSession(context, navigationItemAsset, categoryState, flashcardAssetList);
        }
    }

    /**
     * Resumes an in-progress quiz. Unlike startNewQuizSession, it does not reset the category or
     * flashcard states. It logs a custom-quiz event with the quiz name for user quizzes, or a quiz
     * event with the category id otherwise. It then builds a progress meter from the full card
     * count, starts its index at the category state's number, and shows the cards with the
     * answered ones first. context must be an Activity because of the cast when the fragment is
     * set.
     */
    private static void continueQuizSession(@NonNull final Context context, @NonNull final NavigationItemAsset navigationItemAsset, @NonNull final CategoryState categoryState, @NonNull final ArrayList<FlashcardAsset> flashcardAssetList) {
        Debug.v();

        HashMap<String, String> properties = new HashMap<>();
        if (NavigationDestination.isUserQuiz(navigationItemAsset.getNavigationDestination())) {
            properties.put(context.getString(R.string.property_name_of_quiz), navigationItemAsset.getName());
            Analytics.getInstance().trackEvent(R.string.event_continued_custom_quiz, properties);
        } else {
            properties.put(context.getString(R.string.property_quiz_category_id), String.valueOf(categoryState.getCategoryId()));
            Analytics.getInstance().trackEvent(R.string.event_continued_quiz, properties);
        }

        // Example: with a 10-card list and a category state number of 4, cardsViewed is 10 and the
        // meter index is set to 4.
        int initialCorrectCount = categoryState.getNumber();
        int cardsViewed = flashcardAssetList.size();
        ProgressMeterData progressMeterData = new ProgressMeterData(context, cardsViewed, 0, 0, 0, 0, 0, false, FlashcardStatus.getInstance(context).unanswered, null);
        progressMeterData.setIndex(initialCorrectCount);
        ArrayList<FlashcardAsset> orderedAssets = orderFinishedFirst(flashcardAssetList);

        FragmentFactory.setFragment((Activity) context, navigationItemAsset, orderedAssets, progressMeterData);
    }

    /**
     * Builds a category's summary line from its status id, and a status of 0 is treated like not
     * started. A completed status with at least one card viewed shows a rounded percentage score
     * and the elapsed time; the cardsViewed check keeps the score from dividing by zero. An
     * in-progress status shows progressCount of cardsViewed. A status that matches none of these
     * branches returns an empty string.
     */
    @NonNull
    public static String getQuizStatusText(@NonNull final Context context, int categoryStatusId, int progressCount, int cardsViewed, int correctCount, long secondsUsed) {
        if (categoryStatusId == 0 || categoryStatusId == CategoryStatus.getInstance(context).notStarted) {
            return context.getString(R.string.not_started);
        } else if (categoryStatusId == CategoryStatus.getInstance(context).completed && cardsViewed > 0) {
            Debug.v("time: %d", secondsUsed);
            // Splits secondsUsed into clock parts. For 3725 seconds: seconds = 3725 % 60 = 5,
            // minutes = (3725 % 3600) / 60 = 2, and hours = 3725 / 3600 = 1, giving 1h 2m 5s.
            long timeSecondsUsed = secondsUsed % 60;
            long timeMinutesUsed = (secondsUsed % 3600) / 60;
            long timeHoursUsed = secondsUsed / 3600;
            // Under an hour the hours part is left out, so 125 seconds shows as 2m 5s.
            if (timeHoursUsed == 0) {
                // The score divides as a float before rounding: 7 correct of 9 viewed is 77.77,
                // which rounds to 78%.
                return Utils.format("%s - %d%%   %s - %dm %ds",
                        context.getString(R.string.score).toUpperCase(),
                        Math.round((correctCount * 100.0f) / cardsViewed),
                        context.getString(R.string.time).toUpperCase(),
                        timeMinutesUsed,
                        timeSecondsUsed
                );
            } else {
                return Utils.format("%s - %d%%   %s - %dh %dm %ds",
                        context.getString(R.string.score).toUpperCase(),
                        Math.round((correctCount * 100.0f) / cardsViewed),
                        context.getString(R.string.time).toUpperCase(),
                        timeHoursUsed,
                        timeMinutesUsed,
                        timeSecondsUsed
                );
            }
        } else if (categoryStatusId == CategoryStatus.getInstance(context).inProgress) {
            return Utils.format(
                    "%s - %d %s %d %s",
                    context.getString(R.string.in_progress),
                    progressCount,
                    context.getString(R.string.of),
                    cardsViewed,
                    context.getString(R.string.completed)
            );
        }
        return "";
    }

    /**
     * Brings all finished flashcards to the top of the list, keeping the remaining cards in their original order.
     *
     * @param originalList The original list of flashcards to get the order to apply to the new list.
     * @return A new list containing the assets from |originalList| with the finished ones first.
     */
    private static ArrayList<FlashcardAsset> orderFinishedFirst(@NonNull final ArrayList<FlashcardAsset> originalList) {
        Debug.v(originalList.size());

        // A card counts as finished when getCorrect() is non-null, whatever its value. Example:
        // for [a, B, c, D] with B and D answered, the list grows as [a], [B, a], [B, a, c], then
        // [B, D, a, c].
        ArrayList<FlashcardAsset> orderedList = new ArrayList<>();
        int finishedCount = 0;
        int size = originalList.size();
        // Each iteration adds exactly one element, so before the add the new list holds i
        // elements. That is why add(i, ...) for an unanswered card lands at the end.
        for (int i = 0; i < size; i++) {
            FlashcardAsset flashcardAsset = originalList.get(i);
            if (flashcardAsset.getCorrect() != null) {
                // If the card was answered, add it after the other answered cards at the top of the list
                orderedList.add(finishedCount, flashcardAsset);
                finishedCount++;
            } else {
                // Otherwise the card is appended at the end so the original order is maintained
                orderedList.add(i, flashcardAsset);
            }
        }
        return orderedList;
    }

    /**
     * Clears the stored progress for a category and its cards and leaves the category marked in
     * progress. The category state is reset first and only then set to in progress, so that status
     * is the one that remains. Each flashcard state is reset afterwards.
     */
    private static void resetQuiz(@NonNull final Context context, @NonNull final CategoryState categoryState, @NonNull final ArrayList<FlashcardAsset> flashcardAssetList) {
        Debug.v();

        final long timestamp = System.currentTimeMillis(); // Reused so every flashcard state gets the same timestamp.

        AssetHelper.resetCategoryState(context, categoryState, true);

        // Reset the category status in progress.
        AssetHelper.updateCategoryState(context, categoryState, CategoryStatus.getInstance(context).inProgress, null, null);

        int size = flashcardAssetList.size();
        for (int i = 0; i < size; i++) {
            FlashcardAsset flashcardAsset = flashcardAssetList.get(i);
            AssetHelper.resetFlashcardState(context, flashcardAsset, true, true, timestamp);
        }
    }

    /**
     * Logs a restart event with the category id, then takes the new-session path, which logs its
     * own start event, so a restart records both.
     */
    private static void restartedQuizSession(@NonNull final Context context, @NonNull final NavigationItemAsset navigationItemAsset, @NonNull final CategoryState categoryState, @NonNull final ArrayList<FlashcardAsset> flashcardAssetList) {
        Debug.v();

        HashMap<String, String> properties = new HashMap<>();
        properties.put(context.getString(R.string.property_quiz_category_id), String.valueOf(categoryState.getCategoryId()));
        Analytics.getInstance().trackEvent(R.string.event_restarted_quiz, properties);

        startNewQuizSession(context, navigationItemAsset, categoryState, flashcardAssetList);
    }

    /**
     * Opens the review screen through a new navigation item. The item copies the id, name and
     * resource id of the current one and switches the destination to the custom-quiz review for
     * user quizzes, or the quiz review otherwise. No stored quiz state is read or changed here.
     */
    private static void reviewQuizSession(@NonNull final Context context, @NonNull final NavigationItemAsset navigationItemAsset, @NonNull final CategoryState categoryState) {
        Debug.v("category: %d, navigationItemAsset: %s", categoryState.getCategoryId(), navigationItemAsset);

        NavigationItemAsset reviewNavigationItemAsset = new NavigationItemAsset();
        reviewNavigationItemAsset.setId(navigationItemAsset.getId());
        reviewNavigationItemAsset.setName(navigationItemAsset.getName());
        if (NavigationDestination.isUserQuiz(navigationItemAsset.getNavigationDestination())) {
            reviewNavigationItemAsset.setNavigationDestination("internal_custom_quiz_review");
        } else {
            reviewNavigationItemAsset.setNavigationDestination("internal_quiz_review");
        }
        reviewNavigationItemAsset.setResourceId(navigationItemAsset.getResourceId());

        FragmentFactory.setFragment((Activity) context, reviewNavigationItemAsset);
    }

    /**
     * @param context            used to start activities.
     * @param navigationItemAsset used for navigation.
     */
    private static void startNewQuizSession(@NonNull final Context context, @NonNull final NavigationItemAsset navigationItemAsset, @NonNull final CategoryState categoryState, @NonNull final ArrayList<FlashcardAsset> flashcardAssetList) {
        Debug.v();

        HashMap<String, String> properties = new HashMap<>();
        properties.put(context.getString(R.string.property_quiz_category_id), String.valueOf(categoryState.getCategoryId()));
        Analytics.getInstance().trackEvent(R.string.event_started_quiz, properties);

        // Randomize
        ArrayList<FlashcardAsset> randomFlashcardAssetList = Utils.randomizeFlashcards(context, flashcardAssetList);

        // Runs on the shuffled list, so every card state is reset before the fragment is set with
        // that same list in that same order.
        resetQuiz(context, categoryState, randomFlashcardAssetList);

        int cardsViewed = randomFlashcardAssetList.size();
        ProgressMeterData progressMeterData = new ProgressMeterData(context, cardsViewed, 0, 0, 0, 0, 0, false, FlashcardStatus.getInstance(context).unanswered, null);

        FragmentFactory.setFragment((Activity) context, navigationItemAsset, randomFlashcardAssetList, progressMeterData);
    }
}
