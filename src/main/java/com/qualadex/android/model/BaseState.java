package com.qualadex.android.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A user state row. Its key is the local {@code _id} ({@link #getId()}); the inherited {@code id}
 * column holds the server id, NULL for states created on the device. The provider fills
 * {@code user_id}, and {@code mobile_created_at} when it is missing or 0.
 */
public abstract class BaseState extends BaseAsset {

    /** Local row id (AUTOINCREMENT key; written only when set). */
    @SerializedName(BaseColumns._ID)
    protected transient int localId;

    /** 1 once the row matches the server. Local only. */
    @SerializedName("synced")
    protected boolean synced;

    /** Creation time on the device, epoch ms. */
    @Expose
    @SerializedName("mobile_created_at")
    protected long mobileCreatedAt;

    public BaseState() {
    }

    public BaseState(@NonNull Cursor cursor) {
        super(cursor);
    }

    /** The local row id. */
    @Override
    public int getId() {
        // The local key, so deletes and callers use _id; the server id stays in the id field.
        return localId;
    }

    @Override
    public void setId(int id) {
        this.localId = id;
    }

    /**
     * Every local row has an _id, even before it has a server id.
     */
    @Override
    protected String keyColumn() {
        return BaseColumns._ID;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }

    public long getMobileCreatedAt() {
        return mobileCreatedAt;
    }

    public void setMobileCreatedAt(long mobileCreatedAt) {
        this.mobileCreatedAt = mobileCreatedAt;
    }

    @NonNull
    @Override
    public ContentValues getContentValues() {
        ContentValues values = super.getContentValues();
        // Server id 0 means unknown and is written as NULL, not 0.
        if (id == 0) {
            values.putNull("id");
        }
        // Left out while 0, so the database assigns the next AUTOINCREMENT value.
        if (localId != 0) {
            values.put(BaseColumns._ID, localId);
        }
        return values;
    }
}
