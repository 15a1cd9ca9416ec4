package com.qualadex.android.model;

import android.net.Uri;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

import java.util.ArrayList;

/**
 * A topic page in a tree of topics ({@code path} lists the ids from the root down to the topic).
 * It can itself be the target of an asset association (e.g. the "Resume" button of a case study).
 */
@Api(path = "topics")
public class TopicAsset extends AssociableAsset implements Syncable, Parcelable {
    /**
     * Parcelable requires a public static field with exactly this name.
     */
    public static final Parcelable.Creator<TopicAsset> CREATOR = creator(TopicAsset.class);

    @SerializedName("title")
    private String title;

    @SerializedName("content")
    private String content;

    /** e.g. "Case Study". */
    @SerializedName("topic_type")
    private String topicType;

    @SerializedName("parent_id")
    private int parentId;

    /**
     * Ids from the root down, separated by non-digits; getPathAsList turns it into a list.
     */
    @SerializedName("path")
    private String path;

    @SerializedName("position")
    private int position;

    /** Category of the product association the topic was loaded through (join). */
    @SerializedName("category_id")
    private transient int categoryId;

    /** mobile_created_at of the user's topic state, 0 without one (join). */
    @SerializedName("topic_state_mobile_created_at")
    private transient long topicStateMobileCreatedAt;

    /**
     * These are set after loading and are transient, so Gson leaves them out unless configured
     * otherwise.
     */
    private transient String categoryName;
    private transient boolean purchased;
    private transient AssetAssociable assetAssociablePrimary;
    private transient ArrayList<AssetAssociable> assetAssociables;
    private transient ArrayList<TopicAsset> subTopics;
    /** Path of the subtopic being shown, kept when the topic is reloaded. */
    private transient String subTopicPath;

    /** The ids in a topic path, in order (any non-digit separates them); empty for null. */
    @NonNull
    public static ArrayList<Integer> getPathAsList(@Nullable String path) {
        ArrayList<Integer> ids = new ArrayList<>();
        if (path != null) {
            // Splitting on runs of non-digits accepts any separator. For example, "/1/12/40" gives
            // an empty first part, which is skipped, and the result is [1, 12, 40].
            for (String part : path.split("\\D+")) {
                if (!part.isEmpty()) {
                    // Each part is digits only, so no sign or space reaches Integer.valueOf.
                    ids.add(Integer.valueOf(part));
                }
            }
        }
        return ids;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getTopicType() {
        return topicType;
    }

    public String getPath() {
        return path;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public long getTopicStateMobileCreatedAt() {
        return topicStateMobileCreatedAt;
    }

    public boolean isPurchased() {
        return purchased;
    }

    public void setPurchased(boolean purchased) {
        this.purchased = purchased;
    }

    @Nullable
    public AssetAssociable getAssetAssociablePrimary() {
        return assetAssociablePrimary;
    }

    public void setAssetAssociablePrimary(@Nullable AssetAssociable assetAssociablePrimary) {
        this.assetAssociablePrimary = assetAssociablePrimary;
    }

    /** The topic's content associations; never null. */
    @NonNull
    public ArrayList<AssetAssociable> getAssetAssociables() {
        // The list is created once and kept, so items a caller adds to the returned list stay on
        // the topic. After a set to null, the next call makes a new empty list.
        if (assetAssociables == null) {
            assetAssociables = new ArrayList<>();
        }
        return assetAssociables;
    }

    public void setAssetAssociables(@Nullable ArrayList<AssetAssociable> assetAssociables) {
        this.assetAssociables = assetAssociables;
    }

    /** The direct subtopics; never null. */
    @NonNull
    public ArrayList<TopicAsset> getSubTopics() {
        // Same lazy list as getAssetAssociables: additions stay on the topic, and setting null
        // resets it.
        if (subTopics == null) {
            subTopics = new ArrayList<>();
        }
        return subTopics;
    }

    public void setSubTopics(@Nullable ArrayList<TopicAsset> subTopics) {
        this.subTopics = subTopics;
    }

    public String getSubTopicPath() {
        return subTopicPath;
    }

    public void setSubTopicPath(String subTopicPath) {
        this.subTopicPath = subTopicPath;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.Topics.CONTENT_URI;
    }
}
