/*
 * Robolectric tests of the list screen in MainActivity's body, one per kind of navigation
 * destination, on the content that LoaderTestContent seeds. Each test adds records with put,
 * starts the main screen with show, and reads the body's RecyclerView as rows of the form "title |
 * subtext". It then clicks rows or buttons and checks either the new rows, the title above the
 * list, or the screen that was started. The view helpers walk the view tree depth first: find
 * returns the first view of a class, texts gathers the shown TextView texts in order, rows joins
 * them per list child, and click and clickText press matching views. Loading is asynchronous, so
 * assertRows and assertTitle poll the main looper until the expected state appears.
 */
package com.qualadex.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.QuizTestContent;
import com.qualadex.android.R;
import com.qualadex.android.activity.BaseActivity;
import com.qualadex.android.activity.MainActivity;
import com.qualadex.android.activity.QuizActivity;
import com.qualadex.android.activity.UpgradeActivity;
import com.qualadex.android.loader.LoaderTestContent;
import com.qualadex.android.model.AssetAssociation;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.CardAsset;
import com.qualadex.android.model.CategoryState;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.DashboardWidgetsDeckAsset;
import com.qualadex.android.model.DeckAsset;
import com.qualadex.android.model.GroupingAsset;
import com.qualadex.android.model.LearningModuleAsset;
import com.qualadex.android.model.ModuleSectionAsset;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.ProductAssociation;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.model.TopicAsset;
import com.qualadex.android.ui.ContentSmartView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The list screen in the main screen's body, one test per kind of destination, on LoaderTestContent. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class NavigationListFragmentTest extends LoaderTestContent {

    /**
     * Kept so a test can pause and resume the current activity; each call to show replaces it.
     */
    private ActivityController<MainActivity> mController;

    @Test
    public void firstBottomNavigationItemListsQuizCategoriesThatDrillDownStartAndUpgrade() {
        // Resource id 1 is the one the quiz_categories loader reads in CategoriesLoaderTest as
        // well.
        firstNavigationItem("Quizzes", "quiz_categories", 1);
        MainActivity main = show(null);
        // rows reads only the list's attached children, which is why the class asks for an h1600dp
        // screen: tall enough for every row to be laid out.
        assertRows(main, "Bladder | 2 quizzes", "Skin | SCORE - 100% TIME - 0m 5s", "Bowel | 1 quizzes", "Wound | Not started");

        click(main, "Bladder");
        assertRows(main, "Anatomy | Not started", "Disorders | In progress - 0 of 1 completed");
        // Drilling into a category pushes one back stack entry, and onBackPressed below pops it to
        // return to the top list.
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
        click(main, "Anatomy");
        assertStarted(main, QuizActivity.class);

        // Back from the quiz the list shows the new progress.
        put(mContext, CategoryState.class, "{category_id:11,category_status_id:2,number:2}");
        // Pausing and resuming the same activity is the path on which the list must reload and
        // pick up the new CategoryState.
        mController.pause().resume();
        assertRows(main, "Anatomy | In progress - 2 of 3 completed", "Disorders | In progress - 0 of 1 completed");

        main.onBackPressed();
        assertRows(main, "Bladder | 2 quizzes", "Skin | SCORE - 100% TIME - 0m 5s", "Bowel | 1 quizzes", "Wound | Not started");
        click(main, "Wound");
        // The navigation item carried by the started upgrade intent holds "40" under
        // property_source_value.
        assertEquals("40", assertStarted(main, UpgradeActivity.class).getExtraBundle().getString("property_source_value"));
    }

    @Test
    public void homeShowsResumeDecksAndTheSectionsOfItsGroup() {
        put(mContext, DashboardWidgetAsset.class, "{id:1,name:Main}");
        put(mContext, DeckAsset.class, "[{id:1001,name:One},{id:1002,name:Two}]");
        // Deck 1002 has position 1 and deck 1001 position 2, so Two is listed before One in the
        // rows below.
        put(mContext, DashboardWidgetsDeckAsset.class, "[{id:1,dashboard_widget_id:1,deck_id:1001,position:2},{id:2,dashboard_widget_id:1,deck_id:1002,position:1}]");
        // Within deck 1001, card b (position 1) comes before card a (position 2), and a's HTML
        // content shows as the plain subtext Hold.
        put(mContext, CardAsset.class, "[{id:1,deck_id:1001,title:a,content:'<b>Hold</b>',position:2},{id:2,deck_id:1001,title:b,position:1},{id:3,deck_id:1002,title:c}]");
        // The shortcuts group (Quizzes, Search) as the home group.
        MainActivity main = show(item("home", 2, 0, true));
        // Order traced from the records above: the resume row, then deck Two with card c, then
        // deck One with b and a, then the shortcut group's sections.
        assertRows(main, "Bladder > Anatomy | 2 of 3", "Two", "c", "One", "b", "a | Hold", "Quizzes | 3 free of 5 Cards", "Bladder | 2 Cards",
                "Skin", "Bowel | 1 Card", "Wound", "Search");

        click(main, "Bladder > Anatomy");
        assertStarted(main, QuizActivity.class);
        click(main, "Wound");
        assertStarted(main, UpgradeActivity.class);
    }

    @Test
    public void topicShowsItsContentButtonsAndSubtopicsAndIsRecordedAsViewed() {
        put(mContext, TopicAsset.class, "{id:201,title:'Pelvic floor',content:'<p>Squeeze</p>',position:1}");
        put(mContext, AttachmentAsset.class, "{id:302,name:Chart,content_content_type:'image/png',large_content_url:'https://sync-service.example/images/chart.png'}");
        put(mContext, AssetAssociation.class, "[{id:502,asset_a_id:201,asset_a_type:V3Topic,asset_a_context:content,asset_b_id:302,asset_b_type:V3Attachment,position:2,button_text:Chart},"
                + "{id:503,asset_a_id:201,asset_a_type:V3Topic,asset_a_context:primary,asset_b_id:203,asset_b_type:V3Topic,position:1,button_text:Next}]");
        NavigationItemAsset topic = item("topic", 201, 0, true);
        // The topic row below is expected to read Kegels.
        topic.setExtraInts(new int[] {50});
        MainActivity main = show(topic);
        assertRows(main, "Kegels");
        View body = main.findViewById(R.id.fragment_container);
        // With outsideList set, only the header above the list is read: the title followed by the
        // button texts.
        assertEquals(Arrays.asList("Pelvic floor", "Watch", "Chart", "Next"), texts(body, true));
        assertEquals("<p>Squeeze</p>", shadowOf(find(body, ContentSmartView.class)).getLastLoadDataWithBaseURL().data);
        // Showing the topic stores a nonzero mobile created-at time in its topic state.
        assertTrue(AssetHelper.loadTopicAsset(mContext, 201).getTopicStateMobileCreatedAt() > 0);

        clickText(body, "Chart");
        // The Chart button opens the dialog through a fragment transaction, which only commits
        // when the looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("image_dialog"));
        clickText(body, "Next");
        // Next is association 503's button, pointing at topic 203, and the body must then show
        // that topic's title first.
        assertTitle(main, "Biofeedback");
    }

    @Test
    public void mnemonicStudyNowStartsTheOwnedCardsOrUpgrades() {
        // Mnemonic 401 links flashcards 5 and 1, while 402 links only flashcard 5. The expected
        // results: 401 starts a quiz, and 402 goes to the upgrade screen.
        put(mContext, AssetAssociation.class, "[{id:821,asset_a_type:V3Mnemonic,asset_a_id:401,asset_b_type:V3Flashcard,asset_b_id:5,position:1},"
                + "{id:822,asset_a_type:V3Mnemonic,asset_a_id:401,asset_b_type:V3Flashcard,asset_b_id:1,position:2},"
                + "{id:823,asset_a_type:V3Mnemonic,asset_a_id:402,asset_b_type:V3Flashcard,asset_b_id:5,position:1}]");
        MainActivity main = show(item("internal_mnemonic_viewpager", 401, 0, true));
        assertRows(main, "Study now", "Q1");
        click(main, "Study now");
        assertStarted(main, QuizActivity.class);

        // A second show builds a new activity, so the test continues on the returned main and not
        // on the old one.
        main = show(item("internal_mnemonic_viewpager", 402, 0, true));
        assertRows(main, "Study now");
        click(main, "Study now");
        assertStarted(main, UpgradeActivity.class);
    }

    @Test
    public void attachmentsListOwnedFirstThenEachOrderAndOpenImages() {
        setUp(mContext, "Tiered Pricing");
        // The Pro order owns category 40 and attachment 304, and the product association below
        // puts 304 in category 51.
        put(mContext, PurchaseOrderAsset.class, "{id:3,name:Pro,purchase_order_type_id:1,position:3,google_product_id:pro,category_ids:[40],attachment_ids:[304]}");
        put(mContext, AttachmentAsset.class, "{id:304,name:Guide,content_content_type:'application/pdf'}");
        put(mContext, ProductAssociation.class, "{id:23,asset_type:V3Attachment,asset_id:304,category_id:51,visibility:true,position:5}");
        MainActivity main = show(item("attachments", RESOURCES, 0, true));
        // Before any purchase, the Plus and Pro tiers appear as section rows, and Chart, listed
        // under Plus, leads to the upgrade screen.
        assertRows(main, "Intro | 2:05", "Plus", "Chart", "Pro", "Guide");
        click(main, "Chart");
        assertStarted(main, UpgradeActivity.class);

        // Once a PLUS receipt is recorded, the Plus heading is gone and Chart opens the image
        // dialog instead.
        receipt(mContext, PLUS, false);
        main = show(item("attachments", RESOURCES, 0, true));
        assertRows(main, "Intro | 2:05", "Chart", "Pro", "Guide");
        click(main, "Chart");
        // No extra idle is needed here, because click already runs the main looper after pressing
        // the row.
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("image_dialog"));
    }

    @Test
    public void learningModulesOfACategoryOpenTheirSectionsWhoseAssetsAreMarkedViewed() {
        put(mContext, LearningModuleAsset.class, "[{id:601,name:Basics,featured_attachment_id:302},{id:602,name:Advanced}]");
        put(mContext, AttachmentAsset.class, "{id:302,name:Chart,content_content_type:'image/png',large_content_url:'file:///chart.png'}");
        put(mContext, AssetAssociation.class, "[{id:831,asset_a_type:V3ModuleSection,asset_a_id:701,asset_b_type:V3Topic,asset_b_id:201,position:1},"
                + "{id:832,asset_a_type:V3ModuleSection,asset_a_id:702,asset_b_type:V3Attachment,asset_b_id:302,position:1,button_text:'See chart'}]");
        // Module 602 sits in category 51 and module 601 in category 50, and Advanced (602) is the
        // one expected to lead to the upgrade screen.
        put(mContext, ProductAssociation.class, "[{id:21,asset_type:V3LearningModule,asset_id:602,category_id:51,visibility:true},"
                + "{id:22,asset_type:V3LearningModule,asset_id:601,category_id:50,visibility:true}]");
        // The sections are stored out of order: Intro (701, position 1) must be listed before
        // Practice (702, position 2).
        put(mContext, ModuleSectionAsset.class, "[{id:702,learning_module_id:601,name:Practice,position:2},{id:701,learning_module_id:601,name:Intro,position:1}]");
        MainActivity main = show(item(NavigationDestination.LEARNING_MODULES, RESOURCES, 0, true));
        assertRows(main, "Basics", "Advanced");
        click(main, "Advanced");
        assertStarted(main, UpgradeActivity.class);

        main = show(item("learning_module_categories", RESOURCES, 0, true));
        assertRows(main, "Guides | 1 items", "Extras | 1 items");
        click(main, "Guides");
        assertRows(main, "Basics");
        click(main, "Basics");
        // Each section row is followed by its association's row: topic 201 under Intro, and the
        // See chart attachment under Practice.
        assertRows(main, "Intro", "Pelvic floor", "Practice", "See chart");
        assertTitle(main, "Basics");
        // Basics has featured_attachment_id 302, so an image is expected to be shown in the body.
        assertTrue(find(main.findViewById(R.id.fragment_container), ImageView.class).isShown());

        click(main, "Pelvic floor");
        assertTitle(main, "Pelvic floor");
        main.onBackPressed();
        // Coming back after opening the topic marks its row as viewed and current.
        assertRows(main, "Intro", "Pelvic floor | viewed, current", "Practice", "See chart");
        click(main, "See chart");
        assertRows(main, "Intro", "Pelvic floor | viewed", "Practice", "See chart | viewed, current");
        // Once both associated assets are viewed, the module's title gains "(completed)".
        assertTitle(main, "Basics (completed)");
    }

    @Test
    public void caseStudyStartsAtItsStartTopicLeadsOnAndResumesAtTheLastViewedTopic() {
        put(mContext, GroupingAsset.class, "[{id:910,category_id:51,name:Later},{id:911,category_id:50,name:First}]");
        put(mContext, TopicAsset.class, "[{id:211,title:Start,topic_type:'Case Study'},{id:212,title:Root},{id:213,title:Stop}]");
        // The topics of grouping 911 are stored out of position order; 211, at position 1, is the
        // Case Study start topic, and 814 links it to 212 with the button Begin.
        put(mContext, AssetAssociation.class, "[{id:811,asset_a_type:V3Grouping,asset_a_id:911,asset_a_context:content,asset_b_type:V3Topic,asset_b_id:213,position:3},"
                + "{id:812,asset_a_type:V3Grouping,asset_a_id:911,asset_a_context:content,asset_b_type:V3Topic,asset_b_id:211,position:1},"
                + "{id:813,asset_a_type:V3Grouping,asset_a_id:911,asset_a_context:content,asset_b_type:V3Topic,asset_b_id:212,position:2},"
                + "{id:814,asset_a_type:V3Topic,asset_a_id:211,asset_a_context:primary,asset_b_type:V3Topic,asset_b_id:212,position:1,button_text:Begin}]");
        MainActivity main = show(item(NavigationDestination.INTERACTIVE_CASE_STUDIES, RESOURCES, 0, true));
        // The first row is First (grouping 911, category 50), and Later (category 51) is expected
        // to lead to the upgrade screen.
        assertRows(main, "First", "Later");
        click(main, "Later");
        assertStarted(main, UpgradeActivity.class);
        click(main, "First");
        // The start row shows the start topic's button text, then its title.
        assertRows(main, "Begin | Start");
        click(main, "Begin");
        assertTitle(main, "Start");
        // clickText presses the Begin button in the topic's header, which leads on to topic 212,
        // Root.
        clickText(main.findViewById(R.id.fragment_container), "Begin");
        assertTitle(main, "Root");

        // Opening the same case study directly after a visit shows Resume in place of Begin, and
        // it follows the same path, Start then Root.
        main = show(item(NavigationDestination.INTERACTIVE_CASE_STUDY, 911, 0, true));
        assertRows(main, "Resume | Start");
        click(main, "Resume");
        assertTitle(main, "Start");
        clickText(main.findViewById(R.id.fragment_container), "Resume");
        assertTitle(main, "Root");
    }

    @Test
    public void customQuizzesOfTheBottomNavigationItemOpenTheBuilderAndTheQuizzes() {
        // Seeds the user's quizzes that the custom list shows.
        userQuizzes(mContext);
        firstNavigationItem("Custom", "custom_quiz", 0);
        MainActivity main = show(null);
        assertRows(main, "Create quiz", "Mine | SCORE - 33% TIME - 1m 5s", "Quick | In progress - 1 of 2 completed");
        click(main, "Quick");
        // Opening an in-progress custom quiz first asks, through an alert dialog, whether to
        // continue or start over.
        assertEquals(mContext.getString(R.string.continue_or_start_over), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        click(main, "Create quiz");
        // The builder is started for a result, and the test waits for that launch to appear.
        QuizTestContent.waitFor("the builder", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
    }

    /** The dashboard's first item (the free order holds it) becomes the given one. */
    private void firstNavigationItem(String name, String destination, int resourceId) {
        // The item is given id 101 and position 1 in navigation group 1.
        put(mContext, NavigationItemAsset.class, "{id:101,name:" + name + ",navigation_destination:" + destination + ",resource_id:" + resourceId
                + ",navigation_group_id:1,position:1}");
    }

    /** The main screen, started with the item (or with none: its first bottom navigation item). */
    private MainActivity show(NavigationItemAsset item) {
        // Android creates the app's providers at the process start, Robolectric on first use: Picasso's gives it its context.
        mContext.getContentResolver().acquireContentProviderClient(mContext.getPackageName() + ".com.squareup.picasso").close();
        // With no item, the plain intent makes MainActivity fall back to its first bottom
        // navigation item; otherwise newIntent attaches the item.
        Intent intent = item == null ? new Intent(mContext, MainActivity.class) : BaseActivity.newIntent(mContext, MainActivity.class, item);
        mController = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return mController.get();
    }

    private static NavigationItemAsset assertStarted(MainActivity main, Class<?> screen) {
        // Idling first lets any pending click or transaction launch its activity.
        // getNextStartedActivity then takes the oldest launch not yet checked.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertNotNull("nothing started", started);
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // Returns the navigation item that the started intent carries, so callers can check its
        // extras.
        return BaseActivity.getNavigationItemAsset(started);
    }

    /** Waits until the list of the body shows the rows ("title | subtext"). */
    private static void assertRows(MainActivity main, String... expected) {
        List<String> rows = Arrays.asList(expected);
        // The rows are polled for up to 20 seconds, advancing the looper by 20 ms each time. The
        // final assertEquals then reports the difference if they never match.
        long end = System.currentTimeMillis() + 20000;
        while (!rows.equals(rows(main)) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertEquals(rows, rows(main));
    }

    private static void assertTitle(MainActivity main, String title) {
        // The title must be the first shown text above the list, not just any text there.
        QuizTestContent.waitFor("the title " + title, () -> texts(main.findViewById(R.id.fragment_container), true).indexOf(title) == 0);
    }

    private static List<String> rows(MainActivity main) {
        List<String> rows = new ArrayList<>();
        // When the body has no RecyclerView, find returns null and the row list stays empty
        // instead of failing.
        RecyclerView list = find(main.findViewById(R.id.fragment_container), RecyclerView.class);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            rows.add(String.join(" | ", texts(list.getChildAt(i), false)));
        }
        return rows;
    }

    private static void click(MainActivity main, String title) {
        RecyclerView list = find(main.findViewById(R.id.fragment_container), RecyclerView.class);
        for (int i = 0; i < list.getChildCount(); i++) {
            // A row is matched on its first shown text only, so a row with no shown text would
            // throw here.
            if (title.equals(texts(list.getChildAt(i), false).get(0))) {
                list.getChildAt(i).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no attached row has this title.
        throw new AssertionError("no row " + title);
    }

    private static <T extends View> T find(View view, Class<T> cls) {
        // The view itself is checked before its children, so a matching parent wins over a
        // matching child.
        if (cls.isInstance(view)) {
            return cls.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), cls);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The shown texts of the view, in order; with {@code outsideList}, only those above the list. */
    private static List<String> texts(View view, boolean outsideList) {
        List<String> texts = new ArrayList<>();
        // Hidden views and their whole subtrees add nothing. With outsideList set, the walk stops
        // at any RecyclerView, because && binds tighter than ||.
        if (!view.isShown() || outsideList && view instanceof RecyclerView) {
            return texts;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i), outsideList));
        }
        return texts;
    }

    private static void clickText(View view, String text) {
        // Every matching TextView in the tree is clicked, not just the first one, since the walk
        // goes on after a match.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            view.performClick();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            clickText(((ViewGroup) view).getChildAt(i), text);
        }
    }
}
