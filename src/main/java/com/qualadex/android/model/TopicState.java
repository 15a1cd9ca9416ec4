package com.qualadex.android.model;

import android.net.Uri;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

/**
 * A topic the user has viewed (one row per user and topic).
 */
@Api(path = "topic_states")
public class TopicState extends BaseState {

    /**
     * Id of the viewed topic. With the user it identifies the row, so each topic has at most one
     * state.
     */
    @Expose
    @SerializedName("topic_id")
    private int topicId;

    public void setTopicId(int topicId) {
        this.topicId = topicId;
    }

    /**
     * Viewed-topic states are stored in their own table and uploaded in StatesHolder.topic_states.
     */
    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.TopicStates.CONTENT_URI;
    }
}
