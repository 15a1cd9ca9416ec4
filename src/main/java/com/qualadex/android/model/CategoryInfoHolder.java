/*
 * Holds one loaded category list and sums over its categories. It has no logic, so whatever fills
 * the list must also fill the totals. The fields ending in Purchased mirror the plain totals and
 * match the CategoryInfo fields of the same names.
 */
package com.qualadex.android.model;

import java.util.ArrayList;

/**
 * A category list with the totals over all of its categories.
 */
public class CategoryInfoHolder {

    /**
     * The categories the totals below are summed over. The list is public and mutable, so adding
     * to it does not change any total.
     */
    public ArrayList<CategoryInfo> categoryInfoList = new ArrayList<>();

    public int quizTotal;
    public int quizCompleted;
    /** Seconds. */
    public int allTime;

    public int allCorrectTotal;
    public int allIncorrectTotal;
    public int allRedTotal;
    public int allYellowTotal;
    public int allGreenTotal;
    public int allSavedTotal;
    public int allSavedCorrectTotal;
    public int allSavedIncorrectTotal;
    public int allSavedRedTotal;
    public int allSavedYellowTotal;
    public int allSavedGreenTotal;
    public int allUnansweredTotal;

    /**
     * The saved correct, incorrect and colour fields here have no Purchased counterpart in
     * CategoryInfo, which has only savedPurchased.
     */
    public int allCorrectPurchased;
    public int allIncorrectPurchased;
    public int allRedPurchased;
    public int allYellowPurchased;
    public int allGreenPurchased;
    public int allSavedPurchased;
    public int allSavedCorrectPurchased;
    public int allSavedIncorrectPurchased;
    public int allSavedRedPurchased;
    public int allSavedYellowPurchased;
    public int allSavedGreenPurchased;
    public int allUnansweredPurchased;
}
