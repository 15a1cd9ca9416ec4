/*
 * Builds a custom quiz and starts it. startForQuiz adds a headless ResultFragment to the opening
 * screen, and that fragment starts this activity for a result. The activity loads the selectable
 * categories with a loader, hands them to the adapter, and registers itself as the adapter's
 * submit-button callback. The create button stays enabled only while some category or subcategory
 * is selected. When the builder returns RESULT_OK with an item, the fragment removes itself and
 * passes that item to QuizUtils.checkForQuizStart.
 */
package com.qualadex.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.Debug;
import com.qualadex.android.QuizUtils;
import com.qualadex.android.R;
import com.qualadex.android.SubmitButtonStateCallback;
import com.qualadex.android.adapter.CustomQuizBuilderAdapter;
import com.qualadex.android.loader.CustomQuizBuilderLoader;
import com.qualadex.android.model.CategoryInfo;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.ArrayList;

/**
 * The custom quiz builder: a name, the number of questions, the categories and when rationales are
 * shown. Started for a result: {@link CustomQuizBuilderAdapter#createCustomQuiz} finishes it with
 * RESULT_OK and the new quiz's navigation item.
 */
public class CustomQuizBuilderActivity extends BaseActivity implements SubmitButtonStateCallback,
        LoaderManager.LoaderCallbacks<ArrayList<CategoryInfo>> {

    private CustomQuizBuilderAdapter mAdapter;
    /**
     * Starts empty, so the first updateSubmitButtonState call in onCreate disables the button
     * before any data arrives; onLoadFinished later replaces it with the list it also gives the
     * adapter.
     */
    private ArrayList<CategoryInfo> mCategoryInfos = new ArrayList<>();
    private Button mCreateButton;
    private NavigationItemAsset mNavigationItemAsset;

    /**
     * Opens the builder from {@code activity}; the quiz it creates is then started through
     * {@link QuizUtils#checkForQuizStart}.
     */
    public static void startForQuiz(@NonNull FragmentActivity activity, @NonNull NavigationItemAsset navigationItemAsset) {
        ResultFragment fragment = new ResultFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_NAVIGATION_ITEM_ASSET, navigationItemAsset);
        fragment.setArguments(args);
        // commitAllowingStateLoss does not throw if the host activity has already saved its state;
        // the fragment's onCreate then launches the builder.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, ResultFragment.TAG).commitAllowingStateLoss();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_quiz_builder);

        // With no item in the intent, the loader gets a new item whose destination is
        // "custom_quiz".
        mNavigationItemAsset = getIntentNavigationItemAsset();
        if (mNavigationItemAsset == null) {
            mNavigationItemAsset = new NavigationItemAsset();
            mNavigationItemAsset.setNavigationDestination("custom_quiz");
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // An empty or null name falls back to the create_quiz string.
        setTitle(TextUtils.isEmpty(mNavigationItemAsset.getName()) ? getString(R.string.create_quiz) : mNavigationItemAsset.getName());

        mAdapter = new CustomQuizBuilderAdapter(this);
        mAdapter.setSubmitButtonStateCallback(this);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(mAdapter);

        mCreateButton = findViewById(R.id.create_quiz);
        mCreateButton.setOnClickListener(view -> mAdapter.createCustomQuiz(view));
        // Runs before the loader delivers, so the button starts disabled.
        updateSubmitButtonState();

        // Loader id 0 is this screen's only loader; its result arrives in onLoadFinished.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    /** The create button is enabled while at least one category is selected. */
    @Override
    public void updateSubmitButtonState() {
        // A category counts if it or any of its subcategories is selected; for example, an
        // unselected category with one selected subcategory still enables the button.
        boolean selected = false;
        for (CategoryInfo categoryInfo : mCategoryInfos) {
            selected |= categoryInfo.selected;
            for (CategoryInfo subcategoryInfo : categoryInfo.subcategoryInfos) {
                selected |= subcategoryInfo.selected;
            }
        }
        mCreateButton.setEnabled(selected);
    }

    @NonNull
    @Override
    public Loader<ArrayList<CategoryInfo>> onCreateLoader(int id, @Nullable Bundle args) {
        return new CustomQuizBuilderLoader(this, mNavigationItemAsset);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<ArrayList<CategoryInfo>> loader, ArrayList<CategoryInfo> data) {
        // data.size() assumes the loader never delivers null.
        Debug.v("categories: %d", data.size());
        mCategoryInfos = data;
        mAdapter.setData(data);
        updateSubmitButtonState();
    }

    @Override
    public void onLoaderReset(@NonNull Loader<ArrayList<CategoryInfo>> loader) {
    }

    /**
     * Headless fragment of the opening screen: starts the builder for its result and starts the
     * created quiz. Being a fragment, it survives the opening screen's recreation.
     */
    public static class ResultFragment extends Fragment {
        static final String TAG = "custom_quiz_builder_result";
        private static final int REQUEST_CODE = 1;

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // savedInstanceState is null only on first creation; a recreated fragment still
            // receives the builder's result, so starting the builder again would open a second
            // one.
            if (savedInstanceState == null) {
                NavigationItemAsset navigationItemAsset = requireArguments().getParcelable(KEY_NAVIGATION_ITEM_ASSET);
                startActivityForResult(newIntent(requireContext(), CustomQuizBuilderActivity.class, navigationItemAsset), REQUEST_CODE);
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            Activity activity = getActivity();
            // The fragment removes itself on every result, including a cancelled one, so it does
            // not stay attached to the opening screen.
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();

            NavigationItemAsset quizItem = getNavigationItemAsset(data);
            // A cancelled builder, a result with no item, or a host that is already gone starts
            // nothing.
            if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK && quizItem != null && activity != null) {
                QuizUtils.checkForQuizStart(activity, quizItem, quizItem.getResourceId());
            }
        }
    }
}
