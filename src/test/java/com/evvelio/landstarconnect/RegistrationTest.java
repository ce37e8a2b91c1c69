/*
 * Robolectric tests for the registration screen that opens at start, the phone number submit with
 * its terms dialog, and the Settings entry that reopens that screen. A CarrierServer is started
 * before each test and stopped after it. submit types a number, clicks Submit and settles until
 * either a message dialog shows or an activity start has been requested. Results are checked in
 * the dialog text, in the app's shared preferences, and in the server's registration and terms
 * records.
 */
package com.evvelio.landstarconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.evvelio.stubserver.CarrierServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start, registering the phone, and Settings. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    private CarrierServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
        AppHost.prepare();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static Activity submit(Activity registration, String phone) {
        ((TextView) registration.findViewById(R.id.txt_phone_number)).setText(phone);
        registration.findViewById(R.id.submitBtn).performClick();
        // Stops waiting as soon as either outcome appears: a dialog for a refusal or for the
        // terms, or a request to start the next screen. peekNextStartedActivity leaves that
        // request queued, so later checks can still read it.
        AppHost.settleUntil(() -> AppHost.messageDialog() != null
                || org.robolectric.Shadows.shadowOf(registration.getApplication()).peekNextStartedActivity() != null);
        return registration;
    }

    private static SharedPreferences prefs(Activity activity) {
        // MODE_PRIVATE is 0, the same mode the other tests pass for this file name.
        return activity.getSharedPreferences("LANDSTARHQ_PREFERENCES", Context.MODE_PRIVATE);
    }

    @Test
    public void startOpensRegistrationWithThePushToken() {
        Activity screen = AppHost.start();

        assertTrue(screen instanceof PhoneNumberRegistration);
        assertEquals("Phone Number Registration", ((TextView) screen.findViewById(R.id.title_label)).getText().toString());
        // With no push token, RandomRegistrationId holds NO_TOKEN_OBTAINED; the null default would
        // make a missing key fail.
        assertEquals("NO_TOKEN_OBTAINED", prefs(screen).getString("RandomRegistrationId", null));
    }

    @Test
    public void emptyPhoneNumberIsRequired() {
        Activity screen = submit(AppHost.start(), "");

        AlertDialog dialog = AppHost.messageDialog();
        assertNotNull(dialog);
        // Empty input is refused with this message, and the number is not registered on the
        // server.
        assertEquals("Phone number is required.", AppHost.text(dialog, R.id.dialog_message));
        assertFalse(server.isRegistered("9045550101"));
    }

    @Test
    public void registersAfterAcceptingTheTermsAndMovesOnToTheList() {
        Activity screen = submit(AppHost.start(), "9045550101");

        AlertDialog terms = AppHost.messageDialog();
        assertNotNull(terms);
        assertTrue(AppHost.text(terms, R.id.dialog_message).contains("Carrier Connect Terms and Conditions"));
        // Submitting a number shows the terms first, and at that point the server has not recorded
        // them as accepted.
        assertFalse(server.termsAccepted("9045550101"));

        // The terms are accepted through the dialog's negative button; only after this press does
        // the server record both the registration and the acceptance.
        terms.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.settle();

        assertTrue(server.isRegistered("9045550101"));
        assertTrue(server.termsAccepted("9045550101"));
        SharedPreferences prefs = prefs(screen);
        assertEquals("9045550101", prefs.getString("PhoneNumber", ""));
        // DeviceID is only checked to be non-empty.
        assertFalse(prefs.getString("DeviceID", "").isEmpty());
        // Both flags are stored as the string true, not as booleans.
        assertEquals("true", prefs.getString("isLoggedIn", ""));
        assertEquals("true", prefs.getString("GlobalAcceptStatus", ""));
        assertTrue(AppHost.openNext() instanceof FreightBillListing);
    }

    @Test
    public void numberTheServerRejectsShowsItsMessage() {
        submit(AppHost.start(), "2125550199");

        AlertDialog dialog = AppHost.messageDialog();
        assertNotNull(dialog);
        // The server's refusal text is shown, beginning with the number that was entered.
        assertTrue(AppHost.text(dialog, R.id.dialog_message).startsWith("Phone number 2125550199 is not"));
    }

    @Test
    public void registeredPhoneStartsOnTheListAndSettingsReopensRegistration() {
        submit(AppHost.start(), "5055550102");
        // No terms button is pressed for this number, yet the list opens straight after submit.
        assertTrue(AppHost.openNext() instanceof FreightBillListing);

        // A second start, with the phone now stored, opens the list instead of registration.
        Activity list = AppHost.start();
        assertTrue(list instanceof FreightBillListing);

        ((FreightBillListing) list).onNavigationItemSelected(
                ((android.support.design.widget.NavigationView) list.findViewById(R.id.nav_view)).getMenu().findItem(R.id.itmSettings));
        // Settings opens the registration screen titled Settings, with the stored number shown
        // formatted with brackets and a dash.
        Activity settings = AppHost.openNext();
        assertTrue(settings instanceof PhoneNumberRegistration);
        assertEquals("Settings", ((TextView) settings.findViewById(R.id.title_label)).getText().toString());
        assertEquals("(505) 555-0102", ((TextView) settings.findViewById(R.id.txt_phone_number)).getText().toString());
    }
}
