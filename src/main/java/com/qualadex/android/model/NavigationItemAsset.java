/*
 * Models one navigation entry. The serialized fields say where it leads and with which ids, while
 * the transient fields hold runtime extras, purchase state, content counts and search results that
 * Gson never reads or writes. Screens pass items as Parcelables: writeToParcel and readFromParcel
 * must keep the same field order, and the assets list is written with a size prefix or -1. equals
 * compares nearly every field so that reloaded items can be checked for changes; hashCode uses a
 * subset of those same fields.
 */
package com.qualadex.android.model;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

/**
 * An entry of a navigation group, or an item built on the fly: where to go (the destination) and
 * with what (resource id and extras). Items travel between screens in a Bundle.
 */
@Api(path = "navigation_items")
public class NavigationItemAsset extends BaseAsset implements Syncable, Parcelable {
    /**
     * Parcelable needs this to rebuild items from a Parcel; it is made by the inherited creator
     * helper for this class.
     */
    public static final Parcelable.Creator<NavigationItemAsset> CREATOR = creator(NavigationItemAsset.class);

    @SerializedName("name")
    private String name;

    /** Destination name, see {@link NavigationDestination}; may be null. */
    @SerializedName("navigation_destination")
    private String navigationDestination;

    /** Category type, group or asset id, depending on the destination. */
    @SerializedName("resource_id")
    private int resourceId;

    /**
     * Stays 0 for items built in code, since it has no setter.
     */
    @SerializedName("navigation_group_id")
    private int navigationGroupId;

    /** Order within the group. */
    @SerializedName("position")
    private int order;

    /** Icon id, drawn as drawable "nav_icon_&lt;id&gt;"; 0 for none. */
    @SerializedName("navigation_icon_id")
    private int navigationIconId;

    @SerializedName("extra_int")
    private int extraInt;

    @SerializedName("extra_ints")
    private int[] extraInts;

    @SerializedName("extra_string")
    private String extraString;

    /**
     * Transient fields are skipped by Gson, so they never come from the server; they are set at
     * runtime and travel only through the Parcel.
     */
    private transient String extraSource;
    private transient Parcelable extraParcelable;
    private transient Bundle extraBundle;
    private transient boolean purchased;
    /** Content counts of the destination (all, and purchased), set by AssetHelper.setNavItemCounts. */
    private transient int count;
    private transient int purchasedCount;
    /** Search results shown under this item (search tabs). */
    private transient ArrayList<BaseAsset> assets;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Nullable
    public String getNavigationDestination() {
        return navigationDestination;
    }

    public void setNavigationDestination(@Nullable String navigationDestination) {
        this.navigationDestination = navigationDestination;
    }

    public int getResourceId() {
        return resourceId;
    }

    public void setResourceId(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getOrder() {
        return order;
    }

    public int getNavigationIconId() {
        return navigationIconId;
    }

    public int getExtraInt() {
        return extraInt;
    }

    public void setExtraInt(int extraInt) {
        this.extraInt = extraInt;
    }

    @Nullable
    public int[] getExtraInts() {
        return extraInts;
    }

    public void setExtraInts(@Nullable int[] extraInts) {
        this.extraInts = extraInts;
    }

    public String getExtraString() {
        return extraString;
    }

    public void setExtraString(String extraString) {
        this.extraString = extraString;
    }

    /** The destination the item was opened from (e.g. the scope of a search). */
    public String getExtraSource() {
        return extraSource;
    }

    public void setExtraSource(String extraSource) {
        this.extraSource = extraSource;
    }

    public void setExtraParcelable(@Nullable Parcelable extraParcelable) {
        this.extraParcelable = extraParcelable;
    }

    @Nullable
    public Parcelable getExtraParcelable() {
        return extraParcelable;
    }

    /** Extra arguments for the destination (e.g. analytics properties); created on first use, never null. */
    @NonNull
    public Bundle getExtraBundle() {
        // Creating the Bundle lazily means an untouched item's field stays null, and
        // writeToParcel, which reads the field and not this getter, then writes a null Bundle.
        if (extraBundle == null) {
            extraBundle = new Bundle();
        }
        return extraBundle;
    }

    public boolean isPurchased() {
        return purchased;
    }

    public void setPurchased(boolean purchased) {
        this.purchased = purchased;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getPurchasedCount() {
        return purchasedCount;
    }

    public void setPurchasedCount(int purchasedCount) {
        this.purchasedCount = purchasedCount;
    }

    /** The assets listed under this item; never null. */
    @NonNull
    public ArrayList<? extends BaseAsset> getAssets() {
        // After this call the list is non-null, so writeToParcel sends an empty list with size 0
        // instead of -1.
        if (assets == null) {
            assets = new ArrayList<>();
        }
        return assets;
    }

    /**
     * A null set here is replaced by an empty list on the next getAssets call.
     */
    public void setAssets(@Nullable ArrayList<BaseAsset> assets) {
        this.assets = assets;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.NavigationItems.CONTENT_URI;
    }

    // Written field by field: the extras hold a Bundle and a Parcelable, and the assets travel only
    // when every one of them is Parcelable (search results are otherwise reloaded by their screen).

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // Each write here pairs with a read in readFromParcel in the same position; booleans
        // travel as the ints 1 and 0.
        dest.writeInt(id);
        dest.writeInt(deleted ? 1 : 0);
        dest.writeString(name);
        dest.writeString(navigationDestination);
        dest.writeInt(resourceId);
        dest.writeInt(navigationGroupId);
        dest.writeInt(order);
        dest.writeInt(navigationIconId);
        dest.writeInt(extraInt);
        // writeIntArray records a null array, so createIntArray gives back null rather than an
        // empty array.
        dest.writeIntArray(extraInts);
        dest.writeString(extraString);
        dest.writeString(extraSource);
        dest.writeParcelable(extraParcelable, flags);
        dest.writeBundle(extraBundle);
        dest.writeInt(purchased ? 1 : 0);
        dest.writeInt(count);
        dest.writeInt(purchasedCount);
        // Starts true only for a non-null list and is and-ed with each element. One asset that is
        // not Parcelable, or a null element (instanceof fails on null), drops the whole list: for
        // example, [parcelable, non-parcelable] ends false and writes -1.
        boolean parcelableAssets = assets != null;
        if (assets != null) {
            for (BaseAsset asset : assets) {
                parcelableAssets &= asset instanceof Parcelable;
            }
        }
        if (parcelableAssets) {
            // The size prefix tells the reader how many Parcelables follow.
            dest.writeInt(assets.size());
            for (BaseAsset asset : assets) {
                dest.writeParcelable((Parcelable) asset, flags);
            }
        } else {
            // A size of -1 makes readFromParcel leave assets unassigned.
            dest.writeInt(-1);
        }
    }

    /**
     * Suppresses the deprecation warning for Parcel.readParcelable(ClassLoader).
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void readFromParcel(@NonNull Parcel in) {
        // This class's loader is used to resolve the extra Parcelable, the Bundle contents and the
        // assets.
        ClassLoader loader = getClass().getClassLoader();
        id = in.readInt();
        deleted = in.readInt() != 0;
        name = in.readString();
        navigationDestination = in.readString();
        resourceId = in.readInt();
        navigationGroupId = in.readInt();
        order = in.readInt();
        navigationIconId = in.readInt();
        extraInt = in.readInt();
        extraInts = in.createIntArray();
        extraString = in.readString();
        extraSource = in.readString();
        extraParcelable = in.readParcelable(loader);
        extraBundle = in.readBundle(loader);
        purchased = in.readInt() != 0;
        count = in.readInt();
        purchasedCount = in.readInt();
        // A size of 0 gives an empty list; a negative size skips the list entirely.
        int size = in.readInt();
        if (size >= 0) {
            assets = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                // The cast holds because only BaseAsset elements were written.
                assets.add((BaseAsset) in.readParcelable(loader));
            }
        }
    }

    /** Equal when every value shown or used for navigation is equal (NavigationItemLoader compares reloads). */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Requires the exact same class, so an instance of a subclass never equals a plain item.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        NavigationItemAsset that = (NavigationItemAsset) o;
        // Compares the transient runtime state as well, so a change in counts, purchase flag or
        // extras makes two loads unequal. Calling getAssets makes a null list equal an empty one,
        // but it also creates the list on both objects.
        return id == that.id && deleted == that.deleted && resourceId == that.resourceId
                && navigationGroupId == that.navigationGroupId && order == that.order
                && navigationIconId == that.navigationIconId && extraInt == that.extraInt
                && purchased == that.purchased && count == that.count && purchasedCount == that.purchasedCount
                && Objects.equals(name, that.name) && Objects.equals(navigationDestination, that.navigationDestination)
                && Arrays.equals(extraInts, that.extraInts) && Objects.equals(extraString, that.extraString)
                && Objects.equals(extraSource, that.extraSource) && Objects.equals(extraParcelable, that.extraParcelable)
                && bundlesEqual(extraBundle, that.extraBundle) && Objects.equals(getAssets(), that.getAssets());
    }

    /**
     * Bundle.get(String) is deprecated; it is used here to read a value of any type by its key.
     */
    @SuppressWarnings("deprecation")
    private static boolean bundlesEqual(@Nullable Bundle a, @Nullable Bundle b) {
        // A null Bundle and an empty Bundle count as equal; if only one of the two is empty, the
        // bundles are unequal.
        boolean aEmpty = a == null || a.isEmpty();
        boolean bEmpty = b == null || b.isEmpty();
        if (aEmpty || bEmpty) {
            return aEmpty == bEmpty;
        }
        // Checks that the key sets match first, then compares each value with equals, so array
        // values compare by reference.
        if (!a.keySet().equals(b.keySet())) {
            return false;
        }
        for (String key : a.keySet()) {
            if (!Objects.equals(a.get(key), b.get(key))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Uses only fields that equals also compares, so equal items get equal hashes. The group,
        // order, icon, extras, bundle and assets are left out.
        return Objects.hash(id, name, navigationDestination, resourceId, extraInt, Arrays.hashCode(extraInts), extraString, purchased, count, purchasedCount);
    }
}
