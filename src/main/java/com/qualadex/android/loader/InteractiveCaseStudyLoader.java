/*
 * Works out the progress state of one interactive case study grouping and what its start button
 * should lead to. It loads the grouping, then the grouping's topics. Only a grouping with exactly
 * three topics gets a state. That state comes from comparing two topic-state creation times: that
 * of the last viewed topic in the tree under the second topic, and that of the third topic. The
 * state is a bit mask (1 unstarted, 2 in progress, 4 completed), stored in CaseStudyInfo with the
 * start topic, whose primary association becomes a fresh start, a resume point or a restart.
 */
package com.qualadex.android.loader;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.content.AsyncTaskLoader;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.model.AssetAssociable;
import com.qualadex.android.model.GroupingAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.TopicAsset;

import java.util.ArrayList;

public class InteractiveCaseStudyLoader extends AsyncTaskLoader<InteractiveCaseStudyLoader.CaseStudyInfo> {
    private NavigationItemAsset mNavigationItemAsset;
    private CaseStudyInfo mCaseStudyInfo;

    public InteractiveCaseStudyLoader(@NonNull Context context, @NonNull NavigationItemAsset navigationItemAsset) {
        super(context);
        Debug.v();

        mNavigationItemAsset = navigationItemAsset;
    }

    @Override
    protected void onStartLoading() {
        if (mCaseStudyInfo == null) {
            forceLoad();
        }
    }

    @Nullable
    @Override
    public CaseStudyInfo loadInBackground() {
        Debug.v();

        Context context = getContext();
        // A fresh info object is returned even when the grouping is missing, leaving state 0, no
        // start topic and an empty id list.
        CaseStudyInfo caseStudyInfo = new CaseStudyInfo();
        GroupingAsset groupingAsset = AssetHelper.loadGrouping(context, mNavigationItemAsset.getResourceId());
        Debug.v("groupingAsset: %s", groupingAsset);
        if (groupingAsset != null) {
            caseStudyInfo.groupingAsset = groupingAsset;

            // Find out where they are in the tree.
            ArrayList<TopicAsset> topics = AssetHelper.loadTopicsForGroupingId(context, groupingAsset.getId());
            // Any other topic count also leaves state 0 and no topic ids.
            if (topics.size() == 3) {
                // Set state. 1. Unstarted, 2. In-progress, 3. Completed.
                TopicAsset startTopicAsset = topics.get(0);
                TopicAsset startLastViewedTopicAsset = AssetHelper.loadLastViewedTopicInTree(context, topics.get(1).getId());
                TopicAsset stopTopicAsset = AssetHelper.loadTopicAsset(context, topics.get(2).getId());

                // Missing topics are replaced with empty TopicAsset objects so that the time
                // comparisons below can run without null checks.
                if (startLastViewedTopicAsset == null) {
                    startLastViewedTopicAsset = new TopicAsset();
                }

                if (stopTopicAsset == null) {
                    stopTopicAsset = new TopicAsset();
                }

                // Neither the tree nor the final topic has a recorded state time, so the case
                // study counts as unstarted and the start topic's own primary association is used.
                if (startLastViewedTopicAsset.getTopicStateMobileCreatedAt() == 0 && stopTopicAsset.getTopicStateMobileCreatedAt() == 0) {
                    caseStudyInfo.startTopicAsset = startTopicAsset;

                    // Get primary
                    AssetAssociable assetAssociation = AssetHelper.loadTopicAssetAssociationsPrimary(context, startTopicAsset.getId());
                    startTopicAsset.setAssetAssociablePrimary(assetAssociation);

                    // Unstarted
                    Debug.v("state unstarted");
                    caseStudyInfo.caseStudyState = caseStudyInfo.caseStudyState | 1;
                }
                else if (startLastViewedTopicAsset.getTopicStateMobileCreatedAt() > stopTopicAsset.getTopicStateMobileCreatedAt()) {
                    caseStudyInfo.startTopicAsset = startTopicAsset;

                    // Find associations.
                    ArrayList<Integer> startLastViewedTopicAssetPath = TopicAsset.getPathAsList(startLastViewedTopicAsset.getPath());
                    // Finds where the last viewed topic sits within its own path.
                    int index = startLastViewedTopicAssetPath.indexOf(startLastViewedTopicAsset.getId());
                    if (index != -1) {
                        // Is odd
                        if (index % 2 != 0) {
                            startLastViewedTopicAsset.setId(startLastViewedTopicAssetPath.get(index - 1));
                        }
                    }

                    String resumeText = context.getString(R.string.resume);
                    startLastViewedTopicAsset.setAssetAssociationButtonText(resumeText);

                    // The adjusted last viewed topic, now labelled with the resume text, becomes
                    // the start topic's primary association.
                    caseStudyInfo.startTopicAsset.setAssetAssociablePrimary(startLastViewedTopicAsset);

                    // In-progress
                    Debug.v("state in-progress");
                    caseStudyInfo.caseStudyState = caseStudyInfo.caseStudyState | 2;
                }
                else {
                    caseStudyInfo.startTopicAsset = startTopicAsset;

                    AssetAssociable assetAssociation = AssetHelper.loadTopicAssetAssociationsPrimary(context, caseStudyInfo.startTopicAsset.getId());
                    if (assetAssociation != null) {
                        String restartText = context.getString(R.string.restart);
                        assetAssociation.setAssetAssociationButtonText(restartText);
                    }

                    caseStudyInfo.startTopicAsset.setAssetAssociablePrimary(assetAssociation);

                    // Completed
                    Debug.v("state completed");
                    caseStudyInfo.caseStudyState = caseStudyInfo.caseStudyState | 4;
                }

                // A recorded final-topic state adds bit 4 regardless of the branch above; an
                // in-progress case study finished earlier yields 2 | 4 = 6.
                if (stopTopicAsset.getTopicStateMobileCreatedAt() > 0) {
                    Debug.v("completed in the past");
                    caseStudyInfo.caseStudyState = caseStudyInfo.caseStudyState | 4;
                }

                // Add all IDs.
                for (TopicAsset topicAsset : topics) {
                    caseStudyInfo.groupingTopicIds.add(topicAsset.getId());
                }
            }
        }

        mCaseStudyInfo = caseStudyInfo;

        return caseStudyInfo;
    }

    /**
     * Non-static inner class, so each instance is tied to a loader instance; the id list starts
     * empty rather than null.
     */
    public class CaseStudyInfo {
        public GroupingAsset groupingAsset;
        public ArrayList<Integer> groupingTopicIds;
        public TopicAsset startTopicAsset;
        public TopicAsset currentTopicAsset;
        public int caseStudyState;

        public CaseStudyInfo() {
            groupingTopicIds = new ArrayList<>();
        }
    }
}
