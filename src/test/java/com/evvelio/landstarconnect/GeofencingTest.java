/*
 * Robolectric tests of geofence handling. BGService ping cycles register geofences with
 * PlayServices for the stops of tracked bills and record their request IDs in a preferences file.
 * Geofence events are fed back through the registered PendingIntent to
 * GeofenceTransitionsIntentService. event builds the Intent that Play services would deliver, and
 * deliver sends it and runs the service it starts. The assertions then read the server's JSON
 * state, the posted notifications, the opened activities and the saved preferences.
 * PlayServices.geofences and geofencePendingIntent are static, so setUp and tearDown reset them,
 * and ping must run before event, which looks up a geofence ping registered.
 */
package com.evvelio.landstarconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.evvelio.evvelioDatabase.StatusUpdateDatabaseHelper;
import com.evvelio.landstarhqapi.FreightBillList;
import com.evvelio.landstarhqapi.StatusUpdateFields;
import com.evvelio.playservices.PlayServices;
import com.evvelio.services.GeofenceTransitionsIntentService;
import com.evvelio.stubserver.CarrierServer;
import com.google.android.gms.location.Geofence;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Geofences of the tracked stops, and arrival / departure at a stop. */
@RunWith(RobolectricTestRunner.class)
public class GeofencingTest {

    private CarrierServer server;
    /**
     * Controller of the latest BGService run. It stays null until ping runs, and it is kept so the
     * next ping or tearDown can destroy that instance.
     */
    private ServiceController<BGService> ping;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
        AppHost.prepare();
        // Static state lives as long as the JVM, so it is cleared both before and after each test.
        // Otherwise geofences from one test would show up in the next.
        PlayServices.geofences.clear();
        PlayServices.geofencePendingIntent = null;
    }

    @After
    public void tearDown() {
        // Tests that never ping leave the controller null.
        if (ping != null) {
            ping.destroy();
        }
        server.stop();
        PlayServices.geofences.clear();
        PlayServices.geofencePendingIntent = null;
    }

    private SharedPreferences saved() {
        // The app records registered geofences here, keyed by request ID. The tests compare these
        // keys with PlayServices.geofences and expect the two sets to match.
        return RuntimeEnvironment.getApplication().getSharedPreferences("LANDSTARHQ_GEOFENCE_PREF_KEY", 0);
    }

    /** One background ping cycle of BGService (no GPS fix on this host), as the app starts it. */
    private void ping() {
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // With both providers off, the cycle cannot get a location. The geofence registration
        // checked below happens anyway.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // The previous BGService is destroyed first, so only one instance is live when a test
        // pings twice.
        if (ping != null) {
            ping.destroy();
        }
        // Robolectric runs the service only through the controller. settle(2500) waits for the
        // cycle's server calls and geofence registration to finish.
        ping = Robolectric.buildService(BGService.class).create().startCommand(0, 1);
        AppHost.settle(2500);
    }

    /** What Play services hands the geofence PendingIntent when a registered geofence is crossed. */
    private static Intent event(int transition, String requestId) {
        // The request ID is the bill number followed by the stop index, so "4821503" is stop 3 of
        // 482150. An ID that ping never registered fails the test here.
        Geofence geofence = PlayServices.geofences.get(requestId);
        assertNotNull(requestId + " is not registered", geofence);
        Parcel parcel = Parcel.obtain();
        ((Parcelable) geofence).writeToParcel(parcel, 0);
        ArrayList<byte[]> list = new ArrayList<>();
        list.add(parcel.marshall());
        parcel.recycle();
        // The triggering location is the same for every event, and no test asserts on it.
        android.location.Location location = new android.location.Location("fused");
        location.setLatitude(35.1495);
        location.setLongitude(-90.0490);
        Intent intent = new Intent();
        intent.putExtra("com.google.android.location.intent.extra.transition", transition);
        intent.putExtra("com.google.android.location.intent.extra.geofence_list", list);
        intent.putExtra("com.google.android.location.intent.extra.triggering_location", location);
        return intent;
    }

    /** Delivers the event through the app's geofence PendingIntent and runs the service it starts. */
    private void deliver(Intent fillIn) throws Exception {
        // Clearing the started services first means getNextStartedService returns the service this
        // send started, not one from earlier.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // send merges fillIn's extras into the intent saved in the PendingIntent, so the started
        // service receives the transition, the geofence list and the location.
        PlayServices.geofencePendingIntent.send(RuntimeEnvironment.getApplication(), 0, fillIn);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GeofenceTransitionsIntentService.class.getName(), started.getComponent().getClassName());
        // The started intent is only recorded, so the test builds and starts the service itself.
        // It then waits 4000 ms for the submit, notification or dialog work.
        Robolectric.buildService(GeofenceTransitionsIntentService.class, started).create().startCommand(0, 1);
        AppHost.settle(4000);
    }

    private static Notification notification(int id) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null when no notification with that id is posted. One test uses this to check
        // that a notification was cancelled.
        return shadowOf(manager).getNotification(id);
    }

    private static String text(Notification notification) {
        // String.valueOf yields "null" rather than throwing when the text extra is missing, so an
        // assertion fails with a readable message.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** The bill's stop update of the given activity as the stand-in keeps it. */
    private JsonObject stopUpdate(int billNumber, int stopIndex, int activityIndex) {
        // stopIndex is 1-based (stop 3 is element 2), and activityIndex is matched against each
        // update's field. For example, (482150, 2, 2) is the departure of stop 2. The method
        // returns null when no bill or update matches, and a stopIndex past the end throws.
        for (JsonElement bill : server.state().getAsJsonArray("freightBills")) {
            if (bill.getAsJsonObject().get("freightBillNumber").getAsInt() == billNumber) {
                JsonObject stop = bill.getAsJsonObject().getAsJsonArray("stops").get(stopIndex - 1).getAsJsonObject();
                for (JsonElement su : stop.getAsJsonArray("stopUpdates")) {
                    if (su.getAsJsonObject().get("activityIndex").getAsInt() == activityIndex) {
                        return su.getAsJsonObject();
                    }
                }
            }
        }
        return null;
    }

    @Test
    public void pingRegistersTheGeofencesOfTrackedStops() {
        AppHost.startRegistered("9045550101");
        // ping runs after startRegistered, so the cycle sees the registered session and its bills.
        ping();

        // 482150 is tracked: stop 1 still awaits its departure, stops 2 and 3 their arrival.
        assertEquals(new HashSet<>(Arrays.asList("4821501", "4821502", "4821503")), PlayServices.geofences.keySet());
        // Every registered ID is also saved, and nothing else is.
        assertEquals(PlayServices.geofences.keySet(), saved().getAll().keySet());
        assertEquals(GeofenceTransitionsIntentService.class.getName(),
                shadowOf(PlayServices.geofencePendingIntent).getSavedIntent().getComponent().getClassName());

        // The next ping brings the same geofences: the saved set already holds them, nothing is registered again.
        PlayServices.geofencePendingIntent = null;
        ping();
        assertNull(PlayServices.geofencePendingIntent);
        assertEquals(3, PlayServices.geofences.size());
    }

    @Test
    public void aNewlyActivatedBillReplacesTheSetAndTheListTeardownRemovesAll() {
        FreightBillListing list = AppHost.startRegistered("9045550101");
        ping();

        // The driver activates LT 482113 from the list; the next ping registers its stops too.
        ListView rows = list.findViewById(R.id.shipmentList);
        // LT 482113 is found by bill number, because the two open bills may come in either order.
        int position = 0;
        while (((FreightBillList) rows.getAdapter().getItem(position)).freightBillNumber != 482113) {
            position++;
        }
        // Tapping the row opens the next screen, which openNext returns. Its activate button
        // starts the acceptance.
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
        Activity activate = AppHost.openNext();
        activate.findViewById(R.id.afbActivateBtn).performClick();
        // The dialog that follows is closed with its negative button. settle(3000) then lets the
        // acceptance reach the server before it is checked.
        AppHost.messageDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.settle(3000);
        assertTrue(server.isAccepted("482113"));
        ping();

        // The two stops of 482113 join the three of 482150, five IDs in all.
        HashSet<String> all = new HashSet<>(Arrays.asList("4821131", "4821132", "4821501", "4821502", "4821503"));
        assertEquals(all, PlayServices.geofences.keySet());
        assertEquals(all, saved().getAll().keySet());

        // Closing the list (the app's teardown) removes them from Play services and from the saved set.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(list);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(list);
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(list);
        AppHost.settle();
        assertTrue(PlayServices.geofences.toString(), PlayServices.geofences.isEmpty());
        assertTrue(saved().getAll().toString(), saved().getAll().isEmpty());
    }

    @Test
    public void arrivalWithAutoSubmitCompletesTheUpdate() throws Exception {
        AppHost.startRegistered("9045550101");
        ping();
        // Stop 3 awaits its arrival, and entering its geofence is enough for the service to submit
        // it without the driver.
        deliver(event(Geofence.GEOFENCE_TRANSITION_ENTER, "4821503"));

        assertTrue(server.isUpdateCompleted("482150", 3, "ARRIVED"));
        // The arrival is activityIndex 0 of stop 3, and the test requires its originator to be
        // LGPSAS.
        assertEquals("LGPSAS", stopUpdate(482150, 3, 0).get("originator").getAsString());
    }

    @Test
    public void departureAutoSubmitSendsTheSavedDraftAndShowsARefusal() throws Exception {
        AppHost.startRegistered("9045550101");
        ping();

        // Stop 2's departure requires an ETA: without a draft the stand-in refuses it.
        deliver(event(Geofence.GEOFENCE_TRANSITION_EXIT, "4821502"));
        // The refused update stays open. The app brings up AlertDialogBox and posts a notification
        // with the server's reason.
        assertFalse(server.isUpdateCompleted("482150", 2, "DEPARTED"));
        Activity alert = AppHost.openNext();
        assertTrue(String.valueOf(alert), alert instanceof AlertDialogBox);
        assertEquals("Failed: Auto-submit departure status update for FB# 482150 at Arkansas Wholesale Supply: "
                + "The ETA location, date and time are required. Please submit status update manually.", text(notification(48215022)));

        // The driver's saved draft of that update (as Delivery keeps it) holds the ETA.
        StatusUpdateFields draft = new StatusUpdateFields();
        // Every one-String setter is first set to empty, so no field is left null when the helper
        // stores the draft. Then only the fields that matter are set.
        for (java.lang.reflect.Method setter : StatusUpdateFields.class.getMethods()) {
            if (setter.getName().startsWith("set") && setter.getParameterTypes().length == 1 && setter.getParameterTypes()[0] == String.class) {
                setter.invoke(draft, "");
            }
        }
        draft.setFreightBillNumber("482150");
        draft.setStatusUpdateCode("DEPARTED");
        draft.setStopSequence("2");
        draft.setEtaStopSequence("3");
        draft.setEtaTimestamp("06/10/2025 07:30");
        // Storing the draft before the second exit lets that delivery send it. It carries ETA stop
        // 3 at the given time.
        new StatusUpdateDatabaseHelper(RuntimeEnvironment.getApplication()).addStatusUpdate(draft);

        deliver(event(Geofence.GEOFENCE_TRANSITION_EXIT, "4821502"));
        assertTrue(server.isUpdateCompleted("482150", 2, "DEPARTED"));
        // The departure is activityIndex 2 of stop 2, and it now holds the draft's
        // etaStopSequence.
        assertEquals("3", stopUpdate(482150, 2, 2).get("etaStopSequence").getAsString());
        assertEquals("LGPSAS", stopUpdate(482150, 2, 2).get("originator").getAsString());
    }

    @Test
    public void arrivalWithoutAutoSubmitPromptsTheDriverToOpenDelivery() throws Exception {
        AppHost.startRegistered("9045550101");
        ping();
        // Stop 2's arrival is not auto-submitted, so with the app in front the driver is prompted
        // rather than the update being sent.
        deliver(event(Geofence.GEOFENCE_TRANSITION_ENTER, "4821502"));

        Activity prompt = AppHost.openNext();
        assertTrue(String.valueOf(prompt), prompt instanceof AlertDialogBox);
        AlertDialog dialog = AppHost.messageDialog();
        assertEquals("Additional information required for arrive stop off.\u2002Please open Evvelio Connect to complete arrive for FB# LT 482150.",
                AppHost.text(dialog, R.id.dialog_message));
        // The notification also leads to Delivery. Its extras select Arrived, and the JSON
        // location info holds stopIndex 2.
        Intent fromNotification = shadowOf(notification(48215021).contentIntent).getSavedIntent();
        assertEquals(Delivery.class.getName(), fromNotification.getComponent().getClassName());
        assertEquals("Arrived", fromNotification.getStringExtra("SelectedStatus"));
        assertEquals(2, new JSONObject(fromNotification.getStringExtra("SelectedLocationInfo")).getInt("stopIndex"));

        // The positive button opens Delivery for "LT 482150" and cancels the notification. Nothing
        // is submitted, so the arrival stays open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle(200);
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Delivery.class.getName(), open.getComponent().getClassName());
        assertEquals("LT 482150", open.getStringExtra("FreightBillFULL"));
        assertNull(notification(48215021));
        assertFalse(server.isUpdateCompleted("482150", 2, "ARRIVED"));
    }

    @Test
    public void inTheBackgroundTheArrivalPromptIsANotificationThatOpensDelivery() throws Exception {
        FreightBillListing list = AppHost.startRegistered("9045550101");
        ping();
        // Pausing the list makes the app count as in the background. The same arrival then starts
        // no activity and only posts the notification.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(list);
        deliver(event(Geofence.GEOFENCE_TRANSITION_ENTER, "4821502"));

        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        Notification shown = notification(48215021);
        assertNotNull(shown);
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(Delivery.class.getName(), opens.getComponent().getClassName());
        // Besides the status, the intent names the stop's location type, "Stop Off".
        assertEquals("Stop Off", opens.getStringExtra("SelectedLocation"));
        assertEquals("Arrived", opens.getStringExtra("SelectedStatus"));
    }

    @Test
    public void offlineTheArrivalOnlyTellsTheDriver() throws Exception {
        AppHost.startRegistered("9045550101");
        ping();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is removed only after ping, so the geofences are already registered when the
        // event arrives.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        deliver(event(Geofence.GEOFENCE_TRANSITION_ENTER, "4821503"));

        assertEquals("Failed: Get arrival details for FB# 482150: No Internet Connection. Cannot proceed to submit status update screen.",
                text(notification(48215031)));
        // Without a connection, the arrival details can't be fetched. The driver gets only the
        // failure notification, and nothing reaches the server.
        assertFalse(server.isUpdateCompleted("482150", 3, "ARRIVED"));
    }
}
