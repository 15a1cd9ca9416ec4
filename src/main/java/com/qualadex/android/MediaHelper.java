package com.qualadex.android;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.provider.DatabaseContract;

import java.util.Locale;

/**
 * The attachment media types (MIME types) the category lists can open: audio, video, images and
 * PDF documents.
 */
public final class MediaHelper {

    private static final String AUDIO = "audio/";
    private static final String VIDEO = "video/";
    private static final String IMAGE = "image/";
    private static final String PDF = "application/pdf";

    private static final String CONTENT_TYPE_COLUMN = DatabaseContract.Attachments.TABLE + ".content_content_type";

    private MediaHelper() {
    }

    /**
     * SQL condition on the attachments of {@code ProductAssociations.CONTENT_URI_TYPE_ATTACHMENTS}
     * that keeps the supported media types. It takes no arguments, so callers can append it after
     * their own placeholders.
     */
    @NonNull
    public static String getCategoriesSupportedAttachmentsQuerySelection() {
        // The constants are written into the SQL as literals, so they must not contain a quote.
        // The '%' makes audio, video and image prefix matches; PDF is matched whole.
        return "(" + CONTENT_TYPE_COLUMN + " LIKE '" + AUDIO + "%'"
                + " OR " + CONTENT_TYPE_COLUMN + " LIKE '" + VIDEO + "%'"
                + " OR " + CONTENT_TYPE_COLUMN + " LIKE '" + IMAGE + "%'"
                + " OR " + CONTENT_TYPE_COLUMN + " LIKE '" + PDF + "')";
    }

    /** Whether the category lists can open this content type (the same rule as the query selection). */
    public static boolean isCategoriesSupportedMediaType(@Nullable String contentType) {
        // PDF must match whole after trimming and lower-casing, so "application/pdf; x" is not
        // supported.
        return isMediaTypeAudio(contentType) || isMediaTypeVideo(contentType) || startsWith(contentType, IMAGE)
                || (contentType != null && contentType.trim().toLowerCase(Locale.US).equals(PDF));
    }

    public static boolean isMediaTypeAudio(@Nullable String contentType) {
        return startsWith(contentType, AUDIO);
    }

    public static boolean isMediaTypeVideo(@Nullable String contentType) {
        return startsWith(contentType, VIDEO);
    }

    public static boolean isAttachmentMediaTypeAudioVideo(@Nullable AttachmentAsset attachmentAsset) {
        return attachmentAsset != null
                && (isMediaTypeAudio(attachmentAsset.getContentContentType()) || isMediaTypeVideo(attachmentAsset.getContentContentType()));
    }

    private static boolean startsWith(@Nullable String contentType, @NonNull String prefix) {
        // Trims and lower-cases, so " Audio/MPEG" counts as audio; null never matches.
        return contentType != null && contentType.trim().toLowerCase(Locale.US).startsWith(prefix);
    }
}
