/*
 * Opens a quiz at its current card and shows how far the session has got. newIntent reduces each
 * flashcard to its question text and copies every ProgressMeterData value under a plain key into a
 * progress Bundle. It puts both, with the navigation item, into one bundle under the inherited
 * KEY_INTENT_EXTRA. onCreate unpacks that bundle, falling back to empty values for any part that
 * is absent, and rebuilds a ProgressMeterData. It then draws the meter through showProgress and
 * shows the question at the session's index. The string keys written in newIntent and read in
 * onCreate must stay identical.
 */
package com.qualadex.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.ProgressMeterData;
import com.qualadex.android.ui.ProgressMeter;

import java.util.ArrayList;

/**
 * A quiz session: the progress meter of the session and the question of the current card (the card
 * at the session's index, i.e. the first one not answered yet).
 */
public class QuizActivity extends BaseActivity {

    /**
     * Keys inside the extra bundle, not direct extras of the intent.
     */
    private static final String KEY_QUESTIONS = "key_questions";
    private static final String KEY_PROGRESS = "key_progress";

    @NonNull
    public static Intent newIntent(@NonNull Context context, @NonNull NavigationItemAsset navigationItemAsset,
                                   @NonNull ArrayList<FlashcardAsset> flashcardAssets, @NonNull ProgressMeterData progressMeterData) {
        // Only the question text reaches the activity, in the same order as the cards, so a
        // position in this list is a card's position in the session.
        ArrayList<String> questions = new ArrayList<>();
        for (FlashcardAsset flashcardAsset : flashcardAssets) {
            questions.add(flashcardAsset.getQuestion());
        }

        // The meter data travels as separate primitive values; each key here must match the read
        // in onCreate, or the value silently comes back as 0, false or null.
        Bundle progress = new Bundle();
        progress.putInt("total", progressMeterData.getTotal());
        progress.putInt("index", progressMeterData.getIndex());
        progress.putInt("correct", progressMeterData.getCorrect());
        progress.putInt("incorrect", progressMeterData.getIncorrect());
        progress.putInt("red", progressMeterData.getRed());
        progress.putInt("yellow", progressMeterData.getYellow());
        progress.putInt("green", progressMeterData.getGreen());
        progress.putBoolean("completed", progressMeterData.isCompleted());
        progress.putIntArray("card_status_ids", progressMeterData.getCardStatusIds());

        Bundle extra = new Bundle();
        extra.putParcelable(KEY_NAVIGATION_ITEM_ASSET, navigationItemAsset);
        extra.putStringArrayList(KEY_QUESTIONS, questions);
        extra.putBundle(KEY_PROGRESS, progress);
        return new Intent(context, QuizActivity.class).putExtra(KEY_INTENT_EXTRA, extra);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiz);

        // This can be null, so the title is only replaced when an item came with the launch.
        NavigationItemAsset navigationItemAsset = getIntentNavigationItemAsset();
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (navigationItemAsset != null) {
            setTitle(navigationItemAsset.getName());
        }

        // With no extra bundle, both questions and progress fall back to empty, so the screen
        // still opens with an empty question.
        Bundle extra = getIntent().getBundleExtra(KEY_INTENT_EXTRA);
        ArrayList<String> questions = extra == null ? null : extra.getStringArrayList(KEY_QUESTIONS);
        if (questions == null) {
            questions = new ArrayList<>();
        }
        Bundle progress = extra == null ? null : extra.getBundle(KEY_PROGRESS);
        if (progress == null) {
            progress = new Bundle();
        }
        // A missing "total" falls back to the number of questions, so 12 questions and no progress
        // bundle give a total of 12; the other ints fall back to 0, "completed" to false and the
        // status array to null.
        ProgressMeterData progressMeterData = new ProgressMeterData(this, progress.getInt("total", questions.size()),
                progress.getInt("correct"), progress.getInt("incorrect"), progress.getInt("red"), progress.getInt("yellow"),
                progress.getInt("green"), progress.getBoolean("completed"), 0, progress.getIntArray("card_status_ids"));
        // The index is not a constructor argument, so it is set afterwards.
        progressMeterData.setIndex(progress.getInt("index"));
        Debug.v("%s", progressMeterData);

        showProgress(progressMeterData);

        // The index counts the answered cards, so it is the position of the current card.
        int index = Math.min(progressMeterData.getIndex(), questions.size() - 1);
        // With 5 questions and index 7 the clamp picks position 4, the last question; with no
        // questions the clamp gives -1, the question is null and the view gets empty text.
        String question = index >= 0 ? questions.get(index) : null;
        ((TextView) findViewById(R.id.question)).setText(question == null ? "" : Html.fromHtml(question));
    }

    /**
     * "answered of total", and the answered cards on the bar: correct, the answered ones whose result
     * is not known here, and incorrect.
     */
    private void showProgress(@NonNull ProgressMeterData progressMeterData) {
        int total = progressMeterData.getTotal();
        // Clamped so the meter never shows more answered than total: index 15 with total 10 shows
        // "10 of 10".
        int answered = Math.min(progressMeterData.getIndex(), total);
        int correct = progressMeterData.getCorrect();
        int incorrect = progressMeterData.getIncorrect();

        ProgressMeter progressMeter = findViewById(R.id.progress_meter);
        progressMeter.updateProgressNumber(answered, total);
        // The middle segment is answered minus correct minus incorrect, floored at 0: 6 answered,
        // 3 correct and 2 incorrect leave 1; if correct and incorrect add up to more than answered
        // it is 0.
        progressMeter.updateProgressBar(false, total, correct, Math.max(0, answered - correct - incorrect), incorrect);
    }
}
