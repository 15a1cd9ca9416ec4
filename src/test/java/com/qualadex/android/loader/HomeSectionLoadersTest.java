/*
 * Runs each home section loader on the content set LoaderTestContent writes before every test.
 * assertSection compares a single string, the subtext then the items, so one mismatch shows the
 * whole section.
 */
package com.qualadex.android.loader;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The six home section loaders: owned items open, available ones go to "upgrade", and the section subtext counts. */
@RunWith(RobolectricTestRunner.class)
public class HomeSectionLoadersTest extends LoaderTestContent {

    @Test
    public void categorySectionsCountCardsAndQuizzesOfTheirSubcategories() {
        // Cards 1, 2, 7 (11), 3 (12) and 4 (30) are in free categories, so the text reads 5 free
        // of 7. Bladder sums its subcategories (3 + 1), and Skin, with no subcategories, opens
        // flashcards with [30] and uses the singular "Card".
        assertSection("5 free of 7 Cards [Bladder flashcard_categories 1/10 <strong>4</strong> Cards,"
                + " Skin flashcards 0[30] <strong>1</strong> Card, Bowel flashcard_categories 1/20 <strong>2</strong> Cards !]",
                new HomeSectionFlashcardCategoriesLoader(mContext, item("flashcard_categories", 1, 0, true)));
        // The same loader with quiz_categories gives different counts, and it also lists Wound,
        // which has no cards, as an upgrade item.
        assertSection("3 free of 5 Cards [Bladder quiz_categories 1/10 <strong>2</strong> Cards, Skin quiz 30,"
                + " Bowel quiz_categories 1/20 <strong>1</strong> Card !, Wound upgrade 40 !category_item_40]",
                new HomeSectionFlashcardCategoriesLoader(mContext, item("quiz_categories", 1, 0, true)));
    }

    @Test
    public void contentSectionsOpenOwnedItemsAndUpgradeTheRest() {
        // XYZ is in category 51, which comes with Plus, so it becomes an upgrade item with source
        // mnemonic_402.
        assertSection("1 free of 2 mnemonics [ABC internal_mnemonic_viewpager 401[401], XYZ upgrade 0[401] !mnemonic_402]",
                new HomeSectionMnemonicsLoader(mContext, item("mnemonics", 2, 0, true)));
        assertSection("1 free of 2 items [Pelvic floor topic 201[50], Biofeedback upgrade 0 !topic_203]",
                new HomeSectionTopicsLoader(mContext, item("topics", 2, 0, true)));
        // 301's duration of 125 seconds shows as 2:05, and 302, which comes with Plus, becomes an
        // upgrade item.
        assertSection("1 free of 2 items [Intro attachment 301 2:05, null upgrade 0 !attachment_302]",
                new HomeSectionAttachmentsLoader(mContext, item("attachments", 2, 0, true)));
        // A navigation group has no subtext, and only 104 is unowned.
        assertSection("null [Home home 0, Cards flashcard_categories 1, Upgrade upgrade 0, Progress upgrade 1 !navigation_item_104]",
                new HomeSectionNavigationGroupLoader(mContext, item("home", 1, 0, true)));
    }

    @Test
    public void customQuizSectionFollowsThePurchaseOfTheSection() {
        userQuizzes(mContext);
        assertSection("2 quizzes [Mine internal_user_quiz_item_quiz_style 900, Quick internal_user_quiz_item_questions_style 901]",
                new HomeSectionCustomQuizLoader(mContext, item("custom_quiz", 0, 0, true)));
        // The same quizzes turn into upgrade items when the section item itself is not purchased.
        assertSection("2 quizzes [Mine upgrade 0 !user_quiz_1, Quick upgrade 0 !user_quiz_2]",
                new HomeSectionCustomQuizLoader(mContext, item("custom_quiz", 0, 0, false)));
    }

    private static void assertSection(String expected, HomeSectionBaseLoader loader) {
        HomeSectionBaseLoader.SectionLoaderData data = loader.loadInBackground();
        assertEquals(expected, data.subtext + " " + items(data.items));
    }
}
