/*
 * Gson writes each field under its own snake_case name and by default leaves null fields out.
 * Setting only purchase_receipts therefore gives a body of the form {"purchase_receipts": [...]}.
 * Singular fields carry one object; list fields carry many.
 */
package com.qualadex.android.model;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Upload envelope: one field is set per request, its name is the JSON key.
 */
public class StatesHolder {

    @Expose
    public ArrayList<AssetAssociationState> asset_association_states;

    @Expose
    public ArrayList<AttachmentState> attachment_states;

    @Expose
    public BookmarkState bookmark;

    @Expose
    public ArrayList<CategoryState> category_states;

    @Expose
    public ArrayList<FlashcardState> flashcard_states;

    @Expose
    public HighlightState highlight;

    @Expose
    public NoteState note;

    @Expose
    public ArrayList<TopicState> topic_states;

    @Expose
    public UserAsset user;

    @Expose
    public ArrayList<UserState> user_states;

    @Expose
    public ArrayList<PurchaseReceiptAsset> purchase_receipts;

    /**
     * Sent as a JSON object of string keys to string values.
     */
    @Expose
    public HashMap<String, String> user_profile;

    @Expose
    public UserQuizAsset user_quiz_asset;
}
