package com.qualadex.android;

import android.util.Log;

import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * Logging through {@link Log}, tagged with the calling class and prefixed with the calling method.
 * <p>
 * Never throws. A single argument is logged as it is (never used as a format), because callers
 * pass raw queries and JSON that may contain '%'.
 */
public final class Debug {

    private static final String DEFAULT_TAG = "Qualadex";

    /**
     * Log tags longer than this are rejected by older Android versions.
     */
    private static final int MAX_TAG_LENGTH = 23;

    private Debug() {
    }

    /* verbose */

    public static void v() {
        // With no message, only "Class.method" is logged, or "null" when no caller frame is found.
        log(Log.VERBOSE, null, null);
    }

    public static void v(@Nullable Object message) {
        log(Log.VERBOSE, String.valueOf(message), null);
    }

    public static void v(@Nullable Throwable throwable) {
        // A null throwable is logged as the text "null" so the call still leaves a visible line.
        log(Log.VERBOSE, throwable == null ? "null" : null, throwable);
    }

    public static void v(@Nullable String format, @Nullable Object... args) {
        log(Log.VERBOSE, format(format, args), null);
    }

    /* warning */

    public static void w() {
        log(Log.WARN, null, null);
    }

    public static void w(@Nullable Object message) {
        log(Log.WARN, String.valueOf(message), null);
    }

    public static void w(@Nullable Throwable throwable) {
        log(Log.WARN, throwable == null ? "null" : null, throwable);
    }

    public static void w(@Nullable String format, @Nullable Object... args) {
        log(Log.WARN, format(format, args), null);
    }

    /* error */

    public static void e() {
        log(Log.ERROR, null, null);
    }

    public static void e(@Nullable Object message) {
        log(Log.ERROR, String.valueOf(message), null);
    }

    public static void e(@Nullable Throwable throwable) {
        log(Log.ERROR, throwable == null ? "null" : null, throwable);
    }

    public static void e(@Nullable String format, @Nullable Object... args) {
        log(Log.ERROR, format(format, args), null);
    }

    /* private */

    private static String format(@Nullable String format, @Nullable Object... args) {
        if (format == null) {
            return "null";
        }
        // Without arguments the text never reaches String.format, so a lone '%' cannot throw or be
        // altered.
        if (args == null || args.length == 0) {
            return format;
        }
        try {
            // Locale.US keeps digits and decimal points the same whatever the device locale is.
            return String.format(Locale.US, format, args);
        } catch (IllegalFormatException e) {
            // A bad format still gets logged, with its arguments appended.
            return format + " " + Arrays.toString(args);
        }
    }

    private static void log(int priority, @Nullable String message, @Nullable Throwable throwable) {
        try {
            String tag = DEFAULT_TAG;
            String method = "";
            StackTraceElement caller = findCaller();
            if (caller != null) {
                String className = caller.getClassName();
                // Drops the package: "com.x.Foo$1" becomes "Foo$1".
                className = className.substring(className.lastIndexOf('.') + 1);
                // Anonymous and inner classes are tagged with their outer class.
                int innerIndex = className.indexOf('$');
                // Only a '$' after the first character cuts the name: "Foo$1" becomes "Foo".
                if (innerIndex > 0) {
                    className = className.substring(0, innerIndex);
                }
                // A 30-character class name gives a tag of its first 23 characters; the method
                // prefix keeps the full name.
                tag = className.length() > MAX_TAG_LENGTH ? className.substring(0, MAX_TAG_LENGTH) : className;
                method = className + "." + caller.getMethodName();
            }

            StringBuilder text = new StringBuilder(method);
            if (message != null) {
                text.append(text.length() == 0 ? "" : ": ").append(message);
            }
            if (throwable != null) {
                // The stack trace goes on its own line after the method and message.
                text.append(text.length() == 0 ? "" : "\n").append(Log.getStackTraceString(throwable));
            } else if (text.length() == 0) {
                text.append("null");
            }
            Log.println(priority, tag, text.toString());
        } catch (RuntimeException ignored) {
            // Logging must never break the caller.
        }
    }

    @Nullable
    private static StackTraceElement findCaller() {
        // The first frame outside Debug is the caller, because every frame above it (findCaller,
        // log, the public method) is in Debug; null if all are.
        StackTraceElement[] stackTrace = new Throwable().getStackTrace();
        String debugClassName = Debug.class.getName();
        for (StackTraceElement element : stackTrace) {
            if (!debugClassName.equals(element.getClassName())) {
                return element;
            }
        }
        return null;
    }
}
