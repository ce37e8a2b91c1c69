/*
 * Robolectric tests that register a phone, open bill LT 482150's stops screen and pick a stop
 * update, then drive the Delivery form. They cover which sections the form shows and requires, its
 * field checks, its customer reference rows, the draft kept on leaving, and a submit read back
 * from the server's JSON state. openStop reaches a StatusUpdate screen, openUpdate starts Delivery
 * from an update row and waits for its progress dialog to close, and submit returns the shown
 * dialog's title and message. Answers arrive asynchronously, so until polls the main looper for up
 * to 30 seconds.
 */
package com.evvelio.landstarconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evvelio.evvelioDatabase.StatusUpdateDatabaseHelper;
import com.evvelio.stubserver.CarrierServer;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** A stop update's form on the Delivery screen, its checks, references, draft and submit. */
@RunWith(RobolectricTestRunner.class)
public class StatusUpdateSubmitTest {

    /** Form sections (named in NAMES): the section layout and its red-asterisk label (shown when required). */
    private static final int[][] SECTIONS = {
            {R.id.layout_date_time, R.id.lbl_delivery_date_required},
            {R.id.scheduled_departure_layout_date_time, R.id.lbl_scheduled_departure_date_required},
            {R.id.eta_layout_date_time, R.id.lbl_eta_date_required},
            {R.id.layout_reason, R.id.lbl_late_reason_requried},
            {R.id.layout_exception_code, R.id.lbl_exception_code_required},
            {R.id.layout_comment, R.id.lbl_comment_required},
            {R.id.layout_weight_pieces, R.id.lbl_weight_required},
            {R.id.layout_signed_for, R.id.lbl_delivery_signed_for_by_required},
            {R.id.layout_resource_entry, R.id.lbl_resource_entry_required},
            {R.id.required_CRN_layout, 0}};
    /**
     * NAMES[i] names SECTIONS[i], and both hold ten entries in the same order, so a section added
     * to one needs a name at the same index in the other. The references entry has 0 for its
     * label, so it is never starred.
     */
    private static final String[] NAMES = "date departure eta lateReason exception comment weightPieces signedFor resources references".split(" ");

    private CarrierServer server;
    /**
     * Kept across openStop calls so the Location screen is built once per test and destroyed in
     * tearDown.
     */
    private ActivityController<Location> locationScreen;
    private Location location;
    /**
     * The stop screen opened last; openUpdate clicks its update rows, and the draft checks use it
     * as the database helper's context.
     */
    private StatusUpdate stop;
    /**
     * Controller of the last Delivery, used by closeDelivery and read through delivery.get() after
     * openUpdate.
     */
    private ActivityController<Delivery> delivery;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
        AppHost.prepare();
    }

    @After
    public void tearDown() {
        // Location.getInstance() and the recorded geofences outlive a test: leave neither behind.
        if (locationScreen != null) locationScreen.pause().stop().destroy();
        // geofences is a static collection, so its entries would otherwise carry over into the
        // next test.
        com.evvelio.playservices.PlayServices.geofences.clear();
        server.stop();
    }

    /** Runs the main looper until the app has got there (the stand-in answers on other threads). */
    private static <T> T until(Supplier<T> reached) {
        // A 30-second wall-clock deadline; each pass of the loop calls AppHost.settle(100).
        long end = System.currentTimeMillis() + 30000;
        T value;
        // Both null and Boolean.FALSE mean not yet, so a Supplier may return either the awaited
        // object or a boolean condition. Any other value, such as an Intent or true, ends the wait
        // and is returned.
        while ((value = reached.get()) == null || Boolean.FALSE.equals(value)) {
            assertTrue("the app did not get there in time", System.currentTimeMillis() < end);
            AppHost.settle(100);
        }
        return value;
    }

    /** The activity the app asked for last, if any. */
    private static Intent nextStarted() {
        Intent next = null, newer;
        while ((newer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) next = newer;
        return next;
    }

    private static void clickRow(ListView list, String text) {
        // Waits until the list has an adapter with at least one row.
        until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh by getView and matched on its visible text. The first match
            // is clicked with the adapter's item id, and later rows are not checked.
            View row = list.getAdapter().getView(i, null, list);
            if (texts(row).contains(text)) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("no row with " + text);
    }

    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // Hidden subtrees add nothing, so text inside GONE or INVISIBLE views never matches.
        if (view.getVisibility() != View.VISIBLE) return;
        // Each non-empty text is followed by " | "; for example, a row showing A and then B yields
        // "A | B | ".
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append(((TextView) view).getText()).append(" | ");
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** From the start (phone registered, terms accepted): the accepted bill, then the stop whose row shows stopText. */
    private void openStop(String stopText) {
        // The registration path runs only on the first call in a test. A later call, such as
        // Memphis after Little Rock, reuses the Location screen and only clicks the stop row.
        if (location == null) {
            Activity registration = AppHost.start();
            ((TextView) registration.findViewById(R.id.txt_phone_number)).setText("9045550101");
            registration.findViewById(R.id.submitBtn).performClick();
            // until waits for the terms dialog, and its negative button accepts the terms.
            until(AppHost::messageDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            // The list is launched from the newest start request made after registration.
            Activity list = AppHost.launch(until(StatusUpdateSubmitTest::nextStarted));
            clickRow((ListView) list.findViewById(R.id.shipmentList), "LT 482150");
            // Location is built with a controller rather than AppHost.launch, so tearDown can
            // pause, stop and destroy it.
            locationScreen = Robolectric.buildActivity(Location.class, until(StatusUpdateSubmitTest::nextStarted)).setup();
            location = locationScreen.get();
        }
        clickRow((ListView) location.findViewById(R.id.location_list), stopText);
        stop = (StatusUpdate) AppHost.launch(until(StatusUpdateSubmitTest::nextStarted));
    }

    /** The stop's update row opens Delivery; its controller is kept to end it as Android would. */
    private Delivery openUpdate(String update) {
        clickRow((ListView) stop.findViewById(R.id.status_update_list), update);
        Intent next = until(StatusUpdateSubmitTest::nextStarted);
        // The update row must start Delivery; any other screen fails here.
        assertEquals(Delivery.class.getName(), next.getComponent().getClassName());
        delivery = Robolectric.buildActivity(Delivery.class, next).setup();
        until(() -> !delivery.get().mProgressDialog.isShowing()); // the draft is put back then
        return delivery.get();
    }

    /** A finished Delivery is destroyed, as Android does after finish(). */
    private void closeDelivery() {
        // Only a screen that has already finished is taken through pause, stop and destroy, the
        // order Android follows.
        assertTrue(delivery.get().isFinishing());
        delivery.pause().stop().destroy();
    }

    private static String sections(Delivery d) {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < SECTIONS.length; i++) {
            if (d.findViewById(SECTIONS[i][0]).getVisibility() == View.VISIBLE) {
                // A visible section gets a star when its asterisk label is visible too, which
                // gives "comment*". The 0 label of the references entry is never looked up.
                boolean required = SECTIONS[i][1] != 0 && d.findViewById(SECTIONS[i][1]).getVisibility() == View.VISIBLE;
                shown.add(NAMES[i] + (required ? "*" : ""));
            }
        }
        return String.join(", ", shown);
    }

    /** The customer reference rows: "status label input" each, joined by " / ". */
    private static String references(Delivery d) {
        ViewGroup layout = d.findViewById(R.id.required_CRN_layout);
        List<String> rows = new ArrayList<>();
        String status = null, label = null;
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            // Children with an id, and groups whose first child is not an EditText, are skipped.
            if (child.getId() != View.NO_ID || isHeading(child)) continue; // the layout's heading and templates
            // In order, the first TextView after a row is its status, a later one its label, and
            // the next input group closes the row. For example, Required, Seal Number: and an
            // empty input give "Required Seal Number: ".
            if (child instanceof TextView && status == null) {
                status = ((TextView) child).getText().toString();
            } else if (child instanceof TextView) {
                label = ((TextView) child).getText().toString();
            } else if (child instanceof ViewGroup) {
                rows.add(status + " " + label + " " + ((EditText) ((ViewGroup) child).getChildAt(0)).getText());
                // Only status is cleared, so the next TextView starts a new row; label is
                // overwritten by that row's second TextView.
                status = null;
            }
        }
        return String.join(" / ", rows);
    }

    private static boolean isHeading(View child) {
        // A group whose first child is an EditText is an input row; any other group counts as a
        // heading.
        return child instanceof ViewGroup && !(((ViewGroup) child).getChildAt(0) instanceof EditText);
    }

    private static EditText referenceInput(Delivery d, int row) {
        ViewGroup layout = d.findViewById(R.id.required_CRN_layout);
        int seen = 0;
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            // seen counts input rows from 0 and is compared before it is incremented, so row 1 is
            // the second input, the seal number on the Loaded update.
            if (child.getId() == View.NO_ID && child instanceof ViewGroup && !isHeading(child) && seen++ == row) {
                return (EditText) ((ViewGroup) child).getChildAt(0);
            }
        }
        throw new AssertionError("no reference row " + row);
    }

    private static void select(Spinner spinner, String text) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            // Matches only when the choice's sole visible text is exactly this one, because texts
            // appends " | " after each piece.
            if (texts(spinner.getAdapter().getView(i, null, spinner)).equals(text + " | ")) {
                spinner.setSelection(i);
                return;
            }
        }
        throw new AssertionError("no choice " + text);
    }

    private static void fill(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** Submit, then the title and message the app shows (its dialog is closed with OK). */
    private static String submit(Delivery d) {
        d.findViewById(R.id.delivery_submit_btn).performClick();
        AlertDialog dialog = until(AppHost::messageDialog);
        // Joined as "title: message", for example "Status Update: You must provide data for
        // Comment.".
        String message = AppHost.text(dialog, R.id.dialog_title) + ": " + AppHost.text(dialog, R.id.dialog_message);
        // The dialog is closed with its positive button and the looper settled before returning.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        return message;
    }

    /**
     * stopIndex counts from 1 and updateRow from 0 in the server's state for bill 482150; if that
     * bill is missing, an AssertionError is thrown.
     */
    private JsonObject serverUpdate(int stopIndex, int updateRow) {
        for (com.google.gson.JsonElement bill : server.state().getAsJsonArray("freightBills")) {
            if (bill.getAsJsonObject().get("freightBillNumber").getAsInt() == 482150) {
                return bill.getAsJsonObject().getAsJsonArray("stops").get(stopIndex - 1).getAsJsonObject()
                        .getAsJsonArray("stopUpdates").get(updateRow).getAsJsonObject();
            }
        }
        throw new AssertionError();
    }

    @Test
    public void submitsTheLoadedUpdateWithItsReferencesAndShowsTheRefreshedStop() {
        openStop("Dallas");
        Delivery d = openUpdate("Loaded");
        // Required references of the update, labelled from the cached CustRefTypes list.
        assertEquals("Complete Bill of Lading: BOL-551907 / Required Seal Number: ", references(d));

        fill(d, R.id.delivery_date, "06/09/2025 09:40");
        fill(d, R.id.delivery_weight, "22200");
        fill(d, R.id.delivery_signedfor, "J. Ortiz");
        fill(d, R.id.delivery_comment, "Sealed at door 12");
        // Row 1 is the second reference, the required seal number left empty above.
        referenceInput(d, 1).setText("SL-7781");
        // A second seal through the add dialog.
        d.findViewById(R.id.img_add_CRN).performClick();
        // Waits until the latest dialog is the one showing and returns it.
        Dialog add = until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing() ? ShadowDialog.getLatestDialog() : null);
        select((Spinner) add.findViewById(R.id.reference_type), "Seal Number");
        ((EditText) add.findViewById(R.id.reference_number)).setText("SL-7782");
        ((AlertDialog) add).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        // The dialog's seal is added after the existing rows with the status Complete.
        assertTrue(references(d), references(d).endsWith(" / Complete Seal Number: SL-7782"));

        assertEquals("Status Update: Your status update was successfully submitted.", submit(d));

        assertTrue(server.isUpdateCompleted("482150", 1, "LOADED"));
        JsonObject sent = serverUpdate(1, 1);
        // The date typed on the form reaches the server as an ISO local timestamp with seconds.
        assertEquals("2025-06-09T09:40:00", sent.get("completedTimestamp").getAsString());
        // Weight, pieces, signer and comment are joined with spaces so one assertion compares them
        // all.
        assertEquals("22200 32 J. Ortiz Sealed at door 12", sent.get("stopWeight").getAsString() + " " + sent.get("stopPieces").getAsString()
                + " " + sent.get("signedFor").getAsString() + " " + sent.get("enteredComment").getAsString());
        // The typed seal lands in entry 1 of requiredCustRefNumbers, while the seal added through
        // the dialog is sent in sentReferences.
        assertEquals("SL-7781", sent.getAsJsonArray("requiredCustRefNumbers").get(1).getAsJsonObject().get("value").getAsString());
        assertTrue(sent.get("sentReferences").toString(), sent.get("sentReferences").toString().contains("\"SL-7782\""));
        // The stop list behind is redrawn from the refreshed bill: the pickup's updates are done.
        ListView stops = location.findViewById(R.id.location_list);
        // Row 0 of the stops list is rebuilt with getView and read through its visible text.
        String pickup = texts(stops.getAdapter().getView(0, null, stops));
        assertTrue(pickup, pickup.contains("Completed"));
        assertTrue(d.isFinishing());
    }

    @Test
    public void formShowsTheSectionsTheStopUpdateAllowsAndMarksTheRequiredOnes() {
        openStop("Little Rock");
        // Unloaded shows five sections with only the comment required, and its references ask for
        // a purchase order; Departed shows only a required ETA.
        assertEquals("date, lateReason, exception, comment*, references", sections(openUpdate("Unloaded")));
        assertEquals("Required Purchase Order: ", references(delivery.get()));
        assertEquals("eta*", sections(openUpdate("Departed")));
        // Memphis is opened from the same Location screen without registering again.
        openStop("Memphis");
        Delivery d = openUpdate("Delivered");
        assertEquals("date*, exception, comment, weightPieces, signedFor*, resources", sections(d));
        // Pieces are already filled in before anything is typed.
        assertEquals("18", ((TextView) d.findViewById(R.id.delivery_pieces)).getText().toString());
    }

    @Test
    public void eachMistakeGivesItsMessageAndNothingIsSent() {
        openStop("Little Rock");
        Delivery d = openUpdate("Unloaded");
        // Every case reuses the form opened above; submit closes each message before the next case
        // fills the fields again.
        String[][] cases = {
                // comment, PO reference, expected message
                {"", "PO-1", "Status Update: You must provide data for Comment."},
                {" Two pallets short", "PO-1", "Status Update: First character should not be a space for Comment."},
                {"Two pallets short", " PO-1", "Status Update: First character should not be a space for PO."},
                // Left empty, the required reference is refused by the server with its own text.
                {"Two pallets short", "", "Error: Purchase Order is required."}};
        for (String[] c : cases) {
            fill(d, R.id.delivery_comment, c[0]);
            referenceInput(d, 0).setText(c[1]);
            // trim makes the comparison ignore whitespace around the message.
            assertEquals(c[2], submit(d).trim());
        }
        // None of the four attempts completed the update on the server.
        assertFalse(server.isUpdateCompleted("482150", 2, "UNLOADED"));

        // Departed on the same stop is submitted untouched, so its required ETA check gives the
        // message.
        assertEquals("Status Update: ETA Date / Time to Stop (Local) must include both a date and stop location.", submit(openUpdate("Departed")).trim());
        assertFalse(server.isUpdateCompleted("482150", 2, "DEPARTED"));
    }

    @Test
    public void anUnsentFormIsKeptAsADraftAndComesBack() {
        openStop("Little Rock");
        Delivery d = openUpdate("Unloaded");
        fill(d, R.id.delivery_comment, "Two pallets short");
        select((Spinner) d.findViewById(R.id.exception_code_spinner), "Shortage");
        referenceInput(d, 0).setText("PO-4409311");
        // Back is pressed rather than Submit, so the screen finishes and the filled form is kept
        // as exactly one draft row, read with the stop screen as context.
        d.findViewById(R.id.delivery_back_btn).performClick();
        closeDelivery();
        assertEquals(1, new StatusUpdateDatabaseHelper(stop).getAllStatusUpdateFields().size());

        // Reopening the same update puts the draft back: the comment, the exception code, and the
        // reference now shown as Complete.
        Delivery again = openUpdate("Unloaded");
        assertEquals("Two pallets short", ((TextView) again.findViewById(R.id.delivery_comment)).getText().toString());
        assertEquals("Shortage", ((Spinner) again.findViewById(R.id.exception_code_spinner)).getSelectedItem().toString());
        assertEquals("Complete Purchase Order: PO-4409311", references(again));
        assertFalse(server.isUpdateCompleted("482150", 2, "UNLOADED"));
    }

    @Test
    public void leavingAnUntouchedFormKeepsNoDraft() {
        openStop("Little Rock");
        openUpdate("Departed").findViewById(R.id.delivery_back_btn).performClick();
        closeDelivery();

        // Leaving without typing anything stores no draft row.
        assertEquals(0, new StatusUpdateDatabaseHelper(stop).getAllStatusUpdateFields().size());
    }
}
