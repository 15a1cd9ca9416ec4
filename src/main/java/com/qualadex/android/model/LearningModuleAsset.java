package com.qualadex.android.model;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

import java.util.ArrayList;

/**
 * A learning module: ordered sections of associated assets, plus a featured attachment image.
 * The loaders attach the sections, ownership, completion and the position of the last viewed asset.
 */
@Api(path = "learning_modules")
public class LearningModuleAsset extends BaseAsset implements Syncable {
    /**
     * Serialized names match the API fields. The transient fields below are filled on the device,
     * and Gson skips them.
     */
    @SerializedName("name")
    private String name;

    @SerializedName("description")
    private String description;

    @SerializedName("featured_attachment_id")
    private int featuredAttachmentId;

    /**
     * Only setModuleSectionAssets replaces this list, and it turns null into an empty list, so
     * this field is never null.
     */
    private transient ArrayList<ModuleSectionAsset> moduleSectionAssets = new ArrayList<>();
    /**
     * Created with the object and never replaced. Loaders update it through setIndices, so every
     * index reads -1 until then.
     */
    private transient CurrentAsset currentAsset = new CurrentAsset();
    private transient AttachmentAsset featuredImage;
    private transient boolean owned;
    private transient boolean completed;

    /** Attachment id of the featured image, 0 when there is none. */
    public int getFeaturedAttachmentId() {
        return featuredAttachmentId;
    }

    @Nullable
    public AttachmentAsset getFeaturedImage() {
        return featuredImage;
    }

    public void setFeaturedImage(@Nullable AttachmentAsset featuredImage) {
        this.featuredImage = featuredImage;
    }

    /** The sections in order; never null. */
    @NonNull
    public ArrayList<ModuleSectionAsset> getModuleSectionAssets() {
        return moduleSectionAssets;
    }

    public void setModuleSectionAssets(@Nullable ArrayList<ModuleSectionAsset> moduleSectionAssets) {
        // Null becomes a fresh empty list, which keeps the promise of getModuleSectionAssets.
        this.moduleSectionAssets = moduleSectionAssets != null ? moduleSectionAssets : new ArrayList<>();
    }

    /** Position of the last viewed asset; never null. */
    @NonNull
    public CurrentAsset getCurrentAsset() {
        return currentAsset;
    }

    public boolean isOwned() {
        return owned;
    }

    public void setOwned(boolean owned) {
        this.owned = owned;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public String getName() {
        return name;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.LearningModules.CONTENT_URI;
    }

    /**
     * Index path of an asset in the module: section, asset of the section and, for a grouping,
     * asset within the grouping. An unset index reads as -1.
     */
    public static class CurrentAsset {
        private int moduleSectionIndex = -1;
        private int sectionAssetIndex = -1;
        private int groupingAssetIndex = -1;

        /**
         * Null inner indices are stored as -1. For example, setIndices(2, 0, null) points at the
         * first asset of the third section, outside any grouping.
         */
        public void setIndices(int moduleSectionIndex, @Nullable Integer sectionAssetIndex, @Nullable Integer groupingAssetIndex) {
            this.moduleSectionIndex = moduleSectionIndex;
            this.sectionAssetIndex = sectionAssetIndex != null ? sectionAssetIndex : -1;
            this.groupingAssetIndex = groupingAssetIndex != null ? groupingAssetIndex : -1;
        }

        public int getModuleSectionIndex() {
            return moduleSectionIndex;
        }

        public int getSectionAssetIndex() {
            return sectionAssetIndex;
        }

        public int getGroupingAssetIndex() {
            return groupingAssetIndex;
        }
    }
}
