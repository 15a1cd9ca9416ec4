package com.qualadex.android;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.model.UserProfileStateEntry;
import com.qualadex.android.provider.DatabaseContract;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The onboarding questionnaire of Mastery apps: one question per user profile configuration, whose
 * name is the profile key the answer is stored under.
 */
public final class QuestionnaireHelper {

    /** Destination of the questionnaire screen. */
    public static final String DESTINATION_QUESTIONNAIRE = "questionnaire";

    private QuestionnaireHelper() {
    }

    /**
     * The questionnaire item when the user has not answered every question yet, else null. Its
     * resource id is the first unanswered configuration and its extra ints are all of them, in order.
     */
    @Nullable
    @WorkerThread
    public static NavigationItemAsset getQuestionnaireNavigationItem(@NonNull Context context, @NonNull UserAsset user) {
        // Keys whose value is null or empty count as unanswered, so clearing an answer reopens its
        // question.
        HashSet<String> answered = new HashSet<>();
        for (UserProfileStateEntry entry : AssetHelper.loadUserProfileStateEntries(context, user, false)) {
            if (!TextUtils.isEmpty(entry.getValue())) {
                answered.add(entry.getKey());
            }
        }

        ArrayList<Integer> unanswered = new ArrayList<>();
        // Sorted by id, so the list below is in ascending id order and its first entry is the
        // lowest unanswered id.
        Cursor cursor = context.getContentResolver().query(DatabaseContract.UserProfileConfigurations.CONTENT_URI,
                new String[] {"id", "name"}, null, null, "id");
        // A null cursor leaves the list empty, so the method then returns null as if every
        // question were answered.
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String name = cursor.getString(1);
                    // A configuration without a name has no profile key to answer under and is
                    // never asked.
                    if (!TextUtils.isEmpty(name) && !answered.contains(name)) {
                        unanswered.add(cursor.getInt(0));
                    }
                }
            } finally {
                cursor.close();
            }
        }
        Debug.v("unanswered: %d", unanswered.size());
        if (unanswered.isEmpty()) {
            return null;
        }

        NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
        navigationItemAsset.setNavigationDestination(DESTINATION_QUESTIONNAIRE);
        // For example, unanswered ids [4, 7, 9] give resource id 4 and extra ints {4, 7, 9}.
        navigationItemAsset.setResourceId(unanswered.get(0));
        int[] ids = new int[unanswered.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = unanswered.get(i);
        }
        navigationItemAsset.setExtraInts(ids);
        return navigationItemAsset;
    }
}
