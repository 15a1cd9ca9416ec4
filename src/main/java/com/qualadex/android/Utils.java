package com.qualadex.android;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.fragment.app.FragmentActivity;

import com.qualadex.android.dialog.ImageDialogFragment;
import com.qualadex.android.model.App;
import com.qualadex.android.model.AssetAssociable;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.Imagery;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.TopicAsset;
import com.qualadex.android.network.NetworkClient;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Assorted static helpers: formatting, device and network state, the local image store, deep links
 * and list utilities.
 */
public final class Utils {

    /** Deep links of navigation items: {@code continencecare://navigation?id=…&destination=…}. */
    public static final String DEEPLINK_SCHEME = "continencecare";
    public static final String DEEPLINK_HOST = "navigation";
    private static final String PARAM_ID = "id";
    private static final String PARAM_NAME = "name";
    private static final String PARAM_DESTINATION = "destination";
    private static final String PARAM_RESOURCE_ID = "resource_id";
    private static final String PARAM_EXTRA_INT = "extra_int";
    private static final String PARAM_EXTRA_INTS = "extra_ints";
    private static final String PARAM_EXTRA_STRING = "extra_string";
    private static final String PARAM_EXTRA_SOURCE = "extra_source";

    /** Version name and code of the manifest. */
    private static final String APP_VERSION = "1.0 (1)";

    /** Directory of the local image store under the app's files dir. */
    private static final String IMAGES_DIR = "images";
    /**
     * Connect and read timeouts for image downloads, in milliseconds.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    private Utils() {
    }

    /* Formatting */

    /** String.format with a fixed locale, so digits are the same on every device. */
    public static String format(String format, Object... args) {
        // Locale.US keeps ASCII digits and '.' decimals on devices whose locale uses other digits
        // or separators.
        return String.format(Locale.US, format, args);
    }

    /**
     * ISO-8601 text of the calendar's instant: {@code yyyy-MM-ddTHH:mm:ss[.SSS]Z} in UTC with the time,
     * or the calendar's own date {@code yyyy-MM-dd} without it.
     */
    public static String formatCalendarAsISO8601(@NonNull Calendar calendar, boolean includeTime, boolean includeMillis) {
        SimpleDateFormat dateFormat;
        if (includeTime) {
            // The literal 'Z' is only correct because the zone is set to UTC on the next line.
            dateFormat = new SimpleDateFormat(includeMillis ? "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" : "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        } else {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            // Dates use the calendar's own zone, so 23:30 local time keeps the local date even
            // when UTC is already on the next day.
            dateFormat.setTimeZone(calendar.getTimeZone());
        }
        return dateFormat.format(calendar.getTime());
    }

    /** "m:ss", or "h:mm:ss" from an hour on. */
    public static String getAttachmentDurationString(int durationInSeconds) {
        // Negative durations show as "0:00". For example, 125 gives "2:05" and 3725 gives
        // "1:02:05".
        int seconds = Math.max(durationInSeconds, 0);
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        if (hours > 0) {
            return format("%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return format("%d:%02d", minutes, seconds % 60);
    }

    /** Parses html; null gives an empty document. */
    @NonNull
    public static Document createJsoupDocument(@Nullable String html) {
        return Jsoup.parse(html != null ? html : "");
    }

    /* App and device */

    public static String getAppVersionString() {
        return APP_VERSION;
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER : "";
        String model = Build.MODEL != null ? Build.MODEL : "";
        // A model that already starts with the manufacturer is not doubled: manufacturer "Abc" and
        // model "ABC X1" give "ABC X1". An empty manufacturer returns the model alone.
        if (model.toLowerCase(Locale.US).startsWith(manufacturer.toLowerCase(Locale.US))) {
            return model;
        }
        return (manufacturer + " " + model).trim();
    }

    /** First install time of the app, in seconds; 0 when unknown. */
    public static long getAppInstallTime(@NonNull Context context) {
        try {
            // firstInstallTime is in milliseconds and is divided down to seconds.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime / 1000;
        } catch (PackageManager.NameNotFoundException e) {
            Debug.v(e);
            return 0;
        }
    }

    /** A drawable of the app by name; 0 when there is none. */
    public static int getResourceDrawableFromString(@NonNull Context context, @NonNull String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    public static void hideKeyboard(@NonNull Context context, @Nullable View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Does nothing when the view is null.
        if (inputMethodManager != null && view != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @SuppressWarnings("deprecation")
    public static boolean isNetworkAvailable(@NonNull Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        return networkInfo != null && networkInfo.isConnected();
    }

    @SuppressWarnings("deprecation")
    public static boolean isWifiConnected(@NonNull Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        // True only on Wi-Fi. Other connections such as mobile data return false.
        return networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    @SuppressWarnings("deprecation")
    @Nullable
    private static NetworkInfo getActiveNetworkInfo(@NonNull Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
    }

    public static boolean canReadFromExternalStorage() {
        String state = Environment.getExternalStorageState();
        // A storage volume mounted read-only still counts as readable.
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public static boolean canWriteToExternalStorage() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The navigation item ids hidden for users of a "Tiered Pricing" app: its upgrade items, once
     * the user holds the top tier and there is nothing left to buy.
     */
    @NonNull
    public static List<Integer> getHiddenNavItemIdsTieredUsers(@NonNull Context context) {
        ArrayList<Integer> ids = new ArrayList<>();
        // The type name is checked first, so getUpgradeStatus and its queries run only for tiered
        // apps.
        if ("Tiered Pricing".equals(App.getInstance(context).getPurchaseOrderTypeName())
                && UserHelper.getUpgradeStatus(context).status == UserHelper.UpgradeStatus.Status.NO_UPGRADE_AVAILABLE) {
            for (NavigationItemAsset navigationItemAsset : AssetHelper.loadNavigationItems(context.getContentResolver(), "upgrade")) {
                ids.add(navigationItemAsset.getId());
            }
        }
        return ids;
    }

    /* Lists */

    /** A shuffled copy. */
    @NonNull
    public static ArrayList<FlashcardAsset> randomizeFlashcards(@NonNull Context context, @NonNull ArrayList<FlashcardAsset> flashcards) {
        // Shuffles a copy, so the caller's list keeps its order.
        ArrayList<FlashcardAsset> shuffled = new ArrayList<>(flashcards);
        Collections.shuffle(shuffled);
        return shuffled;
    }

    /** A shuffled copy of at most {@code count} flashcards. */
    @NonNull
    public static ArrayList<FlashcardAsset> randomizeFlashcards(@NonNull Context context, @NonNull ArrayList<FlashcardAsset> flashcards, int count) {
        ArrayList<FlashcardAsset> shuffled = randomizeFlashcards(context, flashcards);
        // A negative count, or one at or above the size, returns all cards. The sublist is copied
        // so the result does not depend on the larger list. For example, 10 cards with count 3
        // give 3 cards.
        return count < 0 || count >= shuffled.size() ? shuffled : new ArrayList<>(shuffled.subList(0, count));
    }

    @NonNull
    public static int[] getAssetIdsArray(@NonNull List<? extends BaseAsset> assets) {
        int[] ids = new int[assets.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = assets.get(i).getId();
        }
        return ids;
    }

    /** Consecutive chunks of at most {@code size} elements. */
    @NonNull
    public static <T> ArrayList<List<T>> split(@NonNull List<T> list, int size) {
        ArrayList<List<T>> chunks = new ArrayList<>();
        // size must be above 0. For example, 5 elements with size 2 give chunks of 2, 2 and 1, and
        // an empty list gives no chunks.
        for (int start = 0; start < list.size(); start += size) {
            chunks.add(new ArrayList<>(list.subList(start, Math.min(start + size, list.size()))));
        }
        return chunks;
    }

    /* Deep links */

    /** A deep link holding the item's id, name, destination, resource id and extras; read back by {@link #parseDeeplinkUri(Uri)}. */
    @NonNull
    public static Uri createDeeplinkUri(@NonNull NavigationItemAsset navigationItemAsset) {
        // Id, resource id and extra int are always written, including when they are 0.
        Uri.Builder builder = new Uri.Builder()
                .scheme(DEEPLINK_SCHEME)
                .authority(DEEPLINK_HOST)
                .appendQueryParameter(PARAM_ID, String.valueOf(navigationItemAsset.getId()))
                .appendQueryParameter(PARAM_RESOURCE_ID, String.valueOf(navigationItemAsset.getResourceId()))
                .appendQueryParameter(PARAM_EXTRA_INT, String.valueOf(navigationItemAsset.getExtraInt()));
        // Null strings are left out, and parsing reads them back as null.
        appendIfNotNull(builder, PARAM_NAME, navigationItemAsset.getName());
        appendIfNotNull(builder, PARAM_DESTINATION, navigationItemAsset.getNavigationDestination());
        appendIfNotNull(builder, PARAM_EXTRA_STRING, navigationItemAsset.getExtraString());
        appendIfNotNull(builder, PARAM_EXTRA_SOURCE, navigationItemAsset.getExtraSource());
        int[] extraInts = navigationItemAsset.getExtraInts();
        // For example, {4, 7, 9} is written as "4,7,9". An empty array writes an empty value and
        // reads back as an empty array, while a null array writes no parameter at all.
        if (extraInts != null) {
            StringBuilder joined = new StringBuilder();
            for (int value : extraInts) {
                joined.append(joined.length() > 0 ? "," : "").append(value);
            }
            builder.appendQueryParameter(PARAM_EXTRA_INTS, joined.toString());
        }
        return builder.build();
    }

    /** The navigation item of a deep link made by {@link #createDeeplinkUri}; null for any other uri. */
    @Nullable
    public static NavigationItemAsset parseDeeplinkUri(@Nullable Uri uri) {
        if (uri == null || !DEEPLINK_SCHEME.equals(uri.getScheme()) || !DEEPLINK_HOST.equals(uri.getAuthority())) {
            return null;
        }
        try {
            NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
            // A missing or empty number reads as 0.
            navigationItemAsset.setId(parseInt(uri.getQueryParameter(PARAM_ID)));
            navigationItemAsset.setResourceId(parseInt(uri.getQueryParameter(PARAM_RESOURCE_ID)));
            navigationItemAsset.setExtraInt(parseInt(uri.getQueryParameter(PARAM_EXTRA_INT)));
            navigationItemAsset.setName(uri.getQueryParameter(PARAM_NAME));
            navigationItemAsset.setNavigationDestination(uri.getQueryParameter(PARAM_DESTINATION));
            navigationItemAsset.setExtraString(uri.getQueryParameter(PARAM_EXTRA_STRING));
            navigationItemAsset.setExtraSource(uri.getQueryParameter(PARAM_EXTRA_SOURCE));
            String extraInts = uri.getQueryParameter(PARAM_EXTRA_INTS);
            if (extraInts != null) {
                String[] parts = extraInts.isEmpty() ? new String[0] : extraInts.split(",");
                int[] values = new int[parts.length];
                for (int i = 0; i < parts.length; i++) {
                    values[i] = Integer.parseInt(parts[i]);
                }
                navigationItemAsset.setExtraInts(values);
            }
            return navigationItemAsset;
        } catch (NumberFormatException | UnsupportedOperationException e) {
            Debug.v(e);
            return null;
        }
    }

    private static void appendIfNotNull(@NonNull Uri.Builder builder, @NonNull String name, @Nullable String value) {
        if (value != null) {
            builder.appendQueryParameter(name, value);
        }
    }

    private static int parseInt(@Nullable String value) {
        return TextUtils.isEmpty(value) ? 0 : Integer.parseInt(value);
    }

    /* Asset associations */

    /**
     * Opens the target of an asset association: an image (an {@link Imagery}, or an attachment of an
     * image type) in the image dialog, any other asset through {@link FragmentFactory}.
     */
    public static void openAssetAssociation(@NonNull Context context, @NonNull AssetAssociable assetAssociable) {
        // Unwraps context wrappers until it reaches an Activity or a context that is not a
        // wrapper.
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (!(context instanceof FragmentActivity)) {
            Debug.w("No activity to open %s", assetAssociable);
            return;
        }
        FragmentActivity activity = (FragmentActivity) context;

        ArrayList<Imagery> images = new ArrayList<>();
        if (assetAssociable instanceof Imagery) {
            images.add((Imagery) assetAssociable);
        } else if (assetAssociable instanceof AttachmentAsset) {
            AttachmentAsset attachmentAsset = (AttachmentAsset) assetAssociable;
            String contentType = attachmentAsset.getContentContentType();
            // The content type is matched after trimming and ignoring case, so " Image/PNG" counts
            // as an image.
            if (contentType != null && contentType.trim().toLowerCase(Locale.US).startsWith("image/")) {
                // The sync stores attachment images locally.
                images.add(new ImageDialogFragment.Image(attachmentAsset.getImageUrl(), true));
            }
        }
        if (!images.isEmpty()) {
            ImageDialogFragment.newInstance(images, null).show(activity.getSupportFragmentManager(), "image_dialog");
            return;
        }

        NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
        navigationItemAsset.setName(assetAssociable.getAssetAssociationButtonText());
        navigationItemAsset.setNavigationDestination(assetAssociable instanceof TopicAsset ? "topic" : "attachment");
        // Assets that are not a BaseAsset open without a resource id.
        if (assetAssociable instanceof BaseAsset) {
            navigationItemAsset.setResourceId(((BaseAsset) assetAssociable).getId());
        }
        FragmentFactory.setFragment(activity, navigationItemAsset);
    }

    /* Files and the local image store */

    public static boolean deleteFile(@Nullable String path) {
        return path != null && new File(path).delete();
    }

    /**
     * The local copy of an image if it exists: the stored download of a remote url, or the file a
     * local url (a path or file: uri) names. Returned as a file: uri when {@code asFileUri}, else as
     * an absolute path; null when there is no such file.
     */
    @Nullable
    public static String getImagePathIfExists(@NonNull Context context, @Nullable String url, boolean asFileUri) {
        File file = getImageFile(context, url);
        // A directory at that path is not an image, so it returns null too.
        if (file == null || !file.isFile()) {
            return null;
        }
        return asFileUri ? Uri.fromFile(file).toString() : file.getAbsolutePath();
    }

    /** The local copy as a file: uri (for Picasso), else the url itself. */
    public static String getImagePathWithUrlAsDefault(@NonNull Context context, @Nullable String url) {
        String localUri = getImagePathIfExists(context, url, true);
        return localUri != null ? localUri : url;
    }

    /** Downloads the image when there is no local copy yet; a null or empty url is a no-op. */
    @WorkerThread
    public static boolean verifyImageDownloaded(@NonNull Context context, @Nullable String url) {
        return verifyImageDownloaded(context, url, false);
    }

    /**
     * Makes sure the image is stored locally: downloads it when it is missing, or always when
     * {@code force} (replacing the stored copy). Returns true when the image is present (inline
     * data: images always are) or the download succeeded.
     */
    @WorkerThread
    public static boolean verifyImageDownloaded(@NonNull Context context, @Nullable String url, boolean force) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        // Inline data: urls carry their image and have no file.
        if (url.startsWith("data:")) {
            return true;
        }
        File file = getImageFile(context, url);
        if (file == null) {
            return false;
        }
        // Local paths and file: urls are never downloaded. They count only if the file exists.
        if (!isRemote(url)) {
            return file.isFile();
        }
        if (!force && file.isFile()) {
            return true;
        }
        return download(context, url, file);
    }

    @WorkerThread
    private static boolean download(@NonNull Context context, @NonNull String url, @NonNull File file) {
        HttpURLConnection connection = null;
        File temporary = null;
        try {
            File directory = file.getParentFile();
            // Creates the image directory the first time an image is downloaded.
            if (directory != null && !directory.isDirectory() && !directory.mkdirs()) {
                return false;
            }
            connection = (HttpURLConnection) new URL(NetworkClient.resolveUrl(context, url)).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            int status = connection.getResponseCode();
            // Only 2xx responses are stored. Anything else leaves the existing copy in place.
            if (status < 200 || status >= 300) {
                Debug.v("image %s: %d", url, status);
                return false;
            }
            // Downloads into a temporary file in the same directory and renames it afterwards, so
            // a half-written download never sits at the final path.
            temporary = File.createTempFile(file.getName(), ".tmp", directory);
            try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(temporary)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }
            }
            // If the first rename fails, the old copy is deleted and the rename retried. If that
            // also fails, the old copy is already gone.
            if (!temporary.renameTo(file)) {
                file.delete();
                if (!temporary.renameTo(file)) {
                    return false;
                }
            }
            // Cleared so the finally block deletes only a temporary file left behind by a failed
            // download.
            temporary = null;
            return true;
        } catch (IOException | RuntimeException e) {
            Debug.v("image %s: %s", url, e);
            return false;
        } finally {
            if (temporary != null) {
                temporary.delete();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static boolean isRemote(@NonNull String url) {
        String lower = url.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** Where an image url lives on the device; null for a null or empty url. */
    @Nullable
    private static File getImageFile(@NonNull Context context, @Nullable String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        // A file: url maps to its own path and an absolute path to itself. Any other url is stored
        // under its hash in the image directory.
        if (url.startsWith("file:")) {
            String path = Uri.parse(url).getPath();
            return path != null ? new File(path) : null;
        }
        if (url.startsWith("/")) {
            return new File(url);
        }
        // Named by the SHA-1 of the whole url, so urls that differ only in their query string are
        // stored as different files.
        return new File(new File(context.getFilesDir(), IMAGES_DIR), sha1(url));
    }

    @NonNull
    public static String sha1(@NonNull String text) {
        try {
            // 20 digest bytes give 40 lowercase hex characters. %02x prints a negative byte as two
            // digits as well.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format(Locale.US, "%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
