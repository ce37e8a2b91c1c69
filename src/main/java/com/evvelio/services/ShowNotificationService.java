/*
 * Posts local notifications that open FreightBillListing, with a fixed title and the message as
 * both the short and the expanded text. Both show overloads turn the title argument into the
 * notification id with Integer.parseInt. A non-numeric title throws, and the catch only prints the
 * stack trace, so nothing is posted. On API 26 and above each call creates channel "10001" before
 * posting. The three-argument form also adds an isDuplicated extra and gives each id its own
 * PendingIntent.
 */
package com.evvelio.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.evvelio.landstarconnect.FreightBillListing;
import com.evvelio.landstarconnect.R;

public class ShowNotificationService {
    private Class className;
    private Context context;
    public static final String NOTIFICATION_CHANNEL_ID = "10001";

    /**
     * The Context is used for every resource, intent and system-service call in show.
     */
    public ShowNotificationService(Context context, Class className) {
        this.context = context;
        this.className = className;
    }

    private int getNotificationIcon() {
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O);
        return useWhiteIcon ? R.drawable.ic_launcher_transparent : R.drawable.ic_launcher;
    }

    /**
     * Every notification from this overload shares one PendingIntent, because the request code is
     * 0 and FLAG_UPDATE_CURRENT is set.
     */
    public void show(String title, String message) {
        try {
            Intent intent = new Intent(context, FreightBillListing.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0 /* Request code */, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            // Built without a channel id; on O and above the channel is attached later with
            // setChannelId.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setSmallIcon(getNotificationIcon());

            builder.setSmallIcon(getNotificationIcon()).setColor(context.getResources().getColor(R.color.icon_logo))
                    .setContentTitle("Evvelio Connect")
                    .setContentText(message)
                    .setContentIntent(pendingIntent)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setPriority(Notification.PRIORITY_LOW)
                    .setAutoCancel(true)
                    .setVibrate(new long[0])
                    .setDefaults(Notification.DEFAULT_SOUND);

            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Runs on every API level and clears only a notification with id 0, such as those
            // FirebaseService posts. A title of "42" therefore leaves id 0 empty and posts under
            // 42.
            manager.cancel(0);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                String channelId = NOTIFICATION_CHANNEL_ID;
                String channelName = "NOTIFICATION_CHANNEL_NAME";
                int importance = android.app.NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel notificationChannel = null;
                notificationChannel = new NotificationChannel(channelId, channelName, importance);

                // Configure the notification channel.
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(context.getColor(com.google.android.gms.base.R.color.common_google_signin_btn_text_light_default));
                notificationChannel.enableVibration(true);
                notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

                builder.setChannelId(NOTIFICATION_CHANNEL_ID);

                manager.createNotificationChannel(notificationChannel);
            }
            // the title is used as the notification id
            manager.notify(Integer.parseInt(title), builder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the two-argument form, this one never cancels id 0.
     */
    public void show(String title, String message, boolean isDuplicated) {
        try {
            Intent intent = new Intent(context, FreightBillListing.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The notification id is used as the request code, so each notification keeps its own
            // isDuplicated extra.
            intent.putExtra("isDuplicated", isDuplicated);
            // For example, show("7", m, true) followed by show("7", m, false) leaves one
            // PendingIntent whose isDuplicated extra is false.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, Integer.parseInt(title) /* Request code */, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setSmallIcon(getNotificationIcon());

            builder.setSmallIcon(getNotificationIcon()).setColor(context.getResources().getColor(R.color.icon_logo))
                    .setContentTitle("Evvelio Connect")
                    .setContentText(message)
                    .setContentIntent(pendingIntent)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setPriority(Notification.PRIORITY_LOW)
                    .setAutoCancel(true)
                    .setVibrate(new long[0])
                    .setDefaults(Notification.DEFAULT_SOUND);

            // on Android O and above a channel is created before the notification is shown
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(NotificationManager.class);

                String channelId = NOTIFICATION_CHANNEL_ID;
                String channelName = "NOTIFICATION_CHANNEL_NAME";
                int importance = android.app.NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel notificationChannel = null;
                notificationChannel = new NotificationChannel(channelId, channelName, importance);

                // Configure the notification channel.
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(context.getColor(com.google.android.gms.base.R.color.common_google_signin_btn_text_light_default));
                notificationChannel.enableVibration(true);
                notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

                builder.setChannelId(NOTIFICATION_CHANNEL_ID);

                notificationManager.createNotificationChannel(notificationChannel);

                // Both branches post under the parsed title, so the id does not depend on the API
                // level.
                notificationManager.notify(Integer.parseInt(title), builder.build());
            } else {
                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                        .notify(Integer.parseInt(title), builder.build());
            }

        } catch (Exception e) {
            // Catches every exception, including NumberFormatException from a non-numeric title,
            // so callers never see a failure.
            e.printStackTrace();
        }
    }
}
