package com.qualadex.android.provider;

import android.net.Uri;

/**
 * URIs of {@link DatabaseProvider}: one nested class per table (TABLE, CONTENT_URI) plus the join URIs.
 */
public final class DatabaseContract {

    public static final String AUTHORITY = "com.qualadex.continencecare.provider.DatabaseProvider";
    /** Delete on it wipes every table. */
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    static final String PATH_RESET = "reset";
    static final String PATH_CATEGORY_ID = "category_id";
    static final String PATH_NAME = "name";
    static final String PATH_ASSET = "asset_uri";
    static final String PATH_TYPE_FLASHCARDS = "flashcards";
    static final String PATH_TYPE_ATTACHMENTS = "attachments";
    static final String PATH_TYPE_LEARNING_MODULES = "learning_modules";
    static final String PATH_TYPE_TOPICS = "topics";

    private DatabaseContract() {
    }

    public static final class NavigationIcons {
        public static final String TABLE = "navigation_icons";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(TABLE).build();
    }

    public static final class NavigationGroups {
        public static final String TABLE = "navigation_groups";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(TABLE).build();
    }

    public static final class NavigationItems {
        public static final String TABLE = "navigation_items";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(TABLE).build();
    }

    public static final class Classifications {
        public static final String TABLE = "classifications";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(TABLE).build();
    }

    public static final class UserProfileConfigurations {
        public static final String TABLE = "user_profile_configurations";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(TABLE).build();
    }

    public static final class AppDashboards {
        public static final String TABLE = "app_dashboards";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(TABLE).build();
    }

    public static final class DashboardWidgets {
        public static final String TABLE = "dashboard_widgets";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(TABLE).build();
    }

    public static final class DashboardWidgetsDecks {
        public static final String TABLE = "dashboard_widgets_decks";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(TABLE).build();
    }

    public static final class Cards {
        public static final String TABLE = "cards";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(TABLE).build();
    }

    public static final class Decks {
        public static final String TABLE = "decks";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(TABLE).build();
    }

    public static final class PurchaseOrderTypes {
        public static final String TABLE = "purchase_order_types";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(TABLE).build();
    }

    public static final class PurchaseOrders {
        public static final String TABLE = "purchase_orders";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(TABLE).build();
    }

    public static final class ProductVarTypes {
        public static final String TABLE = "product_var_types";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(TABLE).build();
    }

    public static final class ProductVars {
        public static final String TABLE = "product_vars";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(TABLE).build();
    }

    public static final class Themes {
        public static final String TABLE = "themes";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(TABLE).build();
    }

    public static final class Images {
        public static final String TABLE = "images";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(TABLE).build();
    }

    public static final class Attachments {
        public static final String TABLE = "attachments";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(TABLE).build();
    }

    public static final class Cases {
        public static final String TABLE = "cases";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(TABLE).build();
    }

    public static final class Mnemonics {
        public static final String TABLE = "mnemonics";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(TABLE).build();
    }

    public static final class MnemonicSubtopics {
        public static final String TABLE = "mnemonic_subtopics";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(TABLE).build();
    }

    public static final class ExamStrategies {
        public static final String TABLE = "exam_strategies";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(TABLE).build();
    }

    public static final class StudyStrategies {
        public static final String TABLE = "study_strategies";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(TABLE).build();
    }

    public static final class WebPages {
        public static final String TABLE = "web_pages";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(TABLE).build();
    }

    public static final class Answers {
        public static final String TABLE = "answers";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(TABLE).build();
    }

    public static final class FlashcardStatuses {
        public static final String TABLE = "flashcard_statuses";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(TABLE).build();
    }

    public static final class Flashcards {
        public static final String TABLE = "flashcards";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(TABLE).build();
    }

    public static final class CategoryStatuses {
        public static final String TABLE = "category_statuses";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(TABLE).build();
    }

    public static final class CategoryTypes {
        public static final String TABLE = "category_types";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(TABLE).build();
    }

    public static final class Categories {
        public static final String TABLE = "categories";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(TABLE).build();
    }

    public static final class Hotspots {
        public static final String TABLE = "hotspots";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(TABLE).build();
    }

    public static final class Exhibits {
        public static final String TABLE = "exhibits";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(TABLE).build();
    }

    public static final class Certifications {
        public static final String TABLE = "certifications";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(TABLE).build();
    }

    public static final class Monographs {
        public static final String TABLE = "monographs";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(TABLE).build();
    }

    public static final class Annotations {
        public static final String TABLE = "annotations";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(TABLE).build();
    }

    public static final class Topics {
        public static final String TABLE = "topics";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(TABLE).build();
    }

    public static final class AssetAssociations {
        public static final String TABLE = "asset_associations";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(TABLE).build();
    }

    public static final class ProductAssociations {
        public static final String TABLE = "product_associations";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(TABLE).build();
        /** asset_type values of product_associations rows. */
        public static final String ASSET_TYPE_FLASHCARD = "V3Flashcard";
        public static final String ASSET_TYPE_ATTACHMENT = "V3Attachment";
        public static final String ASSET_TYPE_LEARNING_MODULE = "V3LearningModule";
        public static final String ASSET_TYPE_TOPIC = "V3Topic";
        /** product_associations of flashcards JOIN categories JOIN flashcards LEFT JOIN the user's flashcard_states. */
        public static final Uri CONTENT_URI_TYPE_FLASHCARDS = CONTENT_URI.buildUpon().appendPath(PATH_TYPE_FLASHCARDS).build();
        /** product_associations of attachments JOIN categories JOIN attachments. */
        public static final Uri CONTENT_URI_TYPE_ATTACHMENTS = CONTENT_URI.buildUpon().appendPath(PATH_TYPE_ATTACHMENTS).build();
        /** product_associations of learning modules JOIN categories JOIN learning_modules. */
        public static final Uri CONTENT_URI_TYPE_LEARNING_MODULES = CONTENT_URI.buildUpon().appendPath(PATH_TYPE_LEARNING_MODULES).build();
        /** product_associations of topics JOIN categories JOIN topics. */
        public static final Uri CONTENT_URI_TYPE_TOPICS = CONTENT_URI.buildUpon().appendPath(PATH_TYPE_TOPICS).build();
    }

    public static final class Groupings {
        public static final String TABLE = "groupings";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(TABLE).build();
    }

    public static final class LearningModules {
        public static final String TABLE = "learning_modules";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(TABLE).build();
    }

    public static final class ModuleSections {
        public static final String TABLE = "module_sections";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(TABLE).build();
    }

    public static final class Apps {
        public static final String TABLE = "apps";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(TABLE).build();
    }

    public static final class Users {
        public static final String TABLE = "users";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(TABLE).build();
    }

    public static final class FlashcardStates {
        public static final String TABLE = "flashcard_states";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(TABLE).build();
        /** Hard delete of the (override) user's rows, selection optional. */
        public static final Uri CONTENT_URI_RESET = CONTENT_URI.buildUpon().appendPath(PATH_RESET).build();
    }

    public static final class CategoryStates {
        public static final String TABLE = "category_states";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(TABLE).build();
        /** Hard delete of the (override) user's rows, selection optional. */
        public static final Uri CONTENT_URI_RESET = CONTENT_URI.buildUpon().appendPath(PATH_RESET).build();

        /** Category states of one category (update/query), {@code category_states/category_id/<id>}. */
        public static Uri buildCategoryStateCategoryIdUri(String categoryId) {
            return CONTENT_URI.buildUpon().appendPath(PATH_CATEGORY_ID).appendPath(categoryId).build();
        }
    }

    public static final class UserStates {
        public static final String TABLE = "user_states";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(TABLE).build();
        /** Hard delete of the (override) user's rows, selection optional. */
        public static final Uri CONTENT_URI_RESET = CONTENT_URI.buildUpon().appendPath(PATH_RESET).build();
    }

    public static final class Bookmarks {
        public static final String TABLE = "bookmarks";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(TABLE).build();
        /** Hard delete of the (override) user's rows, selection optional. */
        public static final Uri CONTENT_URI_RESET = CONTENT_URI.buildUpon().appendPath(PATH_RESET).build();
    }

    public static final class Highlights {
        public static final String TABLE = "highlights";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(TABLE).build();
    }

    public static final class Notes {
        public static final String TABLE = "notes";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(TABLE).build();
        /** Hard delete of the (override) user's rows, selection optional. */
        public static final Uri CONTENT_URI_RESET = CONTENT_URI.buildUpon().appendPath(PATH_RESET).build();
    }

    public static final class TopicStates {
        public static final String TABLE = "topic_states";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(TABLE).build();
        /** Hard delete of the (override) user's rows, selection optional. */
        public static final Uri CONTENT_URI_RESET = CONTENT_URI.buildUpon().appendPath(PATH_RESET).build();
    }

    public static final class AssetAssociationStates {
        public static final String TABLE = "asset_association_states";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(TABLE).build();
        /** Hard delete of the (override) user's rows, selection optional. */
        public static final Uri CONTENT_URI_RESET = CONTENT_URI.buildUpon().appendPath(PATH_RESET).build();
    }

    public static final class AttachmentStates {
        public static final String TABLE = "attachment_states";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(TABLE).build();
        /** Hard delete of the (override) user's rows, selection optional. */
        public static final Uri CONTENT_URI_RESET = CONTENT_URI.buildUpon().appendPath(PATH_RESET).build();
    }

    public static final class PurchaseReceipts {
        public static final String TABLE = "purchase_receipts";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(TABLE).build();
    }

    public static final class UserQuiz {
        public static final String TABLE = "user_quizzes";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(TABLE).build();

        /** One user quiz by its local {@code _id}. */
        public static Uri buildUserQuizUri(String localId) {
            return CONTENT_URI.buildUpon().appendPath(localId).build();
        }
    }

    public static final class UserProfileStateEntries {
        public static final String TABLE = "user_profile_state_entries";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(TABLE).build();
    }

    public static final class UserCertifications {
        public static final String TABLE = "user_certifications";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(TABLE).build();
    }

    public static final class QuestionsAnsweredCountStates {
        public static final String TABLE = "questions_answered_count_states";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(TABLE).build();
    }

    public static final class SyncHistory {
        public static final String TABLE = "sync_history";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(TABLE).build();

        /** The sync history row of one asset_uri (query, insert = replace). */
        public static Uri buildSyncHistoryAssetUri(String assetUri) {
            return CONTENT_URI.buildUpon().appendPath(PATH_ASSET).appendPath(assetUri).build();
        }
    }

    public static final class SyncUserHistory {
        public static final String TABLE = "sync_user_history";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(TABLE).build();

        /** The sync history row of one asset_uri for the (override) user (query, insert = replace). */
        public static Uri buildSyncUserHistoryAssetUri(String assetUri) {
            return CONTENT_URI.buildUpon().appendPath(PATH_ASSET).appendPath(assetUri).build();
        }
    }

    public static final class MathmlImages {
        public static final String TABLE = "mathml_images";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(TABLE).build();

        /** MathML images with the given (unique) name. */
        public static Uri buildMathmlImageUri(String name) {
            return CONTENT_URI.buildUpon().appendPath(PATH_NAME).appendPath(name).build();
        }
    }

    public static final class CategoriesMnemonics {
        public static final String TABLE = "categories_mnemonics";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(TABLE).build();
    }

    public static final class CategoriesWebPages {
        public static final String TABLE = "categories_web_pages";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(TABLE).build();
    }
}
