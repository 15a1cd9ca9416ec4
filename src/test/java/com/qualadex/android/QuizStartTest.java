/*
 * Before each test, writes one category with four flashcards and a free order that holds it. Each
 * test then adds its own flashcard and category states. It opens MainActivity with a quiz
 * navigation item for the category, reads the AlertDialog present once setup returns, and clicks
 * one button. It then waits until MainActivity records a started activity, and builds that intent
 * into QuizActivity or QuizReviewActivity to check what the screen shows.
 */
package com.qualadex.android;

import static com.qualadex.android.QuizTestContent.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.qualadex.android.activity.BaseActivity;
import com.qualadex.android.activity.MainActivity;
import com.qualadex.android.activity.QuizActivity;
import com.qualadex.android.activity.QuizReviewActivity;
import com.qualadex.android.loader.LoaderTestContent;
import com.qualadex.android.model.NavigationItemAsset;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A "quiz" item opened from the main screen runs QuizUtils.checkForQuizStart on its category: an
 * in-progress quiz asks to continue or start over, a completed one to start over or review.
 */
@RunWith(RobolectricTestRunner.class)
public class QuizStartTest {

    /**
     * Serves as the category id, the flashcards' category, the free order's list entry and the
     * quiz item's resource id, so all of them point at one category.
     */
    private static final int CATEGORY_ID = 30;

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void writeContent() {
        LoaderTestContent.statuses(mApp);
        QuizTestContent.category(mApp, CATEGORY_ID, "Pelvic Floor", 0, 1);
        QuizTestContent.flashcard(mApp, 301, "Question one", CATEGORY_ID, 1);
        QuizTestContent.flashcard(mApp, 302, "Question two", CATEGORY_ID, 2);
        QuizTestContent.flashcard(mApp, 303, "Question three", CATEGORY_ID, 3);
        QuizTestContent.flashcard(mApp, 304, "Question four", CATEGORY_ID, 4);
        // The free order's category list is the JSON array [30].
        QuizTestContent.freeOrder(mApp, 1, "[" + CATEGORY_ID + "]");
    }

    @Test
    public void inProgressQuizContinuesAtTheFirstUnansweredCard() {
        // Cards one and three are answered; two of four.
        QuizTestContent.flashcardState(mApp, 301, CATEGORY_ID, QuizTestContent.GREEN, true, 20);
        QuizTestContent.flashcardState(mApp, 303, CATEGORY_ID, QuizTestContent.RED, false, 40);
        // IN_PROGRESS with 2, matching the two cards that have states.
        QuizTestContent.categoryState(mApp, CATEGORY_ID, QuizTestContent.IN_PROGRESS, 2);

        MainActivity main = openQuiz();
        // The dialog is read right after setup, with no looper idling in between.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(mApp.getString(R.string.continue_or_start_over), shadowOf(dialog).getMessage().toString());
        assertEquals(mApp.getString(R.string.choice_continue), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(mApp.getString(R.string.choice_start_over), dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());

        // Continue starts the quiz. waitFor polls until MainActivity has recorded a started
        // activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the quiz screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        // peekNextStartedActivity only looks, so this call still returns the same intent and
        // consumes it.
        Intent quizIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(QuizActivity.class.getName(), quizIntent.getComponent().getClassName());

        // The answered cards come first, so the session resumes at card two.
        QuizActivity quiz = Robolectric.buildActivity(QuizActivity.class, quizIntent).setup().get();
        assertEquals("Pelvic Floor Quiz", quiz.getTitle().toString());
        assertEquals("Question two", ((TextView) quiz.findViewById(R.id.question)).getText().toString());
        // x_of_y with 2 and 4: card two of the category's four cards.
        assertEquals(mApp.getString(R.string.x_of_y, 2, 4), ((TextView) quiz.findViewById(R.id.progress_number)).getText().toString());
    }

    @Test
    public void completedQuizOffersItsReview() {
        QuizTestContent.flashcardState(mApp, 301, CATEGORY_ID, QuizTestContent.GREEN, true, 20);
        QuizTestContent.flashcardState(mApp, 302, CATEGORY_ID, QuizTestContent.GREEN, true, 30);
        QuizTestContent.flashcardState(mApp, 303, CATEGORY_ID, QuizTestContent.RED, false, 40);
        // Worked totals: three states are true and GREEN, and one is false and RED. The times 20 +
        // 30 + 40 + 35 add up to 125 seconds, shown as 02:05.
        QuizTestContent.flashcardState(mApp, 304, CATEGORY_ID, QuizTestContent.GREEN, true, 35);
        // COMPLETED with 4, one per card. The dialog then offers start over and review.
        QuizTestContent.categoryState(mApp, CATEGORY_ID, QuizTestContent.COMPLETED, 4);

        MainActivity main = openQuiz();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(mApp.getString(R.string.start_over), shadowOf(dialog).getMessage().toString());
        assertEquals(mApp.getString(R.string.choice_start_over), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(mApp.getString(R.string.review), dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());

        // The neutral button is Review here; clicking it opens the review screen.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitFor("the review screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent reviewIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(QuizReviewActivity.class.getName(), reviewIntent.getComponent().getClassName());
        NavigationItemAsset reviewItem = BaseActivity.getNavigationItemAsset(reviewIntent);
        assertEquals("internal_quiz_review", reviewItem.getNavigationDestination());
        // The review item keeps the category id as its resource id.
        assertEquals(CATEGORY_ID, reviewItem.getResourceId());

        // The review shows the totals of the category: 3 of 4 correct in 2:05.
        QuizReviewActivity review = Robolectric.buildActivity(QuizReviewActivity.class, reviewIntent).setup().get();
        TextView totals = review.findViewById(R.id.review_totals);
        // The totals text is still empty right after setup, so it is polled until it has content.
        waitFor("the totals", () -> totals.getText().length() > 0);
        // Expects one of one quizzes completed, then the counts and the time traced above, one per
        // line.
        assertEquals(mApp.getString(R.string.review_quizzes_completed_x_of_y, 1, 1) + "\n"
                + mApp.getString(R.string.review_correct_x, 3) + "\n"
                + mApp.getString(R.string.review_incorrect_x, 1) + "\n"
                + mApp.getString(R.string.review_unanswered_x, 0) + "\n"
                + mApp.getString(R.string.review_time_x, "02:05"), totals.getText().toString());
    }

    /** The main screen opened with the quiz's navigation item (its resource id is the category). */
    private MainActivity openQuiz() {
        // Item 40 has destination quiz and the category as its resource id. BaseActivity.newIntent
        // wraps it into an intent for MainActivity.
        NavigationItemAsset quizItem = QuizTestContent.item(40, "Pelvic Floor Quiz", "quiz", CATEGORY_ID);
        return Robolectric.buildActivity(MainActivity.class, BaseActivity.newIntent(mApp, MainActivity.class, quizItem)).setup().get();
    }
}
