package com.qualadex.android.model;

import android.os.Parcelable;

import androidx.annotation.Nullable;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

/**
 * A category in a list: the category with its subcategories, list state, purchase data and the
 * statistics the loaders add up.
 */
public class CategoryInfo extends CategoryAsset {
    public static final Parcelable.Creator<CategoryInfo> CREATOR = creator(CategoryInfo.class);

    /**
     * Children in list order; after the copy constructor this is the source's list instance when
     * the source is a CategoryInfo.
     */
    public ArrayList<CategoryInfo> subcategoryInfos = new ArrayList<>();
    public boolean expanded;
    public boolean selected;

    public int quizTotal;
    public int quizFreeTotal;
    public int longestStreak;
    /** Seconds spent on the category's questions. */
    public int time;

    public int correct;
    public int incorrect;
    public int red;
    public int yellow;
    public int green;
    public int saved;
    public int savedCorrect;
    public int savedIncorrect;
    public int savedRed;
    public int savedYellow;
    public int savedGreen;
    public int unansweredTotal;

    public int correctPurchased;
    public int incorrectPurchased;
    public int redPurchased;
    public int yellowPurchased;
    public int greenPurchased;
    public int savedPurchased;
    public int unansweredPurchased;

    private boolean purchased;
    private PurchaseOrderAsset purchaseOrder;
    private String navigationDestination;
    private CategoryTypeAsset categoryType;

    public CategoryInfo() {
    }

    /**
     * A copy of the category (every field, the joined state included; also the list data when it is a
     * CategoryInfo). A null category gives an empty CategoryInfo.
     */
    public CategoryInfo(@Nullable CategoryAsset categoryAsset) {
        if (categoryAsset == null) {
            return;
        }
        // Walks from the source's runtime class up to Object, so private fields of every level are
        // reached.
        for (Class<?> c = categoryAsset.getClass(); c != Object.class; c = c.getSuperclass()) {
            // Skips classes this object does not extend, e.g. a section's own title, which a
            // CategoryInfo has no field for.
            if (!c.isAssignableFrom(CategoryInfo.class)) {
                continue;
            }
            for (Field field : c.getDeclaredFields()) {
                // Statics such as CREATOR are shared and final, so setting them would fail.
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    // Shallow copy: lists and objects such as subcategoryInfos and purchaseOrder
                    // end up shared with the source, not cloned.
                    field.set(this, field.get(categoryAsset));
                } catch (IllegalAccessException e) {
                    // Not expected after setAccessible; rethrown unchecked so the constructor
                    // needs no throws clause.
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** The active user's state of the category when it was loaded with it, else null. */
    @Nullable
    public CategoryState getCategoryState() {
        // 0 means no state row was joined.
        if (categoryStateId == 0) {
            return null;
        }
        // A new object on each call; changing it does not change this category.
        CategoryState categoryState = new CategoryState();
        categoryState.setId(categoryStateId);
        categoryState.setCategoryId(getId());
        categoryState.setCategoryStatusId(category_state_status_id);
        categoryState.setLongestStreak(category_state_longest_streak);
        categoryState.setNumber(category_state_number);
        return categoryState;
    }

    public boolean isPurchased() {
        return purchased;
    }

    public void setPurchased(boolean purchased) {
        this.purchased = purchased;
    }

    public PurchaseOrderAsset getPurchaseOrder() {
        return purchaseOrder;
    }

    public void setPurchaseOrder(PurchaseOrderAsset purchaseOrder) {
        this.purchaseOrder = purchaseOrder;
    }

    public String getNavigationDestination() {
        return navigationDestination;
    }

    public void setNavigationDestination(String navigationDestination) {
        this.navigationDestination = navigationDestination;
    }

    public void setCategoryType(CategoryTypeAsset categoryType) {
        this.categoryType = categoryType;
    }
}
