package com.qualadex.android.model;

import android.net.Uri;

import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

/**
 * A flashcard status (e.g. unanswered, red, yellow, green); read by FlashcardStatus.
 */
@Api(path = "flashcard_statuses")
public class FlashcardStatusAsset extends NamedAsset implements Syncable {

    /**
     * FlashcardStatus reads the status ids by name from the rows under this URI.
     */
    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.FlashcardStatuses.CONTENT_URI;
    }
}
