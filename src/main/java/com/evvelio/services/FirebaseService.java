/*
 * Turns incoming Firebase Cloud Messaging messages into local notifications that open
 * FreightBillListing. A message with any data entries shows its "message" value; otherwise a
 * message with a notification payload shows its body. Both createNotification overloads build the
 * same notification. On API 26 (O) and above they first register channel "10001" with high
 * importance, lights and a vibration pattern. Every notification is posted under id 0, so a new
 * message takes the place of the one before. A token refresh is only logged.
 */
package com.evvelio.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.evvelio.landstarconnect.FreightBillListing;
import com.evvelio.landstarconnect.R;

public class FirebaseService extends FirebaseMessagingService {
    /**
     * Tag shared by every Log call in this service.
     */
    private static final String TAG = "FireBaseService";
    private Class className;
    private Context context;
    static SharedPreferences mPreferences;
    String pref_data = "LANDSTARHQ_PREFERENCES";
    /**
     * Used both as the builder's channel and as the channel created on O and above.
     * ShowNotificationService uses the same value, so notifications from both classes land in one
     * channel.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "10001";

    /**
     * The data payload wins: a message that carries both data entries and a notification payload
     * shows only the data "message" value.
     */
    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        Log.d(TAG, "*** Received message ***");

        Log.d(TAG, "---> From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {

            Log.d(TAG, "---> Message is Twilio notification, data payload: " +  remoteMessage.getData());

            // Loads the preferences named by pref_data in private mode into the static field, so
            // later code in this class reads the same instance.
            mPreferences = getSharedPreferences(pref_data, Context.MODE_PRIVATE);
            Log.d(TAG, "---> MESSAGE: " +  remoteMessage.getData().get("message"));
            // Map.get returns null when the data has no "message" key, and the notification is
            // then built with null text.
            createNotification(remoteMessage.getData().get("message"));

        } else {
            // Check if message contains a notification payload.
            if (remoteMessage.getNotification() != null) {
                // The null check above guards this call, since getNotification() returns null when
                // the message has no notification payload.
                Log.d(TAG, "---> Message is Firebase notification, data payload: " +  remoteMessage.getNotification().getTitle());

                String title = remoteMessage.getNotification().getTitle();
                String body = remoteMessage.getNotification().getBody();

                // The title is always "Evvelio Connect". Only the body of the incoming
                // notification is shown.
                createNotification(remoteMessage.getNotification());
            }
        }
    }

    // create notification from a data payload message, replacing the previous one
    private void createNotification(String body) {
        // CLEAR_TOP with SINGLE_TOP reuses an existing FreightBillListing on the back stack and
        // removes the activities above it, rather than starting a second copy.
        Intent intent = new Intent(this, FreightBillListing.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // With request code 0 and FLAG_UPDATE_CURRENT, every notification from this class shares
        // one PendingIntent, and each call replaces that intent's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);

        // The empty vibrate array and DEFAULT_SOUND take effect below O; from O on, the channel's
        // sound, lights and vibration settings apply instead.
        builder.setSmallIcon(getNotificationIcon()).setColor(getResources().getColor(R.color.icon_logo))
                .setContentTitle("Evvelio Connect")
                .setContentText(body)
                .setContentIntent(pendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(Notification.PRIORITY_LOW)
                .setAutoCancel(true)
                .setVibrate(new long[0])
                .setDefaults(Notification.DEFAULT_SOUND);

        if (android.os.Build.VERSION.SDK_INT >=android.os.Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);

            String channelId = NOTIFICATION_CHANNEL_ID;
            String channelName = "NOTIFICATION_CHANNEL_NAME";
            int importance = android.app.NotificationManager.IMPORTANCE_HIGH;
            // The channel is created on every message. If a channel with this id already exists,
            // it is reused and not duplicated.
            NotificationChannel notificationChannel =
                    new NotificationChannel(channelId, channelName, importance);

            // Configure the notification channel.
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(getResources().getColor(com.google.android.gms.base.R.color.common_google_signin_btn_text_light_default));
            notificationChannel.enableVibration(true);
            // Durations are in milliseconds and alternate wait and vibrate, starting with a wait:
            // 100 off, 200 on, 300 off, and so on.
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

            builder.setChannelId(NOTIFICATION_CHANNEL_ID);

            notificationManager.createNotificationChannel(notificationChannel);
            // Removes whatever is still shown under id 0 before posting the new notification under
            // that same id.
            notificationManager.cancel(0);
            notificationManager.notify(0, builder.build());
        } else
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(0, builder.build());
    }

    // create notification with Firebase (normal)
    private void createNotification(RemoteMessage.Notification remoteNotification) {
        // Same steps as the String overload. Only the text comes from
        // remoteNotification.getBody(), which is null when the payload has no body.
        Intent intent = new Intent(this, FreightBillListing.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);

        builder.setSmallIcon(getNotificationIcon()).setColor(getResources().getColor(R.color.icon_logo))
                .setContentTitle("Evvelio Connect")
                .setContentText(remoteNotification.getBody())
                .setContentIntent(pendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(remoteNotification.getBody()))
                .setPriority(Notification.PRIORITY_LOW)
                .setAutoCancel(true)
                .setVibrate(new long[0])
                .setDefaults(Notification.DEFAULT_SOUND);

        if (android.os.Build.VERSION.SDK_INT >=android.os.Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);

            String channelId = NOTIFICATION_CHANNEL_ID;
            String channelName = "NOTIFICATION_CHANNEL_NAME";
            int importance = android.app.NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel =
                    new NotificationChannel(channelId, channelName, importance);

            // Configure the notification channel.
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(getResources().getColor(com.google.android.gms.base.R.color.common_google_signin_btn_text_light_default));
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

            builder.setChannelId(NOTIFICATION_CHANNEL_ID);

            notificationManager.createNotificationChannel(notificationChannel);
            notificationManager.cancel(0);
            notificationManager.notify(0, builder.build());
        } else
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(0, builder.build());
    }



    /**
     * The refreshed token is written to the log only; nothing here stores it or sends it anywhere.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);
    }

    /**
     * Exact match with ==, so this is true only on API 28 and false on any later level.
     */
    private boolean ifDeviceIsPie() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.P;
    }

    private boolean ifDeviceIsOreo() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.O;
    }

    /**
     * True only on API 27 (O_MR1). Levels 26 and 28 and above give false.
     */
    private boolean ifDeviceIsOreoPlus() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1;
    }

    /**
     * Returns the transparent launcher icon on API 26 and above, and the regular launcher icon on
     * older releases.
     */
    private int getNotificationIcon() {
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O);
        return useWhiteIcon ? R.drawable.ic_launcher_transparent : R.drawable.ic_launcher;
    }
}
