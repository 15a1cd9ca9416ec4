package com.qualadex.android.model;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

import java.util.ArrayList;

/**
 * A section of a learning module. Its assets are the asset associations of the section, in order
 * (a grouping among them is a {@link GroupingAssetAssociation}); the loader attaches them.
 */
@Api(path = "module_sections")
public class ModuleSectionAsset extends BaseAsset implements Syncable {
    @SerializedName("learning_module_id")
    private int learningModuleId;

    @SerializedName("name")
    private String name;

    /**
     * Order of the section within its learning module.
     */
    @SerializedName("position")
    private int position;

    /**
     * Transient, so Gson neither reads nor writes it. Only setSectionAssets replaces it.
     */
    private transient ArrayList<AssetAssociation> sectionAssets = new ArrayList<>();

    /** The section's asset associations in order; never null. */
    @NonNull
    public ArrayList<AssetAssociation> getSectionAssets() {
        return sectionAssets;
    }

    public void setSectionAssets(@Nullable ArrayList<AssetAssociation> sectionAssets) {
        // Null becomes a fresh empty list, so getSectionAssets never returns null.
        this.sectionAssets = sectionAssets != null ? sectionAssets : new ArrayList<>();
    }

    public String getName() {
        return name;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.ModuleSections.CONTENT_URI;
    }
}
