package com.qualadex.android.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.adapter.BasePagerAdapter;
import com.qualadex.android.model.NavigationItemAsset;

/**
 * A screen of tabbed pages under a toolbar. The layout of {@link #getContentView()} holds a Toolbar
 * {@code toolbar}, a TabLayout {@code tab_layout} and a ViewPager {@code pager}; the pages come from
 * {@link #setupAdapter()}. The navigation item of the screen is read from the intent (see {@link BaseActivity}).
 */
public abstract class BasePagerActivity extends BaseActivity {

    /** Request code of {@link #startVoiceRecognizer()}; the recognized text arrives in onActivityResult. */
    public static final int REQUEST_CODE_VOICE_RECOGNIZER = 77;

    /** This screen; null once it is destroyed. */
    protected Context mContext;
    protected NavigationItemAsset mNavigationItemAsset;
    protected LoaderManager mLoaderManager;
    protected FragmentManager mFragmentManager;
    protected BasePagerAdapter mAdapter;
    protected Toolbar mToolbar;
    protected TabLayout mTabLayout;
    protected ViewPager mPager;
    /** Set by {@link #inflateToolbarSearchView()}. */
    protected SearchView mSearchView;

    /**
     * Layout resource of the screen. It is set before any view is looked up, and it must hold
     * toolbar, tab_layout and pager.
     */
    public abstract int getContentView();

    /**
     * Called once in onCreate, after the navigation item, loader manager, fragment manager and
     * toolbar are set. It may use them, but not mPager or mTabLayout, which are still null.
     */
    public abstract BasePagerAdapter setupAdapter();

    /** The colour resource the tab icons are tinted with. */
    protected int getTabColorResourceId() {
        return R.color.primary;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come first: every findViewById below reads this layout.
        setContentView(getContentView());

        mContext = this;
        mLoaderManager = LoaderManager.getInstance(this);
        mFragmentManager = getSupportFragmentManager();
        mNavigationItemAsset = getIntentNavigationItemAsset();
        // Falls back to an empty item, so the title and subclasses can read mNavigationItemAsset
        // without a null check.
        if (mNavigationItemAsset == null) {
            Debug.w("Started without a navigation item");
            mNavigationItemAsset = new NavigationItemAsset();
        }

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        // getSupportActionBar is non-null only after setSupportActionBar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(mNavigationItemAsset.getName());

        mAdapter = setupAdapter();
        mPager = findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);
        mTabLayout = findViewById(R.id.tab_layout);
        // Creates the tabs from the adapter's page titles. setTabIcons only has tabs to work on
        // after this call.
        mTabLayout.setupWithViewPager(mPager);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared after super, so code holding this screen can check mContext to see whether it is
        // gone.
        mContext = null;
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /** Puts an expanded SearchView into the toolbar in place of the title. */
    protected void inflateToolbarSearchView() {
        // Hides the title so the search view has the toolbar to itself.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // The themed context gives the view the toolbar's colours rather than the screen's.
        mSearchView = new SearchView(getSupportActionBar().getThemedContext());
        // Shows the text field at once instead of a search icon that must be tapped.
        mSearchView.setIconifiedByDefault(false);
        // Lifts the view's default width cap so MATCH_PARENT can fill the toolbar.
        mSearchView.setMaxWidth(Integer.MAX_VALUE);
        mToolbar.addView(mSearchView, new Toolbar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** Sets the search text (which fires the query listener), submitting it when asked. Public for the recent searches. */
    public void setSearchViewQuery(@Nullable String query, boolean submit) {
        // Requires inflateToolbarSearchView to have run first; until then mSearchView is null.
        mSearchView.setQuery(query, submit);
    }

    protected void setSearchViewHint(@Nullable String hint) {
        mSearchView.setQueryHint(hint);
    }

    /** Asks the speech recognizer for a query; the result comes back under {@link #REQUEST_CODE_VOICE_RECOGNIZER}. */
    protected void startVoiceRecognizer() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        try {
            startActivityForResult(intent, REQUEST_CODE_VOICE_RECOGNIZER);
        } catch (ActivityNotFoundException e) {
            // No recognizer is installed. This is only logged, and no result comes back.
            Debug.w(e);
        }
    }

    /** Gives each tab the icon of its page's destination, tinted with {@link #getTabColorResourceId()}. */
    protected void setTabIcons() {
        int color = ContextCompat.getColor(this, getTabColorResourceId());
        // Bounded by both counts, so the tabs and pages never go out of step when their numbers
        // differ.
        for (int i = 0; i < mTabLayout.getTabCount() && i < mAdapter.getCount(); i++) {
            Drawable icon = ContextCompat.getDrawable(this, getTabIconResourceId(mAdapter.getAsset(i).getNavigationDestination()));
            if (icon != null) {
                // mutate keeps the tint off other users of the same drawable resource.
                icon = DrawableCompat.wrap(icon.mutate());
                DrawableCompat.setTint(icon, color);
                mTabLayout.getTabAt(i).setIcon(icon);
            }
        }
    }

    /**
     * A null or unknown destination gets the search icon.
     */
    private static int getTabIconResourceId(@Nullable String destination) {
        if (destination == null) {
            return android.R.drawable.ic_menu_search;
        }
        switch (destination) {
            case "bookmarks":
                return R.drawable.icon_bookmark;
            case "monographs":
            case "monograph_category":
                return android.R.drawable.ic_menu_info_details;
            case "topics":
                return android.R.drawable.ic_menu_agenda;
            case "internal_all_categories":
            case "monograph_categories":
            case "topic_categories":
                return android.R.drawable.ic_menu_sort_by_size;
            case "quizzes":
            case "flashcards":
                return android.R.drawable.ic_menu_help;
            case "terminology":
                return android.R.drawable.ic_menu_sort_alphabetically;
            case "mnemonics":
                return android.R.drawable.ic_menu_view;
            case "attachments":
                return android.R.drawable.ic_menu_slideshow;
            default:
                return android.R.drawable.ic_menu_search;
        }
    }
}
