/*
 * Runs a content sync. onPerformSync first checks whether a sync is due, then downloads the app
 * asset, downloading it again after a forced data reset. It then loads sync history items for the
 * classes in sAssets and calls syncContent for each; syncContent downloads changes since the
 * stored timestamp, applies them as one batch of provider operations and records the new
 * timestamp. MathML found in inserted content is stored as rows with no image content, and
 * checkMathml later fills in that content from the MathML server. Image URLs are verified when
 * wifi and writable storage are present, a local broadcast announces completion, and any failed
 * step sets tooManyRetries on the SyncResult.
 */
package com.qualadex.android.sync;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.ShortcutsHelper;
import com.qualadex.android.UserHelper;
import com.qualadex.android.Utils;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.mathml.MathmlImage;
import com.qualadex.android.mathml.MathmlUtils;
import com.qualadex.android.model.AnnotationAsset;
import com.qualadex.android.model.AnswerAsset;
import com.qualadex.android.model.AppAsset;
import com.qualadex.android.model.AppDashboardAsset;
import com.qualadex.android.model.Asset;
import com.qualadex.android.model.AssetAssociation;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.CardAsset;
import com.qualadex.android.model.CaseAsset;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.CategoryStatusAsset;
import com.qualadex.android.model.CategoryTypeAsset;
import com.qualadex.android.model.CertificationAsset;
import com.qualadex.android.model.ClassificationAsset;
import com.qualadex.android.model.CrossSellAsset;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.DashboardWidgetsDeckAsset;
import com.qualadex.android.model.DeckAsset;
import com.qualadex.android.model.ExamStrategyAsset;
import com.qualadex.android.model.ExhibitAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.FlashcardStatusAsset;
import com.qualadex.android.model.GroupingAsset;
import com.qualadex.android.model.HotspotAsset;
import com.qualadex.android.model.ImageAsset;
import com.qualadex.android.model.LearningModuleAsset;
import com.qualadex.android.model.MnemonicAsset;
import com.qualadex.android.model.MnemonicSubtopicAsset;
import com.qualadex.android.model.ModuleSectionAsset;
import com.qualadex.android.model.MonographAsset;
import com.qualadex.android.model.NavigationGroupAsset;
import com.qualadex.android.model.NavigationIconAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.ProductAssociation;
import com.qualadex.android.model.ProductVarAsset;
import com.qualadex.android.model.ProductVarTypeAsset;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.model.PurchaseOrderTypeAsset;
import com.qualadex.android.model.StudyStrategyAsset;
import com.qualadex.android.model.SyncHistoryItem;
import com.qualadex.android.model.Syncable;
import com.qualadex.android.model.ThemeAsset;
import com.qualadex.android.model.TopicAsset;
import com.qualadex.android.model.UserProfileConfigurationAsset;
import com.qualadex.android.model.WebPageAsset;
import com.qualadex.android.network.AssetData;
import com.qualadex.android.network.Response;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.provider.DatabaseContractHelper;

import java.util.ArrayList;
import java.util.Map;

@SuppressLint("AndroidLintCommitPrefEdits")
public class SyncContentAdapter extends AbstractThreadedSyncAdapter {

    /**
     * Used both as a shared preference key, which sendSyncCompleted removes, and as the name
     * passed to sendUpgradeBroadcast for non-priority items.
     */
    public static final String SYNC_PRIORITY_ASSETS = "SYNC_PRIORITY_ASSETS";

    // Preseed
    public static final String CONTENT_SYNC_ERROR = "content_sync_error";

    /**
     * Set by initialize, which both constructors call, so it is ready before the framework calls
     * onPerformSync.
     */
    private Context mContext;
    private ContentResolver mContentResolver;

    private SharedPreferences mSharedPreferences;

    /**
     * Each class here is handed to AssetHelper.loadSyncHistoryItems. syncContent turns a history
     * row back into a class with Class.forName in Asset's package, so a listed class has to live
     * in that package.
     */
    public static final ArrayList<Class<? extends Syncable>> sAssets = new ArrayList<>();

    static {
        // Assets are synced in this order.
        sAssets.add(NavigationIconAsset.class);
        sAssets.add(NavigationGroupAsset.class);
        sAssets.add(NavigationItemAsset.class);
        sAssets.add(ClassificationAsset.class);
        sAssets.add(UserProfileConfigurationAsset.class);
        sAssets.add(AppDashboardAsset.class);
        sAssets.add(DashboardWidgetAsset.class);
        sAssets.add(DashboardWidgetsDeckAsset.class);
        sAssets.add(CardAsset.class);
        sAssets.add(DeckAsset.class);
        sAssets.add(PurchaseOrderTypeAsset.class);
        sAssets.add(PurchaseOrderAsset.class);
        sAssets.add(ProductVarTypeAsset.class);
        sAssets.add(ProductVarAsset.class);
        sAssets.add(ThemeAsset.class);
        sAssets.add(ImageAsset.class);
        sAssets.add(AttachmentAsset.class);
        sAssets.add(CaseAsset.class);
        sAssets.add(MnemonicAsset.class);
        sAssets.add(MnemonicSubtopicAsset.class);
        sAssets.add(ExamStrategyAsset.class);
        sAssets.add(StudyStrategyAsset.class);
        sAssets.add(WebPageAsset.class);
        sAssets.add(AnswerAsset.class);
        sAssets.add(FlashcardStatusAsset.class);
        sAssets.add(FlashcardAsset.class);
        sAssets.add(CategoryStatusAsset.class);
        sAssets.add(CategoryTypeAsset.class);
        sAssets.add(CategoryAsset.class);
        sAssets.add(HotspotAsset.class);
        sAssets.add(ExhibitAsset.class);
        sAssets.add(CertificationAsset.class);
        sAssets.add(MonographAsset.class);
        sAssets.add(AnnotationAsset.class);
        sAssets.add(TopicAsset.class);
        sAssets.add(AssetAssociation.class);
        sAssets.add(ProductAssociation.class);
        sAssets.add(GroupingAsset.class);
        sAssets.add(LearningModuleAsset.class);
        sAssets.add(ModuleSectionAsset.class);
    }

    public SyncContentAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);

        // Every constructor ends here, so all three fields are set before any sync method uses
        // them.
        initialize(context);
    }

    public SyncContentAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);

        initialize(context);
    }

    /**
     * Works in two passes. It reads the id and url_content of each MathML row whose content is
     * NULL and closes the cursor, then downloads each image. A failed download leaves content
     * NULL, so that row is picked up again on the next sync.
     */
    private void checkMathml() {
        Debug.v();

        ArrayList<MathmlImage> imagesToDownload = new ArrayList<>();

        // First load all of the mathml images without the content
        Cursor cursor = mContentResolver.query(DatabaseContract.MathmlImages.CONTENT_URI,
                new String[]{"id", "url_content"}, "content IS NULL", null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                MathmlImage image = new MathmlImage();
                image.id = cursor.getInt(cursor.getColumnIndex("id"));
                image.url_content = cursor.getString(cursor.getColumnIndex("url_content"));
                imagesToDownload.add(image);
            }

            cursor.close();
        }

        for (MathmlImage image : imagesToDownload) {
            // Build the URL that we need to use
            String env = "production";
            String mathmlApiUrl = MathmlUtils.getMathmlServerUrl(env) + "?content=" + image.url_content;

            // Fetch the image from the MathML server
            Response response = SyncUtils.downloadFromApi(mContext, null, mathmlApiUrl, 0L);
            Debug.v("Response: %s", response);

            if (response.successful) {
                // Update the mathml asset with the content value.
                ContentValues values = new ContentValues();
                values.put("content", response.content);

                // The update is keyed by id, so only the row collected above changes; rows added
                // after the query wait for a later run.
                mContentResolver.update(DatabaseContract.MathmlImages.CONTENT_URI, values, "id=?",
                        new String[] {String.valueOf(image.id)});
            }
        }
    }

    /**
     * Initialize the adapter.
     *
     * @param context Application context.
     */
    private void initialize(@NonNull Context context) {
        Debug.v();

        mContext = context;
        mContentResolver = mContext.getContentResolver();

        // Default preferences hold the SYNC_PRIORITY_ASSETS and forced-update flags that
        // sendSyncCompleted clears.
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    /**
     * Save a list of MathmlImages to the database.
     *
     * @param context Application context.
     * @param contentUri Uri to use to save the mathml.
     * @param mathmlImages List of mathml images to insert.
     */
    private static void saveMathml(@NonNull Context context, @NonNull Uri contentUri,
                                  @Nullable ArrayList<MathmlImage> mathmlImages) {
        // A null list means no MathML was extracted, and the method does nothing.
        if (mathmlImages != null) {
            for (MathmlImage mathmlImage : mathmlImages) {
                // First check the database to see if the image already exists.
                boolean shouldInsert = true;
                // Existence is tested by name; any match skips the insert.
                Cursor exists = context.getContentResolver().query(DatabaseContract.MathmlImages.buildMathmlImageUri(mathmlImage.name), null, null, null, null);

                if (exists != null) {
                    if (exists.getCount() > 0) {
                        shouldInsert = false;
                    }

                    exists.close();
                }

                // Inserts happen one at a time, so a name repeated within the same list is found
                // by the next lookup and inserted only once. New rows carry only name and
                // url_content; content stays NULL until checkMathml downloads it.
                if (shouldInsert) {
                    ContentValues values = new ContentValues();
                    values.put("name", mathmlImage.name);
                    values.put("url_content", mathmlImage.url_content);
                    context.getContentResolver().insert(contentUri, values);
                }
            }
        }
    }

    @SuppressLint("ApplySharedPref")
    private void sendSyncCompleted() {
        Debug.v();

        // commit writes synchronously, so both flags are gone before the completion broadcast
        // reaches listeners.
        mSharedPreferences
                .edit()
                .remove(SYNC_PRIORITY_ASSETS)
                .remove(SyncUtils.SYNC_FORCED_CONTENT_UPDATE)
                .commit();

        // Inform any listeners that the content sync has completed.
        Intent intent = new Intent(SyncUtils.SYNC_CONTENT_COMPLETED);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Set the last updated at timestamp for this asset.
     *
     * @param contentResolver Resolver for performing database operations.
     * @param assetClass Class of the asset.
     * @param lastUpdatedAt Last updated at timestamp for this asset.
     */
    public static <T extends Asset> void setLastUpdatedAt(@NonNull ContentResolver contentResolver,
                                                                   @NonNull Class<T> assetClass,
                                                                   long lastUpdatedAt) {
        // The simple class name is the key of the sync history row. syncContent rebuilds the class
        // from this name, so renaming an asset class changes its key.
        String assetUri = assetClass.getSimpleName();
        Debug.v("Updating sync history record: %s, time: %d", assetUri, lastUpdatedAt);
        Uri uri = DatabaseContractHelper.setUriAsCalledFromSyncAdapter(DatabaseContract.SyncHistory.buildSyncHistoryAssetUri(assetUri));

        ContentValues syncHistoryAssetValues = new ContentValues();
        syncHistoryAssetValues.put("asset_uri", assetUri);
        syncHistoryAssetValues.put("updated_at", lastUpdatedAt);
        // Each stored timestamp also resets priority to 0 for this asset.
        syncHistoryAssetValues.put("priority", 0);

        contentResolver.insert(uri, syncHistoryAssetValues);
    }

    /**
     * Downloads the app asset from timestamp 0, so the full asset returns on every run. It then
     * stores the server's lastUpdatedAt and writes the first asset in the result. It returns null
     * when the download fails, returns no assets, or the batch write throws; onPerformSync treats
     * null as a failed sync.
     */
    static public AppAsset syncAppAsset(@NonNull Context context) {
        Debug.v();

        AppAsset appAsset = null;

        // Always download the app asset with a lastUpdatedAt of 0.
        AssetData assetData = SyncUtils.downloadContentFromApi(context, null, AppAsset.class, 0L);
        if (assetData.successful && assetData.assets.size() > 0) {
            long lastUpdatedAt = assetData.lastUpdatedAt;
            ContentResolver contentResolver = context.getContentResolver();
            setLastUpdatedAt(contentResolver, AppAsset.class, lastUpdatedAt);

            // Only the first asset in the response is used; any further entries are ignored.
            appAsset = (AppAsset) assetData.assets.get(0);

            try {
                ArrayList<ContentProviderOperation> operations = appAsset.createInsertDatabaseOperations();
                contentResolver.applyBatch(DatabaseContract.AUTHORITY, operations);
            } catch (Exception e) {
                e.printStackTrace();
                writePreseedFileMessage(context, CONTENT_SYNC_ERROR + " Error writing to database");
                appAsset = null;
            }
        }
        Debug.v("appAsset: %s", appAsset);

        return appAsset;
    }

    static public boolean syncContent(@NonNull Context context, @NonNull SyncHistoryItem historyItem) {
        Debug.v(historyItem.asset_uri);

        try {
            String packageName = Asset.class.getPackage().getName();
            Class assetClass = Class.forName(packageName + "." + historyItem.asset_uri);

            AssetData assetData = SyncUtils.downloadContentFromApi(context, null, assetClass, historyItem.updated_at);

            if (assetData.successful) {
                ArrayList<ContentProviderOperation> operations = new ArrayList<>();

                // Without deltas, the existing rows of this asset are deleted first
                boolean hasDeltas = ((Api) assetClass.getAnnotation(Api.class)).deltas();
                Debug.v("deltas: %b", hasDeltas);

                if (!hasDeltas) {
                    // The instance exists only to supply the table URI, and newInstance needs a
                    // no-argument constructor that it can call.
                    BaseAsset baseAsset = (BaseAsset)assetClass.newInstance();

                    Uri deleteUri = baseAsset.getDatabaseUri();
                    deleteUri = DatabaseContractHelper.setUriAsCalledFromSyncAdapter(deleteUri);

                    operations.add(ContentProviderOperation.newDelete(deleteUri).build());
                }

                int numOfInserts = 0;
                for (BaseAsset asset : (ArrayList<BaseAsset>) assetData.assets) {

                    // Check if this asset was marked as deleted
                    boolean isDeleted = asset.isDeleted();

                    if (isDeleted) {
                        operations.addAll(asset.createDeleteDatabaseOperations());

                    } else {
                        operations.addAll(asset.createInsertDatabaseOperations());
                        // Counts assets, not operations; deleted assets are not counted. For
                        // example, five assets with two marked deleted give 3.
                        numOfInserts++;

                        try {
                            ArrayList<MathmlImage> mathmlImages = new ArrayList<>();

                            ContentValues values = asset.getContentValues();
                            for (Map.Entry<String, Object> entry : values.valueSet()) {
                                // Each content value is scanned, and any MathML found in it is
                                // appended to the list.
                                MathmlUtils.extractMathmlIntoList(entry, mathmlImages);
                            }

                            // Save the extracted MathML to the database.
                            saveMathml(context, DatabaseContract.MathmlImages.CONTENT_URI, mathmlImages);

                        } catch (Exception e) {
                            Debug.v("Error processing MathML: %s", e);

                            // Keep the previous lastUpdatedAt so the MathML will run
                            // again the next time the sync request is run.
                            assetData.lastUpdatedAt = historyItem.updated_at;
                        }
                    }
                }

                // The MathML rows were already saved during the loop, so they stay even if this
                // batch throws; an exception here skips setLastUpdatedAt and returns false.
                context.getContentResolver().applyBatch(DatabaseContract.AUTHORITY, operations);

                Debug.v("numOfInserts: %s", numOfInserts);
                // Written onto the caller's item, the only way the insert count leaves this
                // method.
                historyItem.numOfInserts = numOfInserts;

                // Update the last_updated_at timestamp
                Debug.v("lastUpdatedAt: %s", assetData.lastUpdatedAt);
                // If MathML extraction failed for any asset, this is still the old updated_at, so
                // the whole range is downloaded again next time.
                setLastUpdatedAt(context.getContentResolver(), assetClass, assetData.lastUpdatedAt);

            } else {
                Debug.v("API Error. Not able to get content for %s", historyItem.asset_uri);
                return false;
            }
        } catch (Exception e) {
            writePreseedFileMessage(context, CONTENT_SYNC_ERROR
                    + " Error processing asset " + historyItem.asset_uri
                    + ", Exception: " + e);

            return false;
        }

        return true;
    }

    static public void writePreseedFileMessage(Context context, String contentSyncError) {
        // The message is only logged with Debug.v.
        Debug.v(contentSyncError);
    }

    @SuppressLint("ApplySharedPref")
    @Override
    public void onPerformSync(Account account, Bundle bundle, String authority, ContentProviderClient provider, SyncResult syncResult) {
        Debug.v("account: %s, bundle: %s, authority: %s", account, bundle, authority);

        // Track how long this request takes
        long startTime = System.currentTimeMillis();

        // When this returns false, only updateSyncLogic and the timing log run.
        boolean shouldContinue = SyncUtils.shouldContinueSyncContent(mContext, bundle);
        Debug.v("Should continue with sync: %b", shouldContinue);

        if (shouldContinue) {
            // Load the appAsset before any sync requests have been made to know if to reset
            // the mobile data
            AppAsset oldAppAsset = AssetHelper.loadAppAsset(mContentResolver, AppAsset.ID);
            // Read before syncAppAsset overwrites the stored app asset; 0 stands in when no app
            // asset is stored yet, so the reset check compares the new value against 0.
            long oldLastForcedMobileDataResetAt = (oldAppAsset != null) ? oldAppAsset.getLastForcedMobileDataResetAt() : 0;

            // Use this to download the app asset
            AppAsset appAsset = syncAppAsset(mContext);

            // A null app asset marks the sync failed but does not stop the asset loop below.
            if (appAsset == null) {
                syncResult.tooManyRetries = true;
            }

            if (appAsset != null) {
                // Reset mobile data now that the app asset was loaded
                boolean forcedResetContent = SyncUtils.checkForForcedResetContent(mContext,
                        AssetHelper.loadUser(mContext, UserHelper.getActiveUser(mContext)),
                        oldLastForcedMobileDataResetAt, appAsset.getLastForcedMobileDataResetAt());
                Debug.v("forcedResetContent: %b", forcedResetContent);

                if (forcedResetContent) {
                    // The second download replaces appAsset, so the cross-sell checks below use
                    // the asset fetched after the reset.
                    appAsset = syncAppAsset(mContext);
                    if (appAsset == null) {
                        syncResult.tooManyRetries = true;
                    }
                }
            }

            // First we load all of the apps local assets so that we know what assets we have to sync.
            ArrayList<SyncHistoryItem> items = AssetHelper.loadSyncHistoryItems(mContentResolver, sAssets);

            for (SyncHistoryItem item : items) {
                // The broadcast is sent once for each non-priority item, not once per run.
                if (!item.priority) {
                    SyncUtils.sendUpgradeBroadcast(mContext, SYNC_PRIORITY_ASSETS, false);
                }

                // Mark the sync as failed if any request fails.
                if (!syncContent(mContext, item)) {
                    // The loop continues after a failure, so one failing asset class does not
                    // block the rest.
                    syncResult.tooManyRetries = true;
                }
            }

            // Restore data after a forced content reset if needed
            SyncUtils.checkForForcedResetContentDataRestore(mContext);

            SyncUtils.sendUpgradeBroadcast(mContext, SyncUtils.SYNC_FORCED_CONTENT_UPDATE, false);

            Debug.v("Update app links");
            ShortcutsHelper.updateShortcuts(mContext);

            // Load any math ml that may be needed
            Debug.v("Check for mathml");
            // Runs after the asset loop, so MathML rows saved by syncContent in this run are
            // downloaded in the same run.
            checkMathml();

            // Only verify image downloads when external storage is writable and wifi is connected.
            if (Utils.canWriteToExternalStorage() && Utils.isWifiConnected(mContext)) {
                Debug.v("Verify images");
                ArrayList<ImageAsset> imageAssets = AssetHelper.loadImages(mContentResolver);
                for (ImageAsset imageAsset : imageAssets) {
                    String imageUrl = imageAsset.getUrl();
                    Utils.verifyImageDownloaded(mContext, imageUrl);
                }

                // Check to see if any attachments have not been downloaded yet.
                Debug.v("Verify image attachments");
                ArrayList<AttachmentAsset> attachmentAssets = AssetHelper.loadAttachments(mContentResolver);
                for (AttachmentAsset attachmentAsset : attachmentAssets) {
                    String smallContentUrl = attachmentAsset.getSmallContentUrl();
                    Utils.verifyImageDownloaded(mContext, smallContentUrl);

                    String largeContentUrl = attachmentAsset.getLargeContentUrl();
                    Utils.verifyImageDownloaded(mContext, largeContentUrl);

                    String smallCustomPreviewUrl = attachmentAsset.getSmallCustomPreviewUrl();
                    Utils.verifyImageDownloaded(mContext, smallCustomPreviewUrl);

                    String largeCustomPreviewUrl = attachmentAsset.getLargeCustomPreviewUrl();
                    Utils.verifyImageDownloaded(mContext, largeCustomPreviewUrl);
                }

                // Verify Cross Sell images
                Debug.v("Verify Cross Sell images");
                // appAsset is null when syncAppAsset failed, and cross-sell images are then
                // skipped.
                if (appAsset != null) {
                    ArrayList<CrossSellAsset> crossSells = appAsset.getCrossSells();

                    for (CrossSellAsset crossSell : crossSells) {
                        String appIconUrl = crossSell.getAppIconUrl();
                        Utils.verifyImageDownloaded(mContext, appIconUrl);

                        String appPromotionalImageUrl = crossSell.getAppPromotionalImageUrl();
                        Utils.verifyImageDownloaded(mContext, appPromotionalImageUrl);
                    }
                }

                // Verify Category images
                Debug.v("Verify Category images");
                ArrayList<CategoryAsset> categories = AssetHelper.loadCategories(mContentResolver);
                for (CategoryAsset category : categories) {
                    String largeImageUrl = category.getLargeImageUrl();
                    Utils.verifyImageDownloaded(mContext, largeImageUrl);

                    String smallImageUrl = category.getSmallImageUrl();
                    Utils.verifyImageDownloaded(mContext, smallImageUrl);
                }

                // Verify Purchase Order images
                Debug.v("Verify Purchase Order images");
                ArrayList<PurchaseOrderAsset> orders = AssetHelper.loadPurchaseOrders(mContentResolver);
                for (PurchaseOrderAsset order : orders) {
                    String upgradeImageUrl = order.getUpgradeImageUrl();
                    Utils.verifyImageDownloaded(mContext, upgradeImageUrl);
                }
            }

            // Inform listeners that the sync has completed
            sendSyncCompleted();
        } else {
            Debug.v("Sync requested withing sync period wait time. Skipping sync request.");
        }

        // Update sync logic for the active user
        SyncUtils.updateSyncLogic(mContext, AssetHelper.loadUser(mContext, UserHelper.getActiveUser(mContext)));

        Debug.v("Sync time: %dms", (System.currentTimeMillis() - startTime));
    }

    @Override
    public void onSyncCanceled() {
        // The base class interrupts the sync thread; nothing in onPerformSync checks for that
        // interruption.
        super.onSyncCanceled();

        Debug.v();
    }

}
