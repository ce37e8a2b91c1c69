/*
 * Robolectric tests of push-message handling. FCM messages are passed straight to
 * FirebaseService.onMessageReceived, while GCM intents are run through GCMIntentService by the gcm
 * helper. Each test checks the notifications posted to the shadow NotificationManager, their text,
 * and the activity their content intent opens. The GCM tests also check the stored registration
 * ID, the wake lock, the permission on the display-message receiver, and that an open
 * FreightBillListing reloads when a message comes in.
 */
package com.evvelio.landstarconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PermissionInfo;
import android.os.Bundle;
import android.os.PowerManager;

import com.evvelio.services.FirebaseService;
import com.evvelio.stubserver.CarrierServer;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPowerManager;

/** Push messages from FCM and GCM become notifications that open the list. */
@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {

    private CarrierServer server;
    /**
     * The context AppHost.prepare returns. It supplies preferences, system services and string
     * resources.
     */
    private Context app;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
        app = AppHost.prepare();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static String text(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static Intent opens(Notification notification) {
        // The PendingIntent's saved intent. The tests compare its component class with the
        // activity that should open.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    /** A GCM intent as the GCM service hands it to the app's GCMIntentService. */
    private static void gcm(Intent intent) {
        // The service is built around the given intent and started once. settle(1500) waits for
        // the work it hands on, such as posting a notification.
        Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
        AppHost.settle(1500);
    }

    private static Intent gcmMessage(String message) {
        // A RECEIVE intent whose text sits in the "message" extra, as the GCM tests send it.
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message);
    }

    @Test
    public void fcmDataMessageShowsANotificationThatOpensTheList() {
        Bundle data = new Bundle();
        // Without any gcm.n keys the RemoteMessage is a data message, and the notification text
        // comes from its "message" entry.
        data.putString("from", "123456789012");
        data.putString("message", "Freight bill LT 482150 has a new stop.");
        // onMessageReceived is called directly, so Firebase delivery plays no part. The
        // notification is looked up under id 0.
        Robolectric.buildService(FirebaseService.class).create().get().onMessageReceived(new RemoteMessage(data));

        Notification shown = shadowOf(notifications()).getNotification(0);
        assertNotNull(shown);
        assertEquals("Freight bill LT 482150 has a new stop.", text(shown));
        assertEquals(FirebaseService.NOTIFICATION_CHANNEL_ID, shown.getChannelId());
        // The channel must exist in the manager as well as be named on the notification.
        assertNotNull(notifications().getNotificationChannel(FirebaseService.NOTIFICATION_CHANNEL_ID));
        assertEquals(FreightBillListing.class.getName(), opens(shown).getComponent().getClassName());
    }

    @Test
    public void fcmNotificationMessageShowsItsBody() {
        Bundle data = new Bundle();
        data.putString("from", "123456789012");
        // With the gcm.n keys set, RemoteMessage carries a notification payload. The shown text
        // must be its body.
        data.putString("gcm.n.e", "1");
        data.putString("gcm.n.title", "Carrier");
        data.putString("gcm.n.body", "Rate confirmation LT 482150 version 2 is ready.");
        Robolectric.buildService(FirebaseService.class).create().get().onMessageReceived(new RemoteMessage(data));

        Notification shown = shadowOf(notifications()).getNotification(0);
        assertNotNull(shown);
        assertEquals("Rate confirmation LT 482150 version 2 is ready.", text(shown));
        assertEquals(FreightBillListing.class.getName(), opens(shown).getComponent().getClassName());
    }

    @Test
    public void gcmRegistrationKeepsTheNewestRegistrationId() {
        gcm(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "APA91bF-first"));
        // Two registrations arrive in turn, and only the second ID may remain under
        // RegistrationId.
        gcm(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "APA91bF-second"));

        assertEquals("APA91bF-second", app.getSharedPreferences("LANDSTARHQ_PREFERENCES", 0).getString("RegistrationId", ""));
    }

    @Test
    public void gcmMessageBecomesANotificationThroughThePushService() throws Exception {
        // PushNotificationService is created before the message arrives. The test then expects
        // exactly one notification from a single GCM message.
        Robolectric.buildService(PushNotificationService.class).create();
        gcm(gcmMessage("Freight bill LT 482188 was assigned to you."));

        List<Notification> shown = shadowOf(notifications()).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Freight bill LT 482188 was assigned to you.", text(shown.get(0)));
        assertEquals(FreightBillListing.class.getName(), opens(shown.get(0)).getComponent().getClassName());
        // The latest wake lock must carry the app's tag and be released once the message has been
        // handled.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertNotNull(wakeLock);
        assertEquals("EvvelioConnect:WakeLock", ((ShadowPowerManager.ShadowWakeLock) Shadow.extract(wakeLock)).getTag());
        assertFalse(wakeLock.isHeld());

        // Other apps can't send it: the receiver asks the sender for the app's signature permission.
        for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (receiver.intentFilter.hasAction("com.nesv.landstarhq.DISPLAY_MESSAGE")) {
                assertEquals("com.evvelio.landstarconnect.permission.DISPLAY_MESSAGE", receiver.broadcastPermission);
            }
        }
        // The permission's signature protection level limits it to apps signed with the same key.
        assertEquals(PermissionInfo.PROTECTION_SIGNATURE, app.getPackageManager()
                .getPermissionInfo("com.evvelio.landstarconnect.permission.DISPLAY_MESSAGE", 0).protectionLevel);
    }

    @Test
    public void gcmDeletedMessagesAndErrorsShowTheirTexts() {
        Robolectric.buildService(PushNotificationService.class).create();
        // One deleted-messages intent with a total of 3 and one registration error. Each must
        // produce the matching formatted string resource.
        gcm(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message_type", "deleted_messages").putExtra("total_deleted", "3"));
        gcm(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "ACCOUNT_MISSING"));

        StringBuilder texts = new StringBuilder();
        // All texts are joined and searched, so the order of the two notifications doesn't matter.
        for (Notification n : shadowOf(notifications()).getAllNotifications()) {
            texts.append(text(n)).append('\n');
        }
        assertTrue(texts.toString(), texts.toString().contains(app.getString(R.string.gcm_deleted, 3)));
        assertTrue(texts.toString(), texts.toString().contains(app.getString(R.string.gcm_error, "ACCOUNT_MISSING")));
    }

    @Test
    public void gcmMessageWhileTheListIsOpenReloadsIt() throws Exception {
        FreightBillListing list = AppHost.startRegistered("9045550101");
        android.widget.ListView rows = list.findViewById(R.id.shipmentList);
        assertEquals(3, rows.getAdapter().getCount());
        // Coming back to the list twice leaves one receiver, so one message gives one notification.
        AppHost.backTo(list);
        // Returning to the list twice must leave a single receiver, so the one message below gives
        // exactly one notification.
        AppHost.backTo(list);

        String deviceID = list.getSharedPreferences("LANDSTARHQ_PREFERENCES", 0).getString("DeviceID", "");
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(
                server.baseUrl() + "/svc/mobilesupport/api/assignFreightBill").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.getOutputStream().write(("{\"phoneNumber\":\"9045550101\",\"deviceID\":\"" + deviceID + "\",\"freightBill\":\"482188\"}").getBytes("UTF-8"));
        assertEquals(200, connection.getResponseCode());

        // The message reaches the open list, which reloads: 3 rows plus 482188 give 4, alongside
        // the one notification.
        gcm(gcmMessage("Freight bill LT 482188 was assigned to you."));

        assertEquals(4, rows.getAdapter().getCount());
        assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
        assertEquals("Freight bill LT 482188 was assigned to you.", text(shadowOf(notifications()).getAllNotifications().get(0)));
    }
}
