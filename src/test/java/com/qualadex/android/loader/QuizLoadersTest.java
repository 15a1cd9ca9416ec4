/*
 * Extends LoaderTestContent, which supplies mContext and the helpers userQuizzes, item, items and
 * put. The tests build loaders on that content and call loadInBackground directly, so the work
 * runs synchronously on the test thread. Results are compared as strings, or as sorted flashcard
 * id sets through ids().
 */
package com.qualadex.android.loader;

import static org.junit.Assert.assertEquals;

import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.FlashcardState;
import com.qualadex.android.model.NavigationItemAsset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/** The custom quiz list and review, and resuming the category studied last. */
@RunWith(RobolectricTestRunner.class)
public class QuizLoadersTest extends LoaderTestContent {

    @Test
    public void customQuizzesShowTheirStatusAndReviewTotals() {
        // Adds the user quiz rows that both quiz loaders read.
        userQuizzes(mContext);
        ArrayList<NavigationItemAsset> quizzes = new CustomQuizLoader(mContext, item("custom_quiz", 0, 0, true)).loadInBackground();
        // Each entry gives the name, a style, the quiz id, its flashcard ids and a status line.
        // For Mine, 1 correct out of 3 cards gives 33%, and 65 seconds shows as 1m 5s; the review
        // totals below repeat these numbers.
        assertEquals("[Mine internal_user_quiz_item_quiz_style 900[1, 3, 4] SCORE - 33%   TIME - 1m 5s,"
                + " Quick internal_user_quiz_item_questions_style 901[2, 4] In progress - 1 of 2 completed]", items(quizzes));

        NavigationItemAsset mine = quizzes.get(0);
        // The review loads from the list item itself, so it reads the same quiz the list showed
        // first.
        CustomQuizReviewLoader.LoaderData review = new CustomQuizReviewLoader(mContext, mine).loadInBackground();
        assertEquals("[1, 3, 4]", ids(review.flashcardAssets).toString());
        assertEquals(1, review.categoryInfoHolder.allCorrectTotal);
        assertEquals(2, review.categoryInfoHolder.allIncorrectTotal);
        assertEquals(65, review.categoryInfoHolder.allTime);
        assertEquals("Mine", review.categoryInfoHolder.categoryInfoList.get(0).getName());
        assertEquals(2, review.categoryInfoHolder.categoryInfoList.get(0).longestStreak);
    }

    @Test
    public void resumeCountsTheLastCategoryAndDealsOnlyUnansweredCards() {
        // At first the last studied category is Bladder > Anatomy. It has 3 cards and 2 of them
        // are answered, so only card 7, the unanswered one, is dealt.
        ResumeLoader.ResumeData resume = new ResumeLoader(mContext, null).loadInBackground();
        assertEquals("Bladder > Anatomy", resume.title);
        assertEquals(false, resume.locked);
        assertEquals("total: 3, totalAnswered: 2, green: 1, yellow: 1, red: 1, correct: 1, incorrect: 1", resume.toString());
        assertEquals("[7]", ids(resume.flashcardAssets).toString());

        // Adds a wrong answer for card 5 in category 21, stamped 4000. After this row the loader
        // resumes Bowel > Therapy, which is locked, with card 6 as its only unanswered card.
        put(mContext, FlashcardState.class, "{flashcard_id:5,category_id:21,flashcard_status_id:2,correct:false,mobile_created_at:4000}");
        resume = new ResumeLoader(mContext, null).loadInBackground();
        assertEquals("Bowel > Therapy", resume.title);
        assertEquals(true, resume.locked);
        assertEquals("total: 2, totalAnswered: 1, green: 0, yellow: 0, red: 1, correct: 0, incorrect: 1", resume.toString());
        assertEquals("[6]", ids(resume.flashcardAssets).toString());
    }

    /**
     * The TreeSet sorts and removes duplicates, so the assertions do not depend on the order the
     * loader deals cards in.
     */
    private static TreeSet<Integer> ids(List<FlashcardAsset> flashcards) {
        TreeSet<Integer> ids = new TreeSet<>();
        for (FlashcardAsset flashcard : flashcards) {
            ids.add(flashcard.getId());
        }
        return ids;
    }
}
