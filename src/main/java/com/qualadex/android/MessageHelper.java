package com.qualadex.android;

import androidx.annotation.Nullable;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Normalises the names and values of the attributes sent to Airship.
 */
public final class MessageHelper {

    /** Airship ignores attribute names and values longer than this. */
    private static final int MAX_AIRSHIP_FIELD_LENGTH = 1024;

    /**
     * One or more characters per match, so "a - b" becomes "a_b" and not "a___b". Non-ASCII
     * letters also count: "Café" becomes "caf".
     */
    private static final Pattern NON_KEY_CHARACTERS = Pattern.compile("[^a-z0-9_]+");

    private MessageHelper() {
    }

    /**
     * Lower-cases the name and turns every run of spaces and punctuation into one underscore, so that
     * "First Name" and "first-name" both become "first_name". Null gives null.
     */
    @Nullable
    public static String normalizeAirshipKey(@Nullable String key) {
        if (key == null) {
            return null;
        }
        String normalized = NON_KEY_CHARACTERS.matcher(key.trim().toLowerCase(Locale.US)).replaceAll("_");
        // Strips the underscores left by leading or trailing punctuation: "-First Name!" becomes
        // "first_name". A key of only punctuation gives "", not null.
        normalized = normalized.replaceAll("^_+|_+$", "");
        return truncate(normalized);
    }

    /**
     * Trims the value and cuts it to the Airship limit. A null or blank value gives null, which leaves
     * the attribute unset (Airship rejects empty values).
     */
    @Nullable
    public static String normalizeAirshipValue(@Nullable String value) {
        if (value == null) {
            return null;
        }
        String normalized = value.trim();
        return normalized.isEmpty() ? null : truncate(normalized);
    }

    private static String truncate(String text) {
        if (text.length() <= MAX_AIRSHIP_FIELD_LENGTH) {
            return text;
        }
        // Never split a surrogate pair.
        int end = Character.isHighSurrogate(text.charAt(MAX_AIRSHIP_FIELD_LENGTH - 1)) ? MAX_AIRSHIP_FIELD_LENGTH - 1 : MAX_AIRSHIP_FIELD_LENGTH;
        return text.substring(0, end);
    }
}
