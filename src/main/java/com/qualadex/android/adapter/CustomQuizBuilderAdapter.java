/*
 * Backs the custom quiz builder screen as one RecyclerView list: a header row (quiz name and
 * question-count slider), a flattened category tree where each top-level category may be expanded
 * to show its subcategories, and a footer row (review-mode radio group). The header and footer
 * listeners and the category-row clicks write into one shared DataHolder. After each change, the
 * hosting Activity's result is set to RESULT_CANCELED with the current choices as analytics
 * properties. createCustomQuiz reads the same DataHolder to build the quiz and return RESULT_OK.
 * Adapter position 0 is the header and the last position is the footer; every position p in
 * between maps to flattened index p - 1 through getCategoryInfoItem.
 */
package com.qualadex.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.SubmitButtonStateCallback;
import com.qualadex.android.UserHelper;
import com.qualadex.android.Utils;
import com.qualadex.android.activity.BaseActivity;
import com.qualadex.android.model.CategoriesSection;
import com.qualadex.android.model.CategoryInfo;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.UserQuizAsset;
import com.qualadex.android.ui.HeaderSeekBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class CustomQuizBuilderAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    /**
     * Adapter view types; TYPE_HEADER_LAYOUT is also compared directly against the position in
     * getItemViewType, which works because the header is always at position 0.
     */
    private static final int TYPE_HEADER_LAYOUT = 0;
    private static final int TYPE_FOOTER_LAYOUT = 1;
    private static final int TYPE_CATEGORY = 2;
    private static final int TYPE_SECTION = 3;

    /**
     * Bundle key under which both the cancelled and the successful result carry the HashMap of
     * analytics properties.
     */
    public static final String KEY_ANALYTICS_PROPERTIES = "key_analytics_properties";

    private LayoutInflater mLayoutInflater;

    private Context mContext;
    private DataHolder mData = new DataHolder();
    /**
     * Bounds handed to the header slider; the upper bound may be raised or lowered by the product
     * var read in the constructor.
     */
    private int mQuestionsLimitLower = 1;
    private int mQuestionsLimitUpper = 50;

    private SubmitButtonStateCallback mSubmitButtonStateCallback;

    public CustomQuizBuilderAdapter(@NonNull Context context) {
        Debug.v();

        mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);

        // Product var overrides the default upper limit only if it is above the lower limit
        int questionsLimit = AssetHelper.loadProductVar(mContext, mContext.getString(R.string.custom_quiz_questions_limit), 0);
        // Example: a product var of 30 sets the upper bound to 30, while the default of 0 (or a
        // value of 1) leaves it at 50.
        if (questionsLimit > mQuestionsLimitLower) {
            mQuestionsLimitUpper = questionsLimit;
        }

        Debug.v("questionsLimit: %d", mQuestionsLimitUpper);
    }

    /* abstract */ /* overridden */

    /**
     * @return the total number of items in the data set held by the adapter
     */
    @Override
    public int getItemCount() {
        // Header (part of the list)
        int count = 1;

        // Categories and category's subcategories
        for (CategoryInfo categoryInfo : mData.categoryData) {
            // Example: category A expanded with 2 subcategories and category B collapsed gives 1 +
            // 3 + 1 + 1 = 6 rows.
            count = count + (categoryInfo.expanded ? (1 + categoryInfo.subcategoryInfos.size()) : 1);
        }

        // Footer (part of the list)
        count = count + 1;

        return count;
    }

    /**
     * @param position    position to query
     * @return an integer indicating the view type of an item
     **/
    @Override
    public int getItemViewType(int position) {
        // The footer is always the last row, so its position comes from the current count, which
        // changes as categories expand or collapse.
        int footerLayoutPosition = getItemCount() - 1;

        if (position == TYPE_HEADER_LAYOUT) {
            return TYPE_HEADER_LAYOUT;
        } else if (position == footerLayoutPosition) {
            return TYPE_FOOTER_LAYOUT;
        } else if ((getCategoryInfoItem(position - 1) instanceof CategoriesSection)) {
            return TYPE_SECTION;
        } else {
            return TYPE_CATEGORY;
        }
    }

    /**
     * @param holder       ViewHolder to bind data to
     * @param position     position of item within adapter's data set
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);

        switch (viewType) {
            // Header and footer need no binding because their state is kept by the listeners
            // attached when their holders are created.
            case TYPE_HEADER_LAYOUT: {
                break;
            }

            case TYPE_FOOTER_LAYOUT: {
                break;
            }

            case TYPE_CATEGORY: {
                CategoryInfo categoryInfo = getCategoryInfoItem(position - 1);
                if (categoryInfo != null) {
                    bindCategoryViewHolder((CategoryViewHolder) holder, categoryInfo);
                }
            }
            break;

            case TYPE_SECTION: {
                CategoriesSection categoriesSection = (CategoriesSection) getCategoryInfoItem(position - 1);
                if (categoriesSection != null) {
                    bindHeaderViewHolder((SectionViewHolder) holder, categoriesSection);
                }
            }
            break;
        }
    }

    @Override
    public void onClick(View view) {
        Debug.v();
        int id = view.getId();
        // Both views carry the CategoryInfo they were last bound to as a tag (see
        // bindCategoryViewHolder), so the click can find its item without a position lookup.
        if (id == R.id.arrow) {
            expandCollapseCategoryInfoCell((CategoryInfo) view.getTag());
        } else if (id == R.id.category_cell) {
            updateCategoryInfoCell((CategoryInfo) view.getTag());
        }
    }

    /**
     * @param parent        The ViewGroup into which the new View will be added after it is
     *                      bound to an adapter position.
     * @param viewType      The view type of the new View.
     * @return A new ViewHolder that holds a View of the given view type
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;

        switch (viewType) {
            case TYPE_HEADER_LAYOUT:
                viewHolder = new HeaderLayoutViewHolder(mLayoutInflater.inflate(R.layout.view_custom_quiz_builder_header, parent, false));
                break;

            case TYPE_FOOTER_LAYOUT:
                viewHolder = new FooterLayoutViewHolder(mLayoutInflater.inflate(R.layout.view_custom_quiz_builder_footer, parent, false));
                break;

            case TYPE_CATEGORY:
                viewHolder = new CategoryViewHolder(mLayoutInflater.inflate(R.layout.view_custom_quiz_builder_category, parent, false));
                break;

            case TYPE_SECTION:
                viewHolder = new SectionViewHolder(mLayoutInflater.inflate(R.layout.view_custom_quiz_builder_category_section, parent, false));
                break;
        }

        return viewHolder;
    }

    /* getters/setters */

    public void setData(ArrayList<CategoryInfo> categoryData) {
        Debug.v();
        // The adapter keeps the caller's list itself and later flips the expanded and selected
        // flags on its items.
        mData.categoryData = categoryData;
        notifyDataSetChanged();
    }

    /* private */

    private class DataHolder {
        /**
         * Stays null until the user types in the name field, so createCustomQuiz treats that the
         * same as an empty name.
         */
        String quizName;
        int numberOfFlashcards;
        /**
         * Starts as true, matching the "after quiz" mode, until the footer radio group reports a
         * change.
         */
        boolean reviewAfterFinish = true;
        ArrayList<CategoryInfo> categoryData = new ArrayList<>();
    }

    private class HeaderLayoutViewHolder extends RecyclerView.ViewHolder {
        HeaderSeekBar numberQuestionsSlider;
        EditText quizNameInput;

        HeaderLayoutViewHolder(View view) {
            super(view);

            quizNameInput = view.findViewById(R.id.quiz_name);
            quizNameInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Each edit is stored, and the cancelled result is refreshed so that leaving
                    // the screen still reports the latest name.
                    mData.quizName = editable.toString();
                    setCancelledIntent();
                }
            });
            // Hide keyboard on focus change
            quizNameInput.setOnFocusChangeListener((input, hasFocus) -> {
                if (!hasFocus) {
                    Utils.hideKeyboard(mContext, input);
                }
            });

            numberQuestionsSlider = view.findViewById(R.id.header_seek_bar);
            // The header holder is created once per inflated header, so these limits come from the
            // values fixed in the constructor.
            numberQuestionsSlider.setLimits(mQuestionsLimitLower, mQuestionsLimitUpper);
            numberQuestionsSlider.setSeekBarOnChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // The header text is built from a formatted HTML string holding the current
                    // slider value, and the same value becomes the requested question count.
                    numberQuestionsSlider.setHeaderText(Html.fromHtml(mContext.getString(R.string.number_of_questions, numberQuestionsSlider.getSeekBarProgress())));

                    mData.numberOfFlashcards = numberQuestionsSlider.getSeekBarProgress();
                    setCancelledIntent();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            // Starts the slider at half the upper bound, e.g. 50 / 2 = 25 with the default limits.
            numberQuestionsSlider.setSeekBarProgress(numberQuestionsSlider.getSeekBarUpperLimit() / 2);
        }
    }

    private class FooterLayoutViewHolder extends RecyclerView.ViewHolder {
        RadioGroup mRadioGroup;

        FooterLayoutViewHolder(View view) {
            super(view);

            mRadioGroup = view.findViewById(R.id.radio_group);
            mRadioGroup.setOnCheckedChangeListener((radioGroup, checkedId) -> {
                // Any checked id other than the after_quiz button, including none (-1), means
                // review after each question.
                mData.reviewAfterFinish = checkedId == R.id.after_quiz;
                setCancelledIntent();
            });
        }
    }

    private class CategoryViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        ImageView arrow;
        CheckBox checkbox;

        CategoryViewHolder(View view) {
            super(view);

            title = view.findViewById(R.id.category_name);

            checkbox = view.findViewById(R.id.checkbox);
            // The checkbox only shows the state; taps fall through to the row's click listener,
            // which toggles selection in updateCategoryInfoCell.
            checkbox.setClickable(false);

            arrow = view.findViewById(R.id.arrow);
            // The arrow and the rest of the row both use the adapter's onClick, which tells them
            // apart by view id.
            arrow.setOnClickListener(CustomQuizBuilderAdapter.this);

            itemView.setOnClickListener(CustomQuizBuilderAdapter.this);
        }
    }

    private class SectionViewHolder extends RecyclerView.ViewHolder {
        TextView section;

        SectionViewHolder(View view) {
            super(view);

            section = view.findViewById(R.id.section);
        }
    }

    /**
     * @return CategoriesSection or CategoryInfo object
     **/
    private CategoryInfo getCategoryInfoItem(int position) {
        // Walks the top-level list, counting each category once plus its subcategories only when
        // expanded. Example: A (expanded, 2 subs) then B gives index 0 for A, 1 and 2 for A's
        // subs, and 3 for B. Indexes past the end give null.
        int nodeLocation = 0;
        for (CategoryInfo node : mData.categoryData) {
            if (nodeLocation == position) {
                return node;
            }

            nodeLocation++;
            if (node.expanded) {
                int nrItems = nodeLocation + node.subcategoryInfos.size();
                if (nrItems > position) {
                    return node.subcategoryInfos.get(position - nodeLocation);
                }

                nodeLocation = nrItems;
            }
        }

        return null;
    }

    /**
     * @return int position of CategoryInfo object
     **/
    private int getCategoryInfoPosition(@NonNull CategoryInfo categoryInfo) {
        int position = 0;

        for (CategoryInfo node : mData.categoryData) {
            // Matching is by reference, and subcategories of collapsed parents are not counted. An
            // item that is not found yields 0, the same index as the first category.
            if (categoryInfo == node) {
                return position;
            }

            position++;
            if (node.expanded) {
                for (CategoryInfo subcategoryInfo : node.subcategoryInfos) {
                    if (categoryInfo == subcategoryInfo) {
                        return position;
                    }
                    position++;
                }
            }

        }

        return 0;
    }

    private void bindHeaderViewHolder(@NonNull SectionViewHolder sectionViewHolder, @NonNull CategoriesSection categoriesSection) {
        sectionViewHolder.section.setText(categoriesSection.title);
    }

    private void bindCategoryViewHolder(@NonNull CategoryViewHolder categoryViewHolder, @NonNull CategoryInfo categoryInfo) {
        categoryViewHolder.title.setText(categoryInfo.getName());

        boolean isPurchased = categoryInfo.isPurchased();

        if (isPurchased) {
            categoryViewHolder.checkbox.setChecked(categoryInfo.selected);
            categoryViewHolder.checkbox.setEnabled(true);
        } else {
            categoryViewHolder.checkbox.setChecked(false);
            categoryViewHolder.checkbox.setEnabled(false);
        }

        // A category with parent id 0 counts as top-level and gets the darker background; every
        // other category gets the lighter one.
        if (isParent(categoryInfo)) {
            categoryViewHolder.itemView.setBackgroundResource(R.color.secondary);
        } else {
            categoryViewHolder.itemView.setBackgroundResource(R.color.primary_10_transparent);
        }

        // The arrow points one way when expanded and the other when collapsed, and it is hidden
        // for categories with no subcategories.
        categoryViewHolder.arrow.setRotation(categoryInfo.expanded ? 270 : 90);
        categoryViewHolder.arrow.setVisibility(categoryInfo.subcategoryInfos.isEmpty() ? View.GONE : View.VISIBLE);
        // Tags are reset on every bind because holders are recycled between categories.
        categoryViewHolder.arrow.setTag(categoryInfo);

        categoryViewHolder.itemView.setTag(categoryInfo);
    }

    private boolean isParent(@NonNull CategoryInfo categoryInfo) {
        return categoryInfo.getParentCategoryId() == 0;
    }

    private void expandCollapseCategoryInfoCell(@NonNull CategoryInfo categoryInfo) {
        Debug.v();

        // Converts the flattened index to an adapter position by adding 1 for the header row.
        int startPosition = getCategoryInfoPosition(categoryInfo) + 1;
        int itemCount = categoryInfo.subcategoryInfos.size();
        boolean expand = !categoryInfo.expanded;

        // The flag must change before the notify calls, because getItemCount and
        // getCategoryInfoItem read it while the RecyclerView applies them.
        categoryInfo.expanded = expand;

        if (expand) {
            notifyItemRangeInserted(startPosition + 1, itemCount);
        } else {
            notifyItemRangeRemoved(startPosition + 1, itemCount);
        }
        // Rebinding the category row updates its arrow rotation.
        notifyItemChanged(startPosition);
    }

    private void updateCategoryInfoCell(@NonNull CategoryInfo categoryInfo) {
        Debug.v();

        // Unpurchased categories are shown disabled and unchecked, so taps on them change nothing.
        if (categoryInfo.isPurchased()) {
            int startPosition = getCategoryInfoPosition(categoryInfo) + 1;
            boolean selected = categoryInfo.selected;
            int itemCount;

            categoryInfo.selected = !selected;

            // Toggling a top-level category copies its new state to each purchased subcategory;
            // unpurchased ones keep their flag.
            if (isParent(categoryInfo)) {
                itemCount = categoryInfo.subcategoryInfos.size();
                for (CategoryInfo subcategoryInfo : categoryInfo.subcategoryInfos) {
                    if (subcategoryInfo.isPurchased()) {
                        subcategoryInfo.selected = categoryInfo.selected;
                    }
                }
                notifyItemRangeChanged(startPosition + 1, itemCount);
            }

            notifyItemChanged(startPosition);

            // Lets the screen recompute its submit button state after the selection changes.
            if (mSubmitButtonStateCallback != null) {
                mSubmitButtonStateCallback.updateSubmitButtonState();
            }

            setCancelledIntent();
        }
    }

    /**
     * Collapses full selections to the parent id. Example: parent 1 selected with subs 11 and 12
     * both selected gives {1}; if 12 is unselected it gives {11}; an unselected parent contributes
     * only its selected subs. A selected parent with no subcategories gives its own id.
     */
    private HashSet<Integer> getSelectedCategoryIds() {
        HashSet<Integer> categoryIds = new HashSet<>();
        HashSet<Integer> categoryIdsSub = null;

        boolean sectionSelected = false;

        for (CategoryInfo categoryInfo : mData.categoryData) {
            sectionSelected = categoryInfo.selected;
            categoryIdsSub = new HashSet<>();
            for (CategoryInfo subCategoryInfo : categoryInfo.subcategoryInfos) {
                if (subCategoryInfo.selected) {
                    categoryIdsSub.add(subCategoryInfo.getId());
                } else {
                    // A single unselected subcategory stops the parent id from standing for the
                    // whole group.
                    sectionSelected = false;
                }
            }

            if (sectionSelected) {
                categoryIds.add(categoryInfo.getId());
            } else {
                categoryIds.addAll(categoryIdsSub);
            }
        }

        return categoryIds;
    }

    private HashMap<String, String> getAnalyticsProperties() {
        HashMap<String, String> analyticsProperties = new HashMap<>();

        analyticsProperties.put(mContext.getString(R.string.property_name_of_quiz), mData.quizName);
        // The id set is written with HashSet.toString, so the order of ids in this value is not
        // fixed.
        analyticsProperties.put(mContext.getString(R.string.property_category_ids_selected), getSelectedCategoryIds().toString());
        analyticsProperties.put(mContext.getString(R.string.property_number_of_questions), String.valueOf(mData.numberOfFlashcards));
        analyticsProperties.put(mContext.getString(R.string.property_rationale_viewed_after_test_after_question), mData.reviewAfterFinish ? mContext.getString(R.string.value_after_test) : mContext.getString(R.string.value_after_question));

        return analyticsProperties;
    }

    private void setCancelledIntent() {
        // Calls setResult on every change, so the caller gets RESULT_CANCELED plus the current
        // choices if the user leaves without creating a quiz; createCustomQuiz later replaces this
        // with RESULT_OK. mContext must be an Activity for the cast to work.
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable(KEY_ANALYTICS_PROPERTIES, getAnalyticsProperties());
        intent.putExtra(BaseActivity.KEY_INTENT_EXTRA, bundle);
        ((Activity) mContext).setResult(Activity.RESULT_CANCELED, intent);
    }

    public void createCustomQuiz(View view) {
        Debug.v();

        // The button is disabled while the quiz is built so that repeated taps do nothing, and it
        // is re-enabled on each early return so the user can retry.
        view.setEnabled(false);

        // TextUtils.isEmpty covers both a null name (never typed) and an empty one.
        if (TextUtils.isEmpty(mData.quizName)) {
            view.setEnabled(true);

            CoordinatorLayout coordinatorLayout = ((BaseActivity) mContext).getCoordinatorLayout();
            if (coordinatorLayout != null) {
                Snackbar.make(coordinatorLayout, R.string.enter_a_name_for_your_quiz, Snackbar.LENGTH_LONG).show();
            }
            return;
        }

        // Flashcards are gathered from every selected id. An empty set, or selected categories
        // with no flashcards, both lead to the "no categories selected" message below.
        HashSet<Integer> categoryIds = getSelectedCategoryIds();

        ArrayList<FlashcardAsset> flashcards = new ArrayList<>();
        for (Integer categoryId : categoryIds) {
            flashcards.addAll(AssetHelper.loadFlashcardsForCategoryRecursive(mContext.getContentResolver(), categoryId));
        }
        Debug.v("flashcards: %d", flashcards.size());

        if (flashcards.size() == 0) {
            view.setEnabled(true);

            CoordinatorLayout coordinatorLayout = ((BaseActivity) mContext).getCoordinatorLayout();
            if (coordinatorLayout != null) {
                Snackbar.make(coordinatorLayout, R.string.no_categories_selected, Snackbar.LENGTH_LONG).show();
            }
            return;
        }

        // Reduces the pooled flashcards to the question count from the slider before their ids are
        // stored in the new user quiz.
        List<FlashcardAsset> shuffledFlashcards = Utils.randomizeFlashcards(mContext, flashcards, mData.numberOfFlashcards);
        int[] flashcardsIds = Utils.getAssetIdsArray(shuffledFlashcards);

        UserQuizAsset userQuizAsset = UserHelper.createUserQuiz(mContext, mData.quizName, flashcardsIds, mData.reviewAfterFinish);

        NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
        navigationItemAsset.setId(userQuizAsset.getId());
        navigationItemAsset.setName(userQuizAsset.getQuizName());
        // The review mode chooses which destination the caller navigates to when it opens the new
        // quiz.
        navigationItemAsset.setNavigationDestination(userQuizAsset.isReviewAfterFinish() ? "internal_user_quiz_item_quiz_style" : "internal_user_quiz_item_questions_style");
        navigationItemAsset.setResourceId(userQuizAsset.getCategoryId());
        navigationItemAsset.setExtraInts(userQuizAsset.getFlashcardIds());

        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putParcelable(BaseActivity.KEY_NAVIGATION_ITEM_ASSET, navigationItemAsset);
        bundle.putSerializable(KEY_ANALYTICS_PROPERTIES, getAnalyticsProperties());
        // The successful result carries the navigation item for the caller, along with the final
        // analytics properties. mContext must be a BaseActivity for the cast used in the snackbar
        // paths.
        intent.putExtra(BaseActivity.KEY_INTENT_EXTRA, bundle);
        ((Activity) mContext).setResult(Activity.RESULT_OK, intent);
        ((Activity) mContext).finish();
    }

    /**
     * Optional; when null, selection changes do not notify anyone about the submit button.
     */
    public void setSubmitButtonStateCallback(SubmitButtonStateCallback submitButtonStateCallback) {
        mSubmitButtonStateCallback = submitButtonStateCallback;
    }
}
