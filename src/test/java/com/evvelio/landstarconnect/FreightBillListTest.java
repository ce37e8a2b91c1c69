/*
 * Robolectric tests that run FreightBillListing against a CarrierServer and read the shown list
 * back as plain text. Each test starts a registered session for a phone number. It then checks the
 * rows, the drawer header or the offline dialog. The rows and collect helpers flatten each adapter
 * row into its visible texts, so assertions can match substrings and order. The refresh test
 * changes server state over HTTP with post before it triggers the menu refresh. The offline test
 * stops the server and drops the active network before it reopens the list.
 */
package com.evvelio.landstarconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evvelio.stubserver.CarrierServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The freight bill list, its refresh and its offline cache. */
@RunWith(RobolectricTestRunner.class)
public class FreightBillListTest {

    private CarrierServer server;

    /**
     * Each test gets its own server from AppHost.startServer, and tearDown stops it, so a bill
     * assigned in one test is not seen by another.
     */
    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
        AppHost.prepare();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Each row's texts, in list order, joined by " | ". */
    private static List<String> rows(FreightBillListing list) {
        // Builds every row through the adapter's getView with no view to recycle, so rows are read
        // from the adapter's data even if the ListView never laid them out.
        ListView listView = list.findViewById(R.id.shipmentList);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            View row = listView.getAdapter().getView(i, null, listView);
            // Example: a row whose visible texts are "Completed" and "LT 482097" gives "Completed
            // | LT 482097 | ", with the trailing separator kept.
            StringBuilder text = new StringBuilder();
            collect(row, text);
            rows.add(text.toString());
        }
        return rows;
    }

    private static void collect(View view, StringBuilder text) {
        // A view that is not VISIBLE is skipped together with all its children, so text in a
        // hidden section never reaches the row string.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty TextViews add nothing, and no separator either, so the texts that remain are
        // joined in depth-first layout order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append(" | ");
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    private static void post(String url, String json) throws Exception {
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.getOutputStream().write(json.getBytes("UTF-8"));
        // The test fails right here unless the server answers 200. The reply body is never read.
        assertEquals(200, connection.getResponseCode());
    }

    @Test
    public void showsOpenBillsFirstThenCompletedOnes() {
        // The number has three bills. The two open ones may come in either order, so both are
        // searched for in the first two rows together.
        List<String> rows = rows(AppHost.startRegistered("9045550101"));

        assertEquals(3, rows.size());
        assertTrue(rows.get(0) + rows.get(1), (rows.get(0) + rows.get(1)).contains("LT 482113"));
        assertTrue(rows.get(0) + rows.get(1), (rows.get(0) + rows.get(1)).contains("LT 482150"));
        // The completed bill must be last, and its row must start with the status text before the
        // bill number.
        assertTrue(rows.get(2), rows.get(2).startsWith("Completed | LT 482097"));
        assertTrue(rows.get(2), rows.get(2).contains("Origin: Oklahoma City, OK"));
        for (String row : rows) {
            // Only the row for LT 482113 may show "Not Accepted". The equality holds when a row
            // has both texts or neither.
            assertTrue(row, row.contains("Not Accepted") == row.contains("482113"));
        }
    }

    @Test
    public void refreshShowsWhatChangedOnTheServer() throws Exception {
        FreightBillListing list = AppHost.startRegistered("9045550101");
        assertEquals(3, rows(list).size());

        // The carrier assigns another bill to the phone meanwhile.
        String deviceID = list.getSharedPreferences("LANDSTARHQ_PREFERENCES", 0).getString("DeviceID", "");
        post(server.baseUrl() + "/svc/mobilesupport/api/assignFreightBill",
                "{\"phoneNumber\":\"9045550101\",\"deviceID\":\"" + deviceID + "\",\"freightBill\":\"482188\"}");
        // Choosing the drawer's refresh item makes the list reload. settle lets that finish before
        // counting: the 3 earlier rows plus 482188 give 4.
        list.onNavigationItemSelected(((android.support.design.widget.NavigationView) list.findViewById(R.id.nav_view)).getMenu().findItem(R.id.itmRefresh));
        AppHost.settle();

        assertEquals(String.join("\n", rows(list)), 4, rows(list).size());
    }

    @Test
    public void theDrawerShowsTheRegisteredNumberWhole() {
        // The number is registered with dashes. The header must show all ten digits, reformatted
        // as "(904) 563-9010".
        FreightBillListing list = AppHost.startRegistered("904-563-9010");
        ((DrawerLayout) list.findViewById(R.id.drawer_location_layout)).openDrawer(Gravity.START, false);
        // The drawer opens without animation. settle(300) gives it time before the header is read.
        AppHost.settle(300);

        assertEquals("(904) 563-9010", ((TextView) list.findViewById(R.id.nav_phone_number)).getText().toString());
    }

    @Test
    public void offlineTheListComesFromTheCachedReplyAndOffersRetry() throws Exception {
        FreightBillListing list = AppHost.startRegistered("9045550101");
        // Both the server and the device's active network are gone, so any reload attempt fails.
        server.stop();
        ConnectivityManager connectivity = (ConnectivityManager) list.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);

        // The driver comes back to the list from another screen, which asks it to reload.
        list.getSharedPreferences("LANDSTARHQ_PREFERENCES", 0).edit().putBoolean("shouldRefreshFbList", true).commit();
        // Because the flag was set first, the newly launched list tries to reload as it starts.
        FreightBillListing reopened = (FreightBillListing) AppHost.launch(new Intent(list, FreightBillListing.class));

        AlertDialog dialog = AppHost.messageDialog();
        assertNotNull(dialog);
        // The failed reload must show the connection-error body with a Retry button. Meanwhile the
        // list still shows the three bills of the earlier, cached reply.
        assertEquals(list.getString(R.string.internetConnectionErrorBody), AppHost.text(dialog, R.id.dialog_message));
        assertEquals("Retry", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(3, rows(reopened).size());
    }
}
