/*
 * For one mnemonic, loads its flashcards and keeps those that fall under a purchased category. It
 * also sets a study-now state: 1 when any card is purchased, 2 when none is but some card is in an
 * available category, and 0 otherwise. Each distinct flashcard id is handled once. A card's
 * category ids are checked in order, stopping at the first purchased or available match. The
 * result is stored in a field, and onStartLoading forces a load only while none exists.
 */
package com.qualadex.android.loader;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.loader.content.AsyncTaskLoader;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.PurchaseOrderHelper;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.MnemonicAsset;

import java.util.ArrayList;
import java.util.List;

public class MnemonicFlashcardsLoader extends AsyncTaskLoader<MnemonicFlashcardsLoader.MnemonicFlashcardsData> {

    private MnemonicAsset mMnemonicAsset;
    private MnemonicFlashcardsData mMnemonicFlashcardsData;

    /**
     * Holds the purchased flashcards together with the study-now state derived from them; it
     * starts with an empty list and state 0.
     */
    public static class MnemonicFlashcardsData {
        public ArrayList<FlashcardAsset> flashcardAssets;
        public int studyNowState;

        public MnemonicFlashcardsData() {
            flashcardAssets = new ArrayList<>();
            studyNowState = 0;  // None
        }
    }

    public MnemonicFlashcardsLoader(@NonNull Context context, final MnemonicAsset mnemonicAsset) {
        super(context);

        mMnemonicAsset = mnemonicAsset;
    }

    @Override
    protected void onStartLoading() {
        if (mMnemonicFlashcardsData == null) {
            forceLoad();
        }
    }

    @Override
    public MnemonicFlashcardsData loadInBackground() {
        Context context = getContext();
        mMnemonicFlashcardsData = new MnemonicFlashcardsData();
        ArrayList<Integer> loadedFlashcardIds = new ArrayList<>();
        List<Integer> purchasedFlashcardsCategoryIds = new ArrayList<>();
        List<Integer> availableFlashcardsCategoryIds = new ArrayList<>();

        PurchaseOrderHelper.Data purchaseCategoryData = PurchaseOrderHelper.getPurchaseCategoryData(context);
        // The purchase data's id collections are copied into lists, which the loop below searches
        // with contains.
        purchasedFlashcardsCategoryIds.addAll(purchaseCategoryData.purchasedCategoryIds);
        availableFlashcardsCategoryIds.addAll(purchaseCategoryData.availableCategoryIds);

        int numPurchasedFlashcards = 0;
        int numAvailableFlashcards = 0;

        boolean isPurchasedFlashcard;

        Debug.v("Loading flashcards for mnemonic: %s", mMnemonicAsset);
        ArrayList<FlashcardAsset> flashcardAssets = null;
        // With no mnemonic, the result keeps an empty list and state 0.
        if (mMnemonicAsset != null) {
            flashcardAssets = AssetHelper.loadFlashcardsForMnemonicId(context.getContentResolver(), mMnemonicAsset);
            for (FlashcardAsset flashcardAsset : flashcardAssets) {
                Debug.v("Flashcard (id: %s, asset: %s)", flashcardAsset.getId(), flashcardAsset);
                // Skip duplicate flashcard ids
                if (!loadedFlashcardIds.contains(flashcardAsset.getId())) {
                    isPurchasedFlashcard = false;

                    List<Integer> flashcardCategoryIds = AssetHelper.loadCategoryIdsForFlashcard(context.getContentResolver(), flashcardAsset.getId());
                    Debug.v("Category Ids: %s", flashcardCategoryIds);
                    for (int categoryId : flashcardCategoryIds) {
                        // A purchased match stamps that category on the card and adds it; the
                        // isPurchased check below then breaks, so the card is added only once.
                        if (purchasedFlashcardsCategoryIds.contains(categoryId)) {
                            numPurchasedFlashcards++;
                            isPurchasedFlashcard = true;

                            flashcardAsset.setCategoryId(categoryId);
                            mMnemonicFlashcardsData.flashcardAssets.add(flashcardAsset);
                        }
                        else if (availableFlashcardsCategoryIds.contains(categoryId)) {
                            numAvailableFlashcards++;
                            break;
                        }
                        if (isPurchasedFlashcard) {
                            break;
                        }
                    }

                    // The id is recorded whether or not the card was kept, so duplicates are
                    // always skipped.
                    loadedFlashcardIds.add(flashcardAsset.getId());
                }
            }
        }

        // Purchased cards take precedence over available ones when choosing the state.
        if (numPurchasedFlashcards > 0) {
            mMnemonicFlashcardsData.studyNowState = 1;
        }
        else if (numAvailableFlashcards > 0) {
            mMnemonicFlashcardsData.studyNowState = 2;
        }

        return mMnemonicFlashcardsData;
    }
}
