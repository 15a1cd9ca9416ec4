package com.qualadex.android.model;

import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Groups the navigation destination names (the {@code navigation_destination} of a navigation item)
 * by the kind of content they open. Every predicate is null-safe: a null destination matches nothing.
 */
public final class NavigationDestination {
    /** The learning modules of a category type (resource id), or of the categories in the extra ints. */
    public static final String LEARNING_MODULES = "learning_modules";
    /** One learning module (resource id). */
    public static final String LEARNING_MODULE = "learning_module";
    /** The interactive case studies of a category type (resource id). */
    public static final String INTERACTIVE_CASE_STUDIES = "interactive_case_studies";
    /** One interactive case study, a grouping (resource id). */
    public static final String INTERACTIVE_CASE_STUDY = "interactive_case_study";

    /**
     * Names match exactly and are case-sensitive. These sets are disjoint, so no destination
     * satisfies two predicates. The four public constants above are in none of them, so every
     * predicate returns false for them.
     */
    private static final Set<String> MONOGRAPHS = set("monographs", "monograph", "monograph_category", "monograph_categories");
    private static final Set<String> TOPICS = set("topics", "topic", "topic_categories");
    private static final Set<String> USER_QUIZZES = set("internal_user_quiz_item_quiz_style", "internal_user_quiz_item_questions_style");
    private static final Set<String> ATTACHMENTS = set("attachments", "attachment", "attachment_categories");
    private static final Set<String> UPGRADE = set("upgrade");

    private NavigationDestination() {
    }

    /**
     * Called only during class initialization. The sets are private and are never changed
     * afterwards.
     */
    private static Set<String> set(String... destinations) {
        return new HashSet<>(Arrays.asList(destinations));
    }

    public static boolean isMonograph(@Nullable String destination) {
        return destination != null && MONOGRAPHS.contains(destination);
    }

    public static boolean isTopic(@Nullable String destination) {
        return destination != null && TOPICS.contains(destination);
    }

    /** A custom (user) quiz, in either of its two styles. */
    public static boolean isUserQuiz(@Nullable String destination) {
        return destination != null && USER_QUIZZES.contains(destination);
    }

    public static boolean isAttachment(@Nullable String destination) {
        return destination != null && ATTACHMENTS.contains(destination);
    }

    public static boolean isUpgradeDestination(@Nullable String destination) {
        return destination != null && UPGRADE.contains(destination);
    }
}
