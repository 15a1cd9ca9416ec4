/*
 * Pushes the active user's identity and profile data to the crash reporting, experiment, support,
 * Localytics and Airship SDKs when an identify task runs. processTask goes ahead only when
 * mAnalyticsInfo is set. executeIdentify reads a result code from the event properties and loads
 * the active user, then builds a Localytics Customer from the user's email and a first name taken
 * from the event properties. The result code, matched against HTTP status constants, picks the
 * login, registration or logout event tagged in Localytics and tracked in Airship. The
 * Crashlytics, Localytics and Airship blocks each check their own initialized flag, while the
 * purchase, trial and app store updates at the end run in every case.
 */
package com.qualadex.android.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import com.apptimize.Apptimize;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.MessageHelper;
import com.qualadex.android.R;
import com.qualadex.android.UserHelper;
import com.qualadex.android.Utils;
import com.qualadex.android.model.App;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.model.PurchaseReceiptAsset;
import com.qualadex.android.model.UserAsset;
import com.localytics.androidx.Customer;
import com.localytics.androidx.Localytics;
import com.urbanairship.UAirship;
import com.urbanairship.analytics.CustomEvent;
import com.urbanairship.channel.AttributeEditor;
import com.urbanairship.contacts.EmailRegistrationOptions;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;

import zendesk.core.AnonymousIdentity;
import zendesk.core.Zendesk;
import zendesk.support.Support;

/**
 * Task that processes analytics identify data and parses out the associated user information.
 */
class IdentifyTask extends BaseAnalyticsTask {

    /**
     * Initializes a new task with context for use in support libraries.
     *
     * @param context Application context.
     */
    IdentifyTask(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void processTask() {
        Debug.v();

        // Without analytics info there are no event properties to read, so the task does nothing.
        if (mAnalyticsInfo != null) {
            executeIdentify();
        }
    }

    /**
     * Executes identify task.
     */
    private void executeIdentify() {
        Debug.v();

        // The result code arrives as a string; a missing entry becomes 0, which matches no case in
        // either switch below, so no login, registration or logout event is recorded. A
        // non-numeric value makes Integer.parseInt throw NumberFormatException.
        final String resultCodeValue = mAnalyticsInfo.eventProperties.get(mContext.getString(R.string.property_result_code));
        final int resultCode = resultCodeValue == null ? 0 : Integer.parseInt(resultCodeValue);

        // When no user record is loaded, the four identity fields stay null and the Crashlytics,
        // Apptimize and Zendesk identity is left as it was; the later SDK blocks still run with
        // those nulls.
        final UserAsset user = AssetHelper.loadUser(mContext, UserHelper.getActiveUser(mContext));
        Debug.v("user: %s", user);

        String userId = null;
        String accountType = null;
        String userClassification = null;
        String userInstitution = null;

        if (user != null) {
            // The email also serves as the customer id and email address sent to Localytics and
            // Airship.
            userId = user.getEmail();
            accountType = user.getAccountType();
            userClassification = user.getClassification();
            userInstitution = user.getInstitution();

            if (sAnalytics.isCrashlyticsInitialized()) {
                // Crashlytics gets the numeric user id turned into a string, not the email used
                // elsewhere.
                FirebaseCrashlytics.getInstance().setUserId(user.getId() + "");
                FirebaseCrashlytics.getInstance().setCustomKey(mContext.getString(R.string.property_user_tester), user.isTester());
            }

            // Unlike the Crashlytics calls, the Apptimize and Zendesk calls are not guarded by an
            // initialization check.
            Apptimize.setCustomerUserId(String.valueOf(user.getId()));
            Apptimize.setUserAttribute(mContext.getString(R.string.property_user_classification), userClassification);

            // Zendesk gets an anonymous identity carrying the user's first name and email, and
            // Support is then initialized on that Zendesk instance.
            final AnonymousIdentity.Builder builder = new AnonymousIdentity.Builder();
            builder.withNameIdentifier(user.getFirstName());
            builder.withEmailIdentifier(user.getEmail());
            Zendesk.INSTANCE.setIdentity(builder.build());
            Support.INSTANCE.init(Zendesk.INSTANCE);
        }

        // Built even when no user was loaded, in which case the id and email are null. The first
        // name comes from the event properties, not from the user record.
        final Customer customer = new Customer.Builder()
                .setCustomerId(userId)
                .setEmailAddress(userId)
                .setFirstName(mAnalyticsInfo.eventProperties.get(mContext.getString(R.string.first_name)))
                .build();

        // Must stay after the Customer is built, because the first name is read from these
        // properties; everything below sees an empty map.
        mAnalyticsInfo.eventProperties.clear();

        if (Analytics.getInstance().isLocalyticsInitialized()) {
            // Advertising info is optional; the limit-ad-tracking flag is sent as the string form
            // of its value.
            if (Analytics.getInstance().mAdInfo != null) {
                Localytics.setProfileAttribute(mContext.getString(R.string.property_google_advertising_id), Analytics.getInstance().mAdInfo.id);
                Localytics.setProfileAttribute(mContext.getString(R.string.property_google_advertising_lat), String.valueOf(Analytics.getInstance().mAdInfo.lat));
            }

            Localytics.setProfileAttribute(mContext.getString(R.string.property_android_user), String.valueOf(true));
            Localytics.setProfileAttribute(mContext.getString(R.string.property_app_name), App.getInstance(mContext).getProductName());
            Localytics.setProfileAttribute(mContext.getString(R.string.first_name), customer.getFirstName());

            Localytics.setCustomDimension(0, userId);                     // put user email here for custom dimension 0
            Localytics.setCustomDimension(12, accountType);           // get account type from user here
            Localytics.setCustomDimension(13, userClassification);             // get user classification from user here
            Localytics.setCustomDimension(14, userInstitution);   // put user institution here for custom dimension 14

            Localytics.setCustomerId(customer.getCustomerId());
            Localytics.setCustomerEmail(customer.getEmailAddress());
            Localytics.setCustomerFirstName(customer.getFirstName());

            // Example: a stored result code of "204" parses to HTTP_NO_CONTENT and tags a login
            // with the facebook value; 201 and 202 are native login and registration, 205 is a
            // facebook registration, and 203 tags a logout with no customer.
            switch (resultCode) {
                case HttpURLConnection.HTTP_CREATED:
                    Localytics.tagCustomerLoggedIn(customer, mContext.getString(R.string.value_native), null);
                    break;

                case HttpURLConnection.HTTP_ACCEPTED:
                    Localytics.tagCustomerRegistered(customer, mContext.getString(R.string.value_native), null);
                    break;

                case HttpURLConnection.HTTP_NOT_AUTHORITATIVE:
                    Localytics.tagCustomerLoggedOut(null);
                    break;

                case HttpURLConnection.HTTP_NO_CONTENT:
                    Localytics.tagCustomerLoggedIn(customer, mContext.getString(R.string.value_facebook), null);
                    break;

                case HttpURLConnection.HTTP_RESET:
                    Localytics.tagCustomerRegistered(customer, mContext.getString(R.string.value_facebook), null);
                    break;

                default:
                    // any other event isn't a user sign up/sign in related event, we cannot do anything
                    break;
            }

            // if user signed in, we can do some tagging
            if (user != null) {
                // determine the payment method for the latest order and tag it
                final ArrayList<PurchaseOrderAsset> purchaseOrders = AssetHelper.loadPurchaseOrdersOwned(
                        mContext.getContentResolver(),
                        user,
                        App.getInstance(mContext).getPurchaseOrderTypeName(),
                        false,
                        true,
                        false,
                        false,
                        false);

                // Orders are loaded for this user and the app's purchase order type, and the last
                // one in the list is taken as the latest. When the list is empty or that order has
                // no receipt, dimension 7 keeps whatever it held.
                if (!purchaseOrders.isEmpty()) {    // if user owns an order
                    final PurchaseReceiptAsset purchaseReceipt = purchaseOrders.get(purchaseOrders.size() - 1).getPurchaseReceipt();   // get latest order receipt
                    if (purchaseReceipt != null) {  // have a receipt?
                        final String paymentMethod = purchaseReceipt.getPaymentMethod();    // see what payment method is
                        Localytics.setCustomDimension(7, paymentMethod);   // and record it
                    }
                }
            }
        }

        if (Analytics.getInstance().isAirshipInitialized()) {
            // Contact identification and email registration happen only when a user with a
            // non-empty email was loaded; the email is used both as the contact id and as the
            // registered address.
            if (!TextUtils.isEmpty(customer.getCustomerId())) {
                UAirship.shared().getContact().identify(customer.getCustomerId());
                UAirship.shared().getContact().registerEmail(customer.getCustomerId(), EmailRegistrationOptions.options(null, false));
            }

            // Attribute changes collect in this editor and reach Airship only at apply(); every
            // key and value is passed through MessageHelper's normalizers first.
            final AttributeEditor attributeEditor = UAirship.shared().getContact().editAttributes();
            attributeEditor.setAttribute(MessageHelper.normalizeAirshipKey(mContext.getString(R.string.property_app_name)), MessageHelper.normalizeAirshipValue(App.getInstance(mContext).getProductName()));
            attributeEditor.setAttribute(MessageHelper.normalizeAirshipKey(mContext.getString(R.string.first_name)), MessageHelper.normalizeAirshipValue(customer.getFirstName()));
            attributeEditor.setAttribute(MessageHelper.normalizeAirshipKey(mContext.getString(R.string.property_email)), MessageHelper.normalizeAirshipValue(customer.getEmailAddress()));
            attributeEditor.setAttribute(MessageHelper.normalizeAirshipKey(mContext.getString(R.string.property_user_classification)), MessageHelper.normalizeAirshipValue(userClassification));
            attributeEditor.setAttribute(MessageHelper.normalizeAirshipKey(mContext.getString(R.string.property_user_institution)), MessageHelper.normalizeAirshipValue(userInstitution));

            if (Analytics.getInstance().mAdInfo != null) {
                attributeEditor.setAttribute(MessageHelper.normalizeAirshipKey(mContext.getString(R.string.property_google_advertising_id)), MessageHelper.normalizeAirshipValue(Analytics.getInstance().mAdInfo.id));
                attributeEditor.setAttribute(MessageHelper.normalizeAirshipKey(mContext.getString(R.string.property_google_advertising_lat)), MessageHelper.normalizeAirshipValue(String.valueOf(Analytics.getInstance().mAdInfo.lat)));
            }

            if (!TextUtils.isEmpty(customer.getCustomerId())) {
                attributeEditor.setAttribute(MessageHelper.normalizeAirshipKey(mContext.getString(R.string.property_id)), MessageHelper.normalizeAirshipValue(customer.getCustomerId()));
            }

            if (!TextUtils.isEmpty(customer.getEmailAddress())) {
                attributeEditor.setAttribute(MessageHelper.normalizeAirshipKey(mContext.getString(R.string.property_email)), MessageHelper.normalizeAirshipValue(customer.getEmailAddress()));
            }

            // The install time is multiplied by 1000 before building the Date, so it is treated as
            // seconds: 1,000 becomes 1,000,000 ms.
            long firstInstallTime = Utils.getAppInstallTime(mContext);
            attributeEditor.setAttribute(MessageHelper.normalizeAirshipKey(mContext.getString(R.string.property_first_installed_app)), MessageHelper.normalizeAirshipValue(new Date(firstInstallTime * 1000).toString()));

            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            // The stored value is used as milliseconds with no scaling. If "LastOpenedApp" was
            // never saved, the current time is used, so the attribute reports the moment of this
            // call.
            long lastOpenedAppTime = sharedPreferences.getLong("LastOpenedApp", System.currentTimeMillis());
            attributeEditor.setAttribute(MessageHelper.normalizeAirshipKey(mContext.getString(R.string.property_last_opened_app)), MessageHelper.normalizeAirshipValue(new Date(lastOpenedAppTime).toString()));

            attributeEditor.apply();

            // Airship groups the codes: 201 and 204 both log in, 202 and 205 register, and 203
            // logs out. Any other code, including the default 0, tracks no event.
            switch (resultCode) {
                case HttpURLConnection.HTTP_CREATED:
                case HttpURLConnection.HTTP_NO_CONTENT:
                    CustomEvent event = CustomEvent.newBuilder(mContext.getString(R.string.event_localytics_logged_in)).build();
                    event.track();
                    break;

                case HttpURLConnection.HTTP_ACCEPTED:
                case HttpURLConnection.HTTP_RESET:
                    event = CustomEvent.newBuilder(mContext.getString(R.string.event_localytics_registered)).build();
                    event.track();
                    break;

                case HttpURLConnection.HTTP_NOT_AUTHORITATIVE:
                    event = CustomEvent.newBuilder(mContext.getString(R.string.event_localytics_logged_out)).build();
                    event.track();
                    break;
            }
        }

        // These run whether or not a user was loaded and whatever SDKs are initialized.
        sAnalytics.updatePurchasedPackageInfo();
        sAnalytics.updateTrialStatus();

        final String appStore;
        final String installerSource = mContext.getPackageManager().getInstallerPackageName(mContext.getPackageName());
        // Only the Play Store installer package maps to the Google Play value; a null, empty or
        // different installer gives the unavailable value.
        if (!TextUtils.isEmpty(installerSource) && installerSource.equals("com.android.vending")) {
            appStore = mContext.getString(R.string.value_google_play);
        } else {
            appStore = mContext.getString(R.string.property_unavailable);
        }

        if (sAnalytics.isCrashlyticsInitialized()) {
            FirebaseCrashlytics.getInstance().setCustomKey(mContext.getString(R.string.property_app_store), appStore);
        }
    }

}
