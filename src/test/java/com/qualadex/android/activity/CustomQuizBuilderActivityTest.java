/*
 * Writes a small catalogue before each test and drives the custom quiz builder through
 * Robolectric. The catalogue has two owned top-level categories, "Bladder Health" with two
 * subcategories holding three cards, and "Skin Care" with one. One test makes the full round trip:
 * the main activity starts the builder for a result, and selecting a parent category enables
 * creation. The named quiz is then returned as a navigation item, stored, and handed back to the
 * main activity, which starts the quiz screen. The other test submits without a name and expects a
 * snackbar, an open builder and nothing stored. Both first go through showCategories, which waits
 * for the list and checks its top-level rows.
 */
package com.qualadex.android.activity;

import static com.qualadex.android.QuizTestContent.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.QuizTestContent;
import com.qualadex.android.R;
import com.qualadex.android.loader.LoaderTestContent;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.UserQuizAsset;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The custom quiz builder, opened from the main screen's list of the "custom_quiz" destination, on
 * categories of the "Flashcards" navigation item that the user owns through a free order.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomQuizBuilderActivityTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test. Categories 11 and 12 have parent 10, so selecting 10 reaches cards
     * 101 to 103 but never card 201 of category 20. The free order lists all four category ids.
     */
    @Before
    public void writeContent() {
        LoaderTestContent.statuses(mApp);
        QuizTestContent.navigationItem(mApp, 5, "Flashcards", "flashcards", QuizTestContent.CATEGORY_TYPE_ID);
        QuizTestContent.category(mApp, 10, "Bladder Health", 0, 1);
        QuizTestContent.category(mApp, 11, "Anatomy", 10, 1);
        QuizTestContent.category(mApp, 12, "Incontinence", 10, 2);
        QuizTestContent.category(mApp, 20, "Skin Care", 0, 2);
        QuizTestContent.flashcard(mApp, 101, "Where is urine stored?", 11, 1);
        QuizTestContent.flashcard(mApp, 102, "What is the detrusor?", 11, 2);
        QuizTestContent.flashcard(mApp, 103, "What is stress incontinence?", 12, 1);
        QuizTestContent.flashcard(mApp, 201, "How is skin protected?", 20, 1);
        QuizTestContent.freeOrder(mApp, 1, "[10,11,12,20]");
    }

    @Test
    public void namedQuizWithSelectedCategoriesReturnsTheNewQuizItem() {
        // The main screen opens the builder for a result (the first row of its custom quizzes).
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The start is awaited rather than read at once, and the loop pumps the main looper until
        // the shadow has recorded it.
        CustomQuizBuilderActivity.startForQuiz(main, QuizTestContent.item(7, "Custom Quiz", "custom_quiz", 0));
        waitFor("the builder to be started", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CustomQuizBuilderActivity.class.getName(), started.intent.getComponent().getClassName());

        // The builder is created from the recorded intent, so it receives exactly the extras the
        // main activity passed.
        CustomQuizBuilderActivity builder = Robolectric.buildActivity(CustomQuizBuilderActivity.class, started.intent).setup().get();
        RecyclerView list = showCategories(builder);
        Button create = builder.findViewById(R.id.create_quiz);
        assertFalse("nothing selected yet", create.isEnabled());

        // Selecting "Bladder Health" selects its subcategories too.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Position 1 is "Bladder Health" because position 0 is the header row, as showCategories
        // confirms.
        assertTrue(create.isEnabled());
        // The quiz name field lives in the header row at adapter position 0, not in the activity
        // layout.
        EditText name = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.quiz_name);
        name.setText("Bladder review");
        create.performClick();

        // Creating with a name and a selection finishes the builder with RESULT_OK and the new
        // quiz item as its result.
        assertTrue(builder.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(builder).getResultCode());
        Intent result = shadowOf(builder).getResultIntent();
        NavigationItemAsset quizItem = BaseActivity.getNavigationItemAsset(result);
        assertEquals("Bladder review", quizItem.getName());
        assertEquals("internal_user_quiz_item_quiz_style", quizItem.getNavigationDestination());
        // The slider starts at 25 questions: all three cards of the two subcategories, shuffled.
        int[] cardIds = quizItem.getExtraInts().clone();
        Arrays.sort(cardIds);
        assertArrayEquals(new int[] {101, 102, 103}, cardIds);

        // The stored quiz is looked up by the returned item's id. Its category id must equal the
        // item's resource id.
        UserQuizAsset saved = AssetHelper.loadUserQuizWithFlashcards(mApp, quizItem.getId(), false);
        assertNotNull(saved);
        assertEquals("Bladder review", saved.getQuizName());
        assertEquals(quizItem.getResourceId(), saved.getCategoryId());

        // Back on the main screen the new quiz starts: the quiz screen with its first card.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, result);
        // receiveResult delivers the builder's result to the main activity, which starts the quiz
        // only after its looper has run.
        waitFor("the quiz to be started", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent quizIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(QuizActivity.class.getName(), quizIntent.getComponent().getClassName());
        QuizActivity quiz = Robolectric.buildActivity(QuizActivity.class, quizIntent).setup().get();
        assertEquals("Bladder review", quiz.getTitle().toString());
        List<String> questions = Arrays.asList("Where is urine stored?", "What is the detrusor?", "What is stress incontinence?");
        // The cards are shuffled, so the first question may be any of the three.
        assertTrue(questions.contains(((TextView) quiz.findViewById(R.id.question)).getText().toString()));
        // The progress text is x_of_y formatted with 0 and 3: no card answered yet, out of the
        // three selected.
        assertEquals(mApp.getString(R.string.x_of_y, 0, 3), ((TextView) quiz.findViewById(R.id.progress_number)).getText().toString());
    }

    @Test
    public void emptyNameShowsItsMessageAndCreatesNothing() {
        // Built directly from newIntent without the main activity, since only the builder's own
        // reaction is checked.
        CustomQuizBuilderActivity builder = Robolectric.buildActivity(CustomQuizBuilderActivity.class,
                BaseActivity.newIntent(mApp, CustomQuizBuilderActivity.class, QuizTestContent.item(7, "Custom Quiz", "custom_quiz", 0))).setup().get();
        RecyclerView list = showCategories(builder);
        // Position 2 is "Skin Care", so creation is enabled but the name stays empty.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        Button create = builder.findViewById(R.id.create_quiz);
        create.performClick();

        String message = mApp.getString(R.string.enter_a_name_for_your_quiz);
        // The snackbar appears only after the looper runs, so its message is searched for in the
        // coordinator layout's view tree.
        waitFor("the snackbar", () -> QuizTestContent.showsText(builder.getCoordinatorLayout(), message));
        assertFalse(builder.isFinishing());
        assertTrue(create.isEnabled());
        // RESULT_CANCELED is the activity's result code when no result has been set.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(builder).getResultCode());
        // No user quiz is stored by the failed attempt.
        assertTrue(AssetHelper.loadUserQuizzesWithStates(mApp, false).isEmpty());
    }

    /** Waits for the categories: the header, the two owned top-level categories, the footer. */
    private static RecyclerView showCategories(CustomQuizBuilderActivity builder) {
        RecyclerView list = builder.findViewById(R.id.recycler_view);
        // Four items means the header, the two owned top-level categories and the footer;
        // subcategories 11 and 12 are not top-level rows. The holder at position 2 must also
        // exist, so the rows are laid out and not only counted.
        waitFor("the categories", () -> list.getAdapter().getItemCount() == 4 && list.findViewHolderForAdapterPosition(2) != null);
        List<String> names = new ArrayList<>();
        // Positions 1 and 2 skip the header at 0 and the footer at 3.
        for (int position = 1; position <= 2; position++) {
            names.add(((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.category_name)).getText().toString());
        }
        assertEquals(Arrays.asList("Bladder Health", "Skin Care"), names);
        return list;
    }
}
