/*
 * Background loader behind the splash screen. It resets in-memory singletons, brings the active
 * user's data up to date, refreshes purchases through Play Billing, and returns a
 * SplashLoaderResults. loadInBackground runs in a fixed order: cache reset, sync account setup,
 * user restore, optional sync and state download, analytics identity, billing queries awaited on a
 * CountDownLatch for up to 20 seconds, FDB init, the offline-allowance check, a minimum duration,
 * and the upgrade popup decision. The finished result is kept in mSplashLoaderResults, so
 * onStartLoading forces a load only while no result is cached.
 */
package com.qualadex.android.loader;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.content.AsyncTaskLoader;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.apptimize.Apptimize;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.PurchaseHelper;
import com.qualadex.android.QuestionnaireHelper;
import com.qualadex.android.R;
import com.qualadex.android.SplashLoaderResults;
import com.qualadex.android.SubscriptionHelper;
import com.qualadex.android.TopicsMigrationHelper;
import com.qualadex.android.UserHelper;
import com.qualadex.android.UserUtils;
import com.qualadex.android.Utils;
import com.qualadex.android.activity.SplashActivity;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.fdb.FdbData;
import com.qualadex.android.model.App;
import com.qualadex.android.model.FlashcardState;
import com.qualadex.android.model.FlashcardStatus;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.model.UserCertificationAsset;
import com.qualadex.android.sync.SyncUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class SplashActivityLoader extends AsyncTaskLoader<SplashLoaderResults> {
    /**
     * Minimum total duration of loadInBackground in milliseconds. If the work took 1500 ms, the
     * thread sleeps another 500 ms; if it took 2500 ms, it does not sleep.
     */
    private static final long START_DELAY = 2000L;

    /**
     * May be null. In that case the notification and force-sync flags default to false, and no
     * result code or message is read.
     */
    private Bundle mArgs;
    /**
     * Assigned only at the end of a load that was not canceled. A canceled load leaves it null,
     * and the next start loads again.
     */
    private SplashLoaderResults mSplashLoaderResults;

    public SplashActivityLoader(@NonNull Context context, @Nullable Bundle args) {
        super(context);

        mArgs = args;
    }

    /**
     * Get if the user is allowed to be offline.
     *
     * @return true if online connection is required.
     */
    private boolean requiresOnlineConnection(@NonNull Context context) {
        Debug.v();

        // Get user information
        UserAsset userAsset = AssetHelper.loadUser(context, UserHelper.getActiveUser(context));
        // With no stored active user there is nothing to enforce, so offline use is allowed.
        if (userAsset == null) {
            Debug.v("requiresOnlineConnection: %b", false);
            return false;
        }

        // Find maximum number of non-sync days.
        ArrayList<UserCertificationAsset> certifications = AssetHelper.loadUserCertifications(context, false, false);
        // Uses the largest daysInPeriod across all of the user's certifications, so the most
        // permissive certification sets the limit. An empty list leaves it at 0.
        int maxNonSyncDays = 0;
        for (UserCertificationAsset cert : certifications) {
            int certDays = cert.getCertificationAsset().getDaysInPeriod();
            if (certDays > maxNonSyncDays) {
                maxNonSyncDays = certDays;
            }
        }
        Debug.v("maxNonSyncDays: %d", maxNonSyncDays);

        // If daysInPeriod is 0, then this app will never enforce valid non-sync dates.
        if (maxNonSyncDays <= 0) {
            Debug.v("requiresOnlineConnection: %b", false);
            return false;
        }

        // Get current time in ms.
        long currentTimeInMillis = System.currentTimeMillis();

        // Get when last sync ran.
        long lastSyncAt = SyncUtils.getLastUpdateAtForUserStates(context, userAsset, UserAsset.class);

        // Convert last synced at seconds to milliseconds
        long lastSyncedAtMs = lastSyncAt * 1000;

        // Calculate time passed since last sync.
        long lastSyncTimePassedMs = currentTimeInMillis - lastSyncedAtMs;

        // Max time allow since last sync.
        long maxNonSyncDaysMs = TimeUnit.DAYS.toMillis(maxNonSyncDays);

        // See if the last sync is older than the max allowed non-sync time.
        boolean requiredOnlineConnection = lastSyncTimePassedMs > maxNonSyncDaysMs;

        // Log results.
        Debug.v("requiresOnlineConnection: %b", requiredOnlineConnection);

        // Example: with a 30-day limit and a last sync 31 days ago, elapsed time exceeds 30 days
        // and the result is true. The stored last-sync time is in seconds, so it is multiplied by
        // 1000 first. A last sync of 0 makes the elapsed time equal to the current epoch time,
        // which exceeds any limit shorter than decades.
        return requiredOnlineConnection;
    }

    @Override
    protected void onStartLoading() {
        // A cached result is kept across restarts and is not reloaded. Only a missing result
        // triggers forceLoad.
        if (mSplashLoaderResults == null) {
            forceLoad();
        }
    }

    @Override
    public SplashLoaderResults loadInBackground() {
        Debug.v();
        long startTime = System.currentTimeMillis();

        SplashLoaderResults result = new SplashLoaderResults();

        Context context = getContext();

        // Reset cache
        App.destroy();
        // Each singleton is destroyed and then recreated with this context, so later steps read
        // freshly built instances instead of state left from an earlier session.
        App.getInstance(context);

        // Load data for FlashcardStatus
        FlashcardStatus.destroy();
        // Rebuilt in the same destroy-then-get order as App above.
        FlashcardStatus.getInstance(context);

        TopicsMigrationHelper.destroy();
        // init must follow getInstance on the freshly created instance, because destroy leaves
        // nothing initialized.
        TopicsMigrationHelper.getInstance().init(context);

        // Ensures a Sync account is available for use. If not, create a new account for the app.
        SyncUtils.setupSyncAccount(context);

        // Runs before the active user is loaded, so the load below sees any restored user.
        UserUtils.restoreUserForAppReset(context);

        // Setup the active user.
        UserAsset activeUser = AssetHelper.loadUser(context, UserHelper.getActiveUser(context));
        // Without an active user, the sync, analytics, billing and questionnaire steps are all
        // skipped. FDB init and the offline check below still run.
        if (activeUser != null) {
            boolean pushNotificationTrigger = false;
            boolean forceSync = false;
            if (mArgs != null) {
                pushNotificationTrigger = mArgs.getBoolean(SplashActivity.ARGS_MESSAGE_NOTIFICATION);
                forceSync = mArgs.getBoolean(SplashActivity.ARGS_FORCE_SYNC);
            }

            Debug.v("pushNotificationTrigger: %b; forceSync: %b", pushNotificationTrigger, forceSync);
            // Syncs unless the launch came from a push notification. Without a notification it
            // syncs; with a notification it syncs only when forceSync is also set.
            if (!pushNotificationTrigger || forceSync) {

                // If shouldSyncOnStartup is enabled, sync now.
                boolean shouldSyncOnStartup = activeUser.isTester() || activeUser.isPreviewer();
                Debug.v("shouldSyncOnStartup: %b", shouldSyncOnStartup);
                // Only testers and previewers start a full content sync here. All other users go
                // straight to the state download.
                if (shouldSyncOnStartup) {
                    Debug.v("Starting sync");
                    SyncUtils.syncContent();
                }

                // Download all states.
                Debug.v("Starting state download");
                // States are downloaded before the cleanup below, so the cleanup sees the freshly
                // stored flashcard states.
                SyncUtils.downloadStates(context, activeUser);

                // Clean up local images of the states.
                Debug.v("Cleaning up states");
                ArrayList<FlashcardState> flashcardStates = AssetHelper.loadFlashcardStates(context.getContentResolver(), activeUser, false, true);
                for (FlashcardState flashcardState : flashcardStates) {
                    // When a stored image exists for the state's image URL, the file resolved from
                    // its local image URL is deleted.
                    if (Utils.getImagePathIfExists(context, flashcardState.getImageUrl(), false) != null) {
                        Utils.deleteFile(Utils.getImagePathIfExists(context, flashcardState.getLocalImageUrl(), false));
                    }
                }

                // Update the sync logic for the user.
                SyncUtils.updateSyncLogic(context, activeUser);
            }

            // The user is read again after the sync steps, so analytics and the questionnaire use
            // the record as it is now stored. It may be null.
            UserAsset userAfterInit = AssetHelper.loadUser(context, UserHelper.getActiveUser(context));
            if (userAfterInit != null){
                // Update Analytics identity
                HashMap<String, String> attributes = new HashMap<>();
                if (mArgs != null) {
                    String propertyResultCode = context.getString(R.string.property_result_code);
                    // The string resource serves both as the Bundle key and as the attribute name.
                    // A missing entry is read as 0 by Bundle.getInt.
                    attributes.put(propertyResultCode, String.valueOf(mArgs.getInt(propertyResultCode)));
                }
                attributes.put(context.getString(R.string.first_name), userAfterInit.getFirstName());
                Analytics.getInstance().identify(attributes);

                // Users who opted out of A/B testing have Apptimize disabled for this session.
                if (userAfterInit.isABTestOptOut()) {
                    Apptimize.disable();
                }
            }

            // Refresh user purchase orders after active user is loaded.
            try {
                // The count of 3 matches three completions: the subscription purchase query, the
                // in-app purchase query, and the product-details query or its skip. A failed setup
                // releases all three at once.
                CountDownLatch latch = new CountDownLatch(3);

                // Start billing client on main thread
                new Handler(Looper.getMainLooper()).post(() -> {
                    Debug.v("Starting billing client");

                    // A listener is required by the builder, but purchase updates are ignored on
                    // the splash screen.
                    PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchases) -> {
                        // Purchase updates are not handled here.
                    };

                    PendingPurchasesParams pendingPurchasesParams = PendingPurchasesParams.newBuilder()
                            .enableOneTimeProducts()
                            .build();
                    BillingClient billingClient = BillingClient.newBuilder(context)
                            .enablePendingPurchases(pendingPurchasesParams)
                            .enableAutoServiceReconnection()
                            .setListener(purchasesUpdatedListener)
                            .build();

                    BillingClientStateListener listener = new BillingClientStateListener() {
                        @Override
                        public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                            if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                                // Both order lists are loaded once, before the queries start, and
                                // are captured by the asynchronous callbacks that process the
                                // returned purchases.
                                ArrayList<PurchaseOrderAsset> subsUserPurchaseOrderAssets = AssetHelper.loadAllPurchaseOrders(context.getContentResolver(), "Subscription");
                                ArrayList<PurchaseOrderAsset> inAppUserPurchaseOrderAssets = AssetHelper.loadAllPurchaseOrders(context.getContentResolver(), "Tiered Pricing");

                                QueryPurchasesParams subsParams = PurchaseHelper.buildQueryPurchasesParamsWithProductType(BillingClient.ProductType.SUBS);
                                billingClient.queryPurchasesAsync(
                                        subsParams,
                                        (subsBillingResult, purchases) -> {
                                            if (subsBillingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                                for (Purchase purchase : purchases) {
                                                    PurchaseHelper.processPurchase(context, billingClient, purchase, subsUserPurchaseOrderAssets, null,true);
                                                }
                                            }

                                            // Released whether or not the query succeeded, so a
                                            // failed query cannot hold the latch until timeout.
                                            releaseLatch(1);
                                        }
                                );

                                QueryPurchasesParams inAppParams = PurchaseHelper.buildQueryPurchasesParamsWithProductType(BillingClient.ProductType.INAPP);
                                billingClient.queryPurchasesAsync(
                                        inAppParams,
                            (inAppBillingResult, purchases) -> {
                                            if (inAppBillingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                                for (Purchase purchase : purchases) {
                                                    PurchaseHelper.processPurchase(context, billingClient, purchase, inAppUserPurchaseOrderAssets, null,true);
                                                }
                                            }

                                            releaseLatch(1);
                                        }
                                );

                                QueryProductDetailsParams queryProductDetailsParams = PurchaseHelper.buildQueryProductDetailsParams(subsUserPurchaseOrderAssets, "Subscription");
                                // When no product-details params can be built, the third count is
                                // released at once to keep the total at three.
                                if (queryProductDetailsParams != null) {
                                    billingClient.queryProductDetailsAsync(
                                            queryProductDetailsParams,
                                            (productDetailsBillingResult, productDetailsResult) -> {
                                                if (productDetailsBillingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                                    // Keeps the longest trial across all subscription
                                                    // products. Trials of 7 and 14 days store 14, and
                                                    // products without a trial phase leave 0, which is
                                                    // still stored.
                                                    int trialPeriod = 0;

                                                    for (ProductDetails productDetails : productDetailsResult.getProductDetailsList()) {
                                                        SubscriptionHelper.Details detailsAndOffer = new SubscriptionHelper.Details(productDetails);
                                                        ProductDetails.PricingPhase trialPricingPhase = detailsAndOffer.trialPricingPhase;

                                                        if (trialPricingPhase != null) {
                                                            int trialDays = SubscriptionHelper.getTrialDays(trialPricingPhase);
                                                            if (trialPeriod < trialDays) {
                                                                trialPeriod = trialDays;
                                                            }
                                                        }
                                                    }

                                                    Debug.v("Trial Period %s", trialPeriod);
                                                    App.getInstance(context).setSubscriptionTrialPeriod(trialPeriod);
                                                }
                                                // Released after both success and failure, matching
                                                // the two query callbacks above.
                                                releaseLatch(1);
                                            }
                                    );
                                } else {
                                    releaseLatch(1);
                                }
                            } else {
                                // A setup result other than OK means none of the three queries
                                // run, so all three counts are released together.
                                releaseLatch(3);
                            }
                        }

                        @Override
                        public void onBillingServiceDisconnected() {
                            // Releases only one count. Unless other callbacks release the rest,
                            // the waiting thread resumes after the 20-second timeout.
                            releaseLatch(1);
                        }

                        // Ends the billing connection just before the last count is released.
                        // Example: releaseLatch(3) from count 3 counts down at 3 and 2, then sees
                        // 1, ends the connection and reaches 0. Once the count is 0, later calls
                        // neither end the connection again nor go below zero.
                        private void releaseLatch(int count) {
                            for (int i = 0; i < count; i++) {
                                if (latch.getCount() == 1) {
                                    billingClient.endConnection();
                                }
                                latch.countDown();
                            }
                        }
                    };

                    billingClient.startConnection(listener);
                });

                Debug.v("Waiting for billing client. Timeout 20 seconds");
                // The await result is ignored. After 20 seconds loading continues even if billing
                // has not finished, and late callbacks can still run afterwards. Exceptions,
                // including interruption, are only printed.
                latch.await(20, TimeUnit.SECONDS);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The questionnaire navigation item is computed only for mastery apps and only when
            // the re-read user exists.
            if (userAfterInit != null) {
                boolean isMasteryApp = App.getInstance(context).isMasteryApp();
                Debug.v("isMasteryApp: %b", isMasteryApp);
                if (isMasteryApp) {
                    result.questionnaireNavigationItem = QuestionnaireHelper.getQuestionnaireNavigationItem(context, userAfterInit);
                }
            }
        }

        // Initialize FDB data.
        FdbData.getInstance().initialize(context);

        // Runs even without an active user, in which case it returns false.
        result.requiresOnlineConnection = requiresOnlineConnection(context);

        // Delay for a minimum time
        long loadDuration = System.currentTimeMillis() - startTime;
        // The remainder is negative when the work already took longer than START_DELAY, and then
        // no sleep happens.
        long timeRemainder = START_DELAY - loadDuration;
        if (timeRemainder > 0) {
            try {
                Thread.sleep(timeRemainder);
            } catch (InterruptedException e) {
                // An interrupted sleep is only logged, and loading continues with a shorter delay.
                Debug.v(e);
            }
        }

        // If loadInBackground() was canceled before we finished, return null,
        // as the Loader will receive onCancelLoad(…) and onLoadCanceled(…) calls
        // when we return.
        if (isLoadInBackgroundCanceled()) {
            Debug.v("loading canceled");
            // The cache stays null, so the next onStartLoading loads again.
            return null;
        }

        Debug.v("time: %dms", System.currentTimeMillis() - startTime);

        // Determine if we should show the upgrade screen popup
        if (!UserHelper.hasViewedUpgradeScreenPopup(context)) {

            // Check the current launch count
            int launchCount = Analytics.getInstance().getLocalyticsDimensionAsInt(9);
            // The popup is considered only when it has not been viewed and the launch count is
            // above 1, so a first launch never shows it.
            if (launchCount > 1) {
                PurchaseOrderAsset sessionUpgradeHighestPurchaseOrder = UserHelper.getUpgradeStatus(context).highestNonTrialActivePurchaseOrder;
                // Shown only when the highest non-trial active purchase order exists and is free.
                // A null order gives false.
                result.showUpgrade = sessionUpgradeHighestPurchaseOrder != null && sessionUpgradeHighestPurchaseOrder.isFree();
            }
        }

        if (mArgs != null) {
            result.message = mArgs.getString(SplashActivity.ARGS_USER_ACTION);
        }

        // Caching here makes later onStartLoading calls skip forceLoad.
        mSplashLoaderResults = result;

        return result;
    }
}
