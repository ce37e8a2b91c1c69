/*
 * Checks the tractor screens (geofence lock, freight bill assignment, out of service and available
 * for load) and the reverse geocoder against a local server whose data each test may alter first.
 * serve reads the JSON data file, lets the test change it, writes it to a temporary file, points a
 * system property at that file and only then starts the server. tearDown stops the server and
 * clears the property. Results are read from the message dialogs and from the status the server
 * records for each tractor, which recorded joins into one pipe-separated string.
 */
package com.evvelio.landstarconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.CompletionInfo;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.evvelio.stubserver.CarrierServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Geofence lock, assigning a bill, out of service and available for load (with ReverseGeoCoding). */
@RunWith(RobolectricTestRunner.class)
public class TractorFunctionsTest {

    private static final String PHONE = "9045550101";
    /**
     * The message shown after a successful tractor status update.
     */
    private static final String SUBMITTED = "Your status update was successfully submitted.";

    private CarrierServer server;

    @Before
    public void setUp() {
        // The server is started by each test through serve, so its data can be changed beforehand.
        AppHost.prepare();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        // Cleared so this test's altered data file does not carry into the next test.
        System.clearProperty("evvelio.server.data");
    }

    /** Starts the stand-in on a copy of its data file, changed first as the carrier would set it up. */
    private void serve(Consumer<JsonObject> change) throws Exception {
        // The path is relative to the working directory the tests run in.
        JsonObject data = new JsonParser().parse(new String(Files.readAllBytes(Paths.get("stubs/carrier-data.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        change.accept(data);
        Path file = Files.createTempFile("carrier-data", ".json");
        // The temporary file is only deleted when the JVM exits.
        file.toFile().deleteOnExit();
        Files.write(file, data.toString().getBytes(StandardCharsets.UTF_8));
        // Must be set before the server starts, since the server is started from this file.
        System.setProperty("evvelio.server.data", file.toString());
        server = AppHost.startServer();
    }

    /** The data file's first phone, 9045550101. */
    private static JsonObject phone(JsonObject data) {
        // Other tests change this record to alter the registered phone's settings.
        return data.getAsJsonArray("phones").get(0).getAsJsonObject();
    }

    private static String message() {
        AlertDialog dialog = AppHost.messageDialog();
        // Fails with a clear message when no message dialog is showing, instead of a null pointer.
        assertNotNull("no message dialog", dialog);
        return AppHost.text(dialog, R.id.dialog_message);
    }

    private static void press(int button) {
        // Acts on the current message dialog; the 200 ms settle lets the click's work run.
        AppHost.messageDialog().getButton(button).performClick();
        AppHost.settle(200);
    }

    /** A position fix as the device's GPS hands it to the app's listeners. */
    private static void fix(Activity screen, double latitude, double longitude) {
        android.location.Location location = new android.location.Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(8);
        location.setTime(System.currentTimeMillis());
        // The fix reaches the screen's location listeners; callers settle afterwards for the
        // reverse geocoding request.
        shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** Types into a city field, waits for the stand-in's suggestions and commits the one at position. */
    private static void searchAndPick(AutoCompleteTextView field, String text, int position) {
        field.setText(text);
        // Two seconds let the suggestion request to the server complete and fill the adapter.
        AppHost.settle(2000);
        // Drops the suggestions down as typing with input focus would (Robolectric's window has none).
        field.showDropDown();
        AppHost.settle(200);
        assertTrue(field.isPopupShowing());
        // Commits the adapter's entry at position as if the driver picked it; position must be
        // within the suggestions.
        field.onCommitCompletion(new CompletionInfo(position, position, field.getAdapter().getItem(position).toString()));
    }

    /** The values the stand-in recorded for the tractor under the keys, each followed by "|". */
    private String recorded(String tractor, String... keys) {
        // A tractor the server has no status for gives null here and the loop fails.
        JsonObject status = server.state().getAsJsonObject("tractors").getAsJsonObject(tractor);
        StringBuilder values = new StringBuilder();
        for (String key : keys) {
            // A key the server did not record adds an empty value, so each key still contributes
            // one "|".
            values.append(status.has(key) ? status.get(key).getAsString() : "").append('|');
        }
        return values.toString();
    }

    private static void assertLock(FreightBillListing list, int buttonId, int button, int icon) {
        // Compares the resource ids the button background and the lock icon were inflated from.
        assertEquals(button, shadowOf(list.findViewById(buttonId).getBackground()).getCreatedFromResId());
        assertEquals(icon, shadowOf(((ImageView) list.findViewById(R.id.ic_lock)).getDrawable()).getCreatedFromResId());
    }

    private void confirmLock(FreightBillListing list, String action, String status, int button, int icon) {
        list.findViewById(R.id.btn_unlock_asset_small).performClick();
        assertEquals("Do you wish to " + action + " GeoFence?", message());
        press(DialogInterface.BUTTON_POSITIVE);
        // 2.5 s let the lock request finish and the panel redraw.
        AppHost.settle(2500);
        // The server records the lock as "L" and the unlock as "N".
        assertEquals(status, server.lockStatus(PHONE));
        assertLock(list, R.id.btn_unlock_asset_small, button, icon);
    }

    @Test
    public void lockAndUnlockTheGeofenceFollowTheServersStatus() throws Exception {
        serve(data -> { });
        FreightBillListing list = AppHost.startRegistered(PHONE);
        assertEquals(View.VISIBLE, list.findViewById(R.id.tractor_lock_parent).getVisibility());
        // Without a lock yet the small button offers locking.
        assertLock(list, R.id.btn_unlock_asset_small, R.drawable.lock_asset_small_btn, R.drawable.btn_unlock_geofence_icon);

        // Locking then unlocking switches the button and icon each time.
        confirmLock(list, "lock", "L", R.drawable.unlock_asset_small_btn, R.drawable.btn_lock_geofence_icon);
        confirmLock(list, "unlock", "N", R.drawable.lock_asset_small_btn, R.drawable.btn_unlock_geofence_icon);
    }

    /** Registers (with the broker carrier link when mcNumber is given) and returns the list. */
    private static FreightBillListing startRegisteredWithCarrier(String mcNumber) {
        Activity registration = AppHost.start();
        ((TextView) registration.findViewById(R.id.txt_phone_number)).setText(PHONE);
        // A null mcNumber leaves the broker carrier link off.
        if (mcNumber != null) {
            ((Switch) registration.findViewById(R.id.switchMCLinkNumber)).setChecked(true);
            ((TextView) registration.findViewById(R.id.editMCNumber)).setText(mcNumber);
            ((TextView) registration.findViewById(R.id.editTextCRCSignature)).setText("Ray Dalton");
        }
        registration.findViewById(R.id.submitBtn).performClick();
        AppHost.settle();
        // The negative button accepts the registration dialog.
        press(DialogInterface.BUTTON_NEGATIVE);
        AppHost.settle();
        FreightBillListing list = (FreightBillListing) AppHost.openNext();
        // Tractor updates are off for these runs: the panel offers the lock and Assign Freight Bill.
        list.findViewById(R.id.buttonAssignFreightBillMedium).performClick();
        return list;
    }

    @Test
    public void assignsAKnownBillToThePhoneAndRefusesAnUnknownOne() throws Exception {
        // Tractor updates are turned off so the panel shows the assign button.
        serve(data -> phone(data).addProperty("allowTractorUpdates", false));
        startRegisteredWithCarrier("654321");
        AssignFreightBill assign = (AssignFreightBill) AppHost.openNext();
        View submit = assign.findViewById(R.id.buttonAssignSubmit);
        TextView number = assign.findViewById(R.id.editTextFreightBill);
        // The MC number entered at registration is carried to the assign screen.
        assertEquals("654321", ((TextView) assign.findViewById(R.id.textViewMCNumberValue)).getText().toString());
        assertFalse(submit.isEnabled());
        // Only spaces keep submit disabled; any real text enables it.
        number.setText("  ");
        assertFalse(submit.isEnabled());

        number.setText("777777");
        assertTrue(submit.isEnabled());
        submit.performClick();
        AppHost.settle();
        assertEquals("Freight bill 777777 was not found.", message());
        // An unknown bill keeps the screen open after the message.
        assertFalse(assign.isFinishing());
        press(DialogInterface.BUTTON_POSITIVE);

        number.setText("482188");
        submit.performClick();
        AppHost.settle();

        assertEquals(PHONE, server.assignedTo("482188"));
        assertTrue(assign.isFinishing());
        FreightBillListing refreshed = (FreightBillListing) AppHost.openNext();
        boolean shown = false;
        // The refreshed list shows the newly assigned bill.
        for (int i = 0; i < refreshed.mAdapter.getCount(); i++) {
            shown |= refreshed.mAdapter.getItem(i).freightBillNumber == 482188;
        }
        assertTrue(shown);
    }

    @Test
    public void pendingLockIsDisabledAndAssignNeedsTheBrokerCarrierLink() throws Exception {
        serve(data -> {
            phone(data).addProperty("allowTractorUpdates", false);
            // A pending lock status on the phone's record.
            phone(data).addProperty("lockdownStatus", "P");
        });
        FreightBillListing list = startRegisteredWithCarrier(null);
        // A pending lock cannot be pressed and shows the pending button and icon.
        assertFalse(list.findViewById(R.id.buttonLockMedium).isEnabled());
        assertLock(list, R.id.buttonLockMedium, R.drawable.pending_asset_medium_btn, R.drawable.btn_pending_geofence_icon);

        AssignFreightBill assign = (AssignFreightBill) AppHost.openNext();
        ((TextView) assign.findViewById(R.id.editTextFreightBill)).setText("482188");
        assign.findViewById(R.id.buttonAssignSubmit).performClick();
        AppHost.settle();

        // Without the broker carrier link the MC number is missing; the message is the
        // required-field text followed by " MC Number.", trimmed for comparison.
        assertEquals(assign.getString(R.string.fieldRequiredErrorMessage) + " MC Number.", message().trim());
        // An empty result means the server has not assigned the bill to anyone.
        assertEquals("", server.assignedTo("482188"));
    }

    @Test
    public void outOfServiceWithCurrentPositionSearchedCityAndPickedTimeIsRecorded() throws Exception {
        serve(data -> { });
        AppHost.startRegistered(PHONE).findViewById(R.id.btn_out_of_service_small).performClick();
        OutOfService screen = (OutOfService) AppHost.openNext();

        // A GPS fix near Kansas City: the going-out city comes from reverse geocoding.
        fix(screen, 39.08, -94.60);
        // Three seconds let the geocoding request for the fix finish.
        AppHost.settle(3000);
        assertEquals("Kansas City, MO, US", ((TextView) screen.findViewById(R.id.going_out_autocomplete)).getText().toString());

        // Back in service: the stand-in orders the matches by distance from the fix.
        AutoCompleteTextView inService = screen.findViewById(R.id.in_service_autocomplete);
        // The second match for "ci" is picked; the first, Kansas City, is nearest the fix.
        searchAndPick(inService, "ci", 1);
        assertEquals("Kansas City, MO", inService.getAdapter().getItem(0));
        assertEquals("Oklahoma City, OK", inService.getText().toString());

        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        View inServiceTime = screen.findViewById(R.id.in_service_date_time_edit);
        // A down and up pair 10 ms apart at 1,1 opens the date and time picker.
        inServiceTime.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        inServiceTime.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((DatePicker) picker.findViewById(R.id.dp_date)).updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        // The negative button accepts the picked date.
        picker.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.settle(200);

        ((Spinner) screen.findViewById(R.id.edit_tractor_number)).setSelection(2);
        ((TextView) screen.findViewById(R.id.going_out_comment)).setText("Brake repair");
        screen.findViewById(R.id.out_of_service_submit_btn).performClick();
        AppHost.settle(2000);

        assertEquals(SUBMITTED, message());
        assertEquals("OUTOFSERVICE", server.tractorStatus("40877"));
        // The going-out place comes from the geocoded fix, with Jackson as its county; the
        // in-service city is recorded in the supplemental fields.
        assertEquals("Kansas City|MO|US|Jackson|Brake repair|Oklahoma City|OK|",
                recorded("40877", "statusUpdateCity", "statusUpdateState", "statusUpdateCountry", "statusUpdateCounty",
                        "enteredComment", "supplementalStatusUpdateCity", "supplementalStatusUpdateState"));
        // %tF formats the date as year-month-day, so only the picked day is compared.
        assertTrue(recorded("40877", "supplementalUpdateTimestamp").startsWith(String.format("%tF", tomorrow)));
    }

    @Test
    public void outOfServiceMistakesGiveTheirMessages() throws Exception {
        // This carrier also requires a comment with OUTOFSERVICE.
        serve(data -> data.getAsJsonArray("tractorActivities").get(0).getAsJsonObject().addProperty("requireCommentEntry", true));
        AppHost.startRegistered(PHONE).findViewById(R.id.btn_out_of_service_small).performClick();
        OutOfService screen = (OutOfService) AppHost.openNext();
        View submit = screen.findViewById(R.id.out_of_service_submit_btn);
        TextView comment = screen.findViewById(R.id.going_out_comment);

        submit.performClick();
        assertEquals("You must provide data for all required fields.", message());

        ((Spinner) screen.findViewById(R.id.edit_tractor_number)).setSelection(1);
        AutoCompleteTextView goingOut = screen.findViewById(R.id.going_out_autocomplete);
        // Typed text that was never picked from the suggestions is refused.
        goingOut.setText("Dal");
        AppHost.settle(2000);
        submit.performClick();
        assertEquals("Select a valid City, State, Country.", message());

        searchAndPick(goingOut, "Dal", 0);
        assertEquals("Dallas, TX", goingOut.getText().toString());
        submit.performClick();
        // With a valid city the missing comment is still a required field.
        assertEquals("You must provide data for all required fields.", message());

        // A comment starting with a space is refused.
        comment.setText(" Brakes");
        submit.performClick();
        assertEquals("First character should not be a space.", message());

        comment.setText("Brakes");
        submit.performClick();
        AppHost.settle(2000);
        assertEquals(SUBMITTED, message());
        assertEquals("Dallas|Brakes|", recorded("40512", "statusUpdateCity", "enteredComment"));
    }

    @Test
    public void availableForLoadAtASearchedCityIsRecorded() throws Exception {
        serve(data -> { });
        AppHost.startRegistered(PHONE).findViewById(R.id.btn_available_load_small).performClick();
        AvailableForLoadDetail screen = (AvailableForLoadDetail) AppHost.openNext();
        AutoCompleteTextView city = screen.findViewById(R.id.autocomplete);

        // A late answer for "l", after the driver typed on to "lare", leaves the suggestions.
        city.setText("lare");
        AppHost.settle(2000);
        ((PlacesAutoCompleteAdapter) city.getAdapter()).getFilter().filter("l");
        AppHost.settle(2000);
        assertEquals(1, city.getAdapter().getCount());

        searchAndPick(city, "lare", 0);
        ((Spinner) screen.findViewById(R.id.edit_tractor_number)).setSelection(1);
        ((TextView) screen.findViewById(R.id.available_load_comment)).setText("Empty at the yard");
        screen.findViewById(R.id.delivery_submit_btn).performClick();
        AppHost.settle(2000);

        assertEquals(SUBMITTED, message());
        // The recorded status includes the county, Webb, that the server gives for the picked
        // city.
        assertEquals("AVAILABLE|Laredo|TX|US|Webb|Empty at the yard|", recorded("40512", "status",
                "statusUpdateCity", "statusUpdateState", "statusUpdateCountry", "statusUpdateCounty", "enteredComment"));
    }

    @Test
    public void availableForLoadWithoutLocationEntryIsRecordedWithItsComment() throws Exception {
        serve(data -> {
            // The second tractor activity is available for load; with manual location entry off,
            // no city is recorded.
            JsonObject available = data.getAsJsonArray("tractorActivities").get(1).getAsJsonObject();
            available.addProperty("allowManualLocationEntry", false);
            available.addProperty("requireManualLocationEntry", false);
        });
        AppHost.startRegistered(PHONE).findViewById(R.id.btn_available_load_small).performClick();
        AvailableForLoadDetail screen = (AvailableForLoadDetail) AppHost.openNext();

        ((Spinner) screen.findViewById(R.id.edit_tractor_number)).setSelection(1);
        ((TextView) screen.findViewById(R.id.available_load_comment)).setText("Empty at the yard");
        screen.findViewById(R.id.delivery_submit_btn).performClick();
        AppHost.settle(2000);

        assertEquals(SUBMITTED, message());
        assertEquals("AVAILABLE||Empty at the yard|", recorded("40512", "status", "statusUpdateCity", "enteredComment"));
    }

    @Test
    public void availableForLoadRetriesUnreachableServicesAndRefusesALeadingSpace() throws Exception {
        serve(data -> { });
        AppHost.startRegistered(PHONE).findViewById(R.id.btn_available_load_small).performClick();
        AvailableForLoadDetail screen = (AvailableForLoadDetail) AppHost.openNext();
        TextView city = screen.findViewById(R.id.autocomplete);
        TextView comment = screen.findViewById(R.id.available_load_comment);

        // The reverse geocoding service cannot be reached: nothing listens where it is asked.
        String reachable = System.getProperty("evvelio.server");
        // Binding an ephemeral port and closing it yields a port where nothing listens.
        java.net.ServerSocket closed = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        closed.close();
        System.setProperty("evvelio.server", "http://127.0.0.1:" + closed.getLocalPort());
        try {
            fix(screen, 32.80, -96.80);
            AppHost.settle(3000);
        } finally {
            // Restored in finally so later requests reach the server again even if the fix throws.
            System.setProperty("evvelio.server", reachable);
        }
        assertEquals(screen.getString(R.string.internetConnectionErrorBody), message());
        // The connection error offers Retry as its positive button and leaves the city empty.
        assertEquals("Retry", AppHost.messageDialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("", city.getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        // After Retry a new fix reaches the working server and fills the city.
        fix(screen, 32.80, -96.80);
        AppHost.settle(3000);
        assertEquals("Dallas, TX, US", city.getText().toString());

        ((Spinner) screen.findViewById(R.id.edit_tractor_number)).setSelection(2);
        comment.setText(" Empty");
        screen.findViewById(R.id.delivery_submit_btn).performClick();
        AppHost.settle(200);
        assertEquals("First character should not be a space.", message());
        // The negative button dismisses the leading-space message.
        press(DialogInterface.BUTTON_NEGATIVE);

        // Offline: Retry sends the update once the phone is connected again.
        comment.setText("Empty");
        ConnectivityManager connectivity = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the submit shows the connection error and nothing is recorded for
        // the tractor.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        screen.findViewById(R.id.delivery_submit_btn).performClick();
        AppHost.settle(200);
        assertEquals(screen.getString(R.string.internetConnectionErrorBody), message());
        assertEquals("|", recorded("40877", "statusUpdateCity"));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Retry after the network is back sends the update with the city from the earlier fix.
        press(DialogInterface.BUTTON_POSITIVE);
        AppHost.settle(2000);
        assertEquals(SUBMITTED, message());
        assertEquals("Dallas|TX|", recorded("40877", "statusUpdateCity", "statusUpdateState"));
    }

    @Test
    public void reverseGeoCodingGivesTheNearestPlaceWithItsPostalCode() throws Exception {
        serve(data -> { });
        ReverseGeoCoding place = new ReverseGeoCoding();
        // Arguments go longitude first, then latitude: -86.20, 39.70 lies near Indianapolis.
        place.getAddress(-86.20, 39.70);

        // A successful lookup leaves the connection-error flag off.
        assertFalse(place.isHasConnectionError());
        assertEquals("Indianapolis|IN|US|Marion County|46204", String.join("|",
                place.getCity(), place.getState(), place.getCountry(), place.getCounty(), place.getPIN()));
    }
}
