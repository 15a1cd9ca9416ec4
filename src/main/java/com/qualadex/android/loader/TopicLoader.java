/*
 * Loads a complete topic for display, starting from a partially filled TopicAsset.
 * loadInBackground re-reads the topic by id and attaches its primary association, content
 * associations, subtopics with their own content, category id and name, and the subtopic path
 * carried over from the given asset. The loaded topic is cached, so onStartLoading starts a load
 * only while no topic has been cached.
 */
package com.qualadex.android.loader;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.loader.content.AsyncTaskLoader;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.model.AssetAssociable;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.TopicAsset;

public class TopicLoader extends AsyncTaskLoader<TopicAsset> {
    /**
     * Input asset. It supplies the ids used for every lookup, a possible preset primary
     * association, and the subtopic path.
     */
    private TopicAsset mTopicAsset;
    /**
     * Stays null when the topic is not found, so every onStartLoading forces another load.
     */
    private TopicAsset mLoadedTopicAsset;

    public TopicLoader(@NonNull Context context, @NonNull TopicAsset topicAsset) {
        super(context);

        mTopicAsset = topicAsset;

        Debug.v("topicId: %d, categoryId: %d", topicAsset.getId(), topicAsset.getCategoryId());
    }

    @Override
    protected void onStartLoading() {
        if (mLoadedTopicAsset == null) {
            forceLoad();
        }
    }

    @Override
    public TopicAsset loadInBackground() {
        Debug.v();

        Context context = getContext();
        // A missing topic returns null and skips all enrichment below.
        TopicAsset topicAsset = AssetHelper.loadTopicAsset(context, mTopicAsset.getId());
        if (topicAsset != null) {
            AssetAssociable assetAssociablePrimary = mTopicAsset.getAssetAssociablePrimary();
            // A "Case Study" topic keeps the primary association already set on the given asset.
            // Any other topic, or a case study with none set, gets it from the database.
            if (!"Case Study".equals(mTopicAsset.getTopicType()) || assetAssociablePrimary == null) {
                assetAssociablePrimary = AssetHelper.loadTopicAssetAssociationsPrimary(context, mTopicAsset.getId());
            }
            topicAsset.setAssetAssociablePrimary(assetAssociablePrimary);
            topicAsset.setAssetAssociables(AssetHelper.loadTopicAssetAssociationsContent(context, mTopicAsset.getId()));

            // Get sub topic list
            topicAsset.setSubTopics(AssetHelper.loadTopicAssetSubtopics(context, mTopicAsset.getId()));
            // Each subtopic gets its own content associations, loaded per subtopic id.
            for (TopicAsset subTopic : topicAsset.getSubTopics()) {
                subTopic.setAssetAssociables(AssetHelper.loadTopicAssetAssociationsContent(context, subTopic.getId()));
            }

            // Update any category info
            CategoryAsset categoryAsset = AssetHelper.loadCategory(context.getContentResolver(), mTopicAsset.getCategoryId(), false, false);
            // The lookup uses the given asset's category id. When found, the id and name are
            // copied to the topic and every subtopic; when not, the values loaded with the topic
            // remain.
            if (categoryAsset != null) {
                int categoryId = categoryAsset.getId();
                String categoryName = categoryAsset.getName();
                topicAsset.setCategoryId(categoryId);
                topicAsset.setCategoryName(categoryName);

                for (TopicAsset subTopic : topicAsset.getSubTopics()) {
                    subTopic.setCategoryId(categoryId);
                    subTopic.setCategoryName(categoryName);
                }
            }

            // Restore sub topic path.
            topicAsset.setSubTopicPath(mTopicAsset.getSubTopicPath());
        }

        Debug.v("topic: %s", topicAsset);

        // A null result is cached too, which leaves the field null and keeps onStartLoading
        // reloading.
        mLoadedTopicAsset = topicAsset;

        return topicAsset;
    }
}
