/*
 * Loads, on a background thread, the categories shown for one navigation item with the flashcard,
 * quiz and progress statistics for each of them. loadInBackground reads purchase data first. setup
 * then picks content URIs and stat flags from the item's destination, and loadCategoryData fills
 * the holder's list. loadData loads subcategories, sorts the list and runs loadCategoryInfoData on
 * each real category. That method turns a category and its subcategories into SQL id selections,
 * counts matching states and items, and adds the totals to the category, the holder and the
 * nearest preceding parent entry.
 */
package com.qualadex.android.loader;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.content.AsyncTaskLoader;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.MediaHelper;
import com.qualadex.android.PurchaseOrderHelper;
import com.qualadex.android.model.CategoriesSection;
import com.qualadex.android.model.CategoryInfo;
import com.qualadex.android.model.CategoryInfoHolder;
import com.qualadex.android.model.CategoryState;
import com.qualadex.android.model.CategoryStatus;
import com.qualadex.android.model.FlashcardState;
import com.qualadex.android.model.FlashcardStatus;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.ParentCategoryInfo;
import com.qualadex.android.provider.DatabaseContract;

import java.util.ArrayList;
import java.util.HashSet;

public class CategoriesLoader extends AsyncTaskLoader<CategoryInfoHolder>
{
    /**
     * Supplies the destination string, the category type id (getResourceId, 0 when absent) and the
     * parent category id (getExtraInt).
     */
    private NavigationItemAsset mNavigationItemAsset;
    /**
     * Used to look up category type ids only when the navigation item has no resource id; it is an
     * empty array, not null, when built through the three-argument constructor.
     */
    private String[] mSupportedDestinations;

    private String mSearchText;
    private boolean mIncludeParentCategory;

    /**
     * These flags are set by setup from the destination and only ever switched on: mMyProgress for
     * the progress screen, mGetQuizStats for quiz screens and mGetFilterStats for flashcard-style
     * screens. Any one of them makes loadCategoryInfoData read flashcard states.
     */
    private boolean mMyProgress;
    private boolean mGetQuizStats;

    private boolean mGetFilterStats;
    /**
     * Set for the review destinations, so the category named by the item's extra id is itself
     * added to the list even when no parent entry is requested.
     */
    private boolean mSingleCategory;

    /**
     * Last loaded result; while it is non-null, onStartLoading does not start another load.
     */
    private CategoryInfoHolder mCategoryInfoHolder;
    /**
     * mModelUri is counted to get the number of items per selection, and mStateUri is read for
     * per-item states. Flashcard and quiz destinations use the same URI for both, the other known
     * destinations leave mStateUri null, and an unknown destination leaves both null.
     */
    private Uri mModelUri;
    private Uri mStateUri;

    /**
     * Status ids resolved in setup; updateFilterStats and the quiz counters compare state ids
     * against them, so setup must run first.
     */
    private FlashcardStatus mFlashcardStatus;
    private CategoryStatus mCategoryStatus;

    /**
     * Purchase data read at the start of each load; loadCategoryData uses its purchased ids and
     * loadData sorts with it.
     */
    private PurchaseOrderHelper.Data mCategoryData;

    /**
     * Delegates with a null search text; no destinations are passed, so the varargs parameter
     * arrives as an empty array rather than null.
     */
    public CategoriesLoader(@NonNull Context context, @NonNull NavigationItemAsset navigationItemAsset, boolean includeParentCategory)
    {
        this(context, navigationItemAsset, null, includeParentCategory);
    }

    public CategoriesLoader(@NonNull Context context, @NonNull NavigationItemAsset navigationItemAsset, @Nullable String searchText, boolean includeParentCategory, @Nullable String... supportedDestinations)
    {
        super(context);
        Debug.v("navigation: %s", navigationItemAsset);
        mNavigationItemAsset = navigationItemAsset;
        mSearchText = searchText;
        mIncludeParentCategory = includeParentCategory;
        mSupportedDestinations = supportedDestinations;
    }

    /**
     * Builds two WHERE clauses of the form categories.id IN(...): index 0 lists only purchased ids
     * and index 1 lists all ids, with the parent's own id first at top level. For example, top
     * level with purchased parent 5 and children 7 (purchased) and 9 (not) gives "categories.id
     * IN(5,7)" and "categories.id IN(5,7,9)". With no purchased id the first clause is
     * "categories.id IN()". When not at top level and the list is empty, both strings are empty.
     */
    public static String[] buildCategoryInfoSelections(@NonNull CategoryInfo parentCategoryInfo, @NonNull ArrayList<CategoryInfo> categoryInfos, boolean topLevel)
    {
        StringBuilder purchasedCategoriesBuilder = new StringBuilder();
        StringBuilder categoriesBuilder = new StringBuilder();
        String column = "categories.id";

        if (topLevel || (categoryInfos.size() != 0))
        {
            purchasedCategoriesBuilder.append(column);
            purchasedCategoriesBuilder.append(" IN(");
            categoriesBuilder.append(column);
            categoriesBuilder.append(" IN(");
        }

        // needsComma applies only to the purchased clause: it turns true once a purchased id is
        // written, so a comma goes before each later purchased id and never opens the list.
        boolean needsComma = false;
        if (topLevel)
        {
            int id = parentCategoryInfo.getId();
            if (parentCategoryInfo.isPurchased())
            {
                purchasedCategoriesBuilder.append(id);
                needsComma = true;
            }
            categoriesBuilder.append(id);
        }

        for (int i = 0; i < categoryInfos.size(); i++)
        {
            CategoryInfo categoryInfo = categoryInfos.get(i);
            // The all-ids clause needs a separator before every entry except the first, unless the
            // parent id was already written.
            if ((i != 0) || topLevel) // Only add comma separator when necessary
            {
                if (needsComma && categoryInfo.isPurchased())
                {
                    purchasedCategoriesBuilder.append(",");
                }
                categoriesBuilder.append(",");
            }
            int id = categoryInfo.getId();
            if (categoryInfo.isPurchased())
            {
                purchasedCategoriesBuilder.append(id);
                needsComma = true;
            }
            categoriesBuilder.append(id);
        }

        if (topLevel || (categoryInfos.size() != 0))
        {
            purchasedCategoriesBuilder.append(")");
            categoriesBuilder.append(")");
        }

        return new String[] { purchasedCategoriesBuilder.toString(), categoriesBuilder.toString() };
    }

    /**
     * Despite its name, returns the number of rows at uri matching selection, using a count(*)
     * projection. Returns 0 when uri is null, when the query gives no cursor or when the cursor is
     * empty.
     */
    public static int getCategoryInfo(@NonNull Context context, @NonNull Uri uri, @Nullable String selection)
    {
        int count = 0;
        if (uri != null)
        {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{ "count(*) AS count" }, selection, null, null);
            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    count = cursor.getInt(0);
                }
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Appends the categories for the current navigation item to categoryInfos. setup and
     * mCategoryData must both be set first, since mSingleCategory and the purchased ids are read
     * here.
     */
    private void loadCategoryData(@NonNull ArrayList<CategoryInfo> categoryInfos)
    {
        Debug.v();
        Context context = getContext();

        HashSet<Integer> categoryTypeIds = new HashSet<>();
        // A non-zero resource id is the only category type; otherwise each supported destination's
        // navigation item adds its resource id. With neither, no child categories are loaded.
        if (mNavigationItemAsset.getResourceId() != 0)
        {
            categoryTypeIds.add(mNavigationItemAsset.getResourceId());
        }
        else if (mSupportedDestinations != null)
        {
            // Fallback for multiple subscopes without a parent scope
            ArrayList<NavigationItemAsset> navigationItemAssets = AssetHelper.loadNavigationItems(context.getContentResolver(), mSupportedDestinations);
            for (NavigationItemAsset navigationItemAsset : navigationItemAssets)
            {
                categoryTypeIds.add(navigationItemAsset.getResourceId());
            }
        }
        // The item's extra int is the parent category id, and children are queried with it as a
        // string.
        int parentCategoryId = mNavigationItemAsset.getExtraInt();
        String parentCategoryIdString = String.valueOf(parentCategoryId);

        // The parent category goes first in the list. It is wrapped in ParentCategoryInfo when
        // requested, so that loadData treats it as the roll-up target and not as a category of its
        // own. Its category state is loaded when quiz or progress stats are wanted.
        if (mSingleCategory || mIncludeParentCategory)
        {
            CategoryInfo categoryInfo = new CategoryInfo(AssetHelper.loadCategory(context.getContentResolver(), parentCategoryId, false, (mGetQuizStats || mMyProgress)));
            categoryInfos.add(mIncludeParentCategory ? new ParentCategoryInfo(categoryInfo) : categoryInfo);
        }

        if (categoryTypeIds.size() != 0)
        {
            // Children of the parent, filtered by the search text and checked against the
            // purchased ids; state is included on the same condition as for the parent.
            categoryInfos.addAll(AssetHelper.loadCategories(context.getContentResolver(), categoryTypeIds, parentCategoryIdString, mSearchText, mCategoryData.purchasedCategoryIds, (mGetQuizStats || mMyProgress), false, false));
        }
    }

    /**
     * Adds one category's statistics to categoryInfoHolder, to categoryInfo and, when it is
     * non-null, to parentCategoryInfo. The selections cover the given subcategories, plus the
     * category itself when topLevel. Every counter is added to and never reset, so calls for
     * separate chunks of the same category accumulate.
     */
    private void loadCategoryInfoData(CategoryInfoHolder categoryInfoHolder,
        CategoryInfo parentCategoryInfo,
        CategoryInfo categoryInfo, ArrayList<CategoryInfo> subCategoryInfos, boolean topLevel)
    {
        Debug.v("topLevel: %b", topLevel);

        int subCategoryInfo_count = 0;
        if (topLevel)
        {
            // At top level, subCategoryInfos is the category's own subcategory list, so this size
            // equals the incoming list size.
            subCategoryInfo_count = categoryInfo.subcategoryInfos.size();
            Debug.v("subcategory (title: %s, size: %d)", categoryInfo.getName(), subCategoryInfo_count);
        }

        // A top-level category with no subcategories counts as one quiz itself, and its completion
        // is judged by its own category state status.
        if (topLevel && mGetQuizStats && (subCategoryInfo_count == 0))
        {
            categoryInfoHolder.quizTotal++;
            categoryInfo.quizTotal++;

            if (categoryInfo.isPurchased())
            {
                categoryInfo.quizFreeTotal++;
            }
            if (categoryInfo.category_state_status_id == mCategoryStatus.completed)
            {
                categoryInfoHolder.quizCompleted++;
            }
        }

        int subCategories_size = subCategoryInfos.size();
        // Lists longer than 70 are split: a recursive call with topLevel false handles the tail
        // and may split again, and this call keeps the first 70. For 150 subcategories the passes
        // cover 140-149, then 70-139, then 0-69. Non-top-level passes leave out the category's own
        // id and the leaf quiz count, so each is counted once.
        if (subCategories_size > 70)
        {
            // Entries beyond the first 70 are processed in a separate pass
            loadCategoryInfoData(categoryInfoHolder, parentCategoryInfo, categoryInfo, new ArrayList<>(subCategoryInfos.subList(70, subCategories_size)), false);
            subCategoryInfos = new ArrayList<>(subCategoryInfos.subList(0, 70));
            subCategories_size = subCategoryInfos.size();
        }

        for (int i = 0; i < subCategories_size; i++)
        {
            // With quiz stats, each subcategory in this pass counts as one quiz; purchased ones
            // raise quizFreeTotal and completed ones raise the holder's completed count.
            if (mGetQuizStats)
            {
                CategoryInfo subcategoryInfo = subCategoryInfos.get(i);

                categoryInfoHolder.quizTotal++;
                categoryInfo.quizTotal++;

                if (subcategoryInfo.isPurchased())
                {
                    categoryInfo.quizFreeTotal++;
                }

                if (subcategoryInfo.category_state_status_id == mCategoryStatus.completed)
                {
                    categoryInfoHolder.quizCompleted++;
                }
            }
        }

        String[] selections = buildCategoryInfoSelections(categoryInfo, subCategoryInfos, topLevel);
        // The attachment filter is appended only when the clauses are non-empty, since an empty
        // clause followed by AND would not be a valid selection.
        if ((topLevel || (subCategories_size > 0)) && NavigationDestination.isAttachment(mNavigationItemAsset.getNavigationDestination()))
        {
            String selection = MediaHelper.getCategoriesSupportedAttachmentsQuerySelection();
            selections[0] = selections[0] + " AND " + selection;
            selections[1] = selections[1] + " AND " + selection;
        }

        int allPurchased = 0;
        int allTotal = 0;

        // States are read only for destinations where setup set one of these flags, and each of
        // those sets mStateUri, so loadStates never queries a null URI here.
        if (mGetFilterStats || mMyProgress || mGetQuizStats)
        {
            StatsHolder stats = new StatsHolder();

            /* TOTAL */
            ArrayList<FlashcardState> states = loadStates(selections[1]);

            // Each state matching all ids feeds the filter counters and adds its time to the
            // holder and the category.
            for (FlashcardState state : states)
            {
                updateFilterStats(stats, state);
                categoryInfoHolder.allTime += state.getTimeInSeconds();
                categoryInfo.time += state.getTimeInSeconds();
            }

            // Only red, yellow and green states count as answered; states with any other status id
            // remain in the unanswered figure computed below.
            allTotal = stats.red + stats.yellow + stats.green;

            categoryInfoHolder.allIncorrectTotal += stats.incorrect;
            categoryInfoHolder.allCorrectTotal += stats.correct;
            categoryInfoHolder.allRedTotal += stats.red;
            categoryInfoHolder.allYellowTotal += stats.yellow;
            categoryInfoHolder.allGreenTotal += stats.green;
            categoryInfoHolder.allSavedTotal += stats.saved;
            categoryInfoHolder.allSavedIncorrectTotal += stats.savedIncorrect;
            categoryInfoHolder.allSavedCorrectTotal += stats.savedCorrect;
            categoryInfoHolder.allSavedRedTotal += stats.savedRed;
            categoryInfoHolder.allSavedYellowTotal += stats.savedYellow;
            categoryInfoHolder.allSavedGreenTotal += stats.savedGreen;

            categoryInfo.incorrect += stats.incorrect;
            categoryInfo.correct += stats.correct;
            categoryInfo.red += stats.red;
            categoryInfo.yellow += stats.yellow;
            categoryInfo.green += stats.green;
            categoryInfo.saved += stats.saved;
            categoryInfo.savedIncorrect += stats.savedIncorrect;
            categoryInfo.savedCorrect += stats.savedCorrect;
            categoryInfo.savedRed += stats.savedRed;
            categoryInfo.savedYellow += stats.savedYellow;
            categoryInfo.savedGreen += stats.savedGreen;

            // parentCategoryInfo is the most recent ParentCategoryInfo before this entry in the
            // list, so the child's totals also roll up into it.
            if (parentCategoryInfo != null)
            {
                parentCategoryInfo.incorrect += stats.incorrect;
                parentCategoryInfo.correct += stats.correct;
                parentCategoryInfo.red += stats.red;
                parentCategoryInfo.yellow += stats.yellow;
                parentCategoryInfo.green += stats.green;
                parentCategoryInfo.saved += stats.saved;
                parentCategoryInfo.savedIncorrect += stats.savedIncorrect;
                parentCategoryInfo.savedCorrect += stats.savedCorrect;
                parentCategoryInfo.savedRed += stats.savedRed;
                parentCategoryInfo.savedYellow += stats.savedYellow;
                parentCategoryInfo.savedGreen += stats.savedGreen;
            }

            // Purchased counts are gathered only for flashcard-style screens. For quiz and
            // progress screens allPurchased stays 0, so the unanswered purchased figure below
            // equals the full purchased item count.
            if (mGetFilterStats)
            {
                StatsHolder purchasedStats = new StatsHolder();

                /* PURCHASED */
                ArrayList<FlashcardState> purchasedStates = loadStates(selections[0]);

                for (FlashcardState state : purchasedStates)
                {
                    updateFilterStats(purchasedStats, state);
                }

                allPurchased = purchasedStats.red + purchasedStats.yellow + purchasedStats.green;

                categoryInfoHolder.allIncorrectPurchased += purchasedStats.incorrect;
                categoryInfoHolder.allCorrectPurchased += purchasedStats.correct;
                categoryInfoHolder.allRedPurchased += purchasedStats.red;
                categoryInfoHolder.allYellowPurchased += purchasedStats.yellow;
                categoryInfoHolder.allGreenPurchased += purchasedStats.green;
                categoryInfoHolder.allSavedPurchased += purchasedStats.saved;
                categoryInfoHolder.allSavedIncorrectPurchased += purchasedStats.savedIncorrect;
                categoryInfoHolder.allSavedCorrectPurchased += purchasedStats.savedCorrect;
                categoryInfoHolder.allSavedRedPurchased += purchasedStats.savedRed;
                categoryInfoHolder.allSavedYellowPurchased += purchasedStats.savedYellow;
                categoryInfoHolder.allSavedGreenPurchased += purchasedStats.savedGreen;

                // The category and the parent receive six purchased counters; the saved-by-status
                // purchased counts go to the holder only.
                categoryInfo.incorrectPurchased += purchasedStats.incorrect;
                categoryInfo.correctPurchased += purchasedStats.correct;
                categoryInfo.redPurchased += purchasedStats.red;
                categoryInfo.yellowPurchased += purchasedStats.yellow;
                categoryInfo.greenPurchased += purchasedStats.green;
                categoryInfo.savedPurchased += purchasedStats.saved;

                if (parentCategoryInfo != null)
                {
                    parentCategoryInfo.incorrectPurchased += purchasedStats.incorrect;
                    parentCategoryInfo.correctPurchased += purchasedStats.correct;
                    parentCategoryInfo.redPurchased += purchasedStats.red;
                    parentCategoryInfo.yellowPurchased += purchasedStats.yellow;
                    parentCategoryInfo.greenPurchased += purchasedStats.green;
                    parentCategoryInfo.savedPurchased += purchasedStats.saved;
                }
            }
        }

        // Unanswered is the number of items matching the selection minus the answered states. For
        // example, 40 flashcards in the selection with 25 red, yellow or green states gives 15
        // unanswered. When mModelUri is null both counts are 0.
        int allUnansweredPurchased = getCategoryInfo(getContext(), mModelUri, selections[0]) - allPurchased;
        int allUnansweredTotal = getCategoryInfo(getContext(), mModelUri, selections[1]) - allTotal;

        categoryInfoHolder.allUnansweredPurchased += allUnansweredPurchased;
        categoryInfoHolder.allUnansweredTotal += allUnansweredTotal;
        categoryInfo.unansweredPurchased += allUnansweredPurchased;
        categoryInfo.unansweredTotal += allUnansweredTotal;
        if (parentCategoryInfo != null)
        {
            parentCategoryInfo.unansweredPurchased += allUnansweredPurchased;
            parentCategoryInfo.unansweredTotal += allUnansweredTotal;
        }
    }

    /**
     * Fills in each category in the holder: loads its subcategories and sets its streak and state
     * fields, then sorts the list with sections. It then gathers statistics for each entry that is
     * neither a section nor the parent entry.
     */
    private void loadData(CategoryInfoHolder categoryInfoHolder)
    {
        Debug.v();

        ArrayList<CategoryInfo> categoryInfos = categoryInfoHolder.categoryInfoList;

        for (CategoryInfo categoryInfo : categoryInfos)
        {
            Debug.v("Loading category info: %s", categoryInfo);
            // longestStreak starts from the category's own stored streak and is raised to the
            // highest streak among its subcategories.
            categoryInfo.longestStreak = categoryInfo.category_state_longest_streak;

            // Subcategories are loaded recursively, with state when quiz stats are wanted;
            // loadCategoryInfoData later turns them into id selections.
            categoryInfo.subcategoryInfos = AssetHelper.loadCategorySubcategoriesRecursive(getContext().getContentResolver(), categoryInfo, mGetQuizStats);
            for (CategoryInfo subcategoryInfo : categoryInfo.subcategoryInfos)
            {
                Debug.v("Adding subcategory (id: %d, name: %s)", subcategoryInfo.getId(), subcategoryInfo.getName());
                if (categoryInfo.longestStreak < subcategoryInfo.category_state_longest_streak)
                {
                    categoryInfo.longestStreak = subcategoryInfo.category_state_longest_streak;
                }
            }

            // When a CategoryState exists, it overrides the stored status, streak and number. Its
            // streak also replaces the maximum found above, because this step runs after the
            // subcategory loop.
            if (mGetQuizStats || mMyProgress)
            {
                CategoryState categoryState = categoryInfo.getCategoryState();
                if (categoryState != null)
                {
                    categoryInfo.category_state_status_id = categoryState.getCategoryStatusId();
                    categoryInfo.category_state_longest_streak = categoryState.getLongestStreak();
                    categoryInfo.category_state_number = categoryState.getNumber();

                    categoryInfo.longestStreak = categoryState.getLongestStreak();
                }
            }
        }

        // Sorting uses the purchase data and the include-parent flag. The loop below walks the
        // same list object handed to the sort, which is why it must skip section entries.
        PurchaseOrderHelper.sortCategoryInfosAddSections(categoryInfoHolder.categoryInfoList, mCategoryData, null, mIncludeParentCategory, false);

        CategoryInfo parentCategoryInfo = null;
        // Entries are processed in list order, so the parent entry receives roll-ups only from
        // categories that come after it.
        for (CategoryInfo categoryInfo : categoryInfos)
        {
            if (categoryInfo instanceof ParentCategoryInfo)
            {
                parentCategoryInfo = categoryInfo;
                continue;
            }
            else if (categoryInfo instanceof CategoriesSection)
            {
                // Section entries carry no statistics
                continue;
            }
            ArrayList<CategoryInfo> subCategoryInfos = categoryInfo.subcategoryInfos;
            loadCategoryInfoData(categoryInfoHolder, parentCategoryInfo, categoryInfo, subCategoryInfos, true);
        }
    }

    /**
     * Reads every state row at mStateUri that matches selection; an empty or null selection
     * returns an empty list without querying.
     */
    private ArrayList<FlashcardState> loadStates(String selection)
    {
        ArrayList<FlashcardState> states = new ArrayList<>();

        if (!TextUtils.isEmpty(selection))
        {
            Cursor cursor = getContext().getContentResolver().query(mStateUri, FlashcardState.PROJECTION_BOOKMARKS, selection, null, null);
            if (cursor != null)
            {
                FlashcardState state;
                while (cursor.moveToNext())
                {
                    state = new FlashcardState(cursor);
                    states.add(state);
                }
                cursor.close();
            }
        }

        return states;
    }

    /**
     * Creates an empty holder and sets URIs and stat flags from the navigation destination. With
     * no navigation item it returns the empty holder before the switch. The destination must not
     * be null, since a switch on a null String throws NullPointerException.
     */
    private CategoryInfoHolder setup()
    {
        Debug.v();
        Context context = getContext();

        CategoryInfoHolder categoryInfoHolder = new CategoryInfoHolder();

        mFlashcardStatus = FlashcardStatus.getInstance(context);
        mCategoryStatus = CategoryStatus.getInstance(context);

        if (mNavigationItemAsset == null)
        {
            return categoryInfoHolder;
        }
        String destination = mNavigationItemAsset.getNavigationDestination();

        // Review destinations set mSingleCategory and fall through to the quiz setup, and progress
        // sets mMyProgress and falls through to the flashcard setup. Destinations without state
        // data get a null mStateUri and no stat flags.
        switch (destination)
        {
            case "internal_user_certification_review":
            case "internal_quiz_review":
                mSingleCategory = true;
                // fall through
            case "quiz_categories":
            case "quizzes":
            {
                mModelUri = DatabaseContract.ProductAssociations.CONTENT_URI_TYPE_FLASHCARDS;
                mStateUri = mModelUri;
                mGetQuizStats = true;
                break;
            }
            case "progress":
                mMyProgress = true;
                // fall through
            case "flashcard_categories":
            case "flashcards":
            case "term_categories":
            case "terminology":
            {
                mModelUri = DatabaseContract.ProductAssociations.CONTENT_URI_TYPE_FLASHCARDS;
                mStateUri = mModelUri;
                mGetFilterStats = true;
                break;
            }
            case "learning_module_categories":
            {
                mModelUri = DatabaseContract.ProductAssociations.CONTENT_URI_TYPE_LEARNING_MODULES;
                mStateUri = null;
                break;
            }
            case "attachment_categories":
            {
                mModelUri = DatabaseContract.ProductAssociations.CONTENT_URI_TYPE_ATTACHMENTS;
                mStateUri = null;
                break;
            }
            case "mnemonics":
            case "mnemonic_categories":
            {
                mModelUri = DatabaseContract.CategoriesMnemonics.CONTENT_URI;
                mStateUri = null;
                break;
            }
            case "web_pages":
            case "web_page_categories":
            {
                mModelUri = DatabaseContract.CategoriesWebPages.CONTENT_URI;
                mStateUri = null;
                break;
            }
            // Unknown destinations leave both URIs null and every flag off, so only the category
            // list is built and all counts stay 0.
            default:
            {
                // Unknown type: do nothing.
                break;
            }
        }

        return categoryInfoHolder;
    }

    /**
     * Adds one state to stats. saved counts every bookmarked state, while the colour buckets are
     * exclusive by status id; a state with any other status id adds to none of them. Correct and
     * incorrect are counted only when getCorrect is non-null, and each saved counter is the
     * bookmarked part of its matching counter.
     */
    private void updateFilterStats(StatsHolder stats, FlashcardState state)
    {
        if (state.getBookmarked())
        {
            stats.saved++;
        }

        if (state.getFlashcardStatusId() == mFlashcardStatus.red)
        {
            stats.red++;
            if (state.getBookmarked())
            {
                stats.savedRed++;
            }
        }
        else if (state.getFlashcardStatusId() == mFlashcardStatus.yellow)
        {
            stats.yellow++;
            if (state.getBookmarked())
            {
                stats.savedYellow++;
            }
        }
        else if (state.getFlashcardStatusId() == mFlashcardStatus.green)
        {
            stats.green++;
            if (state.getBookmarked())
            {
                stats.savedGreen++;
            }
        }

        Boolean correct = state.getCorrect();
        if (correct != null)
        {
            if (correct)
            {
                stats.correct++;
                if (state.getBookmarked())
                {
                    stats.savedCorrect++;
                }
            }
            else
            {
                stats.incorrect++;
                if (state.getBookmarked())
                {
                    stats.savedIncorrect++;
                }
            }
        }
    }

    @Override
    protected void onStartLoading()
    {
        // Starts a background load only while no result is cached; once loadInBackground has
        // stored one, later starts do not reload.
        if (mCategoryInfoHolder == null)
        {
            forceLoad();
        }
    }

    @Override
    public CategoryInfoHolder loadInBackground()
    {
        Debug.v();

        long startTime = System.currentTimeMillis();

        // Purchase data must come first, because loadCategoryData reads its purchased ids and
        // loadData sorts with it.
        mCategoryData = PurchaseOrderHelper.getPurchaseCategoryData(getContext());
        Debug.v("typeName: %s, available: %s",
            mCategoryData.purchaseOrderTypeName, mCategoryData.availableOrderAssets.size());

        // Each logged time is measured from startTime, so the figures are cumulative.
        Debug.v("Loading purchase receipts time: %dms", System.currentTimeMillis() - startTime);

        // setup must run before loadCategoryData because it sets mSingleCategory, the URIs and the
        // stat flags used by the later steps.
        CategoryInfoHolder categoryInfoHolder = setup();

        loadCategoryData(categoryInfoHolder.categoryInfoList);

        Debug.v("Loading category time: %dms", System.currentTimeMillis() - startTime);

        loadData(categoryInfoHolder);

        Debug.v("Total loading time: %dms", System.currentTimeMillis() - startTime);

        // Caching the holder stops onStartLoading from forcing another load.
        mCategoryInfoHolder = categoryInfoHolder;
        return categoryInfoHolder;
    }

    /**
     * Counters for one pass over a set of states. loadCategoryInfoData uses one instance for all
     * ids and another for purchased ids, then adds them into the category, the holder and the
     * parent.
     */
    private class StatsHolder
    {
        int incorrect;
        int correct;
        int red;
        int yellow;
        int green;
        int saved;
        int savedIncorrect;
        int savedCorrect;
        int savedRed;
        int savedYellow;
        int savedGreen;

        public StatsHolder()
        {
            incorrect = 0;
            correct = 0;
            red = 0;
            yellow = 0;
            green = 0;
            saved = 0;
            savedIncorrect = 0;
            savedCorrect = 0;
            savedRed = 0;
            savedYellow = 0;
            savedGreen = 0;
        }
    }
}
