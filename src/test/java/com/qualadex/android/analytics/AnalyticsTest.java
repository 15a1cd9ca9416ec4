/*
 * Checks the Analytics identify call and custom-dimension increments by reading back what they
 * leave in the Localytics, Airship contact, Zendesk and Apptimize APIs. setUp writes the app and
 * order-type assets and clears profile attributes, dimensions 0 to 14 and contact attributes.
 * identify passes a result code and first name, or nothing, then waits on the Analytics executor
 * so its queued work has run before the asserts. check compares a flat key, value, key, value list
 * against a lookup function. Event checks compare only the events added by each call, because the
 * event lists grow across calls.
 */
package com.qualadex.android.analytics;

import static com.qualadex.android.loader.LoaderTestContent.put;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.apptimize.Apptimize;
import com.localytics.androidx.Localytics;
import com.qualadex.android.UserHelper;
import com.qualadex.android.model.App;
import com.qualadex.android.model.AppAsset;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.model.PurchaseOrderTypeAsset;
import com.qualadex.android.model.PurchaseReceiptAsset;
import com.qualadex.android.model.UserAsset;
import com.urbanairship.UAirship;
import com.urbanairship.analytics.CustomEvent;
import com.urbanairship.channel.AttributeEditor;
import com.urbanairship.contacts.Contact;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import zendesk.core.AnonymousIdentity;
import zendesk.core.Zendesk;
import zendesk.support.Support;

/** Analytics identify and custom-dimension increments, read back from the SDK stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /**
     * Expected as customer id, email, named user and registered email.
     */
    private static final String EMAIL = "ann@qualadex.example";

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final Contact mContact = UAirship.shared().getContact();

    @Before
    public void setUp() {
        // The app's purchase_order_type_id 3 matches the order type below and the orders written
        // in the first test. "Care" is the expected property_app_name.
        put(mApp, AppAsset.class, "{'id':" + AppAsset.ID + ",'product_name':'Care','purchase_order_type_id':3}");
        put(mApp, PurchaseOrderTypeAsset.class, "{'id':3,'name':'Package'}");
        // Also called in tearDown, so App state is reset both before and after each test.
        App.destroy();
        // The stand-ins keep their values across tests: start from none.
        Localytics.getProfileAttributes().keySet().forEach(key -> Localytics.setProfileAttribute(key, null));
        // Dimensions 0 to 14 cover every index this class sets or reads: 0, 3, 7, 9, 10 and 12 to
        // 14.
        for (int d = 0; d < 15; d++) {
            Localytics.setCustomDimension(d, null);
        }
        // One editor collects every null and is applied once.
        AttributeEditor editor = mContact.editAttributes();
        mContact.getAttributes().keySet().forEach(key -> editor.setAttribute(key, null));
        editor.apply();
    }

    @After
    public void tearDown() {
        App.destroy();
    }

    @Test
    public void identifyWithActiveUserTagsTheResultCodeAndSendsTheUser() throws Exception {
        put(mApp, UserAsset.class, "{'id':7,'email':'" + EMAIL + "','first_name':'Ann','classification':'Nurse',"
                + "'account_type':'individual','institution':'Clinic'}");
        // User 7 is the one written above. Its id later becomes Apptimize's customer id "7".
        UserHelper.setActiveUser(mApp, 7);
        // Both paid orders are owned; the higher tier (position 2, lower id) is the latest.
        put(mApp, PurchaseOrderAsset.class, "[{'id':1,'name':'Pro','position':2,'purchase_order_type_id':3},"
                + "{'id':2,'name':'Basic','position':1,'purchase_order_type_id':3}]");
        // The receipts make both orders owned. Order 1, the latest, was paid by paypal, which is
        // the value expected in dimension 7.
        put(mApp, PurchaseReceiptAsset.class, "[{'purchase_order_id':1,'payment_method':'paypal'},"
                + "{'purchase_order_id':2,'payment_method':'card'}]");

        // Each pair is a result code and the expected events. Localytics events appear as
        // name/method and Airship custom events as their name, each followed by a space. For
        // example, "200" yields no events, while "203" yields a logged-out tag with a null method
        // plus one custom event.
        String[][] cases = {{"200", ""},
                {"203", "Customer Logged Out/null event_localytics_logged_out "},
                {"202", "Customer Registered/value_native event_localytics_registered "},
                {"204", "Customer Logged In/value_facebook event_localytics_logged_in "},
                {"205", "Customer Registered/value_facebook event_localytics_registered "},
                {"201", "Customer Logged In/value_native event_localytics_logged_in "}};
        for (String[] c : cases) {
            // The list sizes are taken before each identify, so only the events added by that call
            // are compared.
            int tagged = Localytics.getTaggedEvents().size();
            int tracked = CustomEvent.getTrackedEvents().size();
            identify(c[0]);
            StringBuilder events = new StringBuilder();
            for (Map.Entry<String, Map<String, String>> e : Localytics.getTaggedEvents().subList(tagged, Localytics.getTaggedEvents().size())) {
                events.append(e.getKey()).append('/').append(e.getValue().get("method")).append(' ');
            }
            for (CustomEvent e : CustomEvent.getTrackedEvents().subList(tracked, CustomEvent.getTrackedEvents().size())) {
                events.append(e.getEventName()).append(' ');
            }
            // The result code is the assertion message, so a failure names its case.
            assertEquals(c[0], c[1], events.toString());
        }

        assertEquals(EMAIL + " " + EMAIL + " Ann", Localytics.getCustomerId() + " " + Localytics.getCustomerEmail()
                + " " + Localytics.getCustomerFirstName());
        check(Localytics.getProfileAttributes()::get, "property_android_user", "true", "property_app_name", "Care", "first_name", "Ann");
        // Keys are dimension indices as strings: 0 the email, 12 the account type, 13 the
        // classification, 14 the institution and 7 the payment method.
        check(d -> Localytics.getCustomDimension(Integer.parseInt(d)), "0", EMAIL, "12", "individual", "13", "Nurse",
                "14", "Clinic", "7", "paypal");
        // The cast requires Zendesk to hold an anonymous identity carrying the user's name and
        // email.
        AnonymousIdentity identity = (AnonymousIdentity) Zendesk.INSTANCE.getIdentity();
        assertEquals("Ann " + EMAIL, identity.getName() + " " + identity.getEmail());
        assertTrue(Support.INSTANCE.isInitialized());
        assertEquals("7", Apptimize.getCustomerUserId());
        assertEquals("Nurse", Apptimize.getUserAttributes().get("property_user_classification"));
        assertEquals(EMAIL, mContact.getNamedUserId());
        assertTrue(mContact.getRegisteredEmails().containsKey(EMAIL));
        check(mContact.getAttributes()::get, "property_app_name", "Care", "first_name", "Ann", "property_email", EMAIL,
                "property_id", EMAIL, "property_user_classification", "Nurse", "property_user_institution", "Clinic");
    }

    @Test
    public void identifyWithoutActiveUserSendsOnlyTheDeviceAttributes() throws Exception {
        // These dimensions start as "old", so the null expected later proves that identify without
        // a user clears them.
        for (int d : new int[] {0, 12, 13, 14}) {
            Localytics.setCustomDimension(d, "old");
        }
        mContact.editAttributes().setAttribute("property_email", "old").setAttribute("property_user_institution", "old").apply();
        // The named user, Apptimize user, Zendesk identity and custom event count are captured
        // before the call, to show that identify without a user leaves them unchanged.
        String namedUser = mContact.getNamedUserId();
        String apptimizeUser = Apptimize.getCustomerUserId();
        Object identity = Zendesk.INSTANCE.getIdentity();
        int tracked = CustomEvent.getTrackedEvents().size();

        // Passing null makes identify receive an empty attribute map.
        identify(null);

        check(Localytics.getProfileAttributes()::get, "property_android_user", "true", "property_app_name", "Care", "first_name", null);
        check(d -> Localytics.getCustomDimension(Integer.parseInt(d)), "0", null, "12", null, "13", null, "14", null);
        assertNull(Localytics.getCustomerId());
        Map<String, String> attributes = mContact.getAttributes();
        check(attributes::get, "property_app_name", "Care", "first_name", null, "property_email", null,
                "property_user_classification", null, "property_user_institution", null);
        // Only the presence of these two contact attributes is checked, not their values.
        assertTrue(attributes.containsKey("property_first_installed_app") && attributes.containsKey("property_last_opened_app"));
        assertEquals(namedUser, mContact.getNamedUserId());
        assertEquals(apptimizeUser, Apptimize.getCustomerUserId());
        assertSame(identity, Zendesk.INSTANCE.getIdentity());
        assertEquals(tracked, CustomEvent.getTrackedEvents().size());
    }

    @Test
    public void incrementAddsOneAndMirrorsOnlySessionsAndAnsweredQuestionsToAirship() {
        // Each dimension starts at "4" and must read "5" after one increment.
        for (int d : new int[] {9, 10, 3}) {
            Localytics.setCustomDimension(d, "4");
            // The expected contact attributes are read before the increment. Dimension 9 adds
            // property_session_count and dimension 10 adds property_answered_practice_questions,
            // both "5". Dimension 3 leaves the contact attributes unchanged.
            Map<String, String> expected = mContact.getAttributes();
            if (d != 3) {
                expected.put(d == 9 ? "property_session_count" : "property_answered_practice_questions", "5");
            }
            Analytics.getInstance().incrementCustomDimension(d);
            assertEquals("5", Localytics.getCustomDimension(d));
            assertEquals("dimension " + d, expected, mContact.getAttributes());
        }
    }

    /**
     * A non-null code adds property_result_code and first_name; null sends an empty map.
     */
    private static void identify(String resultCode) throws Exception {
        HashMap<String, String> attributes = new HashMap<>();
        if (resultCode != null) {
            attributes.put("property_result_code", resultCode);
            attributes.put("first_name", "Ann");
        }
        Analytics.getInstance().identify(attributes);
        // An empty task is submitted to the same executor and awaited with get(), so the asserts
        // run only after the executor has reached it.
        Analytics.getInstance().mExecutor.submit(() -> { }).get();
    }

    /**
     * Arguments alternate key and expected value, and the key doubles as the assertion message.
     * For example, check(m::get, "first_name", "Ann") asserts that m.get("first_name") equals
     * "Ann".
     */
    private static void check(Function<String, String> actual, String... keysAndValues) {
        for (int i = 0; i < keysAndValues.length; i += 2) {
            assertEquals(keysAndValues[i], keysAndValues[i + 1], actual.apply(keysAndValues[i]));
        }
    }
}
