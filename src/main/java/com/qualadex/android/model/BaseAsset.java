/*
 * Converts assets to and from database rows and parcels by reflection over a cached,
 * superclass-first list of instance fields. readFrom fills fields from a Cursor row,
 * getContentValues turns them into ContentValues that the insert operation carries, and columns
 * lists the same stored fields for table creation, so all three agree on names and types. The
 * delete operation selects by keyColumn, which subclasses may override. writeToParcel and
 * readFromParcel walk the same field list in the same order, and creator pairs readFromParcel with
 * a no-arg constructor.
 */
package com.qualadex.android.model;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of every stored asset. Persistence is driven by reflection: each field annotated with
 * {@link SerializedName} is a column of that name. Non-transient fields are written by
 * {@link #getContentValues()} and make up the table; transient ones come from joins and are only read.
 * Primitives, their boxes and String map to plain columns, anything else is stored as JSON text.
 * <p>
 * Subclasses must not give @SerializedName fields initialisers when they use the Cursor constructor
 * (Java runs them after this constructor and would overwrite the loaded values); use
 * {@link #fromCursor(Class, Cursor)} or initialise lazily instead.
 */
public abstract class BaseAsset implements Asset {

    /**
     * One shared Gson instance turns non-plain fields into JSON text for both columns and parcels.
     * Gson instances are thread-safe, so sharing it is fine.
     */
    private static final Gson GSON = new Gson();
    /**
     * Per-class field cache. A race between two threads only computes the same list twice, and the
     * later put replaces an identical one.
     */
    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();

    @Expose
    @SerializedName("id")
    protected int id;

    /**
     * Stored like any other boolean, as 1 or 0.
     */
    @SerializedName("deleted")
    protected boolean deleted;

    public BaseAsset() {
    }

    /**
     * getClass() already reports the subclass during this call, so subclass columns are read here
     * too.
     */
    public BaseAsset(@NonNull Cursor cursor) {
        readFrom(cursor);
    }

    /** Creates an instance through the public no-arg constructor and fills it from the cursor row. */
    @NonNull
    public static <T extends BaseAsset> T fromCursor(@NonNull Class<T> cls, @NonNull Cursor cursor) {
        try {
            // getDeclaredConstructor also finds a non-public constructor, but newInstance then
            // fails. Any such failure is rethrown as IllegalStateException.
            T asset = cls.getDeclaredConstructor().newInstance();
            // Filling happens after the constructor and field initialisers have finished, so the
            // row's values win over any initial values.
            asset.readFrom(cursor);
            return asset;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    /** Table URI of this asset (DatabaseContract.X.CONTENT_URI). */
    public abstract Uri getDatabaseUri();

    /** Key column used by {@link #createDeleteDatabaseOperations()}. */
    protected String keyColumn() {
        // BaseState overrides this with _id, so its deletes target the local row.
        return "id";
    }

    /** Fills every @SerializedName field whose column is present in the cursor's current row. */
    public void readFrom(@NonNull Cursor cursor) {
        for (Field field : fields(getClass())) {
            SerializedName name = field.getAnnotation(SerializedName.class);
            // fields() returns every instance field, including unannotated ones such as
            // AttachmentAsset's sourceProperties, so those are skipped here.
            if (name == null) {
                continue;
            }
            int index = cursor.getColumnIndex(name.value());
            // A column missing from the query's projection leaves the field untouched. For
            // example, a query selecting only name keeps every other field at its current value.
            if (index < 0) {
                continue;
            }
            try {
                field.set(this, readColumn(cursor, index, field));
            } catch (IllegalAccessException | IllegalArgumentException e) {
                // A value that cannot be assigned to the field's type is reported with the field
                // named in the message.
                throw new IllegalStateException(field.toString(), e);
            }
        }
    }

    private static Object readColumn(Cursor cursor, int index, Field field) {
        Class<?> type = field.getType();
        // NULL is checked once up front. Primitives then fall back to their zero value, while
        // boxes, strings and JSON-stored fields become null.
        boolean isNull = cursor.isNull(index);
        if (type.isPrimitive()) {
            if (type == boolean.class) {
                // Any nonzero integer reads as true; NULL reads as false.
                return !isNull && cursor.getInt(index) != 0;
            } else if (type == long.class) {
                return isNull ? 0L : cursor.getLong(index);
            } else if (type == double.class) {
                return isNull ? 0d : cursor.getDouble(index);
            } else if (type == float.class) {
                return isNull ? 0f : cursor.getFloat(index);
            } else if (type == short.class) {
                return isNull ? (short) 0 : cursor.getShort(index);
            }
            // Any other primitive, int among them, is read as an int.
            return isNull ? 0 : cursor.getInt(index);
        }
        if (isNull) {
            return null;
        }
        if (type == String.class) {
            return cursor.getString(index);
        } else if (type == Integer.class) {
            return cursor.getInt(index);
        } else if (type == Long.class) {
            return cursor.getLong(index);
        } else if (type == Boolean.class) {
            return cursor.getInt(index) != 0;
        } else if (type == Double.class) {
            return cursor.getDouble(index);
        } else if (type == Float.class) {
            return cursor.getFloat(index);
        }
        // Other types, such as lists, maps and nested objects, are parsed from JSON text with the
        // field's generic type. This keeps element types, e.g. CrossSellAsset inside AppAsset's
        // ArrayList<CrossSellAsset>.
        return GSON.fromJson(cursor.getString(index), field.getGenericType());
    }

    /** Every non-transient @SerializedName field, keyed by column name. */
    @NonNull
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        for (Field field : fields(getClass())) {
            SerializedName name = field.getAnnotation(SerializedName.class);
            // Transient fields are only read, never written. BaseState adds _id back on its own
            // when it is set.
            if (name == null || Modifier.isTransient(field.getModifiers())) {
                continue;
            }
            Object value;
            try {
                value = field.get(this);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            String column = name.value();
            if (value == null) {
                // Null is written as an explicit NULL for the column rather than leaving the key
                // out.
                values.putNull(column);
            } else if (value instanceof String) {
                values.put(column, (String) value);
            } else if (value instanceof Integer) {
                values.put(column, (Integer) value);
            } else if (value instanceof Long) {
                values.put(column, (Long) value);
            } else if (value instanceof Boolean) {
                // Booleans become 1 or 0, which matches the nonzero test in readColumn.
                values.put(column, (Boolean) value ? 1 : 0);
            } else if (value instanceof Double) {
                values.put(column, (Double) value);
            } else if (value instanceof Float) {
                values.put(column, (Float) value);
            } else if (value instanceof Short) {
                values.put(column, (Short) value);
            } else {
                // Values are serialized with the declared generic type, the same type readColumn
                // parses with, so a round trip keeps element types.
                values.put(column, GSON.toJson(value, field.getGenericType()));
            }
        }
        return values;
    }

    @NonNull
    public ArrayList<ContentProviderOperation> createInsertDatabaseOperations() {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // A single insert of every stored column. It is returned as a list so it can go into a
        // ContentProviderOperation batch.
        operations.add(ContentProviderOperation.newInsert(getDatabaseUri()).withValues(getContentValues()).build());
        return operations;
    }

    @NonNull
    public ArrayList<ContentProviderOperation> createDeleteDatabaseOperations() {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // Selects by keyColumn and getId together. For a BaseState both refer to the local row:
        // localId 7 gives the selection _id=? with argument "7".
        operations.add(ContentProviderOperation.newDelete(getDatabaseUri())
                .withSelection(keyColumn() + "=?", new String[] {String.valueOf(getId())})
                .build());
        return operations;
    }

    /**
     * Stored columns of a model class (non-transient @SerializedName fields, superclasses first)
     * with their Java types; the provider builds the table from it.
     */
    @NonNull
    public static LinkedHashMap<String, Class<?>> columns(@NonNull Class<?> cls) {
        // A LinkedHashMap keeps the order of fields(), so superclass columns such as id and
        // deleted come before subclass ones.
        LinkedHashMap<String, Class<?>> columns = new LinkedHashMap<>();
        for (Field field : fields(cls)) {
            SerializedName name = field.getAnnotation(SerializedName.class);
            if (name != null && !Modifier.isTransient(field.getModifiers())) {
                // If a column name repeats, the first position is kept but the later field's type
                // replaces the earlier one.
                columns.put(name.value(), field.getType());
            }
        }
        return columns;
    }

    /** Non-static instance fields of cls and its superclasses up to BaseAsset, superclass fields first. */
    private static List<Field> fields(Class<?> cls) {
        List<Field> cached = FIELDS.get(cls);
        if (cached != null) {
            return cached;
        }
        ArrayList<Class<?>> chain = new ArrayList<>();
        // Inserting at the front builds the chain root first. For AttachmentAsset it becomes
        // BaseAsset, AssociableAsset, AttachmentAsset.
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            chain.add(0, c);
        }
        ArrayList<Field> fields = new ArrayList<>();
        for (Class<?> c : chain) {
            for (Field field : c.getDeclaredFields()) {
                // Static fields such as CREATOR, GSON and ID, and synthetic fields, are excluded.
                if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                    // setAccessible lets this class read and write private subclass fields.
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        FIELDS.put(cls, fields);
        return fields;
    }

    // Parcelable support for subclasses that declare "implements Parcelable".

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(@NonNull Parcel dest, int flags) {
        for (Field field : fields(getClass())) {
            try {
                Object value = field.get(this);
                // Each value is preceded by a tag: 0 for a value Parcel.writeValue takes directly,
                // 1 for JSON text. readFromParcel reads the tag first, so it knows which form
                // follows.
                if (parcels(value)) {
                    dest.writeInt(0);
                    dest.writeValue(value);
                } else {
                    dest.writeInt(1);
                    dest.writeString(GSON.toJson(value, field.getGenericType()));
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    protected void readFromParcel(@NonNull Parcel in) {
        // Using the asset's class loader lets readValue restore Parcelable values of app classes.
        ClassLoader loader = getClass().getClassLoader();
        for (Field field : fields(getClass())) {
            try {
                // The tag is read in the same field order writeToParcel used, so the two must see
                // the same class layout.
                Object value = in.readInt() == 0
                        ? in.readValue(loader)
                        : GSON.fromJson(in.readString(), field.getGenericType());
                // Setting null on a primitive field would make Field.set throw, so such a field
                // keeps its default instead.
                if (value != null || !field.getType().isPrimitive()) {
                    field.set(this, value);
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** True if Parcel.writeValue can write the value (recursively for collections and maps). */
    private static boolean parcels(Object value) {
        // Values writeValue takes directly: null, CharSequences, numbers, booleans, Parcelables
        // and primitive arrays.
        if (value == null || value instanceof CharSequence || value instanceof Number || value instanceof Boolean
                || value instanceof Parcelable || value.getClass().isArray() && value.getClass().getComponentType().isPrimitive()) {
            return true;
        }
        // Lists and maps pass only when every element, key and value passes. A
        // HashMap<String,String> passes, while a list holding a plain object fails and goes to
        // JSON.
        if (value instanceof List) {
            for (Object item : (Collection<?>) value) {
                if (!parcels(item)) {
                    return false;
                }
            }
            return true;
        }
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!parcels(entry.getKey()) || !parcels(entry.getValue())) {
                    return false;
                }
            }
            return true;
        }
        // Other collections, such as sets, are routed to JSON. Any remaining Serializable is left
        // to writeValue.
        return value instanceof String[] || value instanceof Parcelable[]
                || value instanceof Serializable && !(value instanceof Collection);
    }

    /** Parcelable.Creator for a subclass with a public no-arg constructor. */
    @NonNull
    protected static <T extends BaseAsset> Parcelable.Creator<T> creator(@NonNull Class<T> cls) {
        return new Parcelable.Creator<T>() {
            @Override
            public T createFromParcel(Parcel in) {
                try {
                    // Needs a no-arg constructor, as fromCursor does.
                    T asset = cls.getDeclaredConstructor().newInstance();
                    asset.readFromParcel(in);
                    return asset;
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }

            @SuppressWarnings("unchecked")
            @Override
            public T[] newArray(int size) {
                // Array.newInstance builds an array of the actual subclass type, so the unchecked
                // cast holds.
                return (T[]) Array.newInstance(cls, size);
            }
        };
    }

    @NonNull
    @Override
    public String toString() {
        // Lists the stored columns only, so transient joined fields are left out.
        return getClass().getSimpleName() + "{" + getContentValues() + "}";
    }
}
