/*
 * Robolectric tests that drive the app from the bill list into bill 482150's stops screen, and
 * from there into its rate confirmation, acceptance, previous versions and trip advance screens.
 * They check the shown text against a CarrierServer that setUp starts before every test. Each test
 * gets its first screen from AppHost.startRegistered. It moves on with openBill and with click,
 * which performs a click, settles and casts whatever AppHost.openNext returns. After each action,
 * server state is read back through crcStatus and advancedAmount. tearDown stops the server and
 * clears Location's static instance field so the next test starts without it.
 */
package com.evvelio.landstarconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evvelio.ZoomService.PinchZoomLayout;
import com.evvelio.landstarhqapi.FreightBillList;
import com.evvelio.stubserver.CarrierServer;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A bill's rate confirmation (view, decline, accept, previous versions) and its trip advance. */
@RunWith(RobolectricTestRunner.class)
public class RateConfirmationTest {

    /**
     * Assigned in setUp and stopped in tearDown, so a new server is started for every test.
     */
    private CarrierServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
        AppHost.prepare();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // The Location screens opened here are never destroyed; do not hand them to other tests.
        java.lang.reflect.Field instance = Location.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** From the start: the list, then the accepted bill LT 482150's row, to its stops screen. */
    private static Location openBill(FreightBillListing list) {
        ListView rows = list.findViewById(R.id.shipmentList);
        // Every row is checked and each row whose bill number is 482150 is clicked; the loop does
        // not stop at the first match.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (((FreightBillList) rows.getAdapter().getItem(i)).freightBillNumber == 482150) {
                // getView builds a fresh row view to pass to the click, so the list does not need
                // to be laid out.
                rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
            }
        }
        // The screen that AppHost.openNext returns is cast, and anything other than a Location
        // throws ClassCastException here.
        return (Location) AppHost.openNext();
    }

    /**
     * The generic return lets the caller assign the next screen to its own type. Because the cast
     * to T is erased, a wrong type fails with ClassCastException at the caller's assignment, not
     * inside this method.
     */
    private static <T extends Activity> T click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // The click is settled before openNext is asked for the next screen, so work the click
        // posted has been given time to run.
        AppHost.settle();
        @SuppressWarnings("unchecked")
        T next = (T) AppHost.openNext();
        return next;
    }

    /** The screens post their requests and finish on the main looper: let that time pass. */
    private static void pass(int seconds) {
        // idleFor moves the paused main looper's clock forward by the given seconds and runs every
        // task that comes due in that time; AppHost.settle is called afterwards as well.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        AppHost.settle();
    }

    private static String text(Activity screen, int id) {
        // Throws ClassCastException if the id is not a TextView, and NullPointerException if the
        // screen has no view with that id.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Rows the screen added to a section, below the section's heading. */
    private static int rows(Activity screen, int id) {
        // The heading is subtracted. For example, a section with three children (the heading plus
        // two rows) gives 2, and a section holding only its heading gives 0.
        return ((ViewGroup) screen.findViewById(id)).getChildCount() - 1;
    }

    private static void clickDialogButton(int which) {
        AlertDialog dialog = AppHost.messageDialog();
        // The test fails here if no message dialog is open.
        assertNotNull(dialog);
        // which is one of DialogInterface.BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL; two
        // seconds then pass so the request the button started can finish.
        dialog.getButton(which).performClick();
        pass(2);
    }

    private static float drag(PinchZoomLayout layout, float fromY, float toY) {
        // All events share this down time; the moves are 10 ms apart and the up event comes 200 ms
        // after the down.
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, fromY, 0));
        // Ten moves each cover a tenth of the way. From 900 to -20000 each step is -2090, so move
        // 1 lands at -1190 and move 10 at -20000.
        for (int i = 1; i <= 10; i++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 5, fromY + (toY - fromY) * i / 10, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 5, toY, 0));
        // Reports how far the layout's first child, the content being panned, is shifted after the
        // whole gesture.
        return layout.getChildAt(0).getTranslationY();
    }

    @Test
    public void showsThePendingRateConfirmationThatPansWithinItsBounds() {
        Location location = openBill(AppHost.startRegistered("9045550101"));
        assertEquals(View.VISIBLE, location.findViewById(R.id.btnRateConfirmation).getVisibility());
        CarrierRateConfirmationActivity crc = click(location, R.id.btnRateConfirmation);
        // The CRCBackTo key records which screen opened the confirmation; its empty default makes
        // a missing key fail.
        assertEquals("LocationScreen", crc.getSharedPreferences("LANDSTARHQ_PREFERENCES", 0).getString("CRCBackTo", ""));

        TextView status = crc.findViewById(R.id.textViewStatusValue);
        assertEquals("Pending Acceptance", status.getText().toString());
        // The status colour is compared as the resolved colour value, not as the resource id.
        assertEquals(crc.getResources().getColor(R.color.info), status.getCurrentTextColor());
        assertEquals("EVVL", text(crc, R.id.textViewSCACCodeValue));
        // String.format builds the expected $1975.00 with the default locale's decimal separator.
        assertEquals(String.format("$%.2f", 1975.0), text(crc, R.id.textViewTotalCarrierPayValue));
        assertEquals("06/08/2025", text(crc, R.id.textViewEffectiveDateValue));
        assertEquals("LT 482150", text(crc, R.id.textViewFreightBillValue));
        assertEquals("53' Dry Van", text(crc, R.id.textViewEquipmentTypeValue));
        assertEquals("EVVL - LT\nTrinity Freight Agency", text(crc, R.id.textViewAgentValue));
        assertEquals("Carla Benson", text(crc, R.id.textViewContactValue));
        // Phone and fax are compared on their digits alone, so any punctuation or spacing passes;
        // on failure the message shows the text actually shown.
        assertTrue(text(crc, R.id.textViewPhoneValue), text(crc, R.id.textViewPhoneValue).replaceAll("\\D", "").equals("2145550123"));
        assertTrue(text(crc, R.id.textViewFaxValue), text(crc, R.id.textViewFaxValue).replaceAll("\\D", "").equals("2145550124"));
        assertEquals("Stop-off in Little Rock added.", text(crc, R.id.textViewAdditionalCommentsValue));
        assertTrue(text(crc, R.id.textViewCaveatsValue).startsWith("Load must be delivered in stop order.\n"));
        // Each count excludes the section heading: 2 commodities, 3 stops and 2 references.
        assertEquals(2, rows(crc, R.id.linearLayoutCommoditiesSection));
        assertEquals(3, rows(crc, R.id.linearLayoutCarrierStops));
        assertEquals(2, rows(crc, R.id.linearLayoutReferences));
        assertEquals(View.VISIBLE, crc.findViewById(R.id.crcButtons).getVisibility());
        assertEquals(View.VISIBLE, crc.findViewById(R.id.linearLayoutPreviousVersions).getVisibility());

        // Dragging up pans the content until its bottom reaches the layout's bottom, and no further.
        PinchZoomLayout zoom = crc.findViewById(R.id.pinchZoomLayout);
        float bottom = drag(zoom, 900, -20000);
        assertTrue("did not pan: " + bottom, bottom < 0);
        // -20000 + 900 is -19100, the full length of the drag. A shift above that shows the pan
        // was stopped at the content's bottom.
        assertTrue("panned past its height: " + bottom, bottom > -20000 + 900);
        // Dragging up again from the bottom must leave the shift unchanged, within 0.01.
        assertEquals(bottom, drag(zoom, 900, 100), 0.01f);
        // A long drag down brings the content back to its top, where the shift is exactly 0.
        assertEquals(0f, drag(zoom, 100, 30000), 0.01f);
    }

    @Test
    public void declineSendsRejectAndTheConfirmationThenShowsRejected() {
        Location location = openBill(AppHost.startRegistered("9045550101"));
        CarrierRateConfirmationActivity crc = click(location, R.id.btnRateConfirmation);

        // Decline only asks for confirmation; the test reads the question before pressing the
        // positive button.
        crc.findViewById(R.id.buttonDeclineRate).performClick();
        assertEquals("Do you want to reject the rate confirmation of freight bill LT 482150",
                AppHost.text(AppHost.messageDialog(), R.id.dialog_message));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        // After the decline, both of the bill's confirmation entries change on the server: entry 2
        // now reads R and entry 1 reads X.
        assertEquals("R", server.crcStatus("482150", "2"));
        assertEquals("X", server.crcStatus("482150", "1"));
        // A successful decline finishes the confirmation screen.
        assertTrue(crc.isFinishing());

        // Opening it again from the same stops screen shows Rejected in the error colour, and the
        // crcButtons bar is gone.
        CarrierRateConfirmationActivity again = click(location, R.id.btnRateConfirmation);
        TextView status = again.findViewById(R.id.textViewStatusValue);
        assertEquals("Rejected", status.getText().toString());
        assertEquals(again.getResources().getColor(R.color.error), status.getCurrentTextColor());
        assertEquals(View.GONE, again.findViewById(R.id.crcButtons).getVisibility());
    }

    @Test
    public void acceptShowsTheTermsAsksForTheNameAndSendsAccepted() {
        Location location = openBill(AppHost.startRegistered("9045550101"));
        CarrierRateConfirmationActivity crc = click(location, R.id.btnRateConfirmation);
        AcceptRateActivity accept = click(crc, R.id.buttonAcceptRate);

        assertTrue(text(accept, R.id.textViewCaveatsValue).contains("Detention is paid after 2 free hours"));
        assertTrue(text(accept, R.id.textViewConfirmationValue).startsWith("Carrier agrees to haul this load"));
        assertEquals("Double brokering of this load is prohibited.\n", text(accept, R.id.textViewNoticesValue));
        EditText name = accept.findViewById(R.id.editTextAcceptRateName);
        // Both the name field and Submit start disabled.
        assertFalse(name.isEnabled());
        assertFalse(accept.findViewById(R.id.buttonSubmit).isEnabled());

        // No signature saved yet: the checked box enables an empty name, which Submit refuses.
        ((CheckBox) accept.findViewById(R.id.checkBoxAcceptRate)).performClick();
        assertTrue(name.isEnabled());
        accept.findViewById(R.id.buttonSubmit).performClick();
        // One second is enough for the refusal dialog. The server status stays S, so nothing was
        // accepted.
        pass(1);
        assertEquals("You must provide data for accept rate name.", AppHost.text(AppHost.messageDialog(), R.id.dialog_message));
        assertEquals("S", server.crcStatus("482150", "2"));

        // With a saved signature the box fills it in.
        accept.getSharedPreferences("LANDSTARHQ_PREFERENCES", 0).edit().putString("LastEnteredCRCSignature", "Ray Dalton").commit();
        ((CheckBox) accept.findViewById(R.id.checkBoxAcceptRate)).performClick();
        ((CheckBox) accept.findViewById(R.id.checkBoxAcceptRate)).performClick();
        // The box was clicked twice, off and then on, so the fresh check reads the saved signature
        // into the name field.
        assertEquals("Ray Dalton", name.getText().toString());
        accept.findViewById(R.id.buttonSubmit).performClick();
        pass(2);

        // A completed accept changes entry 2 from S to C.
        assertEquals("C", server.crcStatus("482150", "2"));
        assertTrue(accept.isFinishing());
    }

    @Test
    public void previousVersionsListTheHistoryAndOpenAVersion() {
        Location location = openBill(AppHost.startRegistered("9045550101"));
        CarrierRateConfirmationActivity crc = click(location, R.id.btnRateConfirmation);
        // The previous versions section on the confirmation screen is itself the click target.
        PreviousVersionsActivity versions = click(crc, R.id.linearLayoutPreviousVersions);

        ViewGroup list = versions.findViewById(R.id.linearLayoutPreviousVersions);
        // The last child is the only version row; with a count of 1 from rows, child 0 is the
        // heading.
        View row = list.getChildAt(list.getChildCount() - 1);
        assertEquals(1, rows(versions, R.id.linearLayoutPreviousVersions));
        assertEquals("06/08/2025 10:15", ((TextView) row.findViewById(R.id.textViewUpdatedTimestampValue)).getText().toString());
        assertEquals("Cancelled", ((TextView) row.findViewById(R.id.textViewStatusValue)).getText().toString());

        // The row's inner layout takes the click and opens another confirmation screen for that
        // version.
        row.findViewById(R.id.linearLayoutPreviousVersion).performClick();
        AppHost.settle();
        CarrierRateConfirmationActivity version = (CarrierRateConfirmationActivity) AppHost.openNext();
        assertEquals("Cancelled", text(version, R.id.textViewStatusValue));
        // The old version shows its own total of $1775.00 and its own comment, with the crcButtons
        // bar gone.
        assertEquals(String.format("$%.2f", 1775.0), text(version, R.id.textViewTotalCarrierPayValue));
        assertEquals("Original rate, two stops.", text(version, R.id.textViewAdditionalCommentsValue));
        assertEquals("06/08/2025 10:15", text(version, R.id.textViewUpdatedTimestampValue));
        assertEquals(View.GONE, version.findViewById(R.id.crcButtons).getVisibility());
    }

    /**
     * Checks that the trip advance button is visible, opens the screen, and selects index 1 of the
     * card spinner. AppHost.settle(300) is then called before callers read the amounts.
     */
    private static TripAdvanceActivity openTripAdvance(Location location) {
        assertEquals(View.VISIBLE, location.findViewById(R.id.btnTripAdvance).getVisibility());
        TripAdvanceActivity advance = click(location, R.id.btnTripAdvance);
        Spinner cards = advance.findViewById(R.id.spCards);
        cards.setSelection(1);
        AppHost.settle(300);
        return advance;
    }

    /** Enters a specific amount, Submit, then OK on the confirmation; returns its card and amount. */
    private static String request(TripAdvanceActivity advance, String amount) {
        // The specific-amount link is clicked before the amount is typed into the request field.
        advance.findViewById(R.id.linearLayoutClickToEnterSpecificAmount).performClick();
        ((EditText) advance.findViewById(R.id.textViewRequestAmountValue)).setText(amount);
        advance.findViewById(R.id.buttonSubmit).performClick();
        // The confirmation is a plain Dialog, so it is found as the latest dialog Robolectric's
        // ShadowDialog recorded, not through AppHost.messageDialog.
        Dialog confirm = ShadowDialog.getLatestDialog();
        // Joins the shown card and amount with a space; for example, EFS 9902 and $150 give EFS
        // 9902 $150.
        String shown = ((TextView) confirm.findViewById(R.id.tvCardNumber)).getText() + " "
                + ((TextView) confirm.findViewById(R.id.tvAdvanceMoney)).getText();
        // OK sends the request, and two seconds then pass for the answer.
        confirm.findViewById(R.id.btnOk).performClick();
        pass(2);
        return shown;
    }

    @Test
    public void tripAdvanceOfASpecificAmountThenLessIsAvailable() {
        Location location = openBill(AppHost.startRegistered("9045550101"));
        TripAdvanceActivity advance = openTripAdvance(location);
        assertEquals("LT 482150", text(advance, R.id.textViewFreightBillNumberValue));
        assertEquals("$500", text(advance, R.id.textViewAdvanceLimitValue));
        assertEquals("$100", text(advance, R.id.textViewAmountAlreadyAdvancedValue));
        // The available amount is the limit minus what was already advanced: 500 - 100 = 400.
        assertEquals("$400", text(advance, R.id.textViewAmountAvailableValue));

        // The click-to-enter link fills the request with the whole available amount, shown as 400
        // without a dollar sign.
        advance.findViewById(R.id.linearLayoutClickToEnter).performClick();
        assertEquals("400", text(advance, R.id.textViewRequestAmountValue));
        assertTrue(advance.findViewById(R.id.buttonSubmit).isEnabled());

        assertEquals("EFS 9902 $150", request(advance, "150"));
        // The server total is the 100 from before plus 150, which is 250.
        assertEquals(250, server.advancedAmount("482150"));
        assertTrue(advance.isFinishing());

        // Back on the stops screen, the bill is fetched again: it offers what is left, and more
        // than that is refused on the phone.
        AppHost.backTo(location);
        TripAdvanceActivity next = openTripAdvance(location);
        // The new screen shows 250 advanced and 500 - 250 = 250 available.
        assertEquals("$250", text(next, R.id.textViewAmountAlreadyAdvancedValue));
        assertEquals("$250", text(next, R.id.textViewAmountAvailableValue));
        ((EditText) next.findViewById(R.id.textViewRequestAmountValue)).setText("300");
        // Asking for 300, above the 250 available, is refused on the phone with the
        // tripAdvanceErrorBody text, and the server total stays 250.
        next.findViewById(R.id.buttonSubmit).performClick();
        assertEquals(next.getString(R.string.tripAdvanceErrorBody), AppHost.text(AppHost.messageDialog(), R.id.dialog_message));
        assertEquals(250, server.advancedAmount("482150"));
    }

    @Test
    public void tripAdvanceOverWhatTheServerStillHasShowsItsError() {
        Location location = openBill(AppHost.startRegistered("9045550101"));
        // Two screens opened on the same amounts: what one advances, the other still offers.
        TripAdvanceActivity first = openTripAdvance(location);
        // Both screens load the same figures, with 400 available.
        TripAdvanceActivity second = openTripAdvance(location);
        // The first screen takes the whole 400, so the server now has 100 + 400 = 500 advanced.
        first.findViewById(R.id.linearLayoutClickToEnter).performClick();
        first.findViewById(R.id.buttonSubmit).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        pass(2);
        assertEquals(500, server.advancedAmount("482150"));

        // The second screen was not refreshed and still offers 400.
        assertEquals("$400", text(second, R.id.textViewAmountAvailableValue));
        // Its 50 goes to the server, which has 500 - 500 = 0 left and answers with an error.
        request(second, "50");

        AlertDialog error = AppHost.messageDialog();
        assertNotNull(error);
        assertTrue(AppHost.text(error, R.id.dialog_message), AppHost.text(error, R.id.dialog_message).contains("more than the $0 available"));
        // The error dialog offers Retry, the total stays 500, and the screen stays open for
        // another attempt.
        assertEquals("Retry", error.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(500, server.advancedAmount("482150"));
        assertFalse(second.isFinishing());
    }
}
