/*
 * Turns Google Play Billing subscription product data and the app's stored purchase orders into
 * the subscription text and screens shown to the user. Details picks three pricing phases out of a
 * ProductDetails: a base plan, a free trial and a paid introductory phase. The text builders read
 * those phases and format price, billing period and trial length into localized strings. Other
 * helpers find the paid subscription order that expires last, choose the preferred purchase order
 * and its upgrade fragment, format a receipt's renewal or expiry date, and open the Play
 * subscriptions page from a clickable link in the terms text.
 */
package com.qualadex.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.ProductDetails;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.fragment.BaseUpgradeFragment;
import com.qualadex.android.fragment.PreferredSubscriptionMasteryFragment;
import com.qualadex.android.fragment.SubscriptionMasteryFragment;
import com.qualadex.android.model.ClassificationAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.model.PurchaseReceiptAsset;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.ui.CustomClickableSpan;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.time.DateFormatUtils;

public class SubscriptionHelper {

    /**
     * Holds the pricing phases the text builders read; any of them is null when no matching phase
     * exists. The trial and intro phases are looked up only after a base plan phase is found, so
     * both stay null whenever basePlanPricingPhase is null.
     */
    public static class Details {
        @Nullable
        public ProductDetails.PricingPhase basePlanPricingPhase;
        @Nullable
        public ProductDetails.PricingPhase trialPricingPhase;
        @Nullable
        public ProductDetails.PricingPhase introPricingPhase;

        public Details(@Nullable ProductDetails productDetails) {
            basePlanPricingPhase = getBasePlanPricingPhase(productDetails);
            if (basePlanPricingPhase != null) {
                trialPricingPhase = getTrialPricingPhase(productDetails);
                introPricingPhase = getIntroPricingPhase(productDetails);
            }
        }

        /**
         * The base plan is the first offer, in the product's listed order, that has exactly one
         * pricing phase. Offers with more than one phase are left to the trial and intro lookups.
         */
        @Nullable
        private ProductDetails.PricingPhase getBasePlanPricingPhase(ProductDetails productDetails) {
            if (productDetails != null && productDetails.getSubscriptionOfferDetails() != null) {
                for (ProductDetails.SubscriptionOfferDetails subscriptionOfferDetail : productDetails.getSubscriptionOfferDetails()) {
                    List<ProductDetails.PricingPhase> pricingPhaseList = subscriptionOfferDetail.getPricingPhases().getPricingPhaseList();
                    if (pricingPhaseList.size() == 1) {
                        return pricingPhaseList.get(0);
                    }
                }
            }
            return null;
        }

        /**
         * Scans only offers with more than one phase and returns the first phase that has a
         * positive price and a finite number of recurrences. A zero-priced phase in the same offer
         * is picked up as the trial instead.
         */
        @Nullable
        private ProductDetails.PricingPhase getIntroPricingPhase(ProductDetails productDetails) {
            if (productDetails != null && productDetails.getSubscriptionOfferDetails() != null) {
                for (ProductDetails.SubscriptionOfferDetails subscriptionOfferDetail : productDetails.getSubscriptionOfferDetails()) {
                    List<ProductDetails.PricingPhase> pricingPhaseList = subscriptionOfferDetail.getPricingPhases().getPricingPhaseList();
                    if (pricingPhaseList.size() > 1) {
                        for (ProductDetails.PricingPhase pricingPhase : subscriptionOfferDetail.getPricingPhases().getPricingPhaseList()) {
                            if (pricingPhase.getPriceAmountMicros() > 0L
                                    && pricingPhase.getRecurrenceMode() == ProductDetails.RecurrenceMode.FINITE_RECURRING) {
                                return pricingPhase;
                            }
                        }
                    }
                }
            }
            return null;
        }

        /**
         * Returns the first zero-priced phase found while scanning offers with more than one
         * phase. A single-phase offer is never searched, even if it is free.
         */
        @Nullable
        private ProductDetails.PricingPhase getTrialPricingPhase(ProductDetails productDetails) {
            if (productDetails != null && productDetails.getSubscriptionOfferDetails() != null) {
                for (ProductDetails.SubscriptionOfferDetails subscriptionOfferDetail : productDetails.getSubscriptionOfferDetails()) {
                    List<ProductDetails.PricingPhase> pricingPhaseList = subscriptionOfferDetail.getPricingPhases().getPricingPhaseList();
                    if (pricingPhaseList.size() > 1) {
                        for (ProductDetails.PricingPhase pricingPhase : subscriptionOfferDetail.getPricingPhases().getPricingPhaseList()) {
                            if (pricingPhase.getPriceAmountMicros() == 0L) {
                                return pricingPhase;
                            }
                        }
                    }
                }
            }
            return null;
        }
    }

    /**
     * Base Play subscriptions page for this package; openManageSubscriptionScreen appends
     * SKU_PARAM to it when a SKU is given.
     */
    private static final String GOOGLE_PLAY_MANAGE_SUBSCRIPTION_DEEPLINK = "https://play.google.com/store/account/subscriptions?package=com.qualadex.continencecare";
    private static final String SKU_PARAM = "&sku=%1$s";

    /**
     * Picks, among the owned subscription orders, the paid one whose receipt expires latest. Free
     * orders and orders without a receipt are skipped. On equal expiry the earlier order in the
     * list is kept, because the comparison is strict. Returns null when no order qualifies.
     */
    @Nullable
    public static PurchaseOrderAsset getCurrentlySubscribedPurchaseOrder(@NonNull final Context context) {
        ArrayList<PurchaseOrderAsset> subscriptionPurchaseOrders = AssetHelper.loadPurchaseOrdersOwned(context.getContentResolver(), "Subscription", false, true, false, false, false);
        PurchaseOrderAsset purchaseOrderAsset = null;
        for (PurchaseOrderAsset po : subscriptionPurchaseOrders) {
            if (!po.isFree()) {
                PurchaseReceiptAsset purchaseReceiptAsset = po.getPurchaseReceipt();
                if (purchaseReceiptAsset != null) {
                    if (purchaseOrderAsset == null || purchaseOrderAsset.getPurchaseReceipt().getExpiresAt() < purchaseReceiptAsset.getExpiresAt()) {
                        purchaseOrderAsset = po;
                    }
                }
            }
        }
        return purchaseOrderAsset;
    }

    /**
     * Uses a month/day/two-digit-year pattern with the three-argument overload below.
     */
    @Nullable
    public static String getExpiresAtString(@NonNull final Context context, @Nullable final PurchaseReceiptAsset purchaseReceiptAsset) {
        return getExpiresAtString(context, purchaseReceiptAsset, "MM/dd/yy");
    }

    /**
     * Returns null when the product variable named by R.string.disable_preferred_subs_screen is
     * true. In the mastery app the id comes from the user's classification. Once a user and a
     * classification load, the id starts as null and is set only if the map from getPreferredPOIds
     * has an entry under the classification id; if there is no entry, the method returns null. If
     * the user or the classification cannot be loaded, the id stays 0 and order 0 is looked up.
     * Other apps read the id from a product variable, defaulting to 0.
     */
    @Nullable
    public static PurchaseOrderAsset getPreferredPurchaseOrderAsset(@NonNull final Context context) {
        PurchaseOrderAsset preferredPurchaseOrderAsset = null;
        boolean shouldRedirectSubscriptionScreen = AssetHelper.loadProductVar(context, context.getString(R.string.disable_preferred_subs_screen), false);
        if (!shouldRedirectSubscriptionScreen) {
            Integer preferredPurchaseOrderId = 0;
            if (com.qualadex.android.model.App.getInstance(context).isMasteryApp()) {
                UserAsset userAsset = AssetHelper.loadUser(context, UserHelper.getActiveUser(context));
                if (userAsset != null) {
                    ClassificationAsset classificationAsset = AssetHelper.loadClassification(context, userAsset);
                    if (classificationAsset != null) {
                        preferredPurchaseOrderId = null;
                        // Look up the preferred purchase order id for this classification.
                        Integer responseClassificationPrefPOId = classificationAsset.getPreferredPurchaseOrderId();
                        Map<String, Integer> apptimizePOIds = ApptimizeHelper.getPreferredPOIds(context, String.valueOf(classificationAsset.getId()), responseClassificationPrefPOId);
                        Integer classificationPrefPOId = apptimizePOIds.get(String.valueOf(classificationAsset.getId()));
                        if (classificationPrefPOId != null) {
                            preferredPurchaseOrderId = classificationPrefPOId;
                        }
                    }
                }
            } else {
                preferredPurchaseOrderId = AssetHelper.loadProductVar(context, context.getString(R.string.preferred_subs_purchase_order_id), 0);
            }
            if (preferredPurchaseOrderId != null) {
                preferredPurchaseOrderAsset = AssetHelper.loadPurchaseOrder(context.getContentResolver(), preferredPurchaseOrderId);
            }
        }
        return preferredPurchaseOrderAsset;
    }

    /**
     * Returns null unless an intro phase exists. It reads the base plan phase without a null
     * check, relying on Details filling introPricingPhase only after a base plan phase was found.
     * The string receives the intro price, the base plan price, the base plan period and the intro
     * period, in that order.
     */
    public static String getSubscriptionIntroPricePeriodText(@NonNull final Context context, @NonNull final Details details) {
        Debug.v();
        String subscriptionIntroPricePeriodText = null;

        if (details.introPricingPhase != null) {
            String localizedPrice = details.introPricingPhase.getFormattedPrice();
            String basePlanLocalizedPrice = details.basePlanPricingPhase.getFormattedPrice();
            String basePlanBillingFrequency = getSubscriptionPeriod(context, details.basePlanPricingPhase);
            String introOfferDurationFrequency = getSubscriptionPeriod(context, details.introPricingPhase);
            subscriptionIntroPricePeriodText = context.getString(R.string.pay_x_today_then_y_per_z_after_first_a_period, localizedPrice, basePlanLocalizedPrice, basePlanBillingFrequency, introOfferDurationFrequency);
        }

        return subscriptionIntroPricePeriodText;
    }

    /**
     * Maps a billing period to a per-period price suffix. P1W, P1M and P1Y have their own strings,
     * while P3M and P6M share one string formatted with 3 or 6. Any other period, or an empty one,
     * returns null.
     */
    @Nullable
    public static String getSubscriptionPeriod(@NonNull final Context context, @NonNull final ProductDetails.PricingPhase pricingPhase) {
        String monthlyText = null;
        if (!TextUtils.isEmpty(pricingPhase.getBillingPeriod())) {
            switch (pricingPhase.getBillingPeriod()) {
                case "P1W":
                    monthlyText = context.getString(R.string.price_per_week);
                    break;
                case "P1M":
                    monthlyText = context.getString(R.string.price_per_month);
                    break;
                case "P3M":
                    monthlyText =  context.getString(R.string.price_per_x_months, 3);
                    break;
                case "P6M":
                    monthlyText = context.getString(R.string.price_per_x_months, 6);
                    break;
                case "P1Y":
                    monthlyText = context.getString(R.string.price_per_year);
                    break;
            }
        }
        return monthlyText;
    }

    /**
     * Returns null when there is no base plan phase. The billing period maps to a frequency word
     * such as weekly or every 3 months. An unmapped period leaves the frequency as an empty
     * string, and the text is still built with the formatted price.
     */
    @Nullable
    public static String getSubscriptionPeriodText(@NonNull final Context context, @NonNull final Details details) {
        Debug.v();

        String subscriptionPeriodText = null;

        if (details.basePlanPricingPhase != null) {
            String freq = "";
            switch (details.basePlanPricingPhase.getBillingPeriod()) {
                case "P1W":
                    freq = context.getString(R.string.weekly);
                    break;
                case "P1M":
                    freq = context.getString(R.string.monthly);
                    break;
                case "P3M":
                    freq =  context.getString(R.string.every_x_months, 3);
                    break;
                case "P6M":
                    freq = context.getString(R.string.every_x_months, 6);
                    break;
                case "P1Y":
                    freq = context.getString(R.string.yearly);
                    break;
            }
            subscriptionPeriodText = context.getString(R.string.x_billed_y, details.basePlanPricingPhase.getFormattedPrice(), freq);
        }

        return subscriptionPeriodText;
    }

    /**
     * Returns text only when the base plan period maps to a known suffix and the trial lasts a
     * nonzero number of days. A missing trial phase gives 0 days and so null. The string receives
     * the trial days, the base plan price and the period suffix, in that order.
     */
    @Nullable
    public static String getSubscriptionTrialPeriodText(@NonNull final Context context, @NonNull final Details details) {
        Debug.v();

        String subscriptionTrialPeriodText = null;

        if (details.basePlanPricingPhase != null) {
            String subscriptionPeriod = getSubscriptionPeriod(context, details.basePlanPricingPhase);
            int trialDays = getTrialDays(details.trialPricingPhase);

            if (subscriptionPeriod != null && trialDays != 0) {
                subscriptionTrialPeriodText = context.getString(R.string.x_days_free_then_x_x, trialDays, details.basePlanPricingPhase.getFormattedPrice(), subscriptionPeriod);
            }
        }

        return subscriptionTrialPeriodText;
    }

    /**
     * Uses the plain subscription fragment when no upgrade is available or no preferred order was
     * found, in which case it receives a null order. Otherwise it uses the preferred-order
     * fragment.
     */
    public static BaseUpgradeFragment getSubscriptionUpgradeFragment(@NonNull final Context context, @NonNull final NavigationItemAsset navigationItemAsset) {
        Debug.v();

        BaseUpgradeFragment upgradeFragment;

        UserHelper.UpgradeStatus upgradeStatus = UserHelper.getUpgradeStatus(context);
        PurchaseOrderAsset preferredPurchaseOrderAsset = SubscriptionHelper.getPreferredPurchaseOrderAsset(context);

        if (UserHelper.UpgradeStatus.Status.NO_UPGRADE_AVAILABLE.equals(upgradeStatus.status) || preferredPurchaseOrderAsset == null) {
            upgradeFragment = SubscriptionMasteryFragment.newInstance(navigationItemAsset, preferredPurchaseOrderAsset);
        } else {
            upgradeFragment = PreferredSubscriptionMasteryFragment.newInstance(navigationItemAsset, preferredPurchaseOrderAsset);
        }

        return upgradeFragment;
    }

    /**
     * Returns 0 for a null phase; otherwise it parses the phase's billing period with TimePeriod
     * and returns that period's day count.
     */
    public static int getTrialDays(ProductDetails.PricingPhase trialPricingPhase) {
        int trialDays = 0;

        if (trialPricingPhase != null) {
            TimePeriod trialTimePeriod = TimePeriod.parse(trialPricingPhase.getBillingPeriod());
            trialDays = trialTimePeriod.getDays();
        }

        return trialDays;
    }

    /**
     * Opens the Google Play subscriptions page, optionally for a specific SKU, where the user
     * can view and modify their subscriptions.
     *
     * @param context Context to send the intent to open the manage subscription screen.
     * @param skuId   optional SKU to open directly.
     */
    public static void openManageSubscriptionScreen(@NonNull final Context context, @Nullable String skuId) {
        Debug.v();
        Intent manageSubscriptionsIntent = new Intent(Intent.ACTION_VIEW);
        StringBuilder linkBuilder = new StringBuilder(GOOGLE_PLAY_MANAGE_SUBSCRIPTION_DEEPLINK);
        // A null SKU leaves the base link unchanged; an empty SKU still appends the parameter,
        // with no value.
        if (skuId != null) {
            linkBuilder.append(String.format(SKU_PARAM, skuId));
        }
        String link = linkBuilder.toString();
        manageSubscriptionsIntent.setData(Uri.parse(link));
        // The activity starts only when some app can handle the view intent, which avoids
        // ActivityNotFoundException. The analytics event below is tracked either way.
        if (manageSubscriptionsIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(manageSubscriptionsIntent);
        }
        Analytics.getInstance().trackEvent(R.string.event_selected_manage_subscriptions);
    }

    /**
     * Sets the auto-renew terms on the text view and makes the manage-subscription phrase
     * clickable. Without details or a base plan phase, the price part is an empty string. With a
     * trial, the no-trial sentence is nested inside the trial sentence as the argument after the
     * trial days.
     */
    public static void setRenewingBillingDescription(@NonNull final Context context, @NonNull final TextView subscriptionTermsTextView, @Nullable final Details purchaseDetails) {
        String subscriptionTermsText = "";
        if (purchaseDetails != null && purchaseDetails.basePlanPricingPhase != null) {
            String basePlanPeriod = getSubscriptionPeriod(context, purchaseDetails.basePlanPricingPhase);
            subscriptionTermsText = context.getString(R.string.subscription_terms_no_trial, purchaseDetails.basePlanPricingPhase.getFormattedPrice(), basePlanPeriod);
            if (purchaseDetails.trialPricingPhase != null) {
                int trialDays = getTrialDays(purchaseDetails.trialPricingPhase);
                subscriptionTermsText = context.getString(R.string.subscription_terms_trial, trialDays, subscriptionTermsText);
            }
        }

        String manageYourSubscriptionString = context.getString(R.string.manage_your_subscription);
        String subscriptionTerms = context.getString(R.string.subscription_will_auto_renew, subscriptionTermsText, manageYourSubscriptionString);
        SpannableString subscriptionManageSpannable = new SpannableString(subscriptionTerms);
        CustomClickableSpan manageSubscriptionClickable = new CustomClickableSpan(context, R.color.tertiary, view -> SubscriptionHelper.openManageSubscriptionScreen(context, null));
        // The span covers the first occurrence of the manage phrase in the final string, so the
        // formatted terms must contain that phrase word for word.
        int manageStringIndex = subscriptionTerms.indexOf(manageYourSubscriptionString);
        subscriptionManageSpannable.setSpan(manageSubscriptionClickable, manageStringIndex, manageStringIndex + manageYourSubscriptionString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // LinkMovementMethod lets the clickable span receive taps; without it the text still shows
        // but clicks do nothing.
        subscriptionTermsTextView.setMovementMethod(LinkMovementMethod.getInstance());
        subscriptionTermsTextView.setText(subscriptionManageSpannable);
    }

    /**
     * Returns null for a missing receipt or an expiry of 0. expiresAt goes to
     * DateFormatUtils.format as epoch milliseconds, and the receipt's auto-renew flag chooses
     * between the renews and the expires wording.
     */
    @Nullable
    public static String getExpiresAtString(@NonNull final Context context, @Nullable final PurchaseReceiptAsset purchaseReceiptAsset, @NonNull final String dateFormat) {
        Debug.v("purchaseReceiptAsset: %s", purchaseReceiptAsset);

        String expiresAtString = null;
        if (purchaseReceiptAsset != null && purchaseReceiptAsset.getExpiresAt() != 0) {
            expiresAtString = context.getString(
                    purchaseReceiptAsset.isAutoRenew()? R.string.renews_x : R.string.expires_x,
                    DateFormatUtils.format(purchaseReceiptAsset.getExpiresAt(), dateFormat)
            );
        }

        return expiresAtString;
    }

}
