/*
 * Drives the app under Robolectric against a local carrier server to check suspending and resuming
 * GPS tracking, the background ping cycle and the application-status report. setUp starts the
 * server and prepares the app before each test. Helpers then walk screens through the navigation
 * menu and dialogs, collect the service intents the app starts and stops into a shared log, and
 * run those services themselves from the recorded intents. BGService.gps and
 * PlayServices.geofences are reached statically and outlive a test, so tearDown stops and nulls
 * the tracker and clears the geofences before stopping the server.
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
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.evvelio.evvelioDatabase.DatabaseHelper;
import com.evvelio.playservices.PlayServices;
import com.evvelio.stubserver.CarrierServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Suspend GPS and resume, the background pings and the application status report. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    /**
     * The registered phone; serverReturnTime matches the server's phone record by it and post
     * sends it as phoneNumber.
     */
    private static final String PHONE = "9045550101";
    /**
     * Used both to parse the server's returnTime and to format the timestamps posted to it; the Z
     * part writes a numeric offset such as -0500, so formatting and parsing agree.
     */
    private static final String TIME = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    private CarrierServer server;
    private Application app;
    /** Service intents the app started ("+") and stopped ("-") so far, oldest first. */
    private final List<String> log = new ArrayList<>();
    /**
     * Kept beside log so a test can rebuild a service from the exact intent, with its extras, that
     * the app used; drain fills both together.
     */
    private final List<Intent> startedIntents = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
        app = AppHost.prepare();
        // The geofence map is static, so entries from an earlier test would otherwise show up in
        // this test's key checks.
        PlayServices.geofences.clear();
    }

    @After
    public void tearDown() {
        // The tracker left by pinging and cycle would keep listening into the next test; nulling
        // it lets the assertNull and assertNotNull checks on BGService.gps start clean.
        if (BGService.gps != null) {
            BGService.gps.stopUsingGPS();
            BGService.gps = null;
        }
        PlayServices.geofences.clear();
        server.stop();
    }

    /**
     * Empties the shadow application's queues of started and stopped services into log. Starts are
     * drained before stops, so within one drain all starts come before all stops whatever their
     * real order.
     */
    private void drain() {
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            log.add("+" + i.getComponent().getClassName());
            startedIntents.add(i);
        }
        while ((i = shadowOf(app).getNextStoppedService()) != null) log.add("-" + i.getComponent().getClassName());
    }

    /**
     * Scans from the newest entry backwards, so when a service was started several times the
     * latest intent wins; null when it was not started since the last forgetServices.
     */
    private Intent lastStarted(Class<?> service) {
        drain();
        for (int n = startedIntents.size() - 1; n >= 0; n--) {
            if (startedIntents.get(n).getComponent().getClassName().equals(service.getName())) return startedIntents.get(n);
        }
        return null;
    }

    /**
     * Searches the whole log since the last forgetServices, so tests call that first to tie a stop
     * to the action under test.
     */
    private boolean wasStopped(Class<?> service) {
        drain();
        return log.contains("-" + service.getName());
    }

    private void forgetServices() {
        // Draining first discards intents still queued, which would otherwise appear in the next
        // drain as if new.
        drain();
        log.clear();
        startedIntents.clear();
    }

    private SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; the file name has to match the one the app writes.
        return app.getSharedPreferences("LANDSTARHQ_PREFERENCES", 0);
    }

    /**
     * Calls the activity's own listener with the menu item instead of clicking the drawer, so the
     * screen must implement OnNavigationItemSelectedListener or the cast fails.
     */
    private static void select(Activity screen, int item) {
        Menu menu = ((NavigationView) screen.findViewById(R.id.nav_view)).getMenu();
        ((NavigationView.OnNavigationItemSelectedListener) screen).onNavigationItemSelected(menu.findItem(item));
        AppHost.settle();
    }

    /** Opens and closes the list's drawer as the driver would (it repaints Suspend/Resume). */
    private static boolean showsResume(FreightBillListing list) {
        DrawerLayout drawer = list.findViewById(R.id.drawer_location_layout);
        // Opened without animation; the 300 ms settle gives the drawer's repaint time to set the
        // menu items' visibility.
        drawer.openDrawer(Gravity.START, false);
        AppHost.settle(300);
        Menu menu = ((NavigationView) list.findViewById(R.id.nav_view)).getMenu();
        boolean resume = menu.findItem(R.id.itmResume).isVisible();
        // Exactly one of Resume and Suspend has to be visible at any time.
        assertTrue(resume != menu.findItem(R.id.itmSuspend).isVisible());
        drawer.closeDrawer(Gravity.START, false);
        return resume;
    }

    private static void tap(View field) {
        // A lone ACTION_UP at 0,0 with zero times; the tests expect the tapped field to have
        // opened a picker dialog afterwards.
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** A dialog button as the driver presses it (the dialog handles it on the main looper). */
    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // The click handler's work is posted to the main looper, so idling runs it before the test
        // reads any result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog latest() {
        // Returns whichever dialog was shown last, so it has to be called straight after the
        // action that opened the wanted one.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static String message() {
        return AppHost.text(AppHost.messageDialog(), R.id.dialog_message);
    }

    private static void pickDateTime(Logout logout, Calendar at) {
        tap(logout.dateTimeValue);
        AlertDialog picker = latest();
        ((DatePicker) picker.findViewById(R.id.dp_date)).updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
        ((TimePicker) picker.findViewById(R.id.tp_time)).setCurrentHour(at.get(Calendar.HOUR_OF_DAY));
        ((TimePicker) picker.findViewById(R.id.tp_time)).setCurrentMinute(at.get(Calendar.MINUTE));
        // In these pickers the negative button accepts the choice, as the field's text asserted
        // afterwards shows.
        press(picker, DialogInterface.BUTTON_NEGATIVE);
    }

    /** Submit, then OK on the confirmation; returns the confirmation's title and text. */
    private static String confirmSuspend(Logout logout) {
        logout.findViewById(R.id.logout_submit_btn).performClick();
        AlertDialog confirm = AppHost.messageDialog();
        // Joined as "title: message" so one startsWith check covers both.
        String text = AppHost.text(confirm, R.id.dialog_title) + ": " + AppHost.text(confirm, R.id.dialog_message);
        // The negative button is OK on the confirmation; the settle lets the suspend request and
        // the service changes finish.
        press(confirm, DialogInterface.BUTTON_NEGATIVE);
        AppHost.settle();
        return text;
    }

    private long serverReturnTime() throws Exception {
        // Looks up this phone among the server's phone records; an absent phone fails with an
        // AssertionError naming it.
        for (JsonElement e : server.state().getAsJsonArray("phones")) {
            if (e.getAsJsonObject().get("phoneNumber").getAsString().equals(PHONE)) {
                return new SimpleDateFormat(TIME, Locale.US).parse(e.getAsJsonObject().get("returnTime").getAsString()).getTime();
            }
        }
        throw new AssertionError(PHONE);
    }

    private static void assertNear(long expected, long actual, long tolerance) {
        assertTrue(expected + " ~ " + actual, Math.abs(expected - actual) <= tolerance);
    }

    /**
     * Posts raw JSON to the server as this phone, with the stored DeviceID or an empty one. fields
     * is pasted verbatim after deviceID, so it must be a valid list of JSON members with no
     * leading comma. Any status other than 200 fails.
     */
    private void post(String path, String fields) throws Exception {
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(server.baseUrl() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.getOutputStream().write(("{\"phoneNumber\":\"" + PHONE + "\",\"deviceID\":\"" + prefs().getString("DeviceID", "")
                + "\"," + fields + "}").getBytes("UTF-8"));
        assertEquals(200, connection.getResponseCode());
    }

    /**
     * Formats in the default time zone with TIME, the same form serverReturnTime parses.
     */
    private static String timestamp(long millis) {
        return new SimpleDateFormat(TIME, Locale.US).format(new java.util.Date(millis));
    }

    private static LocationManager locations(BGService service) {
        return (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * BGService run by the host from the intent the app started it with, on a device with its GPS
     * and network providers on; its first pass (a second after the start) builds the tracker.
     */
    private ServiceController<BGService> pinging() {
        // Only runs BGService if the app has already started it; the intent's extras go into the
        // built service.
        Intent intent = lastStarted(BGService.class);
        assertNotNull("the app started BGService", intent);
        ServiceController<BGService> bg = Robolectric.buildService(BGService.class, intent).create();
        // Providers are enabled before startCommand so the first pass finds GPS and network on.
        shadowOf(locations(bg.get())).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations(bg.get())).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        bg.startCommand(0, 1);
        // 1100 ms covers the one-second delay before the first pass, which creates BGService.gps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        return bg;
    }

    /**
     * One cycle: the device reports a fix to the tracker, then the cycle's three-minute mark. The
     * ticks come from a java.util.Timer on the wall clock, which the host's clock does not drive;
     * the test stops it and does the mark's work (sendGPSUpdate with the tracker's fix) itself.
     */
    private static void cycle(BGService service, double latitude, double longitude) {
        assertNotNull("the pass started its timer", service.timer);
        // Cancelled so wall-clock ticks cannot run a second send while the test does the mark's
        // work.
        service.timer.cancel();
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(8f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // simulateLocation hands the fix to the registered listeners on the main looper; idling
        // delivers it to the tracker before its coordinates are read.
        shadowOf(locations(service)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        service.sendGPSUpdate(BGService.gps.getLatitude(), BGService.gps.getLongitude());
        // The settle lets the ping request and its reply be handled before the test inspects the
        // server or database.
        AppHost.settle();
    }

    private int storedPings() {
        // Counts pings kept locally, which are those not yet delivered.
        return new DatabaseHelper(app).getAllLocations().size();
    }

    @Test
    public void suspendSendsTheReturnTimeAndResumeLogsBackIn() throws Exception {
        FreightBillListing list = AppHost.startRegistered(PHONE);
        // A freshly registered list offers Suspend, not Resume.
        assertFalse(showsResume(list));
        // Clears earlier service traffic so the BGService stop checked later belongs to the
        // suspend.
        forgetServices();

        select(list, R.id.itmSuspend);
        Logout logout = (Logout) AppHost.openNext();
        tap(logout.timeValue);
        AlertDialog picker = latest();
        ((NumberPicker) picker.findViewById(R.id.np_hour)).setValue(2);
        ((NumberPicker) picker.findViewById(R.id.np_minutes)).setValue(30);
        press(picker, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("2:30", logout.timeValue.getText().toString());
        // Taken before confirming, so now + 150 × 60000 = now + 9,000,000 ms should match the
        // server within two minutes.
        long now = System.currentTimeMillis();
        String confirmation = confirmSuspend(logout);
        assertTrue(confirmation, confirmation.startsWith("Suspend GPS: Please confirm you will be returning by"));

        assertTrue(server.isSuspended(PHONE));
        assertNear(now + 150 * 60000L, serverReturnTime(), 120000);
        assertTrue(wasStopped(BGService.class));
        Intent countdown = lastStarted(CDService.class);
        // The countdown's Remaining extra is a string of milliseconds, about 9,000,000 here.
        long remaining = Long.parseLong(countdown.getStringExtra("Remaining"));
        assertNear(150 * 60000L, remaining, 5000);
        ServiceController<CDService> cd = Robolectric.buildService(CDService.class, countdown).create().startCommand(0, 1);
        // An hour on the main looper should bring timeRemaining down by 3,600,000 ms, to about
        // 5,400,000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        assertNear(remaining - 3600000L, cd.get().timeRemaining, 2000);
        // The system restarts the sticky service without its intent: the countdown goes on.
        CDService restarted = Robolectric.buildService(CDService.class).create().get();
        restarted.onStart(null, 2);
        // (The wall clock, unlike the looper's, has moved on only by the seconds the test took.)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNear(remaining, restarted.timeRemaining, 60000);
        assertTrue(server.isSuspended(PHONE));

        // The list that Logout brings back shows Resume.
        FreightBillListing back = null;
        Intent next;
        // Drains every started activity and launches the last one that is a FreightBillListing;
        // none leaves back null and showsResume fails.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(FreightBillListing.class.getName())) {
                back = (FreightBillListing) AppHost.launch(next);
            }
        }
        assertTrue(showsResume(back));

        select(back, R.id.itmResume);
        assertFalse(server.isSuspended(PHONE));
        // Resume stores isSuspendGPS as the string "false".
        assertEquals("false", prefs().getString("isSuspendGPS", ""));
        assertNotNull(lastStarted(BGService.class));
        // Resume ends the countdown and restarts the pings.
        assertTrue(wasStopped(CDService.class));
        assertFalse(showsResume(back));
    }

    @Test
    public void returnTimeFromTheDatePickerAndTheCountdownEndLogsBackIn() throws Exception {
        FreightBillListing list = AppHost.startRegistered(PHONE);
        select(list, R.id.itmSuspend);
        Logout logout = (Logout) AppHost.openNext();
        Calendar back = Calendar.getInstance();
        // Tomorrow plus 65 minutes, so the label reads 1 day, 1 hour and 5 minutes.
        back.add(Calendar.DAY_OF_YEAR, 1);
        back.add(Calendar.MINUTE, 65);
        pickDateTime(logout, back);
        // 1 day 1 h 5 min from now (4 min when the clock's minute turns between the two readings).
        assertTrue(logout.timeValue.getText().toString(), logout.timeValue.getText().toString().matches("1D  01 : 0[45]"));
        forgetServices();
        confirmSuspend(logout);

        assertTrue(server.isSuspended(PHONE));
        // The pickers only set minutes, so the server's time is exact once seconds and
        // milliseconds are dropped from the expected value.
        back.set(Calendar.SECOND, 0);
        back.set(Calendar.MILLISECOND, 0);
        assertEquals(back.getTimeInMillis(), serverReturnTime());
        Intent countdown = lastStarted(CDService.class);
        long remaining = Long.parseLong(countdown.getStringExtra("Remaining"));
        // The 65 s tolerance covers the dropped seconds plus the time the test took.
        assertNear(back.getTimeInMillis() - System.currentTimeMillis(), remaining, 65000);

        // The countdown reaching zero logs in again and starts the pings.
        forgetServices();
        Robolectric.buildService(CDService.class, countdown).create().startCommand(0, 1);
        // Five seconds short of the end the phone is still suspended; ten more seconds pass zero,
        // which logs back in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(remaining - 5000));
        assertTrue(server.isSuspended(PHONE));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(server.isSuspended(PHONE));
        // Both flags are joined so a failure shows the two values together.
        assertEquals("true|false", prefs().getString("isLoggedIn", "") + "|" + prefs().getString("isSuspendGPS", ""));
        assertNotNull(lastStarted(BGService.class));
    }

    @Test
    public void anHourPickerOpenedAndCancelledLeavesTheDatePickersCountdown() throws Exception {
        select(AppHost.startRegistered(PHONE), R.id.itmSuspend);
        Logout logout = (Logout) AppHost.openNext();
        Calendar back = Calendar.getInstance();
        back.add(Calendar.DAY_OF_YEAR, 1);
        // The date picker sets a return a day ahead; the hour picker opened next is left with its
        // positive button, which cancels it.
        pickDateTime(logout, back);
        tap(logout.timeValue);
        press(latest(), DialogInterface.BUTTON_POSITIVE);
        forgetServices();
        confirmSuspend(logout);

        long remaining = Long.parseLong(lastStarted(CDService.class).getStringExtra("Remaining"));
        // The countdown still runs to the date picker's time, within the same 65 s tolerance.
        assertNear(back.getTimeInMillis() - System.currentTimeMillis(), remaining, 65000);
    }

    @Test
    public void returnTimeMustBeGivenAndLaterThanNow() {
        FreightBillListing list = AppHost.startRegistered(PHONE);
        select(list, R.id.itmSuspend);
        Logout logout = (Logout) AppHost.openNext();
        // Submitting before any time is picked gives the first message.
        logout.findViewById(R.id.logout_submit_btn).performClick();
        assertEquals("Please provide date/time of your return.", message());

        tap(logout.timeValue);
        // Accepting the hour picker without choosing anything is refused.
        press(latest(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Invalid hour and minutes.", message());
        // OK on that message opens the hour picker again, as the np_hour lookup checks.
        press(AppHost.messageDialog(), DialogInterface.BUTTON_POSITIVE);
        assertNotNull("OK reopens the picker", latest().findViewById(R.id.np_hour));

        Calendar past = Calendar.getInstance();
        // Three hours in the past is refused and the field stays empty.
        past.add(Calendar.HOUR_OF_DAY, -3);
        pickDateTime(logout, past);
        assertEquals("Invalid date/time.", message());
        assertEquals("", logout.timeValue.getText().toString());
        assertFalse(server.isSuspended(PHONE));
    }

    @Test
    public void pingCarriesTheFixAndItsPlaceAndTheReplyRegistersTheStopsGeofences() {
        AppHost.startRegistered(PHONE);
        ServiceController<BGService> bg = pinging();
        // Coordinates in downtown Dallas; the ping carries the place the server resolves for them.
        cycle(bg.get(), 32.7770, -96.7970);

        List<JsonObject> pings = server.pings();
        assertEquals(1, pings.size());
        JsonObject ping = pings.get(0);
        assertTrue(ping.get("hasLocation").getAsBoolean());
        assertEquals(32.777, ping.get("latitude").getAsDouble(), 1e-6);
        assertEquals(-96.797, ping.get("longitude").getAsDouble(), 1e-6);
        StringBuilder place = new StringBuilder();
        for (String key : new String[]{"city", "county", "state", "postalCode", "country"}) {
            // Missing place keys show as "-" so the joined string reveals which one is absent.
            place.append(ping.has(key) ? ping.get(key).getAsString() : "-").append('|');
        }
        assertEquals("Dallas|Dallas County|TX|75201|US|", place.toString());
        // Nothing is stored locally, because the ping was delivered.
        assertEquals(0, storedPings());
        // LT 482150 (accepted) has open arrival/departure updates at its three stops.
        assertEquals("[4821501, 4821502, 4821503]", new TreeSet<>(PlayServices.geofences.keySet()).toString());

        // The next cycle starts twelve minutes later with a new tracker.
        assertNull(BGService.gps);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(12));
        assertNotNull(BGService.gps);
        bg.destroy();
    }

    @Test
    public void pingsThatCouldNotBeSentAreKeptAndGoWithTheNextCycle() {
        AppHost.startRegistered(PHONE);
        ServiceController<BGService> bg = pinging();
        ConnectivityManager connectivity = (ConnectivityManager) bg.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the ping cannot be sent and goes into the local database.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        cycle(bg.get(), 32.7770, -96.7970);
        assertTrue(server.pings().isEmpty());
        assertEquals(1, storedPings());

        // The saved network info is put back before the next cycle.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(12));
        cycle(bg.get(), 29.7604, -95.3698);
        // Two pings reach the server in order: the stored Dallas one first, then the Houston one
        // from this cycle.
        assertEquals(2, server.pings().size());
        assertEquals("Houston", server.pings().get(1).get("city").getAsString());
        assertEquals(0, storedPings());
        bg.destroy();
    }

    @Test
    public void replyPutsTrackingToSleepOrTurnsItOff() throws Exception {
        AppHost.startRegistered(PHONE);
        // The driver gives up LT 482150: nothing is tracked, so the server asks for a sleep.
        post("/svc/stsupd/rpc/submitFreightBillAcceptDecline", "\"freightBillNumber\":\"482150\",\"actionFlag\":\"D\","
                + "\"declineReasonCode\":\"PERS\",\"eventTimestamp\":\"" + timestamp(System.currentTimeMillis()) + "\"");
        ServiceController<BGService> bg = pinging();
        forgetServices();
        cycle(bg.get(), 32.7770, -96.7970);
        Intent sleep = lastStarted(SleepService.class);
        // 3,600,000 ms is one hour; the app stops BGService while it sleeps.
        assertEquals("3600000", sleep.getStringExtra("sleepTimeRemaining"));
        assertTrue(wasStopped(BGService.class));
        bg.destroy();

        forgetServices();
        Robolectric.buildService(SleepService.class, sleep).create().startCommand(0, 1);
        // After 59 minutes no BGService has started; two more minutes pass the hour and it starts
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(59));
        assertNull(lastStarted(BGService.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertNotNull(lastStarted(BGService.class));
        // The sleep time is removed from the preferences once the sleep ends.
        assertFalse(prefs().contains("sleepTimeRemaining"));

        // The server turns tracking of the phone off (here: suspended until tomorrow).
        post("/svc/mobilesupport/api/logout", "\"returnTime\":\"" + timestamp(System.currentTimeMillis() + 86400000L) + "\"");
        bg = pinging();
        forgetServices();
        cycle(bg.get(), 32.7770, -96.7970);
        // Tracking off stores GlobalAcceptStatus as "false" and stops BGService without starting a
        // sleep.
        assertEquals("false", prefs().getString("GlobalAcceptStatus", ""));
        assertTrue(wasStopped(BGService.class));
        assertNull(lastStarted(SleepService.class));
        bg.destroy();
    }

    @Test
    public void closingTheListReportsTheApplicationStatusOnce() {
        // From the start to the list as AppHost.startRegistered does, keeping the list's controller.
        Activity registration = AppHost.start();
        ((TextView) registration.findViewById(R.id.txt_phone_number)).setText(PHONE);
        registration.findViewById(R.id.submitBtn).performClick();
        AppHost.settle();
        press(AppHost.messageDialog(), DialogInterface.BUTTON_NEGATIVE);
        AppHost.settle();
        Intent next = null;
        // Keeps the last activity the registration started, which is the list.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) next = i;
        ActivityController<FreightBillListing> list = Robolectric.buildActivity(FreightBillListing.class, next).setup();
        AppHost.settle();
        forgetServices();

        // Pausing, stopping and destroying the list as closing it would sets the report flag and
        // starts the report service.
        list.pause().stop().destroy();
        AppHost.settle();
        assertTrue(prefs().getBoolean("sendApplicationStatus", false));
        Intent report = lastStarted(SendApplicationStatusService.class);
        ServiceController<SendApplicationStatusService> service =
                Robolectric.buildService(SendApplicationStatusService.class, report).create().startCommand(0, 1);
        AppHost.settle();
        List<JsonObject> reports = server.applicationStatuses();
        assertEquals(1, reports.size());
        assertEquals(PHONE, reports.get(0).get("phoneNumber").getAsString());
        JsonArray messages = reports.get(0).getAsJsonArray("statusMessages");
        assertTrue(messages.toString(), messages.get(messages.size() - 1).getAsString().contains("Application closed"));
        // Sending clears the flag and the service stops itself.
        assertFalse(prefs().getBoolean("sendApplicationStatus", true));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // Started again with nothing to report, it stops without sending.
        service.startCommand(0, 2);
        AppHost.settle(300);
        assertEquals(1, server.applicationStatuses().size());
    }
}
