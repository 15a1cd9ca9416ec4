package com.qualadex.android.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.annotation.WorkerThread;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.google.common.io.ByteStreams;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.qualadex.android.ApptimizeHelper;
import com.qualadex.android.AssetFactory;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Callback;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.UserHelper;
import com.qualadex.android.UserUtils;
import com.qualadex.android.Utils;
import com.qualadex.android.activity.SplashActivity;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.model.AnswerAsset;
import com.qualadex.android.model.AppAsset;
import com.qualadex.android.model.Asset;
import com.qualadex.android.model.AssetAssociationState;
import com.qualadex.android.model.AttachmentState;
import com.qualadex.android.model.BaseState;
import com.qualadex.android.model.BookmarkState;
import com.qualadex.android.model.CategoryState;
import com.qualadex.android.model.CertificationAsset;
import com.qualadex.android.model.CertificationFlashcardAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.FlashcardState;
import com.qualadex.android.model.HighlightState;
import com.qualadex.android.model.ImageAsset;
import com.qualadex.android.model.NoteState;
import com.qualadex.android.model.ProductAssociation;
import com.qualadex.android.model.PurchaseReceiptAsset;
import com.qualadex.android.model.QuestionsAnsweredCountState;
import com.qualadex.android.model.ResponseData;
import com.qualadex.android.model.SerializationExclusionStrategy;
import com.qualadex.android.model.StatesHolder;
import com.qualadex.android.model.SyncHistoryItem;
import com.qualadex.android.model.ThemeAsset;
import com.qualadex.android.model.TopicState;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.model.UserCertificationAsset;
import com.qualadex.android.model.UserDatum;
import com.qualadex.android.model.UserProfileState;
import com.qualadex.android.model.UserProfileStateEntry;
import com.qualadex.android.model.UserQuizAsset;
import com.qualadex.android.model.UserState;
import com.qualadex.android.model.UserStats;
import com.qualadex.android.network.AssetData;
import com.qualadex.android.network.NetworkClient;
import com.qualadex.android.network.Response;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.provider.DatabaseContractHelper;
import com.localytics.androidx.Localytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SyncUtils {

    /**
     * Action name used when forcing a sync because there is new static app content available.
     */
    public static final String SYNC_FORCED_CONTENT_UPDATE = "SYNC_FORCED_CONTENT_UPDATE";

    public static final String SYNC_AUTHENTICATE = "com.qualadex.continencecare.SYNC_AUTHENTICATE";

    public static final String SYNC_CONTENT_COMPLETED = "com.qualadex.continencecare.SYNC_CONTENT_COMPLETED";

    public static final String SYNC_UPDATE = "com.qualadex.continencecare.SYNC_UPDATE";

    /**
     * When the app goes inactive for approximately this number of days in a row from the last sync,
     * then periodic sync is disabled.
     */
    public static final int SUSPEND_SYNC_AFTER_INACTIVITY_DAYS = 30;

    /**
     * Interval at which to automatically sync, in seconds.
     */
    public static final long SYNC_FREQUENCY = 60 * 60 * 24;

    public static void authenticate(@NonNull Context context, @NonNull UserAsset user) {
        Debug.v("User token expired. Re authenticate.");

        // The token is cleared and saved before the broadcast, so anything that reacts to it
        // already sees the user as signed out.
        user.setAuthenticationToken(null);
        AssetHelper.saveUser(context, user);

        Intent logoutIntent = new Intent(SYNC_AUTHENTICATE);
        logoutIntent.putExtra(SplashActivity.ARGS_USER_ACTION, SplashActivity.USER_ACTION_AUTHENTICATE);
        LocalBroadcastManager.getInstance(context).sendBroadcast(logoutIntent);
    }

    /**
     * Checks if content sync is in progress and cancels it.
     */
    public static void cancelSync(@NonNull Account account) {
        Debug.v();

        boolean syncPending = ContentResolver.isSyncPending(account, DatabaseContract.AUTHORITY);
        if (syncPending) {
            Debug.v("Previous sync is pending.");
        }

        boolean syncActive = ContentResolver.isSyncActive(account, DatabaseContract.AUTHORITY);
        if (syncActive) {
            Debug.v("Previous sync is active. ");
        }

        if (syncPending || syncActive) {
            Debug.v("Canceling previous sync.");
            ContentResolver.cancelSync(account, DatabaseContract.AUTHORITY);
        }
    }

    /**
     * Collects image urls from loaded images and from the provided flashcard's question.
     * @param context App context.
     * @param flashcardAsset Flashcard asset to collect image urls for.
     * @return Set of image urls, never null.
     */
    public static HashSet<String> checkAttachedImages(@NonNull Context context, @NonNull FlashcardAsset flashcardAsset) {
        Debug.v();

        HashSet<String> imageUrlsToDownload = new HashSet<>();

        // Add loaded images to the set first.
        ArrayList<ImageAsset> imageAssets = AssetHelper.loadImages(context.getContentResolver(), flashcardAsset.getId());
        for (ImageAsset imageAsset : imageAssets) {
            String url = imageAsset.getUrl();
            if (!TextUtils.isEmpty(url)) {
                imageUrlsToDownload.add(url);
            }
        }

        // Add urls in the question to the set.
        Document document = Utils.createJsoupDocument(flashcardAsset.getQuestion());
        Elements elements = document.getElementsByTag("img");
        for (Element element : elements) {
            String url = element.attr("src");
            if (!TextUtils.isEmpty(url)) {
                imageUrlsToDownload.add(url);
            }
        }

        return imageUrlsToDownload;
    }

    @WorkerThread
    public static boolean checkForForcedResetContent(@NonNull Context context,
                                                     @Nullable UserAsset user,
                                                     long previousLastForcedMobileDataResetAt,
                                                     long updatedLastForcedMobileDataResetAt) {
        Debug.v();

        // A forced reset only applies if it was issued after this install and after the previous reset.
        long appInstallTime = Utils.getAppInstallTime(context);
        // Both conditions are needed. A reset older than the install, or one that was already
        // applied, must not wipe content again.
        boolean forcedResetContent = updatedLastForcedMobileDataResetAt > appInstallTime
                && updatedLastForcedMobileDataResetAt > previousLastForcedMobileDataResetAt;
        Debug.v("forcedResetContent: %b, appInstallTime: %s, previousForceResetTime: %s, newForceResetTime: %s",
                forcedResetContent, appInstallTime, previousLastForcedMobileDataResetAt, updatedLastForcedMobileDataResetAt);

        if (forcedResetContent) {
            // Sends a broadcast to inform that content reset has to happen.
            sendUpgradeBroadcast(context, SYNC_FORCED_CONTENT_UPDATE, true);

            // Without an authentication token, neither the save nor the upload can run, and any
            // unsynced user states are lost with the deleted content.
            if (user != null && user.getAuthenticationToken() != null) {
                // Save user data so it can be restored after the reset.
                UserUtils.saveUserDataForAppReset(context, user);

                // Upload user data before the local content is removed.
                uploadStatesNetworkRequest(context, user);
            }

            // Remove all content rows.
            Debug.v("Resetting all content");
            // Deleting at the base URI removes every row the provider serves under that root, not
            // only content tables.
            context.getContentResolver().delete(DatabaseContract.BASE_CONTENT_URI, null, null);
        }

        return forcedResetContent;
    }

    @WorkerThread
    public static void checkForForcedResetContentDataRestore(@NonNull Context context) {
        Debug.v();

        // Restore user data saved before the forced content reset.
        UserUtils.restoreUserForAppReset(context);
    }

    /**
     * Checks the provided data from network response. An unauthorized status for the active user
     * triggers re-authentication.
     * @param context App context.
     * @param data Data from network request.
     * @param user User to be checked against the active user.
     * @return True if data is valid, false otherwise.
     */
    public static boolean continueWithSync(@NonNull Context context, @NonNull AssetData data, @NonNull UserAsset user) {
        Debug.v(data.successful);

        // A 401 always stops the sync. Re-authentication, which clears the token and broadcasts,
        // happens only if this user is the active one, so background syncs for other users don't
        // log out the current one.
        if (!data.successful && data.status == 401) {
            int activeUserId = UserHelper.getActiveUser(context);
            if (activeUserId > 0 && activeUserId == user.getId()) {
                // User is not authenticated, prompt for manual authentication.
                authenticate(context, user);
            }
            return false;
        }

        return data.successful;
    }

    public static void convertFlashcardStateImagesBase64(@NonNull Context context, @NonNull ArrayList<FlashcardState> flashcardStates) {
        Debug.v();

        // If external storage can't be read, drawings are left unencoded and the states are
        // uploaded without them.
        if (Utils.canReadFromExternalStorage()) {
            for (FlashcardState flashcardState : flashcardStates) {
                if (flashcardState.hasImageToUpload()) {
                    String filepath = Utils.getImagePathIfExists(context, flashcardState.getLocalImageUrl(), false);
                    if (filepath != null) {
                        Debug.v("Uploading flashcard drawing");
                        FileInputStream fileInputStream = null;
                        try {
                            fileInputStream = new FileInputStream(new File(filepath));
                            byte[] blobData = ByteStreams.toByteArray(fileInputStream);
                            // Encoding is best effort: a read error leaves scratchPadImage
                            // unchanged, and the state is uploaded anyway.
                            flashcardState.setScratchPadImage("data:image/png;base64," + Base64.encodeToString(blobData, Base64.DEFAULT));
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            if (fileInputStream != null) {
                                try {
                                    fileInputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes user state rows from multiple tables.
     * @param user User id to delete states for. Can be null.
     * @param logoutTimestamp If greater than 0, only states created at or before this timestamp
     *                        are deleted.
     */
    public static void deleteStates(@NonNull Context context, String user, long logoutTimestamp) {
        Debug.v(user);

        final ContentResolver contentResolver = context.getContentResolver();

        HashMap<Uri, String> selectionsByUri = new HashMap<>();
        selectionsByUri.put(DatabaseContract.FlashcardStates.CONTENT_URI_RESET, "mobile_created_at<=?");
        selectionsByUri.put(DatabaseContract.CategoryStates.CONTENT_URI_RESET, "mobile_created_at<=?");
        selectionsByUri.put(DatabaseContract.UserStates.CONTENT_URI_RESET, "mobile_created_at<=?");
        selectionsByUri.put(DatabaseContract.Bookmarks.CONTENT_URI_RESET, "mobile_created_at<=?");
        selectionsByUri.put(DatabaseContract.Notes.CONTENT_URI_RESET, "created_at<=?");
        selectionsByUri.put(DatabaseContract.TopicStates.CONTENT_URI_RESET, "mobile_created_at<=?");
        selectionsByUri.put(DatabaseContract.AssetAssociationStates.CONTENT_URI_RESET, "timestamp<=?");
        selectionsByUri.put(DatabaseContract.AttachmentStates.CONTENT_URI_RESET, "mobile_created_at<=?");

        // On the main thread the deletes run on a one-off single-thread executor, so this method
        // returns before the rows are gone. Callers on a worker thread get a synchronous delete.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Debug.v("Running on main thread, will create async handler.");

            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> {
                // Images are removed first because the query that finds them reads the flashcard
                // state rows that are deleted below.
                removeLocalFlashcardStateImages(context, user, logoutTimestamp);

                String selection = null;
                String[] selectionArgs = null;

                for (Map.Entry<Uri, String> entry : selectionsByUri.entrySet()) {
                    // Don't delete data beyond the provided reset timestamp.
                    if (logoutTimestamp > 0) {
                        selection = entry.getValue();
                        selectionArgs = new String[] {String.valueOf(logoutTimestamp)};
                    }

                    contentResolver.delete(
                            DatabaseContractHelper.addOverrideUserId(entry.getKey(), user),
                            selection,
                            selectionArgs);
                }

                // Shutting down from inside the task lets the executor's thread finish once this
                // one task is done.
                executor.shutdown();
            });
        } else {
            Debug.v("Non ui thread.");

            // Local images are removed before their state rows are deleted.
            removeLocalFlashcardStateImages(context, user, logoutTimestamp);

            String selection = null;
            String[] selectionArgs = null;

            for (Map.Entry<Uri, String> entry : selectionsByUri.entrySet()) {
                // Don't delete data beyond the provided reset timestamp.
                if (logoutTimestamp > 0) {
                    selection = entry.getValue();
                    selectionArgs = new String[] {String.valueOf(logoutTimestamp)};
                }

                contentResolver.delete(
                        DatabaseContractHelper.addOverrideUserId(entry.getKey(), user),
                        selection,
                        selectionArgs);
            }
        }
    }

    public static void downloadCertificationFlashcardContent(@NonNull Context context, @NonNull ArrayList<FlashcardAsset> certificationFlashcardAssets, @NonNull HashSet<String> imageUrlsToDownload, @NonNull Callback callback) {
        Debug.v();

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            boolean success = downloadCertificationFlashcardContentFromApi(context, certificationFlashcardAssets, imageUrlsToDownload);
            callback.onCompleted(success);
            executor.shutdown();
        });
    }

    @WorkerThread
    public static boolean downloadCertificationFlashcardContentFromApi(@NonNull Context context, @NonNull ArrayList<FlashcardAsset> certificationFlashcardAssets, @NonNull HashSet<String> imageUrlsToDownload) {
        Debug.v();

        boolean success = true;

        // Start with the provided image urls and add any found below.
        HashSet<String> downloadImageUrls = new HashSet<>();
        downloadImageUrls.addAll(imageUrlsToDownload);

        // Firstly, let's download questions and their answers.
        if (certificationFlashcardAssets.size() > 0) {
            UserAsset userAsset = AssetHelper.loadUser(context, UserHelper.getActiveUser(context));
            Debug.v("userAsset: %s", userAsset);

            for (FlashcardAsset flashcardAsset : certificationFlashcardAssets) {
                Debug.v("Downloading single flashcard with answers: %s", flashcardAsset);

                Response response = new NetworkClient.Builder(context)
                        .setMethod(NetworkClient.Method.GET)
                        .setUrl("https://sync-service.example/api/v3/" + AnswerAsset.class.getAnnotation(Api.class).path() + "?flashcard_id=" + flashcardAsset.getId())
                        .setUserAsset(userAsset)
                        .buildAndRunSynchronously();
                Debug.v("response: %s", response);

                if (response.successful) {
                    ResponseData<AnswerAsset> responseData = AssetFactory.createAssetsFromResponse(AnswerAsset.class, response.content);
                    ArrayList<ContentProviderOperation> answerOperation = new ArrayList<>();

                    for (AnswerAsset answerAsset : responseData.assets) {
                        Debug.v("processing answer: %s", answerAsset);

                        if (!answerAsset.isDeleted()) {
                            answerOperation.addAll(answerAsset.createInsertDatabaseOperations());
                        }
                    }

                    try {
                        Debug.v("inserting answer data");
                        context.getContentResolver().applyBatch(DatabaseContract.AUTHORITY, answerOperation);
                    } catch (Exception e) {
                        Debug.v("error saving answers: %s", e);
                        success = false;
                        // The first failed request or batch stops the whole loop. Images collected
                        // so far are still downloaded, but the result stays false.
                        break;
                    }
                } else {
                    success = false;
                    break;
                }

                Debug.v("downloading flashcard");

                Response flashcardResponse = new NetworkClient.Builder(context)
                        .setMethod(NetworkClient.Method.GET)
                        .setUrl("https://sync-service.example/api/v3/" + FlashcardAsset.class.getAnnotation(Api.class).path() + "/" + flashcardAsset.getId())
                        .setUserAsset(userAsset)
                        .buildAndRunSynchronously();
                Debug.v("response: %s", flashcardResponse);

                if (flashcardResponse.successful) {
                    ResponseData<FlashcardAsset> flashcardResponseData = AssetFactory.createAssetsFromResponse(FlashcardAsset.class, flashcardResponse.content);
                    for (FlashcardAsset downloadedFlashcardAsset : flashcardResponseData.assets) {
                        Debug.v("processing flashcard: %s", downloadedFlashcardAsset);

                        ArrayList<ContentProviderOperation> flashcardOperation = new ArrayList<>();

                        ProductAssociation productAssociation = new ProductAssociation();
                        productAssociation.setAssetId(downloadedFlashcardAsset.getId());
                        productAssociation.setAssetType(DatabaseContract.ProductAssociations.ASSET_TYPE_FLASHCARD);
                        productAssociation.setCategoryId(flashcardAsset.getCategoryId());
                        productAssociation.setVisibility(true);

                        flashcardOperation.addAll(downloadedFlashcardAsset.createInsertDatabaseOperations());
                        flashcardOperation.addAll(productAssociation.createInsertDatabaseOperations());

                        try {
                            Debug.v("inserting flashcard data");
                            context.getContentResolver().applyBatch(DatabaseContract.AUTHORITY, flashcardOperation);
                        } catch (Exception e) {
                            Debug.v("error saving flashcards: %s", e);
                            success = false;
                            break;
                        }

                        // Now let's parse attached pictures.
                        Debug.v("parsing new images");
                        // Images are collected from the downloaded question.
                        HashSet<String> updatedImageUrlsToDownload = checkAttachedImages(context, downloadedFlashcardAsset);
                        downloadImageUrls.addAll(updatedImageUrlsToDownload);
                    }
                } else {
                    success = false;
                    break;
                }
            }
        }

        // Secondly, make sure all collected images are downloaded to local storage.
        for (String imageUrl : downloadImageUrls) {
            // The first image that fails to download stops the check, and the remaining images are
            // not verified.
            if (!Utils.verifyImageDownloaded(context, imageUrl, true)) {
                success = false;
                break;
            }
        }

        Debug.v("success: %b", success);
        return success;
    }

    /**
     * Downloads content from server in chunks, doing multiple calls to the APIs if necessary.
     * @param context App context.
     * @param user User. For images, falls back to the active user if null.
     * @param tClass Class type to download data for.
     * @param updatedAt Timestamp to download data that have been updated since, if appropriate.
     * @return AssetData holder with new content, if available.
     */
    @WorkerThread
    public static <T extends Asset> AssetData<T> downloadContentFromApi(@NonNull Context context,
                                                                        @Nullable UserAsset user,
                                                                        @NonNull Class<T> tClass,
                                                                        long updatedAt) {
        Debug.v("tClass: %s", tClass);

        AssetData<T> assetData = new AssetData<>();

        // If a request fails, the passed in timestamp is kept so sync history isn't advanced.
        assetData.lastUpdatedAt = updatedAt;

        try {
            Api api = tClass.getAnnotation(Api.class);
            String path = api.path();
            String params = api.params();
            int requestOffset = 0;
            int totalItems;
            int totalPerPage = 0;
            final int limit = api.limit();

            Debug.v("path: %s, params: %s, limit: %d", path, params, limit);

            UserAsset firstUser = user;

            // Images fall back to the active user.
            if (tClass.equals(ImageAsset.class)) {
                Debug.v("downloading images");
                if (firstUser == null) {
                    firstUser = AssetHelper.loadUser(context, UserHelper.getActiveUser(context));
                }
            }

            // Themes require theme id.
            else if (tClass.equals(ThemeAsset.class)) {
                Debug.v("downloading themes");
                AppAsset appAsset = AssetHelper.loadAppAsset(context.getContentResolver(), AppAsset.ID);
                if (appAsset != null && appAsset.getThemeId() > 0) {
                    // The theme endpoint is addressed by the app's theme id. Without a positive
                    // id, the exception skips the download entirely.
                    path = path + "/" + appAsset.getThemeId();
                } else {
                    throw new Exception("Not a valid theme id, skipping.");
                }
            }

            // Optional model mapping stored as a product var for this path.
            String modelMapping = context.getString(R.string.model_mapping_x, path);
            JsonElement modelMappingJsonElement = null;
            String modelMappingValue = AssetHelper.loadProductVar(context, modelMapping, null);

            if (modelMappingValue != null) {
                modelMappingJsonElement = JsonParser.parseString(modelMappingValue);
            }

            do {
                // Let's use a Uri builder to make it easier to transform query parameters.
                Uri.Builder builder = Uri.parse("https://sync-service.example/api/v3").buildUpon().appendEncodedPath(path);

                // Extra query parameters defined on the asset's Api annotation.
                if (!TextUtils.isEmpty(params)) {
                    String[] paramPairs = params.split("&");
                    for (String paramPair : paramPairs) {
                        String[] parts = paramPair.split("=");
                        // Each pair must have the form key=value. A pair without "=" throws
                        // ArrayIndexOutOfBoundsException, which is caught below and aborts the
                        // whole download.
                        builder.appendQueryParameter(parts[0], parts[1]);
                    }
                }

                if (limit > 0) {
                    // This is the maximum items we wish to download in the request.
                    builder.appendQueryParameter("limit", String.valueOf(limit));
                }

                if (requestOffset > 0) {
                    // Skip the records already downloaded.
                    builder.appendQueryParameter("offset", String.valueOf(requestOffset));
                }

                String url = builder.build().toString();
                Debug.v("url: %s", url);

                Response response = downloadFromApi(context, firstUser, url, updatedAt);
                if (response.successful) {
                    ResponseData<T> responseData = AssetFactory.createAssetsFromResponse(tClass, response.content, modelMappingJsonElement);
                    totalItems = responseData.totalRecords;
                    totalPerPage = responseData.assets.size();
                    Debug.v("Total items: %d, assets: %d, path: %s.", totalItems, totalPerPage, path);

                    assetData.assets.addAll(responseData.assets);

                    // Only the first successful page sets lastUpdatedAt from the response time, so
                    // later pages don't move it forward. This comparison also matches when
                    // response.time equals updatedAt, and in that case a later page can overwrite
                    // it.
                    if (assetData.lastUpdatedAt == updatedAt) {
                        assetData.lastUpdatedAt = response.time;
                    }

                    // The offset moves forward by the number of assets this page actually
                    // returned, not by limit, so a short page still leaves the right offset for
                    // the next request.
                    requestOffset += totalPerPage;
                } else {
                    // A failed page keeps the original timestamp, so this type is downloaded again
                    // from the same point next time. Assets from earlier pages are still returned,
                    // but successful is false.
                    assetData.lastUpdatedAt = updatedAt;
                    totalItems = 0;
                }
                assetData.status = response.status;
                assetData.successful = response.successful;

                Debug.v("Total assets: %d", assetData.assets.size());
            } while (totalItems > 0 && totalPerPage > 0 && (totalItems > requestOffset));
        } catch (Exception e) {
            Debug.v(e);
        }

        return assetData;
    }

    @NonNull
    @WorkerThread
    public static Response downloadFromApi(@NonNull Context context,
                                           @Nullable UserAsset user,
                                           @NonNull String url,
                                           long lastUpdatedAt) {
        Debug.v("url: %s, lastUpdateAd: %s, user: %s, ", url, lastUpdatedAt, user);

        Response response = new NetworkClient.Builder(context)
                .setUrl(url)
                .setUserAsset(user)
                .setLastUpdatedAt(lastUpdatedAt)
                .buildAndRunSynchronously();

        if (!response.successful) {
            Debug.w(context.getString(R.string.api_could_not_authenticate_user, response.content, response.status));
        }

        Debug.v(response);
        return response;
    }

    @WorkerThread
    public static <T extends Asset> void downloadStates(@NonNull Context context, @NonNull UserAsset user) {
        Debug.v();

        // Order in which state types are downloaded.
        final ArrayList<Class<? extends Asset>> stateClasses = new ArrayList<>();
        stateClasses.add(UserQuizAsset.class);
        stateClasses.add(UserAsset.class);
        stateClasses.add(PurchaseReceiptAsset.class);
        stateClasses.add(FlashcardState.class);
        stateClasses.add(CategoryState.class);
        stateClasses.add(UserCertificationAsset.class);
        stateClasses.add(BookmarkState.class);
        stateClasses.add(HighlightState.class);
        stateClasses.add(NoteState.class);
        stateClasses.add(TopicState.class);
        stateClasses.add(AssetAssociationState.class);
        stateClasses.add(AttachmentState.class);
        stateClasses.add(UserStats.class);
        stateClasses.add(UserProfileState.class);

        for (Class<? extends Asset> cls : stateClasses) {
            // States are processed in list order. The user comes early because processing it can
            // trigger a reset that deletes the states downloaded after it. The first failure or
            // 401 stops the rest.
            AssetData assetData = downloadStates(context, user, cls);
            if (!continueWithSync(context, assetData, user)) {
                break;
            }
        }
    }

    /**
     * If enable is set to true, sets up periodic automatic sync requests, otherwise removes them.
     * @param enable Whether sync should run or not.
     * @param interval How often to repeat sync sessions automatically if enabled, in seconds.
     */
    private static void enablePeriodicSync(boolean enable, long interval) {
        Debug.v("enable: %b", enable);

        Account account = SyncUtils.getContentAccount();

        if (enable) {
            ContentResolver.addPeriodicSync(account, DatabaseContract.AUTHORITY, Bundle.EMPTY, interval);
        } else {
            ContentResolver.removePeriodicSync(account, DatabaseContract.AUTHORITY, Bundle.EMPTY);
        }

        ContentResolver.setSyncAutomatically(account, DatabaseContract.AUTHORITY, enable);
    }

    public static Account getContentAccount() {
        return new Account("Content Updater", "com.qualadex.continencecare.sync.content");
    }

    /**
     * Loads the last updated at sync column timestamp. It is used for future GET sync requests.
     * @param user User
     * @param assetClass Asset class
     * @return Last updated at timestamp.
     */
    public static long getLastUpdateAtForUserStates(@NonNull Context context, @NonNull UserAsset user, @NonNull Class<?> assetClass) {
        Debug.v("user: %s, class: %s", user, assetClass);

        long lastUpdateAt = 0;
        Api api = assetClass.getAnnotation(Api.class);

        if (api != null) {
            Uri uri = DatabaseContract.SyncUserHistory.buildSyncUserHistoryAssetUri(api.path());

            uri = DatabaseContractHelper.addOverrideUserId(uri, String.valueOf(user.getId()));

            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // With no history row, the timestamp stays 0, so the first download fetches
                    // everything.
                    lastUpdateAt = cursor.getLong(cursor.getColumnIndex("updated_at"));
                }
                cursor.close();
            }

            Debug.v("lastUpdateAt: %s", lastUpdateAt);
        }

        return lastUpdateAt;
    }

    /**
     * Checks if a sync was manually requested or expedited.
     * @param extras Extras containing force-sync parameters.
     * @return True if sync is forced or expedited, false otherwise.
     */
    private static boolean isForcedOrExpedited(@Nullable Bundle extras) {
        boolean forced = false;
        boolean expedited = false;

        if (extras != null) {
            forced = extras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL);
            expedited = extras.getBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED);
        }

        Debug.v("force: %b, expedited: %b", forced, expedited);
        return forced || expedited;
    }

    /**
     * Checks if a sync request is either pending or active.
     * @return True if there is a sync request in progress, false otherwise.
     */
    public static boolean isSyncRunning() {
        Debug.v();

        Account account = getContentAccount();

        boolean active = ContentResolver.isSyncActive(account, DatabaseContract.AUTHORITY);
        boolean pending = ContentResolver.isSyncPending(account, DatabaseContract.AUTHORITY);
        boolean syncRunning = active || pending;
        Debug.v("running: %b, active: %b, pending: %b", syncRunning, active, pending);

        return syncRunning;
    }

    private static <T extends Asset> void processPurchaseReceiptAssetState(@NonNull Context context, @NonNull AssetData<T> responseData) {
        for (T asset : responseData.assets) {
            PurchaseReceiptAsset receiptAsset = (PurchaseReceiptAsset) asset;
            Debug.v("Purchase receipt: %s", receiptAsset);

            // Purchase receipt might be deleted remotely.
            if (receiptAsset.isDeleted()) {
                int rowsDeleted = context.getContentResolver().delete(
                        DatabaseContract.PurchaseReceipts.CONTENT_URI,
                        "platform_receipt=?",
                        new String[] {receiptAsset.getPlatformReceipt()});
                Debug.v("Rows deleted: %d", rowsDeleted);
            } else {
                setupSyncedState(receiptAsset);
                AssetHelper.saveState(context, receiptAsset);
            }
        }
    }

    /**
     * Saves states to the local database. These states do not require special action.
     * @param context App context.
     * @param assetData Downloaded states.
     * @param <T> Represents the type of the state.
     */
    private static <T extends Asset> void processState(@NonNull Context context, @NonNull AssetData<T> assetData) {
        Debug.v("Downloaded states: %d", assetData.assets.size());

        for (T asset : assetData.assets) {
            BaseState baseState = (BaseState) asset;
            // Mark rows as synced, so that they won't be uploaded again.
            setupSyncedState(baseState);
            AssetHelper.saveState(context, baseState);
        }
    }

    private static <T extends Asset> void processUserAssetState(@NonNull Context context, @NonNull AssetData<T> assetData, @NonNull UserAsset currentUserAsset) {
        if (assetData.assets.size() > 0) {
            // Check when states were last reset
            long currentReset = currentUserAsset.getLastResetAt(); // Local reset at

            // Only the first returned user is used.
            UserAsset updatedUserAsset = (UserAsset) assetData.assets.get(0);
            Debug.v("Downloaded user state: %s", updatedUserAsset);

            // Keep the longer streak from the server.
            int currentLongestStreak = AssetHelper.getLongestStreak(context, updatedUserAsset);
            // Only a server streak larger than the local one is written, so the longest streak
            // never goes down on this path.
            if (updatedUserAsset.getLongestStreak() > currentLongestStreak) {
                ContentValues userStateValues = new ContentValues();
                userStateValues.put("synced", 1);
                userStateValues.put("longest_streak", updatedUserAsset.getLongestStreak());

                Uri userStatesUri = DatabaseContractHelper.addOverrideUserId(DatabaseContract.UserStates.CONTENT_URI, String.valueOf(updatedUserAsset.getId()));
                context.getContentResolver().insert(userStatesUri, userStateValues);
            }

            long updatedReset = updatedUserAsset.getLastResetAt(); // Remote reset at
            Debug.v("currentLastResetAt: %d", currentReset);
            Debug.v("updatedLastResetAt: %d", updatedReset);
            // Reset timestamps are in seconds, states are compared in milliseconds.
            if (updatedReset > currentReset) {
                // A reset has been issued. Remove device states.
                Debug.v("Resetting user data.");
                // Only states created at or before the remote reset time are removed, so states
                // recorded after the reset stay on the device.
                deleteStates(context, String.valueOf(updatedUserAsset.getId()), updatedReset * 1000);
            }

            // Keep the Facebook authentication token from the current user.
            updatedUserAsset.setFacebookAuthenticationToken(currentUserAsset.getFacebookAuthenticationToken());

            AssetHelper.saveUser(context, updatedUserAsset);

            // This check runs after the new user has been saved. The previous reset time comes
            // from currentUserAsset, which was loaded before this download, so a reset is applied
            // only once.
            boolean forcedResetContent = checkForForcedResetContent(context, updatedUserAsset, currentUserAsset.getLastForcedMobileDataResetAt(), updatedUserAsset.getLastForcedMobileDataResetAt());
            Debug.v("forcedResetContent: %b", forcedResetContent);
            // The order matters: content is fetched again first, then the saved user data is
            // restored, then the states are downloaded, and only after that is the pending-reset
            // flag cleared. If the flag were cleared earlier, the content would be treated as
            // usable while it is still incomplete.
            if (forcedResetContent) {
                // Cancel the current sync to avoid duplicated requests.
                cancelSync(getContentAccount());

                // Download new app content from the server.
                SyncContentAdapter.syncAppAsset(context);
                ArrayList<SyncHistoryItem> syncHistoryItems = AssetHelper.loadSyncHistoryItems(context.getContentResolver(), SyncContentAdapter.sAssets);
                for (SyncHistoryItem syncHistoryItem : syncHistoryItems) {
                    SyncContentAdapter.syncContent(context, syncHistoryItem);
                }

                // Restore previous user data.
                checkForForcedResetContentDataRestore(context);

                // Sync user's states.
                downloadStates(context, updatedUserAsset);

                // Sends a broadcast to end content reset and allow content to be used.
                sendUpgradeBroadcast(context, SyncUtils.SYNC_FORCED_CONTENT_UPDATE, false);

                UserUtils.resetActivity(context);
            }
        }
    }

    @VisibleForTesting
    public static <T extends Asset> void processUserCertificationAssetState(@NonNull Context context, @NonNull AssetData<T> assetData, @NonNull UserAsset updatedUserAsset) {
        Debug.v();

        for (T asset : assetData.assets) {
            UserCertificationAsset userCertificationAsset = (UserCertificationAsset) asset;

            removeOldStates(context, updatedUserAsset, userCertificationAsset);

            try {
                context.getContentResolver().applyBatch(DatabaseContract.AUTHORITY, userCertificationAsset.createInsertDatabaseOperations());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static <T extends Asset> void processUserProfileState(@NonNull Context context, @NonNull AssetData<T> assetData, @NonNull UserAsset user) {
        Debug.v();

        if (assetData.assets.size() > 0) {
            // Only the first returned user profile is used.
            UserProfileState userProfileState = (UserProfileState) assetData.assets.get(0);
            Debug.v("Downloaded user profile states counts: %d", userProfileState.user_profile != null ? userProfileState.user_profile.size() : 0);

            if (userProfileState.user_profile != null) {
                Uri uri = DatabaseContractHelper.addOverrideUserId(DatabaseContract.UserProfileStateEntries.CONTENT_URI, String.valueOf(user.getId()));
                // Existing profile entries for the user are cleared first, so keys missing from
                // the server copy disappear locally. A null profile map leaves the local entries
                // unchanged.
                context.getContentResolver().delete(uri, null, null);

                for (Map.Entry<String, String> profileEntry : userProfileState.user_profile.entrySet()) {
                    UserProfileStateEntry userProfileStateEntry = new UserProfileStateEntry();
                    userProfileStateEntry.setKey(profileEntry.getKey());
                    userProfileStateEntry.setValue(profileEntry.getValue());
                    userProfileStateEntry.setSynced(true);
                    AssetHelper.saveState(context, user, userProfileStateEntry);
                }
            }
        }
    }

    private static <T extends Asset> void processUserQuizAssetState(@NonNull Context context, @NonNull AssetData<T> assetData) {
        // Local user quizzes are matched with downloaded ones by quiz id.
        ArrayList<Integer> downloadedQuizIds = new ArrayList<>();
        for (T asset : assetData.assets) {
            UserQuizAsset userQuizAsset = (UserQuizAsset) asset;
            downloadedQuizIds.add(userQuizAsset.getQuizId());
        }

        ArrayList<UserQuizAsset> userQuizAssets = AssetHelper.loadUserQuizzesWithStates(context, false);
        ArrayList<Integer> localUserQuizIds = new ArrayList<>();
        for (UserQuizAsset userQuizAsset : userQuizAssets) {
            localUserQuizIds.add(userQuizAsset.getQuizId());
        }

        // Local quizzes whose quiz id is not in the download are deleted. An empty download
        // therefore deletes every quiz that loadUserQuizzesWithStates returned.
        for (UserQuizAsset userQuizAsset : userQuizAssets) {
            // If local quiz id does not exist on downloaded data, then delete it.
            if (!downloadedQuizIds.contains(userQuizAsset.getQuizId())) {
                context
                        .getContentResolver()
                        .delete(
                                DatabaseContract.UserQuiz.buildUserQuizUri(String.valueOf(userQuizAsset.getId())),
                                null,
                                null);
            }
        }

        // Save downloaded user quizzes that are missing locally.
        for (T asset : assetData.assets) {
            UserQuizAsset userQuizAsset = (UserQuizAsset) asset;
            // Downloaded quizzes get a newly generated local id before they are saved. Quizzes
            // that already exist locally, matched by quiz id, are not overwritten.
            if (!localUserQuizIds.contains(userQuizAsset.getQuizId())) {
                int localUserQuizId = UserHelper.createUserQuizId(context);
                userQuizAsset.setId(localUserQuizId);
                userQuizAsset.setSynced(true);
                AssetHelper.saveState(context, userQuizAsset);
            }
        }
    }

    private static <T extends Asset> void processUserStatsState(@NonNull Context context, @NonNull AssetData<T> assetData) {
        if (assetData.assets.size() > 0) {
            // Only the first returned user stats object is used.
            UserStats userStats = (UserStats) assetData.assets.get(0);
            Debug.v("Downloaded questions answered counts: %d", userStats.questionsAnsweredCountStates != null ? userStats.questionsAnsweredCountStates.size() : 0);

            // Each answered-count state is saved on its own, without the synced flag being set.
            if (userStats.questionsAnsweredCountStates != null && userStats.questionsAnsweredCountStates.size() > 0) {
                for (QuestionsAnsweredCountState questionsAnsweredCountState : userStats.questionsAnsweredCountStates) {
                    AssetHelper.saveState(context, questionsAnsweredCountState);
                }
            }
        }
    }

    @NonNull
    @WorkerThread
    private static Response pushDeleteToApi(@NonNull Context context, @NonNull UserAsset user, @NonNull String pathV3) {
        Debug.v();
        return new NetworkClient.Builder(context)
                .setUrl("https://sync-service.example/api/v3/" + pathV3)
                .setMethod(NetworkClient.Method.DELETE)
                .setUserAsset(user)
                .buildAndRunSynchronously();
    }

    /**
     * Serializes the state holder and sends it to the API with the given method.
     * @param context App context.
     * @param user User.
     * @param stateHolder State holder containing states.
     * @param method Network method.
     * @param pathV3 Path for the specific API.
     * @return Response of the network request.
     */
    @NonNull
    @WorkerThread
    private static Response pushStatesToApi(@NonNull Context context,
                                            @NonNull UserAsset user,
                                            @NonNull StatesHolder stateHolder,
                                            @NonNull NetworkClient.Method method,
                                            @NonNull String pathV3) {
        Gson gson = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .addSerializationExclusionStrategy(new SerializationExclusionStrategy())
                .create();
        String jsonString = gson.toJson(stateHolder);
        return pushStatesToApi(context, user, jsonString, method, pathV3);
    }

    /**
     * Deletes local image files of flashcard states that are about to be reset.
     * @param userId User id, can be null.
     * @param reset Reset timestamp.
     */
    private static void removeLocalFlashcardStateImages(@NonNull Context context, @Nullable String userId, long reset) {
        Debug.v();

        ArrayList<FlashcardState> flashcardStates = AssetHelper.loadFlashcardStatesWithLocalImagesToReset(context.getContentResolver(), userId, reset);

        for (FlashcardState flashcardState : flashcardStates) {
            Utils.deleteFile(Utils.getImagePathIfExists(context, flashcardState.getLocalImageUrl(), false));
        }
    }

    @VisibleForTesting
    public static void removeOldStates(@NonNull Context context, @NonNull UserAsset user, @NonNull UserCertificationAsset userCertificationAsset) {
        Debug.v();

        ArrayList<CertificationFlashcardAsset> questionsDelivered = userCertificationAsset.getQuestionsDelivered();
        if (questionsDelivered == null) {
            // Without delivered questions or a local certification, there is nothing to compare
            // against, so nothing is removed.
            return;
        }

        CertificationAsset certificationAsset = AssetHelper.loadCertification(context.getContentResolver(), userCertificationAsset.getCertificationId());
        Debug.v("certificationAsset: %s", certificationAsset);

        if (certificationAsset == null) {
            return;
        }

        for (CertificationFlashcardAsset certificationFlashcardAsset : questionsDelivered) {
            Debug.v("certificationFlashcardAsset: %s", certificationFlashcardAsset);

            CertificationFlashcardAsset currentCertificationFlashcardAsset = AssetHelper.loadCertificationFlashcard(context, user, userCertificationAsset.getId(), certificationFlashcardAsset.getId());
            Debug.v("currentCertificationFlashcardAsset: %s", currentCertificationFlashcardAsset);

            // Only questions not yet stored locally are checked for outdated states.
            if (currentCertificationFlashcardAsset == null) {
                BaseState flashcardState = AssetHelper.loadFlashcardState(context, user, certificationFlashcardAsset.getId(), certificationAsset.getCategoryId());
                Debug.v("flashcardSate: %s", flashcardState);

                long stateMobileCreatedAt = flashcardState.getMobileCreatedAt();
                Debug.v("stateMobileCreatedAt: %s", stateMobileCreatedAt);

                // A created-at value of 0 means there is no stored state time, so nothing is
                // compared or deleted.
                if (stateMobileCreatedAt != 0) {
                    String deliveryDate = certificationFlashcardAsset.getDeliveryDate();
                    Debug.v("deliveryDate: %s", deliveryDate);

                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(CertificationFlashcardAsset.DELIVERY_DATE_API_FORMAT, Locale.US);

                    long questionDeliveryDate;
                    try {
                        Date date = simpleDateFormat.parse(deliveryDate);
                        if (date != null) {
                            questionDeliveryDate = date.getTime();
                        } else {
                            questionDeliveryDate = 0;
                        }
                    } catch (Exception e) {
                        questionDeliveryDate = 0;
                    }
                    Debug.v("questionDeliveryDate: %s", questionDeliveryDate);

                    // The state is outdated if it was created more than a day before the question was delivered.
                    if (questionDeliveryDate != 0 && questionDeliveryDate - TimeUnit.DAYS.toMillis(1) > stateMobileCreatedAt) {
                        Debug.v("Removing old state from device");

                        int rowsDeleted = context.getContentResolver().delete(
                                DatabaseContractHelper.addOverrideUserId(DatabaseContract.FlashcardStates.CONTENT_URI, String.valueOf(user.getId())),
                                BaseColumns._ID + "=?",
                                new String[] {String.valueOf(flashcardState.getId())});
                        Debug.v("rowsDeleted: %d", rowsDeleted);
                    }
                }
            }
        }
    }

    @SuppressLint("ApplySharedPref")
    public static void sendUpgradeBroadcast(@NonNull Context context, @NonNull String action, boolean show) {
        Debug.v("sendUpgradeBroadcast: action: %s, showUpgradeDialog: %b", action, show);
        // The flag is also persisted in SharedPreferences.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (show) {
            // commit() writes synchronously, so the flag is on disk before receivers of the
            // broadcast read it.
            preferences.edit().putBoolean(action, true).commit();
        } else {
            preferences.edit().remove(action).commit();
        }

        Intent upgradeIntent = new Intent(action);
        LocalBroadcastManager.getInstance(context).sendBroadcast(upgradeIntent);
    }

    /**
     * Saves the last updated at sync column timestamp. It is used for future GET sync requests.
     * @param user User
     * @param assetClass Asset class
     * @param lastUpdateAt Last updated at timestamp to store.
     */
    @VisibleForTesting
    public static void setLastUpdatedAtForUserStates(@NonNull Context context, @NonNull UserAsset user, @NonNull Class<?> assetClass, long lastUpdateAt) {
        Debug.v("user: %s, class: %s, lastUpdatedAt: %s", user, assetClass, lastUpdateAt);

        Api api = assetClass.getAnnotation(Api.class);

        if (api != null) {
            String assetUri = api.path();
            Uri uri = DatabaseContract.SyncUserHistory.buildSyncUserHistoryAssetUri(assetUri);

            uri = DatabaseContractHelper.addOverrideUserId(uri, String.valueOf(user.getId()));
            uri = DatabaseContractHelper.setUriAsCalledFromSyncAdapter(uri);

            ContentValues values = new ContentValues();
            values.put("user_id", user.getId());
            values.put("asset_uri", assetUri);
            // The value is stored as a string, the same number that getLastUpdateAtForUserStates
            // reads back with getLong.
            values.put("updated_at", String.valueOf(lastUpdateAt));

            context.getContentResolver().insert(uri, values);
        }
    }

    /**
     * Initializes sync account to be used in future content synchronization requests.
     * @param context App context.
     */
    public static void setupSyncAccount(@NonNull Context context) {
        Debug.v();

        try {
            // Create account for syncing content.
            AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
            Account account = getContentAccount();

            // addAccountExplicitly returns false if the account already exists, so the syncable
            // flag is set only when the account is first created.
            if (accountManager.addAccountExplicitly(account, null, null)) {
                // Inform the system that this account is eligible for sync.
                ContentResolver.setIsSyncable(account, DatabaseContract.AUTHORITY, 1);
            }
        } catch (Exception e) {
            Debug.v(e);
            HashMap<String, String> props = new HashMap<>();
            props.put(context.getString(R.string.property_value), String.valueOf(e));
            Analytics.getInstance().trackEvent(R.string.event_sync_account_setup_error, props);
        }
    }

    /**
     * Marks state as synced so we don't confuse this state as updated locally.
     * @param baseState State to be marked.
     */
    private static void setupSyncedState(@NonNull BaseState baseState) {
        baseState.setSynced(true);
    }

    /**
     * Checks if a manual or expedited sync is requested or the period is up.
     * @return True if sync should continue with requests and any other operations.
     */
    public static boolean shouldContinueSyncContent(@Nullable Context context, @Nullable Bundle extras) {
        Debug.v("extras: %s", extras);

        boolean forceOrExpedited = isForcedOrExpedited(extras);

        // If neither flag is set, check if a sync period has passed since the last sync.
        if (!forceOrExpedited && context != null) {
            Debug.v("Regular sync, checking time period settings.");

            SyncHistoryItem syncHistoryItem = AssetHelper.loadSyncHistoryItem(context.getContentResolver(), AppAsset.class);
            Debug.v("last updated time: %d", syncHistoryItem.updated_at);

            // updated_at is the server's time in seconds. A sync runs when more than 24 hours
            // have passed since the last app asset sync.
            if (TimeUnit.SECONDS.toMillis(syncHistoryItem.updated_at + SYNC_FREQUENCY) < System.currentTimeMillis()) {
                forceOrExpedited = true;
            }
        }

        Debug.v(forceOrExpedited);
        return forceOrExpedited;
    }

    /**
     * Requests a forced and expedited content sync, cancelling any sync in progress first.
     */
    public static void syncContent() {
        Debug.v();

        // Cancel the previous sync request to avoid having duplicated syncing operations.
        if (isSyncRunning()) {
            cancelSync(getContentAccount());
        }

        Debug.v("Requesting new sync.");

        Bundle bundle = new Bundle();
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(getContentAccount(), DatabaseContract.AUTHORITY, bundle);
    }

    /**
     * Enables periodic sync for a logged in user, with an interval that grows with the number of
     * days since the last user state sync. Once the next sync would fall beyond
     * {@link #SUSPEND_SYNC_AFTER_INACTIVITY_DAYS} days after the last sync, periodic sync is disabled.
     * Without a user, periodic sync is disabled.
     */
    public static void updateSyncLogic(@NonNull Context context, @Nullable UserAsset userAsset) {
        Debug.v();

        if (userAsset != null) {
            final long now = System.currentTimeMillis();
            // The stored updated_at is multiplied by 1000 here, so it is taken as seconds and
            // converted to milliseconds.
            final long lastUpdateAt = getLastUpdateAtForUserStates(context, userAsset, UserAsset.class) * 1000;
            final long suspendTime = lastUpdateAt + TimeUnit.DAYS.toMillis(SUSPEND_SYNC_AFTER_INACTIVITY_DAYS);
            // Whole days of inactivity, truncated: 36 hours since the last user sync gives 1, and
            // 23 hours gives 0. A lastUpdateAt of 0 (never synced) makes this the days since the
            // epoch, so the suspend check below disables periodic sync.
            final double retroactiveDays = TimeUnit.DAYS.convert(now - lastUpdateAt, TimeUnit.MILLISECONDS);

            // Interval in days: 0.25x^2 + 1.75x + 1, where x is the number of inactive days.
            long newIntervalDays = (long) (retroactiveDays * 1.75 + retroactiveDays * retroactiveDays * 0.25 + 1);

            // The actual interval must be measured in seconds.
            long newInterval = newIntervalDays * TimeUnit.DAYS.toSeconds(1);

            // The next periodic sync must land no later than 30 days after the last sync. For
            // example, 4 inactive days give an interval of 12 days, which lands on day 16 and
            // stays enabled; 8 inactive days give 31 days, which goes past day 30 and disables
            // sync.
            if (now + TimeUnit.DAYS.toMillis(newIntervalDays) <= suspendTime) {
                Debug.v("Enabling periodic sync schedule: %s days", TimeUnit.DAYS.convert(newInterval, TimeUnit.SECONDS));
                enablePeriodicSync(true, newInterval);
            } else {
                Debug.v("App is inactive for too long. Disabling auto sync.");
                enablePeriodicSync(false, 0);
            }
        } else {
            Debug.v("No user logged in or seed build. Disabling auto sync.");
            enablePeriodicSync(false, 0);
        }
    }

    /**
     * Uploads a local state to the API.
     * @param context App context.
     * @param userAsset User
     * @return Response that represents the status of the network request.
     */
    @NonNull
    @WorkerThread
    public static Response uploadAssetAssociationStates(@NonNull Context context, @NonNull UserAsset userAsset) {
        Debug.v();

        Response response = new Response();

        ContentValues syncColumnValues = new ContentValues();
        syncColumnValues.put("synced", 1);

        ArrayList<AssetAssociationState> assetAssociationStates = AssetHelper.loadAssetAssociationStates(context.getContentResolver(), userAsset, true);

        Debug.v("Asset association states to sync: %d, states: %s", assetAssociationStates.size(), assetAssociationStates);
        if (assetAssociationStates.size() > 0) {
            String type = AssetAssociationState.class.getAnnotation(Api.class).path();
            StatesHolder stateHolder = new StatesHolder();
            stateHolder.asset_association_states = assetAssociationStates;
            response = pushStatesToApi(context, userAsset, stateHolder, NetworkClient.Method.POST, type);

            if (response.successful) {
                for (AssetAssociationState assetAssociationState : assetAssociationStates) {
                    int rowsUpdated = context.getContentResolver().update(
                            DatabaseContract.AssetAssociationStates.CONTENT_URI,
                            syncColumnValues,
                            BaseColumns._ID + "=" + assetAssociationState.getId() + " AND timestamp=" + assetAssociationState.getTimestamp(),
                            null);
                    Debug.v("Asset Association States sync column rows updated: %d", rowsUpdated);
                }
            }
        } else {
            // Having nothing to upload counts as success, so the upload chain continues.
            response.successful = true;
        }

        return response;
    }

    /**
     * Uploads a local state to the API.
     * @param context App context.
     * @param userAsset User
     * @return Response that represents the status of the network request.
     */
    @NonNull
    @WorkerThread
    public static Response uploadAttachmentStates(@NonNull Context context, @NonNull UserAsset userAsset) {
        Debug.v();

        Response response = new Response();

        ContentValues syncColumnValues = new ContentValues();
        // elapsed_seconds is reset to 0 along with synced, so the time already sent is not
        // uploaded again.
        syncColumnValues.put("elapsed_seconds", 0);
        syncColumnValues.put("synced", 1);

        ArrayList<AttachmentState> attachmentStates = AssetHelper.loadAttachmentStates(context.getContentResolver(), userAsset, true);

        Debug.v("Attachment states to sync: %d, states: %s", attachmentStates.size(), attachmentStates);
        if (attachmentStates.size() > 0) {
            String type = AttachmentState.class.getAnnotation(Api.class).path();
            StatesHolder stateHolder = new StatesHolder();
            stateHolder.attachment_states = attachmentStates;
            response = pushStatesToApi(context, userAsset, stateHolder, NetworkClient.Method.POST, type);

            if (response.successful) {
                for (AttachmentState attachmentState : attachmentStates) {
                    int rowsUpdated = context.getContentResolver().update(
                            DatabaseContract.AttachmentStates.CONTENT_URI,
                            syncColumnValues,
                            BaseColumns._ID + "=" + attachmentState.getId() + " AND mobile_created_at=" + attachmentState.getMobileCreatedAt(),
                            null);
                    Debug.v("Attachment States sync column rows updated: %d", rowsUpdated);
                }
            }
        } else {
            response.successful = true;
        }

        return response;
    }

    /**
     * Uploads bookmark states to the API.
     * @param context App context.
     * @param userAsset User.
     * @return Response that represents the status of all network requests made.
     */
    @NonNull
    @WorkerThread
    /* package */ static Response uploadBookmarks(@NonNull Context context, @NonNull UserAsset userAsset) {
        Debug.v();

        Response response = new Response();

        // Content values for updating synced column state.
        ContentValues updateSyncedColumnContentValues = new ContentValues();
        updateSyncedColumnContentValues.put("synced", 1);

        ArrayList<BookmarkState> bookmarkStates = AssetHelper.loadBookmarkStates(context.getContentResolver(), userAsset, true);

        Debug.v("Bookmark states to sync: %d, states: %s", bookmarkStates.size(), bookmarkStates);
        if (bookmarkStates.size() > 0) {
            // Bookmarks are sent one by one.
            for (BookmarkState updatedBookmarkState : bookmarkStates) {
                String pathV3 = BookmarkState.class.getAnnotation(Api.class).path();
                StatesHolder statesHolder = new StatesHolder();
                statesHolder.bookmark = updatedBookmarkState;
                NetworkClient.Method method = updatedBookmarkState.isDeleted() ? NetworkClient.Method.DELETE : NetworkClient.Method.POST;
                response = pushStatesToApi(context, userAsset, statesHolder, method, pathV3);

                if (response.successful) {
                    int rowsUpdated = context.getContentResolver().update(
                            DatabaseContract.Bookmarks.CONTENT_URI,
                            updateSyncedColumnContentValues,
                            BaseColumns._ID + "=" + updatedBookmarkState.getId() + " AND mobile_created_at=" + updatedBookmarkState.getMobileCreatedAt(),
                            null);
                    Debug.v("Bookmark States sync column rows updated: %d", rowsUpdated);
                } else {
                    break;
                }
            }
        } else {
            response.successful = true;
        }

        return response;
    }

    /**
     * Uploads category states to the API.
     * @param context App context.
     * @param userAsset User.
     * @return Response that represents the status of the network request.
     */
    @NonNull
    @WorkerThread
    /* package */ static Response uploadCategoryStates(@NonNull Context context, @NonNull UserAsset userAsset) {
        Debug.v();

        Response response = new Response();

        ContentValues syncColumnValues = new ContentValues();
        syncColumnValues.put("synced", 1);

        ArrayList<CategoryState> categoryStates = AssetHelper.loadCategoryStates(context.getContentResolver(), userAsset, true);

        Debug.v("Category states to sync: %d, states: %s", categoryStates.size(), categoryStates);
        if (categoryStates.size() > 0) {
            String type = CategoryState.class.getAnnotation(Api.class).path();
            StatesHolder stateHolder = new StatesHolder();
            stateHolder.category_states = categoryStates;
            response = pushStatesToApi(context, userAsset, stateHolder, NetworkClient.Method.POST, type);

            if (response.successful) {
                for (BaseState categoryState : categoryStates) {
                    int rowsUpdated = context.getContentResolver().update(
                            DatabaseContract.CategoryStates.CONTENT_URI,
                            syncColumnValues,
                            BaseColumns._ID + "=" + categoryState.getId() + " AND mobile_created_at=" + categoryState.getMobileCreatedAt(),
                            null);
                    Debug.v("Category States sync column rows updated: %d", rowsUpdated);
                }
            }
        } else {
            response.successful = true;
        }

        return response;
    }

    /**
     * Uploads flashcard states to the API.
     * @param context App context.
     * @param userAsset User.
     * @return Response that represents the status of the network request.
     */
    @NonNull
    @WorkerThread
    /* package */ static Response uploadFlashcardStates(@NonNull Context context, @NonNull UserAsset userAsset) {
        Debug.v();

        Response response = new Response();

        ContentValues syncColumnValues = new ContentValues();
        syncColumnValues.put("synced", 1);
        // Clearing image_to_upload prevents the drawing from being re-encoded and sent again once
        // it has been accepted.
        syncColumnValues.put("image_to_upload", 0);

        ArrayList<FlashcardState> flashcardStates = AssetHelper.loadFlashcardStates(context.getContentResolver(), userAsset, true, false);

        Debug.v("Flashcard states to sync: %d", flashcardStates.size());
        if (flashcardStates.size() > 0) {
            // Encode local drawings as base64 so they can be sent in the request body.
            convertFlashcardStateImagesBase64(context, flashcardStates);

            StatesHolder stateHolder = new StatesHolder();
            stateHolder.flashcard_states = flashcardStates;
            String type = FlashcardState.class.getAnnotation(Api.class).path();
            response = pushStatesToApi(context, userAsset, stateHolder, NetworkClient.Method.POST, type);

            if (response.successful) {
                for (BaseState flashcardState : flashcardStates) {
                    int rowsUpdated = context.getContentResolver().update(
                            DatabaseContract.FlashcardStates.CONTENT_URI,
                            syncColumnValues,
                            BaseColumns._ID + "=" + flashcardState.getId() + " AND mobile_created_at=" + flashcardState.getMobileCreatedAt(),
                            null);
                    Debug.v("Flashcard States sync column rows updated: %d", rowsUpdated);
                }
            }
        } else {
            response.successful = true;
        }

        return response;
    }

    /**
     * Uploads highlights states to the API.
     * @param context App context.
     * @param userAsset User.
     * @return Response that represents the status of the network request.
     */
    @NonNull
    @WorkerThread
    private static Response uploadHighlights(@NonNull Context context, @NonNull UserAsset userAsset) {
        Debug.v("Uploading highlights");

        Response response = new Response();
        ContentValues updateSyncedColumnContentValues = new ContentValues();
        updateSyncedColumnContentValues.put("synced", 1);

        ArrayList<HighlightState> highlightStates = AssetHelper.loadHighlightStates(context.getContentResolver(), userAsset, true);

        Debug.v("Highlight states to sync: %d", highlightStates.size());
        if (highlightStates.size() > 0) {
            for (HighlightState updatedHighlightState : highlightStates) {
                StatesHolder statesHolder = new StatesHolder();
                statesHolder.highlight = updatedHighlightState;
                String pathV3 = HighlightState.class.getAnnotation(Api.class).path();
                NetworkClient.Method method = updatedHighlightState.isDeleted() ? NetworkClient.Method.DELETE : NetworkClient.Method.POST;
                response = pushStatesToApi(context, userAsset, statesHolder, method, pathV3);

                if (response.successful) {
                    int rowsUpdated = context.getContentResolver().update(
                            DatabaseContract.Highlights.CONTENT_URI,
                            updateSyncedColumnContentValues,
                            BaseColumns._ID + "=? AND mobile_created_at=?",
                            new String[] {String.valueOf(updatedHighlightState.getId()), String.valueOf(updatedHighlightState.getMobileCreatedAt())});
                    Debug.v("Highlight States sync column row updated: %d", rowsUpdated);
                } else {
                    break;
                }
            }
        } else {
            response.successful = true;
        }

        return response;
    }

    /**
     * Uploads note states to the API.
     * @param context App context.
     * @param userAsset User.
     * @return Response that represents the status of the network request.
     */
    @NonNull
    @WorkerThread
    private static Response uploadNotes(@NonNull Context context, @NonNull UserAsset userAsset) {
        Debug.v();

        Response response = new Response();

        ContentValues syncColumnValues = new ContentValues();
        syncColumnValues.put("synced", 1);

        ArrayList<NoteState> noteStates = AssetHelper.loadNoteStates(context.getContentResolver(), userAsset, true);

        Debug.v("Note states to sync: %d, states: %s", noteStates.size(), noteStates);
        if (noteStates.size() > 0) {
            // Notes are sent one by one.
            for (NoteState updatedNoteState : noteStates) {
                StatesHolder statesHolder = new StatesHolder();
                statesHolder.note = updatedNoteState;
                NetworkClient.Method method = updatedNoteState.isDeleted() ? NetworkClient.Method.DELETE : NetworkClient.Method.POST;
                String pathV3 = NoteState.class.getAnnotation(Api.class).path();

                response = pushStatesToApi(context, userAsset, statesHolder, method, pathV3);
                Debug.v("response: %s", response);

                if (response.successful) {
                    int rowsUpdated = context.getContentResolver().update(
                            DatabaseContract.Notes.CONTENT_URI,
                            syncColumnValues,
                            BaseColumns._ID + "=" + updatedNoteState.getId() + " AND updated_at=" + updatedNoteState.getUpdatedAt(),
                            null);
                    Debug.v("Note States sync column rows updated: %d", rowsUpdated);
                } else {
                    break;
                }
            }
        } else {
            response.successful = true;
        }

        return response;
    }

    /**
     * Uploads local purchase receipts of the active user to the API in the background.
     */
    public static void uploadPurchaseReceipts(@NonNull Context context) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            UserAsset userAsset = AssetHelper.loadUser(context, UserHelper.getActiveUser(context));
            if (userAsset != null) {
                Debug.v("User id: %d; email: %s", userAsset.getId(), userAsset.getEmail());
                Debug.v("Uploading user states was %s", uploadPurchaseReceipts(context, userAsset).successful ? "successful" : "not successful");
            }
            executor.shutdown();
        });
    }

    /**
     * Uploads all states of the user in the background and optionally downloads states afterwards.
     * @param context App context.
     * @param userAsset User whose states are uploaded.
     * @param download If true, it will download all states after a successful upload.
     * @param callback Called on the main thread with the upload result, can be null.
     */
    public static void uploadStates(@NonNull Context context, @NonNull UserAsset userAsset, boolean download, @Nullable Callback callback) {
        Debug.v("User id: %d; email: %s, download: %b", userAsset.getId(), userAsset.getEmail(), download);

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            Handler handler = new Handler(Looper.getMainLooper());
            boolean success = uploadStatesNetworkRequest(context, userAsset);
            Debug.v("Uploading user states was %s", success ? "successful" : "not successful");

            // States are downloaded only after a fully successful upload, so local unsynced
            // changes are not overwritten by older server data.
            if (success && download) {
                Debug.v("Starting state download");
                downloadStates(context, userAsset);
            }

            if (callback != null) {
                // The callback is posted to the main looper. It reports only the upload result;
                // the download result is not included.
                handler.post(() -> callback.onCompleted(success));
            }

            executor.shutdown();
        });
    }

    /**
     * Makes network requests to upload state using the provided user.
     * If any {@link Response#successful} value is false, the remaining uploads are skipped.
     * @param userAsset User which owns states to be synced.
     * @return True if all network requests were successful, false otherwise.
     */
    @WorkerThread
    public static boolean uploadStatesNetworkRequest(@NonNull Context context, @NonNull UserAsset userAsset) {
        Debug.v("Uploading states for user: %s", userAsset);

        // The upload order is fixed, and the first failure stops everything after it. Quizzes go
        // before flashcard and category states, because a quiz upload can rewrite the category ids
        // those states use.
        if (!continueWithSync(context, uploadPurchaseReceipts(context, userAsset), userAsset)) return false;
        if (!continueWithSync(context, uploadUserQuizzes(context, userAsset), userAsset)) return false;
        if (!continueWithSync(context, uploadFlashcardStates(context, userAsset), userAsset)) return false;
        if (!continueWithSync(context, uploadCategoryStates(context, userAsset), userAsset)) return false;
        if (!continueWithSync(context, uploadUser(context, userAsset), userAsset)) return false;
        if (!continueWithSync(context, uploadUserStates(context, userAsset), userAsset)) return false;
        if (!continueWithSync(context, uploadBookmarks(context, userAsset), userAsset)) return false;
        if (!continueWithSync(context, uploadHighlights(context, userAsset), userAsset)) return false;
        if (!continueWithSync(context, uploadNotes(context, userAsset), userAsset)) return false;
        if (!continueWithSync(context, uploadTopicStates(context, userAsset), userAsset)) return false;
        if (!continueWithSync(context, uploadAssetAssociationStates(context, userAsset), userAsset)) return false;
        if (!continueWithSync(context, uploadAttachmentStates(context, userAsset), userAsset)) return false;
        if (!continueWithSync(context, uploadUserDatums(context, userAsset), userAsset)) return false;
        if (!continueWithSync(context, uploadUserProfileStates(context, userAsset), userAsset)) return false;

        return true;
    }

    /**
     * Uploads topic states to the API.
     * @param context App context.
     * @param userAsset User.
     * @return Response that represents the status of the network request.
     */
    @NonNull
    @WorkerThread
    public static Response uploadTopicStates(@NonNull Context context, @NonNull UserAsset userAsset) {
        Debug.v();

        Response response = new Response();

        ContentValues syncColumnValues = new ContentValues();
        syncColumnValues.put("synced", 1);

        ArrayList<TopicState> topicStates = AssetHelper.loadTopicStates(context.getContentResolver(), userAsset, true);

        Debug.v("Topic states to sync: %d, states: %s", topicStates.size(), topicStates);
        if (topicStates.size() > 0) {
            String type = TopicState.class.getAnnotation(Api.class).path();
            StatesHolder stateHolder = new StatesHolder();
            stateHolder.topic_states = topicStates;
            response = pushStatesToApi(context, userAsset, stateHolder, NetworkClient.Method.POST, type);

            if (response.successful) {
                for (TopicState topicState : topicStates) {
                    int rowsUpdated = context.getContentResolver().update(
                            DatabaseContract.TopicStates.CONTENT_URI,
                            syncColumnValues,
                            BaseColumns._ID + "=" + topicState.getId() + " AND mobile_created_at=" + topicState.getMobileCreatedAt(),
                            null);
                    Debug.v("Topic States sync column rows updated: %d", rowsUpdated);
                }
            }
        } else {
            response.successful = true;
        }

        return response;
    }

    /**
     * Uploads local user to the API.
     * @param context App context.
     * @param user User to be synced.
     * @return Response that represents the status of the network request.
     */
    @NonNull
    @WorkerThread
    /* package */ static Response uploadUser(@NonNull Context context, @NonNull UserAsset user) {
        Debug.v();

        Response response = new Response();

        StatesHolder statesHolder = new StatesHolder();
        statesHolder.user = user;

        String pathV3 = UserAsset.class.getAnnotation(Api.class).path();
        response = pushStatesToApi(context, user, statesHolder, NetworkClient.Method.PUT, pathV3);

        if (response.successful) {
            Debug.v("User synced");
        }

        return response;
    }

    /**
     * Uploads user datum data to the API.
     * @param context App context.
     * @param userAsset User.
     * @return Response that represents the status of the network request.
     */
    @NonNull
    @WorkerThread
    private static Response uploadUserDatums(@NonNull Context context, @NonNull UserAsset userAsset) {
        Debug.v();

        UserDatum userDatum;

        Gson gson = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .create();

        userDatum = new UserDatum();

        Map<String, String> data = new HashMap<>();

        Map<String, String> apptimizeValues = ApptimizeHelper.getAllApptimizeValues(context);
        data.put(context.getString(R.string.user_datum_apptimize_variants), gson.toJson(apptimizeValues));

        Map<String, String> deviceTelemetry = new HashMap<>();
        deviceTelemetry.put(context.getString(R.string.user_datum_android_version), String.valueOf(Build.VERSION.SDK_INT));
        deviceTelemetry.put(context.getString(R.string.user_datum_device), Utils.getDeviceName());

        // Last synced at timestamp is converted to milliseconds.
        long lastUpdateAt = getLastUpdateAtForUserStates(context, userAsset, UserAsset.class) * 1000;
        // With no recorded user sync, the last synced entry is left out.
        if (lastUpdateAt > 0) {
            String lastSyncedAt = DateUtils.formatDateTime(context, lastUpdateAt, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
            deviceTelemetry.put(context.getString(R.string.user_datum_last_synced_at), lastSyncedAt);
        }

        deviceTelemetry.put(context.getString(R.string.user_datum_app_version), Utils.getAppVersionString());

        data.put(context.getString(R.string.user_datum_mobile_info), gson.toJson(deviceTelemetry));

        if (Analytics.getInstance().isLocalyticsInitialized()) {
            String numberOfSessions = Localytics.getCustomDimension(9);
            data.put(context.getString(R.string.user_datum_number_of_sessions), numberOfSessions);
        }

        long estimatedDate = userAsset.getEstimatedTestDate();
        // A test date of 0 means there is no date, which is reported as not scheduled.
        String dateText = (estimatedDate == 0) ? context.getString(R.string.not_scheduled_yet) : DateFormatUtils.format(estimatedDate, "MMMM dd, yyyy");
        data.put(context.getString(R.string.user_datum_test_date), dateText);

        userDatum.data = data;

        String jsonString = gson.toJson(userDatum);

        Debug.v("jsonString: %s", jsonString);

        String pathV3 = UserDatum.class.getAnnotation(Api.class).path();

        return pushStatesToApi(context, userAsset, jsonString, NetworkClient.Method.POST, pathV3);
    }

    public static void uploadUserProfileStates(@NonNull Context context) {
        Debug.v();

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            UserAsset user = AssetHelper.loadUser(context, UserHelper.getActiveUser(context));
            Debug.v("user: %s", user);

            if (user != null) {
                Debug.v("Uploading user profile states was %s", uploadUserProfileStates(context, user).successful ? "successful" : "not successful");
            }

            executor.shutdown();
        });
    }

    /**
     * Uploads unsynced user quizzes one by one, then deletes deleted user quizzes on the API.
     * @param context App context.
     * @param userAsset User.
     * @return Response that represents the status of the network request.
     */
    @NonNull
    @WorkerThread
    /* package */ static Response uploadUserQuizzes(@NonNull Context context, @NonNull UserAsset userAsset) {
        Debug.v();

        String pathV3 = UserQuizAsset.class.getAnnotation(Api.class).path();
        Response response = new Response();
        // This starts out successful, so when there is nothing to POST, the delete pass still
        // runs.
        response.successful = true;

        ArrayList<UserQuizAsset> unsyncedUserQuizzes = AssetHelper.loadUnsyncedUserQuizzes(context.getContentResolver(), userAsset);
        Debug.v("User Quizzes to sync: %d", unsyncedUserQuizzes.size());

        if (unsyncedUserQuizzes.size() > 0) {
            StatesHolder stateHolder = new StatesHolder();

            for (UserQuizAsset unsyncedUserQuizAsset : unsyncedUserQuizzes) {
                Debug.v("unsyncedQuizAsset: %s", unsyncedUserQuizAsset);
                stateHolder.user_quiz_asset = unsyncedUserQuizAsset;
                response = pushStatesToApi(context, userAsset, stateHolder, NetworkClient.Method.POST, pathV3);

                if (response.successful) {
                    ResponseData<UserQuizAsset> responseData = AssetFactory.createAssetsFromResponse(UserQuizAsset.class, response.content);

                    if (responseData.assets.size() > 0) {
                        for (UserQuizAsset asset : responseData.assets) {
                            try {
                                ArrayList<ContentProviderOperation> operations = new ArrayList<>();

                                asset.setSynced(true);
                                // The server response does not carry the local deleted flag, so it
                                // is copied over. This keeps a quiz that was deleted locally
                                // queued for the DELETE pass below.
                                asset.setDeleted(unsyncedUserQuizAsset.isDeleted());

                                // Update the relevant User Quiz instance.
                                operations.add(ContentProviderOperation
                                        .newUpdate(DatabaseContract.UserQuiz.buildUserQuizUri(String.valueOf(unsyncedUserQuizAsset.getId())))
                                        .withValues(asset.getContentValues())
                                        .build());

                                // Update category state with new quiz category id.
                                ContentValues categoryStateValues = new ContentValues();
                                categoryStateValues.put("category_id", asset.getCategoryId());
                                // These updates are selected by the quiz's old local category id,
                                // so category and flashcard states move to the category id the
                                // server assigned. All three updates go in one batch.
                                operations.add(ContentProviderOperation
                                        .newUpdate(DatabaseContract.CategoryStates.buildCategoryStateCategoryIdUri(String.valueOf(unsyncedUserQuizAsset.getCategoryId())))
                                        .withValues(categoryStateValues)
                                        .build());

                                // Update flashcard states with new quiz category id.
                                ContentValues flashcardValues = new ContentValues();
                                flashcardValues.put("category_id", asset.getCategoryId());
                                operations.add(ContentProviderOperation
                                        .newUpdate(DatabaseContract.FlashcardStates.CONTENT_URI)
                                        .withValues(flashcardValues)
                                        .withSelection("category_id=?", new String[] {String.valueOf(unsyncedUserQuizAsset.getCategoryId())})
                                        .build());

                                context.getContentResolver().applyBatch(DatabaseContract.AUTHORITY, operations);
                            } catch (Exception e) {
                                Debug.e(e);
                            }
                        }
                    }
                } else {
                    // Stop posting more quizzes after a failure.
                    break;
                }
            }
        }

        // Deletions are sent only if every POST succeeded. A failed DELETE marks the result
        // unsuccessful, but the remaining deletes are still attempted.
        if (response.successful) {
            ArrayList<UserQuizAsset> deletedUserQuizzes = AssetHelper.loadDeletedUserQuizzes(context.getContentResolver(), userAsset);
            Debug.v("User Quizzes to delete: %d", deletedUserQuizzes.size());

            if (deletedUserQuizzes.size() > 0) {
                String pathDeleteV3;

                for (UserQuizAsset deletedUserQuizAsset : deletedUserQuizzes) {
                    pathDeleteV3 = pathV3 + "/" + deletedUserQuizAsset.getQuizId();
                    Response deleteResponse = pushDeleteToApi(context, userAsset, pathDeleteV3);
                    Debug.v("response: %s", deleteResponse);

                    if (deleteResponse.successful) {
                        // User quiz row can now be entirely removed from the local content provider.
                        context.getContentResolver().delete(DatabaseContract.UserQuiz.buildUserQuizUri(String.valueOf(deletedUserQuizAsset.getId())), null, null);
                    } else {
                        response.successful = false;
                    }
                }
            }
        }

        return response;
    }

    /**
     * Uploads local states to the API.
     * @param context App context.
     * @param userAsset User.
     * @return Response that represents the status of the network request.
     */
    @NonNull
    @WorkerThread
    /* package */ static Response uploadUserStates(@NonNull Context context, @NonNull UserAsset userAsset) {
        Debug.v();

        Response response = new Response();

        ContentValues syncColumnValues = new ContentValues();
        syncColumnValues.put("synced", 1);

        ArrayList<UserState> userStates = AssetHelper.loadUserStates(context.getContentResolver(), userAsset, true);

        Debug.v("User states to sync: %d", userStates.size());
        if (userStates.size() > 0) {
            String type = UserState.class.getAnnotation(Api.class).path();
            StatesHolder stateHolder = new StatesHolder();
            stateHolder.user_states = userStates;
            response = pushStatesToApi(context, userAsset, stateHolder, NetworkClient.Method.POST, type);

            if (response.successful) {
                for (BaseState userState : userStates) {
                    int rowsUpdated = context.getContentResolver().update(
                            DatabaseContract.UserStates.CONTENT_URI,
                            syncColumnValues,
                            BaseColumns._ID + "=" + userState.getId() + " AND mobile_created_at=" + userState.getMobileCreatedAt(),
                            null);
                    Debug.v("User States sync column rows updated: %d", rowsUpdated);
                }
            }
        } else {
            response.successful = true;
        }

        return response;
    }

    /**
     * Uploads local purchase receipts to the API.
     * @param context App Context.
     * @param userAsset User.
     * @return Response that represents the status of the network request.
     */
    @NonNull
    @WorkerThread
    public static Response uploadPurchaseReceipts(@NonNull Context context, @NonNull UserAsset userAsset) {
        Debug.v();

        Response response = new Response();

        ContentValues syncColumnValues = new ContentValues();
        syncColumnValues.put("synced", 1);

        ArrayList<PurchaseReceiptAsset> purchaseReceiptAssets = AssetHelper.loadPurchaseReceipts(context.getContentResolver(), userAsset, true);

        Debug.v("Purchase receipts to sync: %s", purchaseReceiptAssets);
        if (purchaseReceiptAssets.size() > 0) {
            String type = PurchaseReceiptAsset.class.getAnnotation(Api.class).path();
            StatesHolder stateHolder = new StatesHolder();
            stateHolder.purchase_receipts = purchaseReceiptAssets;
            response = pushStatesToApi(context, userAsset, stateHolder, NetworkClient.Method.POST, type);

            if (response.successful) {
                for (BaseState purchaseReceiptState : purchaseReceiptAssets) {
                    int rowsUpdated = context.getContentResolver().update(
                            DatabaseContract.PurchaseReceipts.CONTENT_URI,
                            syncColumnValues,
                            BaseColumns._ID + "=" + purchaseReceiptState.getId(),
                            null);
                    Debug.v("Purchase receipt sync column rows updated: %d", rowsUpdated);
                }
            }
        } else {
            response.successful = true;
        }

        return response;
    }

    /**
     * Uploads a user profile instance to the API.
     * @param context App context.
     * @param userAsset User which owns states to be synced.
     * @return Response that represents the status of the network request.
     */
    @NonNull
    @WorkerThread
    private static Response uploadUserProfileStates(@NonNull Context context, @NonNull UserAsset userAsset) {
        Debug.v();

        Response response = new Response();

        ArrayList<UserProfileStateEntry> userProfileStates = AssetHelper.loadUserProfileStateEntries(context, userAsset, true);

        Debug.v("User Profile states to sync: %d, states: %s", userProfileStates.size(), userProfileStates);
        if (userProfileStates.size() > 0) {
            HashMap<String, String> map = new HashMap<>();

            for (UserProfileStateEntry userProfileStateEntry : userProfileStates) {
                map.put(userProfileStateEntry.getKey(), userProfileStateEntry.getValue());
            }

            StatesHolder stateHolder = new StatesHolder();
            stateHolder.user_profile = map;
            String type = UserProfileState.class.getAnnotation(Api.class).path();
            response = pushStatesToApi(context, userAsset, stateHolder, NetworkClient.Method.PUT, type);

            if (response.successful) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("synced", 1);

                for (UserProfileStateEntry userProfileStateEntry : userProfileStates) {
                    int rowsUpdated = context.getContentResolver().update(
                            DatabaseContract.UserProfileStateEntries.CONTENT_URI,
                            contentValues,
                            BaseColumns._ID + "=" + userProfileStateEntry.getId(),
                            null);
                    Debug.v("User Profile sync column rows updated: %d", rowsUpdated);
                }
            }
        } else {
            response.successful = true;
        }

        return response;
    }

    /**
     * Checks the provided network response. An unauthorized status for the active user
     * triggers re-authentication.
     * @param context App context.
     * @param response Data from network request.
     * @param user User to be checked against the active user.
     * @return True if data is valid, false otherwise.
     */
    public static boolean continueWithSync(@NonNull Context context, @NonNull Response response, @NonNull UserAsset user) {
        Debug.v(response.successful);

        // This is the same rule as the AssetData overload: a 401 always stops the sync, and only
        // the active user is sent to re-authentication.
        if (!response.successful && response.status == 401) {
            int activeUserId = UserHelper.getActiveUser(context);
            if (activeUserId > 0 && activeUserId == user.getId()) {
                // User is not authenticated, prompt for manual authentication.
                authenticate(context, user);
            }
            return false;
        }

        return response.successful;
    }

    /**
     * Sends a raw JSON request body to the API with the given method.
     * @param context App context.
     * @param user User used for authentication.
     * @param jsonString Raw string containing states to be sent to server.
     * @param method Network method.
     * @param pathV3 Path for the specific API.
     * @return Response of the network request.
     */
    @NonNull
    @WorkerThread
    private static Response pushStatesToApi(@NonNull Context context,
                                            @NonNull UserAsset user,
                                            @NonNull String jsonString,
                                            @NonNull NetworkClient.Method method,
                                            @NonNull String pathV3) {
        Debug.v("type: %s, method: %s", pathV3, method);

        Response response = new Response();

        try {
            Debug.v(jsonString);

            response = new NetworkClient.Builder(context)
                    .setUrl("https://sync-service.example/api/v3/" + pathV3)
                    .setMethod(method)
                    .setRequestBody(jsonString)
                    .setUserAsset(user)
                    .buildAndRunSynchronously();
        } catch (Exception e) {
            Debug.e(e);
        }

        Debug.v(response);
        return response;
    }

    /**
     * Downloads states of the given type for the user, processes them and saves the last
     * updated at timestamp.
     */
    @NonNull
    @WorkerThread
    public static <T extends Asset> AssetData<T> downloadStates(@NonNull Context context, @NonNull UserAsset user, @NonNull Class<T> tClass) {
        Debug.v("Downloading states: %s", tClass);

        long lastUpdateAt = getLastUpdateAtForUserStates(context, user, tClass);

        AssetData<T> assetData = SyncUtils.downloadContentFromApi(context, user, tClass, lastUpdateAt);

        if (assetData.successful) {
            // Process downloaded states.
            if (UserAsset.class.equals(tClass)) {
                processUserAssetState(context, assetData, user);
            } else if (UserQuizAsset.class.equals(tClass)) {
                processUserQuizAssetState(context, assetData);
            } else if (PurchaseReceiptAsset.class.equals(tClass)) {
                processPurchaseReceiptAssetState(context, assetData);
            } else if (UserCertificationAsset.class.equals(tClass)) {
                processUserCertificationAssetState(context, assetData, user);
            } else if (UserStats.class.equals(tClass)) {
                processUserStatsState(context, assetData);
            } else if (UserProfileState.class.equals(tClass)) {
                processUserProfileState(context, assetData, user);
            } else {
                processState(context, assetData);
            }

            // Save last updated timestamp in the database for these types of states.
            setLastUpdatedAtForUserStates(context, user, tClass, assetData.lastUpdatedAt);
        }

        return assetData;
    }

}
