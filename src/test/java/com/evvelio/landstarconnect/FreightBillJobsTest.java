/*
 * Drives the app end to end under Robolectric against CarrierServer. Each test registers a phone
 * through AppHost, opens a bill and checks screen texts, started intents, stored preferences and
 * what the server recorded. setUp gives every test a new server and a freshly prepared host.
 * Screens started through next() keep their controllers in opened, so tearDown can destroy
 * Location screens. Bill 482113 leads to the activation screen and 482150 straight to its stops.
 */
package com.evvelio.landstarconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evvelio.stubserver.CarrierServer;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Activating or declining a bill, its stops, their updates, details and reference numbers. */
@RunWith(RobolectricTestRunner.class)
public class FreightBillJobsTest {

    private CarrierServer server;
    /**
     * Holds only the controllers created by next() or directly in a test; AppHost keeps its own
     * controllers for the screens it launches.
     */
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The server is started before prepare, as the app needs it once AppHost.start launches
        // the first screen.
        server = AppHost.startServer();
        AppHost.prepare();
    }

    @After
    public void tearDown() {
        // Destroyed, a Location screen clears Location.getInstance() for later classes.
        for (ActivityController<? extends Activity> c : opened) {
            if (c.get() instanceof Location) {
                c.pause().stop().destroy();
            }
        }
        // JUnit runs @After even when the test fails, so the server's port is released either way.
        server.stop();
    }

    /** Starts the activity the app asked for last, keeping its controller. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T next() throws Exception {
        // The queue of started intents is drained and only the last one is kept. Unlike
        // AppHost.openNext this does not wait, so the app must already have asked for a screen;
        // with none, intent is null and getComponent throws.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent newer;
        while ((newer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            intent = newer;
        }
        // setup() takes the activity through create, start, resume and visible before its
        // controller is stored.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        opened.add(c);
        AppHost.settle();
        // T is inferred from the caller's assignment. If the started activity is of another class,
        // the unchecked cast fails there with ClassCastException.
        return (T) c.get();
    }

    /** Lets threads post, then runs the main looper past the app's delayed posts. */
    private static void waitFor(long delayedMillis) {
        // The 400 ms let background threads post their results. idleFor then moves the looper
        // clock forward by delayedMillis to run posts delayed up to that long, and the final
        // settle runs whatever those posts queued.
        AppHost.settle(400);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delayedMillis));
        AppHost.settle();
    }

    /** The visible texts of a view tree, each followed by " | ". */
    private static String texts(View view) {
        // Parents come before their children, depth-first. A row with two labels reads "Arrived |
        // Completed | ", and a view with empty text adds nothing.
        String out = "";
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                out += ((TextView) view).getText() + " | ";
            }
            // The instanceof check sits in the loop condition, so for a view that is not a group
            // the loop runs zero times.
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                out += texts(((ViewGroup) view).getChildAt(i));
            }
        }
        return out;
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing a null convertView makes the adapter build a new view for each position, so
            // rows the list has not laid out are read too.
            rows.add(texts(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    private static void tapRow(ListView list, int position) {
        // The position is also passed as the row id, so an item click listener receives the same
        // value in both arguments.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static android.content.SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE, the same file and mode that SplashScreen opens.
        return RuntimeEnvironment.getApplication().getSharedPreferences("LANDSTARHQ_PREFERENCES", 0);
    }

    private static void broadcast(Intent intent) {
        // The action is set on the caller's intent. idle() then runs the main looper, which
        // delivers the broadcast to receivers registered for that action.
        RuntimeEnvironment.getApplication().sendBroadcast(intent.setAction("com.evvelio.landstarconnect.GlobalGPSBroadcast"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** From the start: the list of 9045550101, then a tap on the row of the given bill. */
    private <T extends Activity> T openBill(int number) throws Exception {
        FreightBillListing list = AppHost.startRegistered("9045550101");
        // Every row whose number matches is tapped. If none matches, nothing is started and next()
        // fails on a null intent.
        for (int i = 0; i < list.fb.size(); i++) {
            if (list.fb.get(i).freightBillNumber == number) {
                tapRow((ListView) list.findViewById(R.id.shipmentList), i);
            }
        }
        return next();
    }

    private ActivateFreightBillListing openActivation() throws Exception {
        ActivateFreightBillListing activate = openBill(482113);
        // Runs posts delayed up to 2.5 s, so the summary fields are filled before the test reads
        // them.
        waitFor(2500);
        return activate;
    }

    @Test
    public void activatingABillShowsItsSummaryThenSendsAcceptAndOpensItsStops() throws Exception {
        ActivateFreightBillListing activate = openActivation();
        StringBuilder summary = new StringBuilder();
        for (int id : new int[]{R.id.freight_bill_value, R.id.agent_value, R.id.company_value, R.id.lbl_stopoff_pickup,
                R.id.commodity_value, R.id.hazmat_value, R.id.tractor_value, R.id.trailer_value, R.id.contractor_value,
                R.id.operator_value, R.id.mobile_tracking_value}) {
            // The fields are joined with '|' into one string, so a single assertEquals shows every
            // field that differs.
            summary.append(text(activate, id)).append('|');
        }
        assertEquals("LT 482113|(713) 555-0140|EVVL|Pickup:\n  Houston, TX 06/16/2025 07:00\nDelivery:\n  San Antonio, TX"
                + " 06/16/2025 15:00|Packaged snack foods|NO|40512|53207 V|Dalton Trucking Inc|Ray Dalton|Disabled|", summary.toString());

        activate.findViewById(R.id.afbActivateBtn).performClick();
        AppHost.messageDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // "OK"
        waitFor(2500);
        // The server recorded the acceptance for this bill.
        assertTrue(server.isAccepted("482113"));

        Location location = next();
        assertEquals("LT 482113", text(location, R.id.freight_bill_value));
        // After acceptance the stops screen shows tracking Enabled, where the activation summary
        // showed Disabled.
        assertEquals("Enabled", text(location, R.id.mobile_tracking_value));
        assertEquals(2, rows((ListView) location.findViewById(R.id.location_list)).size());

        // Back to the activation screen, and from there back to the reloaded list.
        location.findViewById(R.id.btnBack).performClick();
        // Back on the stops screen finishes only that screen. The activation screen's back button
        // then starts the list again.
        assertTrue(location.isFinishing());
        activate.findViewById(R.id.afbBackBtn).performClick();
        String rows = rows((ListView) ((FreightBillListing) next()).findViewById(R.id.shipmentList)).toString();
        // The reloaded list still has the bill, and no row reads "Not Accepted".
        assertTrue(rows, rows.contains("LT 482113") && !rows.contains("Not Accepted"));
    }

    @Test
    public void decliningSendsTheChosenReasonAndCommentAndTheListDropsTheBill() throws Exception {
        ActivateFreightBillListing activate = openActivation();
        activate.findViewById(R.id.afbDeclinedBtn).performClick();
        // Declining opens Location in its decline form: a different title and a hidden stop list.
        Location decline = next();
        assertEquals("Decline Tracking", text(decline, R.id.title_label));
        assertEquals(View.GONE, decline.findViewById(R.id.location_list).getVisibility());
        Spinner reasons = decline.findViewById(R.id.spinnerDeclineReason);
        assertEquals(5, reasons.getAdapter().getCount());
        // Position 1 is chosen below, and the server records it as reason code HOS.
        assertEquals("Not enough driving hours", reasons.getAdapter().getItem(1));

        reasons.setSelection(1);
        ((TextView) decline.findViewById(R.id.editTextDeclineComment)).setText("Out of hours until Thursday");
        decline.findViewById(R.id.btnSubmitDecline).performClick();
        AppHost.settle();

        assertTrue(server.isDeclined("482113"));
        // The first bill in the server's state is read here and checked for the reason code and
        // comment that were sent.
        JsonObject bill = server.state().getAsJsonArray("freightBills").get(0).getAsJsonObject();
        assertEquals("HOS", bill.get("declineReasonCode").getAsString());
        assertEquals("Out of hours until Thursday", bill.get("declineComment").getAsString());
        assertTrue(decline.isFinishing());
        List<String> rows = rows((ListView) ((FreightBillListing) next()).findViewById(R.id.shipmentList));
        // Two rows remain after the declined bill is dropped from the list.
        assertEquals(2, rows.size());
        assertFalse(rows.toString(), rows.toString().contains("482113"));
    }

    @Test
    public void anAcceptedBillOpensItsStopsAndTheirWaysOn() throws Exception {
        Location location = openBill(482150);
        assertEquals("LT 482150", text(location, R.id.freight_bill_value));
        assertEquals("(214) 555-0123", text(location, R.id.agent_value));
        assertEquals("Enabled", text(location, R.id.mobile_tracking_value));
        ListView stops = location.findViewById(R.id.location_list);
        List<String> rows = rows(stops);
        assertEquals(3, rows.size());
        // Whole rows are compared, so a change in label wording or order fails the test. The
        // pickup stop shows its actual time and Required.
        assertEquals("Pickup:\nDallas, TX\nAct: 06/09/2025 07:52 | Required | ", rows.get(0));
        assertTrue(rows.get(2), rows.get(2).startsWith("Delivery:\nMemphis, TN\nSch: 06/10/2025 08:00 | Required"));
        // Opening the stops screen stores the bill's prefix in the shared preferences.
        assertEquals("LT", prefs().getString("FreightBillPrefix", ""));

        location.findViewById(R.id.btnTripAdvance).performClick();
        Intent advance = shadowOf(location).getNextStartedActivity();
        assertEquals(TripAdvanceActivity.class.getName(), advance.getComponent().getClassName());
        // Five extras are joined with spaces into one string: the limit, the amount already
        // advanced, the bill number, the prefix and the code of the second card in cardValueList.
        assertEquals("500 100 482150 LT EFS", advance.getIntExtra("advanceLimit", 0) + " " + advance.getIntExtra("alreadyAdvanceAmount", 0)
                + " " + advance.getIntExtra("freightBillNumber", 0) + " " + advance.getStringExtra("freightBillPrefix") + " "
                + new JSONArray(advance.getStringExtra("cardValueList")).getJSONObject(1).getString("code"));
        location.findViewById(R.id.btnRateConfirmation).performClick();
        assertEquals(CarrierRateConfirmationActivity.class.getName(), shadowOf(location).getNextStartedActivity().getComponent().getClassName());
        // Before opening rate confirmation, the stops screen records itself as the screen to
        // return to.
        assertEquals("LocationScreen", prefs().getString("CRCBackTo", ""));

        // The screens above report as Delivery does, by broadcast: tracking turned off, then the
        // refreshed bill with the delivery's updates done.
        prefs().edit().putString("GlobalAcceptStatus", "false").commit();
        // The action extra picks the update; here the screen is expected to show tracking as
        // Disabled once GlobalAcceptStatus is "false".
        broadcast(new Intent().putExtra("action", "locationMobileTracking"));
        assertEquals("Disabled", text(location, R.id.mobile_tracking_value));
        // The screen stored the bill's JSON. A copy is edited so that every update of stop 2, the
        // delivery, is complete, and is then sent back as FBDetailGPSJSON.
        JSONObject data = new JSONObject(prefs().getString("FreightBillData", ""));
        JSONArray deliveryUpdates = data.getJSONArray("stops").getJSONObject(2).getJSONArray("stopUpdates");
        for (int i = 0; i < deliveryUpdates.length(); i++) {
            deliveryUpdates.getJSONObject(i).put("updateCompleted", true);
        }
        broadcast(new Intent().putExtra("action", "stopsRefresh").putExtra("FBDetailGPSJSON", data.toString()));
        // Only the delivery row is checked; it should now end in Completed.
        assertTrue(rows(stops).get(2), rows(stops).get(2).endsWith("| Completed | "));
    }

    @Test
    public void aStopShowsItsStatusUpdatesRequiredOrCompleted() throws Exception {
        Location location = openBill(482150);
        // Tapping the first stop, the pickup, opens its status updates.
        tapRow((ListView) location.findViewById(R.id.location_list), 0);
        StatusUpdate updates = next();
        assertEquals("LT 482150", text(updates, R.id.freight_bill_value));
        // An update with neither label, such as Departed here, contributes only its name to its
        // row.
        assertEquals("[Arrived | Completed | , Loaded | Required | , Departed | ]",
                rows((ListView) updates.findViewById(R.id.status_update_list)).toString());
    }

    @Test
    public void shipmentDetailsShowTheBillAndDialTheAgentAndRouteToAStop() throws Exception {
        Location location = openBill(482150);
        location.findViewById(R.id.btnShipmentDetails).performClick();
        FreightBillDetails details = next();
        // Lets the details screen finish loading, including posts delayed up to 2.5 s, before its
        // texts are read.
        waitFor(2500);
        // All visible texts are gathered into one string and each value is checked with contains,
        // so their order on screen does not matter.
        String all = texts(details.findViewById(R.id.drawer_location_layout));
        for (String expected : new String[]{"LT 482150", "EL-2288310", "BOL-551907", "452", "Trinity Freight Agency",
                "Carla Benson", "Purchase Order | PO-4409311", "Paper towels", "Bath tissue", "North Texas Paper Co",
                "Little Rock, AR", "Memphis, TN", "Stop-off charge | $125.00", "$1650.00",
                "Load must be delivered in stop order.\nCall the agent before any detention begins.\n"}) {
            assertTrue(expected + " in " + all, all.contains(expected));
        }

        details.findViewById(R.id.agent_value).performClick();
        Intent dial = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial intent carries only the digits of the agent's number, with no brackets, spaces
        // or dash.
        assertEquals("tel:2145550123", dial.getDataString());

        // A map app on the device answers geo: addresses.
        ComponentName maps = new ComponentName("com.example.maps", "com.example.maps.Map");
        // A VIEW filter for the geo scheme is registered for a map activity, so a geo: intent
        // resolves in Robolectric's package manager.
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        geo.addDataScheme("geo");
        shadowOf(details.getPackageManager()).addActivityIfNotPresent(maps);
        shadowOf(details.getPackageManager()).addIntentFilterForActivity(maps, geo);
        List<View> routes = details.findViewById(R.id.linearLayoutLocationDetailsDisplay).getTouchables();
        // Only the ImageButtons are kept, one route button per stop, three in all.
        routes.removeIf(v -> !(v instanceof ImageButton));
        assertEquals(3, routes.size());
        routes.get(0).performClick();
        Intent map = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The first route button opens the first stop's coordinates as a geo query.
        assertEquals("geo:0,0?q=32.7767,-96.7970", map.getDataString());
    }

    @Test
    public void referenceNumbersOpenUpToFiveFormsAndAskBeforeLeaving() throws Exception {
        Location location = openBill(482150);
        location.findViewById(R.id.btnCustomerReferenceNumbers).performClick();
        CustomerReferenceNumbers screen = next();
        int[] forms = {R.id.form_layout_1, R.id.form_layout_2, R.id.form_layout_3, R.id.form_layout_4, R.id.form_layout_5};
        // Each add shows the next hidden form in order, from 1 to 5.
        for (int form : forms) {
            assertEquals(View.GONE, screen.findViewById(form).getVisibility());
            screen.findViewById(R.id.btn_add).performClick();
            assertEquals(View.VISIBLE, screen.findViewById(form).getVisibility());
        }
        // A deleted form is the one that add shows again.
        screen.findViewById(R.id.btn_delete_2).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.form_layout_2).getVisibility());
        screen.findViewById(R.id.btn_add).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.form_layout_2).getVisibility());

        screen.findViewById(R.id.btn_back).performClick();
        AlertDialog ask = AppHost.messageDialog();
        assertEquals("You have not saved your Customer Billing Numbers. Do you want to leave this page?",
                AppHost.text(ask, R.id.dialog_message));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // "Cancel"
        // Gives the dialog click time to run before the screen is checked.
        AppHost.settle(200);
        assertFalse(screen.isFinishing());
        screen.findViewById(R.id.btn_back).performClick();
        AppHost.messageDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // "OK"
        AppHost.settle(200);
        // Confirming with OK finishes the screen without saving.
        assertTrue(screen.isFinishing());

        // Opened again, the screen starts with no form and add shows the first.
        location.findViewById(R.id.btnCustomerReferenceNumbers).performClick();
        // The new instance starts with no forms, so the first add shows form 1 only.
        CustomerReferenceNumbers again = next();
        again.findViewById(R.id.btn_add).performClick();
        assertEquals(View.VISIBLE, again.findViewById(R.id.form_layout_1).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.form_layout_2).getVisibility());
    }

    @Test
    public void aBillOfAnotherDriverShowsTheServersMessageInsteadOfStops() throws Exception {
        AppHost.startRegistered("9045550101");
        // Location is started directly with extras for bill 482201 rather than from the list,
        // since the list does not offer that bill.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Location.class)
                .putExtra("backTo", "FreightBillListing").putExtra("for", "activate")
                .putExtra("FreightBillNumber", "482201").putExtra("FreightBillPrefix", "LT");
        // The controller is added to opened, so tearDown destroys this Location screen too.
        ActivityController<Location> c = Robolectric.buildActivity(Location.class, intent).setup();
        opened.add(c);
        AppHost.settle();
        String message = AppHost.text(AppHost.messageDialog(), R.id.dialog_message);
        assertEquals("Freight bill LT 482201 is not assigned to this phone.", message);
        // The stop list stays empty when the server answers with this message.
        assertEquals(0, ((ListView) c.get().findViewById(R.id.location_list)).getCount());
    }
}
