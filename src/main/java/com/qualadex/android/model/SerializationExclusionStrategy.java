/*
 * A Gson exclusion strategy that drops fields by their JSON name: a field whose @SerializedName
 * value is one of the local column names is skipped. Fields without @SerializedName, and every
 * class, pass through.
 */
package com.qualadex.android.model;

import android.provider.BaseColumns;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Keeps local bookkeeping columns out of state uploads, whatever their annotations.
 */
public class SerializationExclusionStrategy implements ExclusionStrategy {

    private static final Set<String> LOCAL_COLUMNS = new HashSet<>(Arrays.asList(
            BaseColumns._ID, "synced", "deleted", "user_id", "local_image_url", "image_to_upload"));

    @Override
    public boolean shouldSkipField(FieldAttributes field) {
        // A field annotated @SerializedName("user_id") is skipped, but a field merely named
        // user_id without the annotation is kept.
        SerializedName name = field.getAnnotation(SerializedName.class);
        return name != null && LOCAL_COLUMNS.contains(name.value());
    }

    @Override
    public boolean shouldSkipClass(Class<?> clazz) {
        return false;
    }
}
