/*
 * Builds one vertical layout in code (title, featured image, content, association buttons, a list
 * and a primary-button bar) and fills it from loaders that are restarted on each resume.
 * onLoadFinished turns every loader result into rows and stores them under the loader's id in a
 * sorted map. The list shown is all stored rows joined in id order: the main list (0), then the
 * resume row (1), the decks (2) and the home sections (100 and up). For a home item, the main
 * loader returns the navigation group, which starts one section loader per group item. A tap goes
 * through open, which checks for the builder row, a row not owned, the study-now row, a viewed
 * section asset and plain navigation, in that order.
 */
package com.qualadex.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.QuizUtils;
import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.qualadex.android.activity.CustomQuizBuilderActivity;
import com.qualadex.android.adapter.AttachmentsAdapter;
import com.qualadex.android.loader.AttachmentsListLoader;
import com.qualadex.android.loader.CategoriesLoader;
import com.qualadex.android.loader.CustomQuizLoader;
import com.qualadex.android.loader.DecksAndCardsLoader;
import com.qualadex.android.loader.HomeSectionAttachmentsLoader;
import com.qualadex.android.loader.HomeSectionBaseLoader;
import com.qualadex.android.loader.HomeSectionCustomQuizLoader;
import com.qualadex.android.loader.HomeSectionFlashcardCategoriesLoader;
import com.qualadex.android.loader.HomeSectionMnemonicsLoader;
import com.qualadex.android.loader.HomeSectionNavigationGroupLoader;
import com.qualadex.android.loader.HomeSectionTopicsLoader;
import com.qualadex.android.loader.InteractiveCaseStudyListLoader;
import com.qualadex.android.loader.InteractiveCaseStudyLoader;
import com.qualadex.android.loader.LearningModuleListLoader;
import com.qualadex.android.loader.LearningModuleLoader;
import com.qualadex.android.loader.MnemonicFlashcardsLoader;
import com.qualadex.android.loader.NavigationItemLoader;
import com.qualadex.android.loader.ResumeLoader;
import com.qualadex.android.loader.TopicLoader;
import com.qualadex.android.model.AssetAssociable;
import com.qualadex.android.model.Asset;
import com.qualadex.android.model.AssetAssociation;
import com.qualadex.android.model.AssetAssociationState;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.CardAsset;
import com.qualadex.android.model.CategoriesSection;
import com.qualadex.android.model.CategoryInfo;
import com.qualadex.android.model.CategoryInfoHolder;
import com.qualadex.android.model.DeckAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.FlashcardStatus;
import com.qualadex.android.model.GroupingAsset;
import com.qualadex.android.model.GroupingAssetAssociation;
import com.qualadex.android.model.LearningModuleAsset;
import com.qualadex.android.model.MnemonicAsset;
import com.qualadex.android.model.ModuleSectionAsset;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.ProgressMeterData;
import com.qualadex.android.model.TopicAsset;
import com.qualadex.android.model.TopicState;
import com.qualadex.android.ui.AssetAssociationFlexboxLayout;
import com.qualadex.android.ui.ContentSmartView;
import com.qualadex.android.ui.RecyclerViewListDivider;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.function.Consumer;

/**
 * The list screen of a navigation item: runs the loader that the item's destination names and shows one row
 * (title, subtext) per result. A row opens its item through {@link FragmentFactory}; a row the user does not own
 * opens the upgrade screen. "home" lists the resume row, the dashboard decks and one section per item of its
 * navigation group, each with the items of its home section loader. A topic shows its content, its association
 * buttons and its primary button, and is recorded as viewed; a learning module shows its featured image and each
 * section's assets, and a tap on one records it as viewed.
 */
public class NavigationListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Object> {

    /**
     * Loader ids double as sort keys for mLoaderRows, so their order sets the order of the rows on
     * screen.
     */
    private static final String ARG_NAVIGATION_ITEM_ASSET = "navigation_item_asset";
    private static final int LOADER_LIST = 0;
    private static final int LOADER_RESUME = 1;
    private static final int LOADER_DECKS = 2;
    /** The home sections, one loader each from this id on. */
    private static final int LOADER_SECTIONS = 100;

    /**
     * Read in onCreateView; every other method assumes that has already run.
     */
    private NavigationItemAsset mNavigationItemAsset;
    /** The first row of the custom quizzes: opens the builder. */
    private NavigationItemAsset mBuilderRow;
    /** The study-now row of a mnemonic: the quiz of its owned flashcards. */
    private NavigationItemAsset mStudyNowRow;
    private ArrayList<FlashcardAsset> mStudyNowFlashcardAssets;
    /**
     * Index i belongs to loader id LOADER_SECTIONS + i; replaced only when the home group reloads
     * with refreshViews set.
     */
    private ArrayList<NavigationItemAsset> mSections = new ArrayList<>();
    /** The rows of each loader, shown in the order of the loader ids. */
    private final TreeMap<Integer, ArrayList<NavigationItemAsset>> mLoaderRows = new TreeMap<>();
    /**
     * The adapter's backing list; it is refilled in place so that the adapter built in newList
     * keeps the same reference.
     */
    private final ArrayList<NavigationItemAsset> mRows = new ArrayList<>();
    private TextView mTitleView;
    private ImageView mFeaturedImageView;
    private ContentSmartView mContentView;
    private AssetAssociationFlexboxLayout mAssociationsView;
    private AssetAssociationFlexboxLayout mPrimaryView;
    private RecyclerView.Adapter<?> mAdapter;

    @NonNull
    public static NavigationListFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        Bundle args = new Bundle();
        args.putParcelable(ARG_NAVIGATION_ITEM_ASSET, navigationItemAsset);
        NavigationListFragment fragment = new NavigationListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Bundle args = requireArguments();
        args.setClassLoader(NavigationItemAsset.class.getClassLoader());
        // Read here rather than in onCreate, so the loaders started in onResume find it set.
        mNavigationItemAsset = args.getParcelable(ARG_NAVIGATION_ITEM_ASSET);
        Context context = inflater.getContext();

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 16dp in pixels; at density 2.0 that is 32 px, and the featured image is capped at ten
        // times that (160dp).
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        mTitleView = new TextView(context);
        mTitleView.setPadding(padding, padding, padding, 0);
        mTitleView.setTextAppearance(android.R.style.TextAppearance_Medium);
        layout.addView(mTitleView);
        mFeaturedImageView = new ImageView(context);
        mFeaturedImageView.setAdjustViewBounds(true);
        mFeaturedImageView.setMaxHeight(10 * padding);
        mFeaturedImageView.setVisibility(View.GONE);
        layout.addView(mFeaturedImageView);
        mContentView = new ContentSmartView(context, null);
        mContentView.setVisibility(View.GONE);
        layout.addView(mContentView);
        mAssociationsView = new AssetAssociationFlexboxLayout(context);
        mAssociationsView.setVisibility(View.GONE);
        layout.addView(mAssociationsView);
        setTitle(mNavigationItemAsset.getName());

        // The list holds mRows by reference; onLoadFinished refills it and notifies this adapter.
        RecyclerView list = newList(context, mRows, this::open);
        mAdapter = list.getAdapter();
        // Height 0 with weight 1 lets the list take the space left between the views above and the
        // primary bar below.
        layout.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        mPrimaryView = new AssetAssociationFlexboxLayout(context);
        mPrimaryView.setVisibility(View.GONE);
        layout.addView(mPrimaryView);
        return layout;
    }

    /** A list of navigation items, a row each (its name, and its extra string as subtext); a tap hands the row to onClick. */
    @NonNull
    public static RecyclerView newList(@NonNull Context context, @NonNull List<NavigationItemAsset> rows, @NonNull Consumer<NavigationItemAsset> onClick) {
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.addItemDecoration(new RecyclerViewListDivider(context));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View row = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
                // An anonymous holder; the row's text views are looked up again on each bind.
                return new RecyclerView.ViewHolder(row) { };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                NavigationItemAsset row = rows.get(position);
                ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(row.getName());
                TextView subtext = holder.itemView.findViewById(android.R.id.text2);
                // The extra string is rendered as HTML; when it is null or empty, the subtext line
                // is hidden.
                subtext.setText(TextUtils.isEmpty(row.getExtraString()) ? null : HtmlCompat.fromHtml(row.getExtraString(), HtmlCompat.FROM_HTML_MODE_LEGACY));
                subtext.setVisibility(TextUtils.isEmpty(row.getExtraString()) ? View.GONE : View.VISIBLE);
                // The listener captures this row object itself, so the identity checks in open
                // (row == mBuilderRow, row == mStudyNowRow) can match.
                holder.itemView.setOnClickListener(v -> onClick.accept(row));
            }

            @Override
            public int getItemCount() {
                return rows.size();
            }
        });
        return list;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarted on every return, so a finished quiz shows its new progress (CategoriesLoader keeps its result).
        LoaderManager loaderManager = LoaderManager.getInstance(this);
        loaderManager.restartLoader(LOADER_LIST, null, this);
        // Only a home item gets resume and deck rows; its section loaders are started from the
        // main loader's result, not here.
        if ("home".equals(mNavigationItemAsset.getNavigationDestination())) {
            loaderManager.restartLoader(LOADER_RESUME, null, this);
            loaderManager.restartLoader(LOADER_DECKS, null, this);
        }
    }

    private void setTitle(@Nullable String title) {
        mTitleView.setText(title);
        mTitleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
    }

    private void open(@NonNull NavigationItemAsset row) {
        Debug.v("row: %s", row);
        // Compared by identity, so only the exact row object made for the latest builder row
        // matches; it is tested before ownership, and that row is built as purchased.
        if (row == mBuilderRow) {
            CustomQuizBuilderActivity.startForQuiz(requireActivity(), mNavigationItemAsset);
        } else if (!row.isPurchased() && !NavigationDestination.isUpgradeDestination(row.getNavigationDestination())) {
            // A row the user does not own opens the upgrade screen with its destination and its
            // resource id as text, unless the row's own destination is already an upgrade
            // destination.
            FragmentFactory.showUpgradeScreen(requireActivity(), row.getNavigationDestination(), String.valueOf(row.getResourceId()));
        } else if (row == mStudyNowRow) {
            // Reached only when the study-now row is purchased, that is when studyNowState was 1;
            // the quiz opens with the mnemonic's flashcards and a meter built from their count.
            FragmentFactory.setFragment(requireActivity(), mNavigationItemAsset, mStudyNowFlashcardAssets, new ProgressMeterData(requireContext(),
                    mStudyNowFlashcardAssets.size(), 0, 0, 0, 0, 0, false, FlashcardStatus.getInstance(requireContext()).unanswered, null));
        } else if (row.getNavigationDestination() == null && row.getExtraParcelable() instanceof AssetAssociable) {
            // A section asset of the learning module: the user has viewed it.
            AssetAssociationState assetAssociationState = new AssetAssociationState();
            // Here the row's resource id is the association id set in addSectionAssetRow. The
            // state is saved before the list loader restarts, so the reloaded module already shows
            // the asset as viewed.
            assetAssociationState.setAssetAssociationId(row.getResourceId());
            assetAssociationState.setState("viewed");
            assetAssociationState.setTimestamp(System.currentTimeMillis());
            AssetHelper.saveState(requireContext(), assetAssociationState);
            LoaderManager.getInstance(this).restartLoader(LOADER_LIST, null, this);
            Utils.openAssetAssociation(requireActivity(), (AssetAssociable) row.getExtraParcelable());
        } else {
            // Every other row, including headings with a null destination, is handed to
            // FragmentFactory as it is.
            FragmentFactory.setFragment(requireActivity(), row);
        }
    }

    @NonNull
    private static NavigationItemAsset row(@Nullable String name, @Nullable String subtext, @Nullable String destination, int resourceId, boolean purchased) {
        NavigationItemAsset row = new NavigationItemAsset();
        row.setName(name);
        row.setExtraString(subtext);
        row.setNavigationDestination(destination);
        row.setResourceId(resourceId);
        row.setPurchased(purchased);
        return row;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @NonNull
    @Override
    public Loader<Object> onCreateLoader(int id, @Nullable Bundle args) {
        Context context = requireContext();
        if (id == LOADER_RESUME) {
            // Raw casts let every loader type go through the single Loader<Object> callback;
            // onLoadFinished tells the results apart by their class.
            return (Loader) new ResumeLoader(context, null);
        } else if (id == LOADER_DECKS) {
            Bundle decksArgs = new Bundle();
            decksArgs.putParcelable("args_dashboard_widget", AssetHelper.loadDashboardWidget(context));
            return (Loader) new DecksAndCardsLoader(context, decksArgs);
        } else if (id >= LOADER_SECTIONS) {
            // The section index comes from the id, so id 102 uses mSections.get(2); mSections must
            // already hold the group that started this loader.
            NavigationItemAsset section = mSections.get(id - LOADER_SECTIONS);
            // A section destination not listed here falls through to the flashcard-categories
            // loader.
            switch (section.getNavigationDestination()) {
                case "topics":
                    return (Loader) new HomeSectionTopicsLoader(context, section);
                case "mnemonics":
                    return (Loader) new HomeSectionMnemonicsLoader(context, section);
                case "attachments":
                    return (Loader) new HomeSectionAttachmentsLoader(context, section);
                case "custom_quiz":
                    return (Loader) new HomeSectionCustomQuizLoader(context, section);
                case "home":
                    return (Loader) new HomeSectionNavigationGroupLoader(context, section);
                default:
                    return (Loader) new HomeSectionFlashcardCategoriesLoader(context, section);
            }
        }
        // Loader 0 builds the main list according to this screen's own destination.
        switch (mNavigationItemAsset.getNavigationDestination()) {
            case "home":
                return (Loader) new NavigationItemLoader(context, mNavigationItemAsset.getResourceId());
            case "attachments":
                return (Loader) new AttachmentsListLoader(context, mNavigationItemAsset);
            case "topic":
                // Reuses the TopicAsset the item carries, such as a sub-topic row's, or else makes
                // a new one; either way it gets the item's id and, if present, the first extra int
                // as its category.
                TopicAsset topicAsset = mNavigationItemAsset.getExtraParcelable() instanceof TopicAsset ? (TopicAsset) mNavigationItemAsset.getExtraParcelable() : new TopicAsset();
                topicAsset.setId(mNavigationItemAsset.getResourceId());
                if (mNavigationItemAsset.getExtraInts() != null && mNavigationItemAsset.getExtraInts().length > 0) {
                    topicAsset.setCategoryId(mNavigationItemAsset.getExtraInts()[0]);
                }
                return (Loader) new TopicLoader(context, topicAsset);
            case "internal_mnemonic_viewpager":
                MnemonicAsset mnemonicAsset = new MnemonicAsset();
                mnemonicAsset.setId(mNavigationItemAsset.getResourceId());
                return (Loader) new MnemonicFlashcardsLoader(context, mnemonicAsset);
            case "custom_quiz":
                return (Loader) new CustomQuizLoader(context, mNavigationItemAsset);
            case NavigationDestination.LEARNING_MODULES:
                return (Loader) new LearningModuleListLoader(context, mNavigationItemAsset);
            case NavigationDestination.LEARNING_MODULE:
                return (Loader) new LearningModuleLoader(context, mNavigationItemAsset.getResourceId());
            case NavigationDestination.INTERACTIVE_CASE_STUDIES:
                return (Loader) new InteractiveCaseStudyListLoader(context, mNavigationItemAsset);
            case NavigationDestination.INTERACTIVE_CASE_STUDY:
                return (Loader) new InteractiveCaseStudyLoader(context, mNavigationItemAsset);
            default:
                // Every destination not listed, such as the quiz and attachment category lists
                // that addCategoryRows handles, gets the categories loader.
                return (Loader) new CategoriesLoader(context, mNavigationItemAsset, false);
        }
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Object> loader, Object data) {
        Debug.v("loader: %d; data: %s", loader.getId(), data);
        // Each branch fills this list for the finishing loader only; the other loaders' rows stay
        // untouched in mLoaderRows.
        ArrayList<NavigationItemAsset> rows = new ArrayList<>();
        if (data instanceof NavigationItemLoader.Data) {
            NavigationItemLoader.Data navigationData = (NavigationItemLoader.Data) data;
            // Without refreshViews the group is unchanged and its section loaders are left alone.
            // Either way the method returns before storing rows, so a home item's loader 0 adds no
            // rows of its own.
            if (navigationData.refreshViews) {
                mSections = navigationData.navigationItemAssets;
                for (int i = 0; i < mSections.size(); i++) {
                    // One loader per section, with ids 100, 101 and so on; restarting rather than
                    // initialising makes them reload too.
                    LoaderManager.getInstance(this).restartLoader(LOADER_SECTIONS + i, null, this);
                }
            }
            return;
        } else if (data instanceof HomeSectionBaseLoader.SectionLoaderData) {
            HomeSectionBaseLoader.SectionLoaderData sectionData = (HomeSectionBaseLoader.SectionLoaderData) data;
            NavigationItemAsset section = mSections.get(loader.getId() - LOADER_SECTIONS);
            // The section row itself heads its items and carries the loader's subtext. Each item
            // is cast to NavigationItemAsset, so section loaders must supply those.
            section.setExtraString(sectionData.subtext);
            rows.add(section);
            for (Asset item : sectionData.items) {
                rows.add((NavigationItemAsset) item);
            }
        } else if (data instanceof CategoryInfoHolder) {
            addCategoryRows(rows, (CategoryInfoHolder) data);
        } else if (data instanceof ResumeLoader.ResumeData) {
            ResumeLoader.ResumeData resumeData = (ResumeLoader.ResumeData) data;
            // Without a category there is no resume row. The subtext reads answered, the
            // R.string.of text, then total (for example 12, the of-text, 40), and a locked quiz
            // row is marked not purchased, so a tap opens the upgrade screen.
            if (resumeData.categoryAsset != null) {
                rows.add(row(resumeData.title, Utils.format("%d %s %d", resumeData.totalAnswered, getString(R.string.of), resumeData.total), "quiz",
                        resumeData.categoryAsset.getId(), !resumeData.locked));
            }
        } else if (data instanceof TopicAsset) {
            TopicAsset topicAsset = (TopicAsset) data;
            setTitle(topicAsset.getTitle());
            mContentView.setContent(topicAsset, topicAsset.getContent());
            mContentView.setVisibility(TextUtils.isEmpty(topicAsset.getContent()) ? View.GONE : View.VISIBLE);
            // The topic's content associations fill the upper button row, and its single primary
            // association, if any, fills the bottom bar.
            mAssociationsView.setAssociations(topicAsset.getAssetAssociables(), "content", topicAsset.getId(), null);
            ArrayList<AssetAssociable> primary = new ArrayList<>();
            if (topicAsset.getAssetAssociablePrimary() != null) {
                primary.add(topicAsset.getAssetAssociablePrimary());
            }
            mPrimaryView.setAssociations(primary, "primary", topicAsset.getId(), null);
            // The user has viewed the topic.
            TopicState topicState = new TopicState();
            topicState.setTopicId(topicAsset.getId());
            // Saved on every load finish; since onResume restarts the loader, each return to the
            // screen records the view again.
            AssetHelper.saveState(requireContext(), topicState);
            for (TopicAsset subTopic : topicAsset.getSubTopics()) {
                // A sub-topic row carries the sub-topic itself, which onCreateLoader reuses when
                // that row is opened.
                NavigationItemAsset row = row(subTopic.getTitle(), null, "topic", subTopic.getId(), true);
                row.setExtraParcelable(subTopic);
                rows.add(row);
            }
        } else if (data instanceof MnemonicFlashcardsLoader.MnemonicFlashcardsData) {
            addMnemonicRows(rows, (MnemonicFlashcardsLoader.MnemonicFlashcardsData) data);
        } else if (data instanceof LearningModuleAsset) {
            LearningModuleAsset learningModuleAsset = (LearningModuleAsset) data;
            setTitle(learningModuleAsset.isCompleted()
                    ? Utils.format("%s (%s)", learningModuleAsset.getName(), getString(R.string.completed)) : learningModuleAsset.getName());
            AttachmentAsset featuredImage = learningModuleAsset.getFeaturedImage();
            if (featuredImage != null && !TextUtils.isEmpty(featuredImage.getImageUrl())) {
                // Loaded as the image dialog loads images.
                Picasso.get().load(Utils.getImagePathWithUrlAsDefault(requireContext(), featuredImage.getImageUrl())).into(mFeaturedImageView);
                // Made visible only when the module has a featured image url; otherwise the image
                // view stays hidden.
                mFeaturedImageView.setVisibility(View.VISIBLE);
            }
            addModuleRows(rows, learningModuleAsset);
        } else if (data instanceof InteractiveCaseStudyLoader.CaseStudyInfo) {
            InteractiveCaseStudyLoader.CaseStudyInfo caseStudyInfo = (InteractiveCaseStudyLoader.CaseStudyInfo) data;
            TopicAsset startTopicAsset = caseStudyInfo.startTopicAsset;
            // The case study lists a single row for its start topic, labelled with the primary
            // button text or else the topic title; without a start topic the list stays empty.
            if (startTopicAsset != null) {
                setTitle(caseStudyInfo.groupingAsset.getName());
                AssetAssociable startButton = startTopicAsset.getAssetAssociablePrimary();
                NavigationItemAsset row = row(startButton != null ? startButton.getAssetAssociationButtonText() : startTopicAsset.getTitle(),
                        startTopicAsset.getTitle(), "topic", startTopicAsset.getId(), true);
                row.setExtraParcelable(startTopicAsset);
                rows.add(row);
            }
        } else if (data instanceof ArrayList) {
            // A new builder row is made on each load, and open recognises only that latest object.
            if ("custom_quiz".equals(mNavigationItemAsset.getNavigationDestination())) {
                mBuilderRow = row(getString(R.string.create_quiz), null, "custom_quiz", 0, true);
                rows.add(mBuilderRow);
            }
            for (Object item : (ArrayList<?>) data) {
                addRows(rows, item);
            }
        }
        // Replaces this loader's rows, then rebuilds mRows in ascending id order. For example, ids
        // 0 (no rows), 1 (one resume row), 2 (a deck with 3 cards) and 100 (a section with 5
        // items) show as 1, then 4, then 6 rows.
        mLoaderRows.put(loader.getId(), rows);
        mRows.clear();
        for (ArrayList<NavigationItemAsset> loaderRows : mLoaderRows.values()) {
            mRows.addAll(loaderRows);
        }
        // The whole list is redrawn on every load finish, since any loader's rows can shift the
        // positions of the rows after them.
        mAdapter.notifyDataSetChanged();
    }

    /** A row per category (its quiz status, or its count) and per section of the purchase orders. */
    private void addCategoryRows(@NonNull ArrayList<NavigationItemAsset> rows, @NonNull CategoryInfoHolder categoryInfoHolder) {
        String destination = mNavigationItemAsset.getNavigationDestination();
        // In the quiz and quizzes destinations, leaf rows open a quiz and non-leaf rows count
        // quizzes instead of items.
        boolean quiz = "quiz_categories".equals(destination) || "quizzes".equals(destination);
        for (CategoryInfo categoryInfo : categoryInfoHolder.categoryInfoList) {
            if (categoryInfo instanceof CategoriesSection) {
                // A section heading has no destination and no id, and is purchased so a tap never
                // opens the upgrade screen.
                rows.add(row(((CategoriesSection) categoryInfo).title, null, null, 0, true));
                continue;
            }
            boolean leaf = categoryInfo.subcategoryInfos.isEmpty();
            // The card total adds the coloured counters and the unanswered count; 3 red, 2 yellow,
            // 5 green and 10 unanswered give 20.
            int cards = categoryInfo.red + categoryInfo.yellow + categoryInfo.green + categoryInfo.unansweredTotal;
            // A quiz leaf shows its quiz status, a quiz parent shows its quiz count, and anything
            // else shows its item count; a non-quiz category with 20 cards reads "20 " followed by
            // the items text.
            String subtext = quiz && leaf
                    ? QuizUtils.getQuizStatusText(requireContext(), categoryInfo.category_state_status_id, categoryInfo.category_state_number, cards, categoryInfo.correct, categoryInfo.time)
                    : quiz ? categoryInfo.quizTotal + " " + getString(R.string.quizzes) : cards + " " + getString(R.string.items);
            NavigationItemAsset row = row(categoryInfo.getName(), subtext, null, categoryInfo.getId(), categoryInfo.isPurchased());
            // A parent category opens this same destination and resource again, with its own id as
            // the extra int to pick the next level down.
            if (!leaf) {
                // Its subcategories, in the same list.
                row.setNavigationDestination(destination);
                row.setResourceId(mNavigationItemAsset.getResourceId());
                row.setExtraInt(categoryInfo.getId());
            } else if (quiz) {
                row.setNavigationDestination("quiz");
            } else if ("attachment_categories".equals(destination) || "learning_module_categories".equals(destination)) {
                // Leaves of attachment or learning-module category lists open the matching list,
                // with the category id as the first extra int; leaves of any other list keep a
                // null destination.
                row.setNavigationDestination("attachment_categories".equals(destination) ? "attachments" : NavigationDestination.LEARNING_MODULES);
                row.setResourceId(mNavigationItemAsset.getResourceId());
                row.setExtraInts(new int[] {categoryInfo.getId()});
            }
            rows.add(row);
        }
    }

    /** Each section, then its assets (a grouping's in its place); the viewed ones and the current one are marked. */
    private void addModuleRows(@NonNull ArrayList<NavigationItemAsset> rows, @NonNull LearningModuleAsset learningModuleAsset) {
        // The current asset is given as section, asset and grouping indexes, which are compared
        // with the loop indexes below.
        LearningModuleAsset.CurrentAsset currentAsset = learningModuleAsset.getCurrentAsset();
        ArrayList<ModuleSectionAsset> moduleSectionAssets = learningModuleAsset.getModuleSectionAssets();
        for (int i = 0; i < moduleSectionAssets.size(); i++) {
            // Section heading: no destination, and the section's id as its resource id.
            rows.add(row(moduleSectionAssets.get(i).getName(), null, null, moduleSectionAssets.get(i).getId(), true));
            ArrayList<AssetAssociation> sectionAssets = moduleSectionAssets.get(i).getSectionAssets();
            for (int j = 0; j < sectionAssets.size(); j++) {
                // The current asset is marked by section index i and asset index j, and inside a
                // grouping the grouping index k must also match; current (1, 2, 0) marks only the
                // first asset of the grouping at section 1, position 2.
                boolean current = i == currentAsset.getModuleSectionIndex() && j == currentAsset.getSectionAssetIndex();
                if (sectionAssets.get(j) instanceof GroupingAssetAssociation) {
                    ArrayList<AssetAssociation> groupingAssets = ((GroupingAssetAssociation) sectionAssets.get(j)).getGroupingAssetAssociations();
                    for (int k = 0; k < groupingAssets.size(); k++) {
                        addSectionAssetRow(rows, groupingAssets.get(k), current && k == currentAsset.getGroupingAssetIndex());
                    }
                } else {
                    addSectionAssetRow(rows, sectionAssets.get(j), current);
                }
            }
        }
    }

    /** The row of the topic or attachment a section asset points at: its button text, else the target's title or name. */
    private void addSectionAssetRow(@NonNull ArrayList<NavigationItemAsset> rows, @NonNull AssetAssociation assetAssociation, boolean current) {
        AssetAssociable target = assetAssociation.getTarget();
        // An association without a target gets no row.
        if (target == null) {
            return;
        }
        // The button text comes first, then a topic's title; any other target is cast to
        // AttachmentAsset, so targets must be one of those two types.
        String name = !TextUtils.isEmpty(target.getAssetAssociationButtonText()) ? target.getAssetAssociationButtonText()
                : target instanceof TopicAsset ? ((TopicAsset) target).getTitle() : ((AttachmentAsset) target).getName();
        // The screen it opens is named as the row until it has loaded.
        target.setAssetAssociationButtonText(name);
        // Current takes precedence over viewed; any other state leaves the row without a subtext.
        String subtext = current ? getString(R.string.viewed_current) : "viewed".equals(assetAssociation.getState()) ? getString(R.string.viewed) : null;
        // The association id becomes the resource id, which open saves as viewed, and the target
        // parcelable sends the tap to the section-asset branch.
        NavigationItemAsset row = row(name, subtext, null, assetAssociation.getId(), true);
        row.setExtraParcelable((Parcelable) target);
        rows.add(row);
    }

    /** The study-now row (the quiz of the owned cards, or the upgrade screen), then the mnemonic's flashcards. */
    private void addMnemonicRows(@NonNull ArrayList<NavigationItemAsset> rows, @NonNull MnemonicFlashcardsLoader.MnemonicFlashcardsData mnemonicFlashcardsData) {
        // With studyNowState 0 there is no study-now row; with 1 the row is owned and opens the
        // quiz; any other value marks it not purchased, so open shows the upgrade screen instead.
        if (mnemonicFlashcardsData.studyNowState != 0) {
            mStudyNowRow = row(getString(R.string.study_now), null, mNavigationItemAsset.getNavigationDestination(),
                    mNavigationItemAsset.getResourceId(), mnemonicFlashcardsData.studyNowState == 1);
            mStudyNowFlashcardAssets = mnemonicFlashcardsData.flashcardAssets;
            rows.add(mStudyNowRow);
        }
        for (FlashcardAsset flashcardAsset : mnemonicFlashcardsData.flashcardAssets) {
            // One row per flashcard showing its question text; the null destination makes a tap go
            // to FragmentFactory as it is.
            rows.add(row(flashcardAsset.getQuestionText(), null, null, flashcardAsset.getId(), true));
        }
    }

    /** The rows of one element of a loader's list. */
    private void addRows(@NonNull ArrayList<NavigationItemAsset> rows, @NonNull Object item) {
        if (item instanceof NavigationItemAsset) {
            rows.add((NavigationItemAsset) item);
        } else if (item instanceof AttachmentsAdapter.AttachmentHolder) {
            AttachmentsAdapter.AttachmentHolder attachmentHolder = (AttachmentsAdapter.AttachmentHolder) item;
            // A holder without an attachment is a heading that shows its purchase order's name.
            if (attachmentHolder.attachmentAsset == null) {
                rows.add(row(attachmentHolder.purchaseOrderAsset.getName(), null, null, 0, true));
            } else {
                // The duration subtext appears only for a positive duration, and ownership comes
                // from the holder, so a tap on a row not owned opens the upgrade screen.
                NavigationItemAsset row = row(attachmentHolder.attachmentAsset.getName(), attachmentHolder.attachmentAsset.getDuration() > 0
                        ? Utils.getAttachmentDurationString(attachmentHolder.attachmentAsset.getDuration()) : null,
                        "attachment", attachmentHolder.attachmentAsset.getId(), attachmentHolder.owned);
                row.setExtraParcelable(attachmentHolder.attachmentAsset);
                rows.add(row);
            }
        } else if (item instanceof LearningModuleAsset) {
            LearningModuleAsset learningModuleAsset = (LearningModuleAsset) item;
            rows.add(row(learningModuleAsset.getName(), learningModuleAsset.isCompleted() ? getString(R.string.completed) : null,
                    NavigationDestination.LEARNING_MODULE, learningModuleAsset.getId(), learningModuleAsset.isOwned()));
        } else if (item instanceof GroupingAsset) {
            GroupingAsset groupingAsset = (GroupingAsset) item;
            rows.add(row(groupingAsset.getName(), null, NavigationDestination.INTERACTIVE_CASE_STUDY, groupingAsset.getId(), groupingAsset.isPurchased()));
        } else if (item instanceof DeckAsset) {
            DeckAsset deckAsset = (DeckAsset) item;
            // A deck heading is followed by one row per card, with the card's content rendered as
            // HTML subtext.
            rows.add(row(deckAsset.getName(), null, null, deckAsset.getId(), true));
            for (CardAsset cardAsset : deckAsset.getCards()) {
                rows.add(row(cardAsset.getTitle(), cardAsset.getContent(), null, cardAsset.getId(), true));
            }
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Object> loader) {
        // Drops the rows of a reset loader; the list on screen changes only at the next load
        // finish.
        mLoaderRows.remove(loader.getId());
    }
}
