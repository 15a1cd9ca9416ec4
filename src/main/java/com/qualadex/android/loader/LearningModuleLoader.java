/*
 * Loads one learning module by id and locates the last viewed asset within it. buildAssetIndexPath
 * walks sections, then section assets, then the assets inside any grouping, keeping the indices of
 * the last viewed entry in that walk order. It then marks the module completed when those indices
 * point at the very last entry at every level. The featured image is attached after that, and the
 * result is kept so restarts reuse it.
 */
package com.qualadex.android.loader;

import android.content.ContentResolver;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.content.AsyncTaskLoader;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.model.AssetAssociation;
import com.qualadex.android.model.GroupingAssetAssociation;
import com.qualadex.android.model.LearningModuleAsset;
import com.qualadex.android.model.ModuleSectionAsset;

import java.util.ArrayList;

public class LearningModuleLoader extends AsyncTaskLoader<LearningModuleAsset> {
    private int mLearningModuleId;
    private LearningModuleAsset mLearningModuleAsset;

    public LearningModuleLoader(@NonNull Context context, final int learningModuleId) {
        super(context);

        mLearningModuleId = learningModuleId;
    }

    /**
     * Expects a non-null module and mutates it, updating its current-asset indices and possibly
     * its completed flag.
     */
    private void buildAssetIndexPath(@NonNull LearningModuleAsset learningModuleAsset) {
        Debug.v();

        LearningModuleAsset.CurrentAsset currentAsset = learningModuleAsset.getCurrentAsset();
        // Resets to section 0 with no inner indices before scanning, so a module with nothing
        // viewed points at its start.
        currentAsset.setIndices(0, null, null);

        // Record the indices of the last viewed asset.
        ArrayList<ModuleSectionAsset> moduleSectionAssets = learningModuleAsset.getModuleSectionAssets();
        for (ModuleSectionAsset moduleSectionAsset : moduleSectionAssets) {
            int moduleSectionIndex = moduleSectionAssets.indexOf(moduleSectionAsset);
            ArrayList<AssetAssociation> assetAssociations = moduleSectionAsset.getSectionAssets();
            for (AssetAssociation assetAssociation : assetAssociations) {
                int sectionAssetIndex = assetAssociations.indexOf(assetAssociation);
                if (assetAssociation instanceof GroupingAssetAssociation) {
                    GroupingAssetAssociation groupingAssetAssociation = (GroupingAssetAssociation) assetAssociation;
                    ArrayList<AssetAssociation> groupingAssetAssociations = groupingAssetAssociation.getGroupingAssetAssociations();
                    for (AssetAssociation groupingAssociation : groupingAssetAssociations) {
                        int groupingAssetIndex = groupingAssetAssociations.indexOf(groupingAssociation);
                        // Later viewed entries overwrite earlier ones, so the result is the last
                        // viewed entry in walk order, not the most recent in time; viewed assets
                        // at (0,1) and (2,0) leave (2,0).
                        if ("viewed".equals(groupingAssociation.getState())) {
                            currentAsset.setIndices(moduleSectionIndex, sectionAssetIndex, groupingAssetIndex);
                        }
                    }
                }
                else {
                    if ("viewed".equals(assetAssociation.getState())) {
                        currentAsset.setIndices(moduleSectionIndex, sectionAssetIndex, null);
                    }
                }
            }
        }

        // Check if at the end of the module.
        int moduleSectionIndex = currentAsset.getModuleSectionIndex();
        // The section index must be the last one; with 4 sections it must be 3, and -1 never
        // qualifies.
        if (moduleSectionIndex == moduleSectionAssets.size() - 1 && moduleSectionIndex != -1) {
            ArrayList<AssetAssociation> sectionAssets = moduleSectionAssets.get(moduleSectionIndex).getSectionAssets();
            int sectionAssetIndex = currentAsset.getSectionAssetIndex();
            // The asset index must likewise be the last within that final section.
            if (sectionAssetIndex == sectionAssets.size() - 1 && sectionAssetIndex != -1) {
                // Check if in a grouping.
                AssetAssociation sectionAssetAssociation = sectionAssets.get(sectionAssetIndex);
                if (sectionAssetAssociation instanceof GroupingAssetAssociation) {
                    GroupingAssetAssociation groupingAssetAssociation = (GroupingAssetAssociation) sectionAssetAssociation;
                    ArrayList<AssetAssociation> groupingAssetAssociations = groupingAssetAssociation.getGroupingAssetAssociations();
                    int groupingAssetIndex = currentAsset.getGroupingAssetIndex();
                    // Inside a grouping, the grouping index must also be the final one before the
                    // module counts as completed.
                    if (groupingAssetIndex == groupingAssetAssociations.size() - 1 && groupingAssetIndex != -1) {
                        learningModuleAsset.setCompleted(true);
                    }
                }

                // Not in a grouping asset.
                else {
                    // Last section and not in group, so must be the last in the module.
                    learningModuleAsset.setCompleted(true);
                }
            }
        }
    }

    @Override
    protected void onStartLoading() {
        // Reloads only while nothing is stored; a null result from a missing module leaves the
        // field null, so the next start tries again.
        if (mLearningModuleAsset == null) {
            forceLoad();
        }
    }

    @Nullable
    @Override
    public LearningModuleAsset loadInBackground() {
        ContentResolver contentResolver = getContext().getContentResolver();
        LearningModuleAsset learningModuleAsset = AssetHelper.loadLearningModuleAsset(contentResolver, mLearningModuleId);
        if (learningModuleAsset != null) {
            // Indices are resolved before the featured image is attached; neither step runs for a
            // missing module.
            buildAssetIndexPath(learningModuleAsset);
            learningModuleAsset.setFeaturedImage(AssetHelper.loadAttachment(contentResolver, learningModuleAsset.getFeaturedAttachmentId()));
        }

        mLearningModuleAsset = learningModuleAsset;

        return learningModuleAsset;
    }
}
