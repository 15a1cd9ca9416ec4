/*
 * Runs the learning module, interactive case study, topic and mnemonic flashcard loaders on the
 * shared content set from LoaderTestContent. Each test writes that set, adds its own rows through
 * put, then calls loadInBackground directly on the test thread. Helpers build request assets and
 * asset association JSON and read results back as id arrays. The class does not extend
 * LoaderTestContent, so it calls setUp itself and clears App after each test.
 */
package com.qualadex.android.loader;

import static com.qualadex.android.loader.LoaderTestContent.put;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.qualadex.android.model.App;
import com.qualadex.android.model.AssetAssociable;
import com.qualadex.android.model.AssetAssociation;
import com.qualadex.android.model.AssetAssociationState;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.GroupingAsset;
import com.qualadex.android.model.LearningModuleAsset;
import com.qualadex.android.model.MnemonicAsset;
import com.qualadex.android.model.ModuleSectionAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.ProductAssociation;
import com.qualadex.android.model.TopicAsset;
import com.qualadex.android.model.TopicState;
import com.qualadex.android.ui.AssetAssociationFlexboxLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The content loaders on LoaderTestContent plus the rows each test adds. */
@RunWith(RobolectricTestRunner.class)
public class ContentLoadersTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @After
    public void forgetApp() {
        // App keeps its record JVM-wide, so clearing it stops the next test from seeing this
        // test's app.
        App.destroy();
    }

    /**
     * Only the resource id is set; caseStudy passes 911, the id of grouping "First".
     */
    private static NavigationItemAsset item(int resourceId) {
        NavigationItemAsset item = new NavigationItemAsset();
        item.setResourceId(resourceId);
        return item;
    }

    /**
     * Generic so the caller gets the same subtype back, e.g. a TopicAsset, without a cast.
     */
    private static <T extends BaseAsset> T withId(T asset, int id) {
        asset.setId(id);
        return asset;
    }

    private static int[] ids(List<?> assets) {
        // Each element is cast to BaseAsset, so any other type fails with ClassCastException; list
        // order is kept, so assertions check order as well as ids.
        return assets.stream().mapToInt(a -> ((BaseAsset) a).getId()).toArray();
    }

    /** An asset association A -> B with button text "B<id>". */
    private static String link(int id, String a, int aId, String context, String b, int bId, int position) {
        // Values go in unquoted lenient JSON, so passed strings must hold no commas or braces;
        // link(801, "V3ModuleSection", 701, "content", "V3Attachment", 301, 1) gives
        // button_text:B801.
        return "{id:" + id + ",asset_a_type:" + a + ",asset_a_id:" + aId + ",asset_a_context:" + context + ",asset_b_type:" + b
                + ",asset_b_id:" + bId + ",position:" + position + ",button_text:B" + id + "}";
    }

    private static void links(Context context, String... links) {
        // Joins the objects into one JSON array so all the links are written in one batch.
        put(context, AssetAssociation.class, "[" + String.join(",", links) + "]");
    }

    /**
     * Loads module 601 afresh on each call, so states written since the last call are read. The
     * three indices are compared as one array, so a failure shows all of them at once.
     */
    private void assertCurrent(int section, int asset, int grouping, boolean completed) {
        LearningModuleAsset module = new LearningModuleLoader(mContext, 601).loadInBackground();
        LearningModuleAsset.CurrentAsset current = module.getCurrentAsset();
        assertArrayEquals(new int[] {section, asset, grouping},
                new int[] {current.getModuleSectionIndex(), current.getSectionAssetIndex(), current.getGroupingAssetIndex()});
        assertEquals(completed, module.isCompleted());
        assertEquals(302, module.getFeaturedImage().getId());
    }

    @Test
    public void learningModules() {
        LoaderTestContent.setUp(mContext);
        put(mContext, LearningModuleAsset.class, "[{id:601,name:Basics,featured_attachment_id:302},{id:602,name:Advanced}]");
        put(mContext, ProductAssociation.class, "[{id:21,asset_type:V3LearningModule,asset_id:602,category_id:51,visibility:true},"
                + "{id:22,asset_type:V3LearningModule,asset_id:601,category_id:50,visibility:true}]");
        // The rows are written out of position order: 702 (position 2) comes before 701 (position
        // 1).
        put(mContext, ModuleSectionAsset.class, "[{id:702,learning_module_id:601,position:2},{id:701,learning_module_id:601,position:1}]");
        // Section 701 holds attachment 301. Section 702 holds topic 201 at position 1 and grouping
        // 900 at position 2. Grouping 900 holds topics 202 and 203.
        links(mContext, link(801, "V3ModuleSection", 701, "content", "V3Attachment", 301, 1),
                link(802, "V3ModuleSection", 702, "content", "V3Topic", 201, 1),
                link(803, "V3ModuleSection", 702, "content", "V3Grouping", 900, 2),
                link(804, "V3Grouping", 900, "content", "V3Topic", 202, 1),
                link(805, "V3Grouping", 900, "content", "V3Topic", 203, 2));

        // With no states the current position is section 0 with no asset or grouping entry (-1).
        assertCurrent(0, -1, -1, false);
        // One array with two states: the view of 804 (grouping 900's first topic) and the view of
        // 801 (section 701's attachment).
        put(mContext, AssetAssociationState.class, "[{asset_association_id:804,state:viewed,timestamp:1},{asset_association_id:801,state:viewed,timestamp:2}]");
        assertCurrent(1, 1, 0, false);
        // put also takes a single object. Viewing 805, the grouping's second topic, moves the
        // grouping index to 1, and the module counts as completed although 802 has no state.
        put(mContext, AssetAssociationState.class, "{asset_association_id:805,state:viewed,timestamp:3}");
        assertCurrent(1, 1, 1, true);
    }

    /**
     * The start topic is expected to be 211 in every state, the topic link 812 places at position
     * 1. Only the primary topic and its button text change with the states.
     */
    private InteractiveCaseStudyLoader.CaseStudyInfo caseStudy(int state, int primaryId, String buttonText) {
        InteractiveCaseStudyLoader.CaseStudyInfo info = new InteractiveCaseStudyLoader(mContext, item(911)).loadInBackground();
        assertEquals(state, info.caseStudyState);
        assertEquals(211, info.startTopicAsset.getId());
        TopicAsset primary = (TopicAsset) info.startTopicAsset.getAssetAssociablePrimary();
        assertEquals(primaryId, primary.getId());
        assertEquals(buttonText, primary.getAssetAssociationButtonText());
        return info;
    }

    @Test
    public void caseStudies() {
        LoaderTestContent.setUp(mContext);
        put(mContext, GroupingAsset.class, "[{id:910,category_id:51,name:Later},{id:911,category_id:50,name:First}]");
        // Topic 214 is a subtopic of 212, through parent_id and path '212'.
        put(mContext, TopicAsset.class, "[{id:211,title:Start},{id:212,title:Root},{id:213,title:Stop},{id:214,title:Step,parent_id:212,path:'212'}]");
        // The links are written in the order 213, 211, 212, but their positions are 1 for 211, 2
        // for 212 and 3 for 213. Link 814 makes 212 the primary of 211 with text B814.
        links(mContext, link(811, "V3Grouping", 911, "content", "V3Topic", 213, 3), link(812, "V3Grouping", 911, "content", "V3Topic", 211, 1),
                link(813, "V3Grouping", 911, "content", "V3Topic", 212, 2), link(814, "V3Topic", 211, "primary", "V3Topic", 212, 1));

        // The topic ids come back in position order, not in insertion order.
        assertEquals(List.of(211, 212, 213), caseStudy(1, 212, "B814").groupingTopicIds);
        // A state on 214, the subtopic of 212, gives state 2 and resumes at 214.
        put(mContext, TopicState.class, "{topic_id:214,mobile_created_at:2000}");
        caseStudy(2, 214, "Resume");
        // A later state on 213, the last topic of the grouping, gives state 4, and the primary
        // goes back to 212 with "Restart".
        put(mContext, TopicState.class, "{topic_id:213,mobile_created_at:3000}");
        caseStudy(4, 212, "Restart");
        // A newer state on 214 (4000 after 3000) gives state 6 and resumes at 214 again.
        put(mContext, TopicState.class, "{topic_id:214,mobile_created_at:4000}");
        caseStudy(6, 214, "Resume");
    }

    @Test
    public void topic() {
        LoaderTestContent.setUp(mContext);
        // 502 makes 203 the primary of 201, 503 adds 202 at position 0, and 504 attaches 302 to
        // 202. The shared set already links 301 to 201 at position 1 with text Watch.
        links(mContext, link(502, "V3Topic", 201, "primary", "V3Topic", 203, 1), link(503, "V3Topic", 201, "content", "V3Topic", 202, 0),
                link(504, "V3Topic", 202, "content", "V3Attachment", 302, 1));
        TopicAsset request = withId(new TopicAsset(), 201);
        request.setCategoryId(50);
        request.setSubTopicPath("201/202");

        TopicAsset topic = new TopicLoader(mContext, request).loadInBackground();
        // The title comes from stored topic 201, and "Guides" is the name of category 50 given in
        // the request.
        assertEquals("Pelvic floor", topic.getTitle());
        assertEquals("Guides", topic.getCategoryName());
        assertEquals("201/202", topic.getSubTopicPath());
        assertEquals(203, ((TopicAsset) topic.getAssetAssociablePrimary()).getId());
        // 202 (position 0) comes before 301 (position 1).
        assertArrayEquals(new int[] {202, 301}, ids(topic.getAssetAssociables()));
        TopicAsset subTopic = topic.getSubTopics().get(0);
        assertArrayEquals(new int[] {202}, ids(topic.getSubTopics()));
        // The subtopic carries the parent's category name.
        assertEquals("Guides", subTopic.getCategoryName());
        assertArrayEquals(new int[] {302}, ids(subTopic.getAssetAssociables()));

        ArrayList<AssetAssociable> associables = new ArrayList<>(topic.getAssetAssociables());
        Collections.reverse(associables);
        // The layout receives 301, 202, then the primary 203.
        associables.add(topic.getAssetAssociablePrimary());
        AssetAssociationFlexboxLayout layout = new AssetAssociationFlexboxLayout(mContext);
        // The context is given as "CONTENT" while the rows say "content".
        layout.setAssociations(associables, "CONTENT", 201, null);
        // Two buttons: 502 is a "primary" link, so the primary 203 gets none.
        assertEquals(2, layout.getChildCount());
        // B503 comes first although it was passed after 301, so the buttons follow position order,
        // not input order.
        assertEquals("B503", ((Button) layout.getChildAt(0)).getText().toString());
        assertEquals("Watch", ((Button) layout.getChildAt(1)).getText().toString());
        // After the reverse, index 0 is attachment 301; the layout stores the passed 201 as a
        // string in its source properties.
        assertEquals("201", ((AttachmentAsset) associables.get(0)).getSourceProperties().get("property_av_resource_id"));
        // No association has the context "other", so the layout is hidden.
        layout.setAssociations(associables, "other", 201, null);
        assertEquals(View.GONE, layout.getVisibility());
    }

    private MnemonicFlashcardsLoader.MnemonicFlashcardsData flashcards(int mnemonicId) {
        return new MnemonicFlashcardsLoader(mContext, withId(new MnemonicAsset(), mnemonicId)).loadInBackground();
    }

    @Test
    public void mnemonicFlashcards() {
        LoaderTestContent.setUp(mContext);
        // Card 8 has no product association, unlike cards 1-7.
        put(mContext, FlashcardAsset.class, "{id:8,question:Q8}");
        // Mnemonic 401 links cards 5 and 1, 402 links only card 5, and 403 links only card 8. In
        // the shared set, card 1 is in free category 11 and card 5 is in category 21, which comes
        // with Plus.
        links(mContext, link(821, "V3Mnemonic", 401, "m", "V3Flashcard", 5, 1), link(822, "V3Mnemonic", 401, "m", "V3Flashcard", 1, 2),
                link(823, "V3Mnemonic", 402, "m", "V3Flashcard", 5, 1), link(824, "V3Mnemonic", 403, "m", "V3Flashcard", 8, 1));

        MnemonicFlashcardsLoader.MnemonicFlashcardsData data = flashcards(401);
        assertEquals(1, data.studyNowState);
        // Card 5 is left out and card 1 keeps category 11.
        assertArrayEquals(new int[] {1}, ids(data.flashcardAssets));
        assertEquals(11, data.flashcardAssets.get(0).getCategoryId());
        data = flashcards(402);
        // The only card of 402 is card 5, so no card is returned and the state is 2.
        assertEquals(2, data.studyNowState);
        assertTrue(data.flashcardAssets.isEmpty());
        // Card 8 has no category, and the state is 0.
        assertEquals(0, flashcards(403).studyNowState);
    }
}
