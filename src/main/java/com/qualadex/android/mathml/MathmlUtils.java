package com.qualadex.android.mathml;

import androidx.annotation.NonNull;

import com.qualadex.android.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds MathML in synced content and names the rendering server.
 */
public class MathmlUtils {

    /** Host of the MathML rendering server. */
    public static final String MATHML_HOST = "https://mathml-renderer.example";

    /**
     * The lazy match keeps adjacent fragments apart, DOTALL lets markup span lines, and \b rejects
     * tags like "<mathx".
     */
    private static final Pattern MATH = Pattern.compile("<math\\b[^>]*>.*?</math\\s*>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private MathmlUtils() {
    }

    /** Rendering endpoint for the given environment ("production", …); the caller appends "?content=". */
    @NonNull
    public static String getMathmlServerUrl(@NonNull String env) {
        return MATHML_HOST + "/" + env + "/render";
    }

    /**
     * Adds a MathmlImage for every {@code <math>…</math>} fragment of a String value, named by the
     * SHA-1 of the markup, each name once.
     */
    public static void extractMathmlIntoList(@NonNull Map.Entry<String, Object> contentValuesEntry,
                                             @NonNull ArrayList<MathmlImage> mathmlImages)
            throws NoSuchAlgorithmException, UnsupportedEncodingException {
        Object value = contentValuesEntry.getValue();
        // Null and non-String values add nothing.
        if (!(value instanceof String)) {
            return;
        }
        Matcher matcher = MATH.matcher((String) value);
        while (matcher.find()) {
            String markup = matcher.group();
            String name = Utils.sha1(markup);
            boolean known = false;
            // The list is shared across calls, so this also drops fragments already taken from
            // other entries.
            for (MathmlImage image : mathmlImages) {
                known |= name.equals(image.name);
            }
            if (!known) {
                MathmlImage image = new MathmlImage();
                image.name = name;
                // Form encoding turns spaces into "+".
                image.url_content = URLEncoder.encode(markup, "UTF-8");
                mathmlImages.add(image);
            }
        }
    }
}
