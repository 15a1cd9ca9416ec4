/*
 * Exercises PurchaseHelper and SubscriptionHelper against purchase orders, product vars and
 * receipts that setUp and the tests write into the content provider through LoaderTestContent.put.
 * Purchases and product details are built from JSON by helpers at the end of the class. Purchases
 * are signed with an RSA key pair whose public half is saved as a product var, so each test
 * chooses whether a signature check passes or fails. Analytics are read back from
 * Localytics.getTaggedEvents. The upload test starts StubServer and polls it for the receipt the
 * app sends.
 */
package com.qualadex.android;

import static com.qualadex.android.loader.LoaderTestContent.put;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.localytics.androidx.Localytics;
import com.qualadex.android.activity.BaseActivity;
import com.qualadex.android.activity.UpgradeActivity;
import com.qualadex.android.model.App;
import com.qualadex.android.model.AppAsset;
import com.qualadex.android.model.ClassificationAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.ProductVarAsset;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.model.PurchaseOrderTypeAsset;
import com.qualadex.android.model.PurchaseReceiptAsset;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.network.NetworkClient;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    /**
     * Pricing phases in the billing library's JSON form. 9990000 micros is $9.99 for one month
     * (P1M) with recurrence mode 1. The trial is free for one week (P1W), which the trial text
     * renders as 7 days. The intro charges $4.99 for one month. Both trial and intro use mode 2.
     */
    private static final String MONTHLY = phase(9990000, "$9.99", "P1M", 1);
    private static final String TRIAL = phase(0, "Free", "P1W", 2);
    private static final String INTRO = phase(4990000, "$4.99", "P1M", 2);
    /**
     * Generated only by a setUp that finds it null, then reused by later tests. purchase() signs
     * with its private half, and setUp publishes its public half.
     */
    private static KeyPair sKeys;

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        if (sKeys == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            sKeys = generator.generateKeyPair();
        }
        // Called before the rows are written. The preferred-order test calls it again after the
        // app row gains mastery_app, and the expected order then changes from 3 to 2.
        App.destroy();
        put(mContext, PurchaseOrderTypeAsset.class, "{'id':1,'name':'Subscription'}");
        put(mContext, AppAsset.class, "{'id':965029941,'purchase_order_type_id':1}");
        // Three orders of type 1. The free one has no google_product_id. Monthly and Yearly carry
        // the product ids that the purchase and the product details use.
        put(mContext, PurchaseOrderAsset.class, "[{'id':1,'name':'Free','purchase_order_type_id':1,'position':1,'free':true},"
                + "{'id':2,'name':'Monthly','purchase_order_type_id':1,'position':2,'google_product_id':'monthly'},"
                + "{'id':3,'name':'Yearly','purchase_order_type_id':1,'position':3,'google_product_id':'yearly'}]");
        // getEncoded gives the X.509 encoding of the RSA public key. Saved as the Base64 product
        // var base_64_encoded_public_key, it is the key that a signed purchase() must verify
        // against.
        productVar("base_64_encoded_public_key", Base64.getEncoder().encodeToString(sKeys.getPublic().getEncoded()));
    }

    @Test
    public void signedPurchaseIsSavedUploadedAndTracked() throws Exception {
        StubServer.start(0);
        try {
            // commit writes synchronously, so the server URL is in place before processPurchase
            // runs. The finally block stops the server even when an assertion fails.
            PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                    .putString(NetworkClient.PREF_SERVER_BASE_URL, StubServer.baseUrl()).commit();
            // The server's sample user is saved and made active. Its authentication token is the
            // one whose purchase_receipts states are polled below.
            UserAsset user = AssetFactory.createAssetsFromResponse(UserAsset.class, StubServer.sampleUser().toString()).assets.get(0);
            AssetHelper.saveUser(mContext, user);
            UserHelper.setActiveUser(mContext, user.getId());
            ArrayList<PurchaseOrderAsset> orders = orders();
            // This order gets product details with a single offer, whose only phase is the $9.99
            // monthly one. The uploaded receipt later names it as order 2.
            orders.get(1).setProductDetails(subscription(offer("base", MONTHLY)));
            Bundle analyticData = new Bundle();
            analyticData.putString("property_source_type", "banner");

            // The purchase is in state 0, validly signed, and the last flag is false. It is
            // accepted and tags event_purchased with fields from the analytic bundle.
            assertTrue(PurchaseHelper.processPurchase(mContext, null, purchase(0, true), orders, analyticData, false));
            Map.Entry<String, Map<String, String>> event = lastEvent();
            assertEquals("event_purchased", event.getKey());
            // Worked value: 9990000 micros are $9.99, reported as 999 cents. Price and currency
            // come from the phase. The token tok-1 comes from the purchase JSON. The destination
            // carries the bundle's source type, banner.
            assertEquals("999", event.getValue().get("customer_value_increase"));
            assertEquals("9.99 USD tok-1 banner", event.getValue().get("property_price") + " " + event.getValue().get("property_currency")
                    + " " + event.getValue().get("property_purchase_token") + " " + event.getValue().get("property_destination"));

            JsonObject receipt = null;
            // The receipt reaches the server asynchronously, so its states are read every 50 ms
            // for up to 20 s. If none arrives, receipt stays null and the assertion below fails on
            // it.
            for (long end = System.currentTimeMillis() + 20000; receipt == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
                JsonArray uploaded = StubServer.states(user.getAuthenticationToken(), "purchase_receipts");
                receipt = uploaded.size() > 0 ? uploaded.get(0).getAsJsonObject() : null;
            }
            // Numbers are read with get, so they print as JSON (2, 9.99), while string() unquotes
            // texts. Expected: order 2, orderId GPA.1 as the platform receipt, platform android,
            // payment method google_play, and the token tok-1 as the subscription data.
            assertEquals("2 GPA.1 android google_play 9.99 USD tok-1", receipt.get("purchase_order_id") + " "
                    + string(receipt, "platform_receipt") + " " + string(receipt, "platform") + " " + string(receipt, "payment_method") + " "
                    + receipt.get("purchased_price") + " " + string(receipt, "purchased_currency") + " " + string(receipt, "subscription_data"));
        } finally {
            StubServer.stop();
        }
    }

    @Test
    public void pendingAcknowledgedOrBadlySignedPurchaseIsRefused() throws Exception {
        ArrayList<PurchaseOrderAsset> orders = orders();
        // Event count before the refusals, to show that the first two refusals tag no event.
        int events = Localytics.getTaggedEvents().size();
        // State 4 is pending. The next call passes a purchased, validly signed purchase, and only
        // its last argument, true, differs from the accepted case.
        assertFalse(PurchaseHelper.processPurchase(mContext, null, purchase(4, true), orders, null, false));
        assertFalse(PurchaseHelper.processPurchase(mContext, null, purchase(0, true), orders, null, true));
        assertEquals(events, Localytics.getTaggedEvents().size());

        // The signature covers the JSON plus a trailing space, so it does not verify for the JSON
        // itself. This refusal does tag an event, and no receipt row is written.
        assertFalse(PurchaseHelper.processPurchase(mContext, null, purchase(0, false), orders, null, false));
        assertEquals("event_billing_service_purchase_verification_failed", lastEvent().getKey());
        try (Cursor receipts = mContext.getContentResolver().query(DatabaseContract.PurchaseReceipts.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, receipts.getCount());
        }
    }

    /** The billing library shows nothing of its parameters, so what is seen is which ones the app builds. */
    @Test
    public void billingParamsFollowTheOrderType() throws Exception {
        ArrayList<PurchaseOrderAsset> orders = orders();
        // Query params are built for the Subscription and Tiered Pricing types. An empty type
        // gives null from both builders.
        assertNotNull(PurchaseHelper.buildQueryProductDetailsParams(orders, "Subscription"));
        assertNotNull(PurchaseHelper.buildQueryPurchasesParamsWithPurchaseType("Tiered Pricing"));
        assertNull(PurchaseHelper.buildQueryProductDetailsParams(orders, ""));
        assertNull(PurchaseHelper.buildQueryPurchasesParamsWithPurchaseType(""));

        // A subscription is bought through its offer with a trial or intro phase, or through its only offer.
        assertNotNull(PurchaseHelper.buildProductDetailsParams(subscription(offer("base", MONTHLY), offer("trial", TRIAL, MONTHLY))));
        assertNotNull(PurchaseHelper.buildProductDetailsParams(subscription(offer("base", MONTHLY))));
        // Two offers that both hold only the $9.99 monthly phase: neither has a trial or intro
        // phase, and neither is the only offer, so no params are built.
        assertNull(PurchaseHelper.buildProductDetailsParams(subscription(offer("base", MONTHLY), offer("other", MONTHLY))));
        assertNotNull(PurchaseHelper.buildProductDetailsParams(inApp()));
        assertNull(PurchaseHelper.buildBillingFlowParams(null, null));

        // Only an order with a receipt token is replaced.
        assertNull(PurchaseHelper.buildSubscriptionUpdateParams(orders.get(1)));
        // Once the order has a receipt whose subscription_data is old, update params are built.
        orders.get(1).setPurchaseReceipt(AssetFactory.createAssetsFromResponse(PurchaseReceiptAsset.class, "{'subscription_data':'old'}").assets.get(0));
        assertNotNull(PurchaseHelper.buildSubscriptionUpdateParams(orders.get(1)));
    }

    @Test
    public void detailsAndTextsComeFromThePricingPhases() throws Exception {
        // Three offers. The period text comes from the base phase. The trial text turns the P1W
        // free phase into 7 days. The intro text comes from the P1M $4.99 phase, followed by
        // $9.99.
        SubscriptionHelper.Details details = new SubscriptionHelper.Details(
                subscription(offer("trial", TRIAL, MONTHLY), offer("base", MONTHLY), offer("intro", INTRO, MONTHLY)));
        assertEquals("$9.99 billed monthly", SubscriptionHelper.getSubscriptionPeriodText(mContext, details));
        assertEquals("7 days free, then $9.99 per month", SubscriptionHelper.getSubscriptionTrialPeriodText(mContext, details));
        assertEquals("Pay $4.99 today, then $9.99 per month after the first month",
                SubscriptionHelper.getSubscriptionIntroPricePeriodText(mContext, details));

        // A trial offer with no base offer leaves the trial phase unset, and both texts come out
        // null.
        details = new SubscriptionHelper.Details(subscription(offer("trial", TRIAL, MONTHLY)));
        assertNull(details.trialPricingPhase);
        assertNull(SubscriptionHelper.getSubscriptionPeriodText(mContext, details));
        assertNull(SubscriptionHelper.getSubscriptionTrialPeriodText(mContext, details));
        // A one-time product has no subscription offers, so it has no base plan phase.
        assertNull(new SubscriptionHelper.Details(inApp()).basePlanPricingPhase);
    }

    @Test
    public void currentSubscriptionIsTheLatestExpiringPaidReceipt() {
        assertNull(SubscriptionHelper.getCurrentlySubscribedPurchaseOrder(mContext));
        long now = System.currentTimeMillis(), day = 86400000L;
        // Worked case: order 1 expires latest (30 days) but is the free order. Of the paid orders,
        // 2 (20 days) outlasts 3 (10 days), so order 2 is expected.
        put(mContext, PurchaseReceiptAsset.class, "[{'purchase_order_id':1,'platform_receipt':'a','expires_at':" + (now + 30 * day) + "},"
                + "{'purchase_order_id':2,'platform_receipt':'b','expires_at':" + (now + 20 * day) + "},"
                + "{'purchase_order_id':3,'platform_receipt':'c','expires_at':" + (now + 10 * day) + "}]");
        assertEquals(2, SubscriptionHelper.getCurrentlySubscribedPurchaseOrder(mContext).getId());
    }

    @Test
    public void preferredOrderIsTheClassificationsInAMasteryAppElseTheProductVars() {
        // Before the app becomes a mastery app, the product var decides: order 3, Yearly.
        productVar("preferred_subs_purchase_order_id", "3");
        assertEquals(3, SubscriptionHelper.getPreferredPurchaseOrderAsset(mContext).getId());

        // The app becomes a mastery app, and active user 7 has classification Nurse, whose
        // preferred order is 2. After App.destroy, order 2 is expected even though the product var
        // still says 3.
        put(mContext, AppAsset.class, "{'id':965029941,'purchase_order_type_id':1,'mastery_app':true}");
        put(mContext, ClassificationAsset.class, "{'id':5,'name':'Nurse','preferred_purchase_order_id':2}");
        put(mContext, UserAsset.class, "{'id':7,'classification':'Nurse'}");
        UserHelper.setActiveUser(mContext, 7);
        App.destroy();
        assertEquals(2, SubscriptionHelper.getPreferredPurchaseOrderAsset(mContext).getId());

        // With the disable flag set, no preferred order is returned, whatever the classification
        // says.
        productVar("disable_preferred_subs_screen", "true");
        assertNull(SubscriptionHelper.getPreferredPurchaseOrderAsset(mContext));
    }

    @Test
    public void showUpgradeScreenListsTheOrders() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Source type banner and value 42 travel inside the extra bundle of the
        // NavigationItemAsset, not as plain intent extras.
        FragmentFactory.showUpgradeScreen(host, "banner", "42");
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(UpgradeActivity.class.getName(), intent.getComponent().getClassName());
        Bundle extra = intent.getBundleExtra(BaseActivity.KEY_INTENT_EXTRA);
        // The bundle needs the class loader of NavigationItemAsset to rebuild that Parcelable.
        extra.setClassLoader(NavigationItemAsset.class.getClassLoader());
        Bundle source = ((NavigationItemAsset) extra.getParcelable(BaseActivity.KEY_NAVIGATION_ITEM_ASSET)).getExtraBundle();
        assertEquals("banner 42", source.getString("property_source_type") + " " + source.getString("property_source_value"));

        // The free order is not listed. Once the preferred order is set to 3, only Yearly remains.
        assertEquals(Arrays.asList("Monthly", "Yearly"), upgradeScreen(intent));
        productVar("preferred_subs_purchase_order_id", "3");
        assertEquals(Arrays.asList("Yearly"), upgradeScreen(intent));
    }

    /** The orders the upgrade screen lists; without billing none can be bought. */
    private static List<String> upgradeScreen(Intent intent) {
        UpgradeActivity activity = Robolectric.buildActivity(UpgradeActivity.class, intent).setup().get();
        // Runs the work posted to the main looper during setup before any view is read.
        shadowOf(Looper.getMainLooper()).idle();
        Spanned terms = (Spanned) ((TextView) activity.findViewById(R.id.subscription_terms)).getText();
        // The first clickable span must cover exactly Manage your subscription. With no span, the
        // array index fails.
        ClickableSpan link = terms.getSpans(0, terms.length(), ClickableSpan.class)[0];
        assertEquals("Manage your subscription", terms.subSequence(terms.getSpanStart(link), terms.getSpanEnd(link)).toString());
        ViewGroup rows = activity.findViewById(R.id.purchase_orders);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            assertFalse(rows.getChildAt(i).findViewById(R.id.purchase_order_button).isEnabled());
            names.add(((TextView) rows.getChildAt(i).findViewById(R.id.purchase_order_name)).getText().toString());
        }
        return names;
    }

    private ArrayList<PurchaseOrderAsset> orders() {
        return AssetHelper.loadAllPurchaseOrders(mContext.getContentResolver(), "Subscription");
    }

    private void productVar(String name, String value) {
        // Each var's id is the length of its name: 26 for base_64_encoded_public_key, 32 for
        // preferred_subs_purchase_order_id and 29 for disable_preferred_subs_screen. So the three
        // vars used here never share an id.
        put(mContext, ProductVarAsset.class, "{'id':" + name.length() + ",'name':'" + name + "','value':'" + value + "'}");
    }

    /** A purchase of "monthly" in the Play state given (0 purchased, 4 pending), signed with the key or not. */
    private static Purchase purchase(int state, boolean signed) throws Exception {
        // The single quotes are swapped for the double-quoted JSON that Purchase parses. The
        // signature covers exactly these bytes.
        String json = ("{'orderId':'GPA.1','productId':'monthly','purchaseTime':1700000000000,'purchaseToken':'tok-1','purchaseState':"
                + state + "}").replace('\'', '"');
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(sKeys.getPrivate());
        // SHA1withRSA over the UTF-8 JSON. When unsigned, the trailing space means the signature
        // belongs to other bytes, so verification with the public key fails.
        signature.update((signed ? json : json + " ").getBytes(StandardCharsets.UTF_8));
        return new Purchase(json, Base64.getEncoder().encodeToString(signature.sign()));
    }

    private static String phase(long micros, String price, String period, int recurrenceMode) {
        return "{'priceAmountMicros':" + micros + ",'priceCurrencyCode':'USD','formattedPrice':'" + price + "','billingPeriod':'"
                + period + "','recurrenceMode':" + recurrenceMode + "}";
    }

    private static String offer(String token, String... phases) {
        return "{'offerIdToken':'" + token + "','basePlanId':'b','offerTags':[],'pricingPhases':[" + String.join(",", phases) + "]}";
    }

    private static ProductDetails subscription(String... offers) throws Exception {
        return productDetails("{'productId':'monthly','type':'subs','subscriptionOfferDetails':[" + String.join(",", offers) + "]}");
    }

    private static ProductDetails inApp() throws Exception {
        // A one-time product for yearly at 19990000 micros in EUR, with no subscription offers.
        return productDetails("{'productId':'yearly','type':'inapp','oneTimePurchaseOfferDetails':"
                + "{'priceAmountMicros':19990000,'priceCurrencyCode':'EUR','formattedPrice':'19,99 €','offerIdToken':'x'}}");
    }

    /** ProductDetails has no public constructor; its JSON one is the one the library itself uses. */
    private static ProductDetails productDetails(String json) throws Exception {
        // Reflection opens the declared String constructor. The quotes are swapped first so that
        // it receives valid JSON.
        Constructor<ProductDetails> constructor = ProductDetails.class.getDeclaredConstructor(String.class);
        constructor.setAccessible(true);
        return constructor.newInstance(json.replace('\'', '"'));
    }

    private static Map.Entry<String, Map<String, String>> lastEvent() {
        // The most recent tagged event. With no events tagged, get(-1) throws.
        List<Map.Entry<String, Map<String, String>>> events = Localytics.getTaggedEvents();
        return events.get(events.size() - 1);
    }

    private static String string(JsonObject object, String key) {
        // getAsString returns the text without the JSON quotes that get(key) prints.
        return object.get(key).getAsString();
    }
}
