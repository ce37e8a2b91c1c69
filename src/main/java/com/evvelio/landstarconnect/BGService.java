/*
 * Runs as a foreground service that collects a GPS fix, stores it as a ping in the local database,
 * submits every stored ping to the API, and plans the next round from the reply. onCreate posts
 * the foreground notification and builds the handlers and helpers. onStart renews the wake lock
 * and, when the GlobalAcceptStatus preference is "true", posts sendWakeLock on mHandler. That
 * runnable starts a one-second Timer that polls the shared static GPSTracker for three minutes,
 * restarting it at each whole minute, then calls sendGPSUpdate on a fix or
 * sendGPSUpdateForNotEnabled without one. Both send methods write GlobalAcceptStatus back, install
 * or remove geofences, and then either reschedule through waitToSendGPSUpdate or start
 * SleepService and stop this service. The static gps and wakeLock fields, and elapsed,
 * numberOfRetry and the newGps coordinates, are shared between the main-thread handler and the
 * Timer thread.
 */
package com.evvelio.landstarconnect;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.StrictMode;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.evvelio.evvelioDatabase.DatabaseHelper;
import com.evvelio.evvelioGeofencing.GeofenceController;
import com.evvelio.evvelioGeofencing.Geofences;
import com.evvelio.landstarhqapi.APIHandler;
import com.evvelio.landstarhqapi.GPSTracker;
import com.evvelio.landstarhqapi.Locations;
import com.evvelio.services.CreateLogService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Class BGService sends pings and get updated values for the
 * global gps enabled and for the sleep minutes (if it is empty or zero or not) returned by the API when submit location
 * is successful.
 */
public class BGService extends Service {

    // Declaring variables
    String pref_data = "LANDSTARHQ_PREFERENCES";
    /**
     * Opened in onCreate on the file named by pref_data. It holds GlobalAcceptStatus as the string
     * "true" or "false", plus PhoneNumber, DeviceID, isAlreadyRegistered and sleepTimeRemaining,
     * as they are read and written below.
     */
    SharedPreferences mPreferences;
    public PowerManager powerManager;
    /**
     * Static, so it is shared by every instance of the service. onStart replaces it, sendWakeLock
     * acquires it, and onStart and onDestroy release it.
     */
    public static PowerManager.WakeLock wakeLock;
    /**
     * Snapshot of GlobalAcceptStatus taken at each onStart. Later checks read the preference
     * again, because a submit reply can change it.
     */
    String GLOBAL_STATUS;
    String city = "Not Available", country = "Not Available", county = "Not Available",
            state = "Not Available", postal_code = "";
    /**
     * Static tracker shared by all code paths. Each path that finishes with it calls stopUsingGPS
     * and then nulls it, so the next sendWakeLock run builds a fresh tracker.
     */
    public static GPSTracker gps;
    DatabaseHelper databaseHelper;
    APIHandler apiHandler;
    String version = "";
    /**
     * Holds the polling timer of the current round. A new round cancels the old timer before it
     * schedules its own, and onDestroy cancels it too.
     */
    Timer timer;
    CreateLogService createLog = new CreateLogService(this);
    ReverseGeoCoding reverseGeoCoding;
    SimpleDateFormat sdfNow = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault());
    /**
     * Used by the Timer ticks to stamp log lines. The two send methods build their own local
     * formatter with the same pattern: date, time with milliseconds, and a numeric zone offset.
     */
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault());
    /**
     * Written by every Timer tick on the Timer thread, for logging only.
     */
    Date currentDate = null;
    String formattedDate;
    /**
     * Polling window of 180000 ms. No fix is acted on until elapsed reaches this value, even when
     * coordinates arrived earlier.
     */
    static final long timeout = 3 * 60 * 1000; // 3 minutes
    /**
     * Tick period of the Timer and the amount added to elapsed on each tick, so elapsed counts
     * milliseconds of polling.
     */
    static final long interval = 1000; // 1 second
    /**
     * Milliseconds polled in the current round. It carries over tracker restarts because
     * sendWakeLock sets it back to numberOfRetry * 60000.
     */
    long elapsed;
    String parseDate = null;
    /**
     * Loaded from preferences in onStart when tracking is enabled.
     */
    Boolean isAlreadyRegistered = false;
    /**
     * Delay between rounds. 720 seconds becomes 720000 ms in waitToSendGPSUpdate, and it is logged
     * as 720 / 60 = 12 minutes.
     */
    int numberOfSecondsToWait = 720; // seconds
    /**
     * Number of per-minute tracker restarts in the current round. waitToSendGPSUpdate and onStart
     * reset it to 0, and sendWakeLock stops early once it reaches 3.
     */
    int numberOfRetry = 0;
    /**
     * Sent as geofencingCapable with each submit. Both send methods recompute it from the API
     * level and gps.isGPSEnabled().
     */
    Boolean isGeofencingCapable = false;

    /**
     * Loaded from assets in onCreate. initDialog applies the bold and regular faces.
     */
    Typeface fontLight, fontRegular, fontBold;
    public LayoutInflater inflater;
    public View mView;
    public TextView dialogTitle;
    public TextView dialogMessage;

    /**
     * Coordinates of the ping being built in sendGPSUpdate, copied from its arguments. Zero in
     * either one makes the ping be stored as a failure.
     */
    double latitude;
    double longitude;

    /** The new gps latitude */
    // Initialize variables for gps lat long
    double newGpsLatitude = 0.0;

    /** The new gps longitude */
    double newGpsLongitude = 0.0;

    /**
     * Created in onCreate, which runs on the main thread, so sendWakeLock runs there. Each post is
     * preceded by removeCallbacks, so at most one run stays pending.
     */
    private Handler mHandler;
    /**
     * Main-thread handler used by runOnUiThread, so Toasts raised from the Timer thread are shown
     * on the looper thread.
     */
    private Handler mUIThreadHandler;

    public static final int NOTIFICATION_ID = 10001;

    /** The Runnable sendWakeLock re-sends the location until a successful update. */
    public Runnable sendWakeLock = new Runnable() {

        // Runs one polling round. It checks the retry cap and the preference, makes sure a tracker
        // exists, and either reports a disabled GPS at once or starts the one-second Timer.
        @Override
        public void run() {
            // Acquired before any check, so even the early return keeps the lock held. The lock is
            // not reference counted, so repeated acquires still need only one release.
            wakeLock.acquire();

            // Cap on tracker restarts. Each whole minute without a decision increments
            // numberOfRetry; when the third restart reposts this runnable, it returns here and no
            // Timer is started.
            if (numberOfRetry >= 3) {
                return;
            }

            Log.d("Evvelio", "new GPSTracker " + mPreferences.getString("GlobalAcceptStatus", "false"));

            // Compared case-insensitively here. The Timer tick later compares with equals, so only
            // the exact lowercase "true" sends a fix.
            if (mPreferences.getString("GlobalAcceptStatus", "false").equalsIgnoreCase("true")) {
                // A tracker survives only while a round is running, so it is usually null here and
                // gets rebuilt.
                if (gps == null) {
                    Log.d("BGService", "create new GPS");
                    gps = new GPSTracker(BGService.this,false);
                }

                // GPS is off, so a ping with error code "L" is submitted at once. The Timer is
                // skipped, and the send method schedules the next round.
                if (!gps.isGPSEnabled()) {
                    sendGPSUpdateForNotEnabled("L");
                } else {
                    // Resumes the window across restarts. With numberOfRetry 2 the count starts at
                    // 120000, so the 180000 timeout comes one minute later instead of three.
                    elapsed = numberOfRetry * 60000;

                    // Executed on the Timer's own thread once per second. It reads and writes the
                    // same fields as the main thread, without locking.
                    TimerTask checkTimer = new TimerTask() {
                        @Override
                        public void run() {
                            currentDate = new Date();
                            formattedDate = formatter.format(currentDate);

                            Log.d("Current Time: ", formattedDate);

                            try {
                                // When elapsed is zero, it is derived again from numberOfRetry, in
                                // the same way sendWakeLock seeds it.
                                if (elapsed == 0L) {
                                    elapsed = numberOfRetry * 60000;
                                }

                                // For example, with numberOfRetry 1 the first tick moves elapsed
                                // from 60000 to 61000.
                                elapsed += interval;

                                // The decision point, reached at 180000 ms of total polling.
                                // Before that, ticks only record coordinates and restart the
                                // tracker at each minute boundary.
                                if (elapsed >= timeout && gps != null) {
                                    // No coordinate was ever captured in this round. A failure
                                    // ping is sent, and this task is ended.
                                    if (newGpsLatitude == 0.0 && newGpsLongitude == 0.0) {
                                        try {
                                            // The Toast reads the live tracker values. If that
                                            // throws inside the posted runnable, the fallback text
                                            // with 0.0 0.0 is shown instead.
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        Toast.makeText(BGService.this, "Failed to retrieve Latitude/Longitude " + String.valueOf(gps.getLatitude()) + " " + String.valueOf(gps.getLongitude()), Toast.LENGTH_SHORT).show();
                                                    }
                                                    catch (Exception e) {
                                                        Toast.makeText(BGService.this, "Failed to retrieve Latitude/Longitude 0.0 0.0", Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });
                                        }
                                        catch (Exception e) {
                                            e.printStackTrace();
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(BGService.this, "Failed to retrieve Latitude/Longitude 0.0 0.0", Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        }

                                        // The error code separates GPS switched off ("L") from GPS
                                        // on but no fix ("F"). Both paths go through the same
                                        // submit and reschedule logic.
                                        if (!gps.isGPSEnabled()) {
                                            sendGPSUpdateForNotEnabled("L");
                                        }
                                        else {
                                            sendGPSUpdateForNotEnabled("F");
                                        }

                                        // The send method has already scheduled the next round, so
                                        // the tracker is released and this task stops ticking.
                                        if (gps != null) {
                                            gps.stopUsingGPS();
                                            gps = null;
                                        }
                                        this.cancel();
                                        return;
                                    }
                                    else if (newGpsLatitude != 0.0 && newGpsLongitude != 0.0) {
                                        // Cleared so that the next round, which starts with
                                        // numberOfRetry 0, begins counting from zero.
                                        elapsed = 0L;
                                        // check if GPS enabled
                                        if (gps.canGetLocation()) {
                                            // Read again at send time, because a reply from an
                                            // earlier submit may have switched tracking off.
                                            if (mPreferences.getString("GlobalAcceptStatus", "false").equals("true")) {
                                                Log.d("Evvelio", "I should be sending location!");
                                                // Runs on the Timer thread, so the blocking API call
                                                // inside sendGPSUpdate stays off the main thread.
                                                sendGPSUpdate(newGpsLatitude, newGpsLongitude);
                                            }
                                            else {
                                                Log.i("BGService", "GlobalAcceptStatus: false");
                                            }
                                        }
                                        else {
                                            // Location access is unavailable. A low-priority
                                            // notification on the "channelId" channel, created in
                                            // onCreate on API 26 and up, opens the location
                                            // settings screen when tapped.
                                            NotificationManager notifier =
                                                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                            notifier.notify(1, new NotificationCompat.Builder(
                                                    getApplicationContext(), "channelId")
                                                    .setSmallIcon(getNotificationIcon())
                                                    .setContentTitle(getResources().getString(R.string.app_name))
                                                    .setContentText("Location service disabled. Go to Settings.")
                                                    .setContentIntent(
                                                            PendingIntent.getActivity(
                                                                    BGService.this,
                                                                    0,
                                                                    new Intent(
                                                                            android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                                                                    0))
                                                    .setStyle(new NotificationCompat.BigTextStyle().bigText(getResources().getString(R.string.app_name)))
                                                    .setPriority(Notification.PRIORITY_LOW)
                                                    .setAutoCancel(true)
                                                    .setVibrate(new long[0])
                                                    .setDefaults(16).build());
                                            // No submit takes place on this path, so the tracker
                                            // is released and the next round is scheduled here
                                            // after the full wait.
                                            if (gps != null) {
                                                gps.stopUsingGPS();
                                                gps = null;
                                            }
                                            waitToSendGPSUpdate(numberOfSecondsToWait);
                                        }
                                        // Ends this task in both branches, because a later tick
                                        // must not repeat the decision.
                                        this.cancel();
                                        return;
                                    }
                                }

                                Log.d("Timer","" + elapsed);

                                if (gps != null) {
                                    // Both coordinates must differ from the stored pair before it
                                    // is replaced. A fix that changes only the longitude is not
                                    // recorded.
                                    if (newGpsLatitude != gps.getLatitude() && newGpsLongitude != gps.getLongitude()) {
                                        newGpsLatitude = gps.getLatitude();
                                        newGpsLongitude = gps.getLongitude();

                                        // Logs each new coordinate pair together with the elapsed
                                        // milliseconds at which it arrived.
                                        createLog.pingLogs().writeToLogFile("Seconds: " + elapsed + "; GPSLat:" + newGpsLatitude + "; GPSLong: " + newGpsLongitude);
                                    }
                                }

                                Log.d("newGpsLatitude", "newGpsLatitude: " + newGpsLatitude);
                                Log.d("newGpsLongitude", "newGpsLongitude: " + newGpsLongitude);

                                // Restart the GPS tracker every minute without a fix
                                if (elapsed % 60000 == 0 && gps != null) {
                                    // At each whole minute, for example at elapsed 60000 or
                                    // 120000, the tracker is dropped so sendWakeLock can build a
                                    // new one.
                                    gps.stopUsingGPS();
                                    gps = null;
                                    Log.e("ResetGPS", "ResetGPS");
                                    // Counts this restart, so the next sendWakeLock run seeds
                                    // elapsed one minute further on and stops once the count
                                    // reaches 3.
                                    numberOfRetry++;
                                    mHandler.removeCallbacks(sendWakeLock);
                                    // Re-enters sendWakeLock on the main thread after 100 ms. The
                                    // removeCallbacks call before it keeps a single pending run.
                                    mHandler.postDelayed(sendWakeLock, 100);
                                    // This task ends here, and the new round schedules a new
                                    // Timer. Without the cancel, two tasks would advance elapsed.
                                    this.cancel();
                                }
                            }
                            catch (Exception e) {
                                // An exception only skips the rest of this tick. Because it is
                                // caught here, the Timer keeps firing on the next second.
                                e.printStackTrace();
                            }
                        }
                    };

                    // Stops the previous round's Timer, so only one polling task updates the
                    // shared fields.
                    if (timer != null) {
                        Log.d("Timer", "TIMER!!!!");
                        timer.cancel();
                        timer = null;
                    }

                    timer = new Timer();
                    // The first tick fires after one second, and ticks repeat every second at a
                    // fixed rate.
                    timer.scheduleAtFixedRate(checkTimer, interval, interval);
                }
            } else {
                // Tracking is off, so the tracker is released and no Timer or next round is
                // scheduled.
                Log.d("Evvelio", "Stop GPS on WakeLock");

                try {
                    if (gps != null) {
                        gps.stopUsingGPS();
                        gps = null;
                    }
                } catch (Exception e) {
                    Log.d("BGService", "BGService onStart Exception");
                }
            }
        }
    };

    /**
     * Checks if service is running
     *
     * @param serviceClass the Class of the service.
     * @return the boolean true if service is running. Otherwise false.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        // Scans every running service for one whose class name equals the given class.
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Returns null, so clients can only start the service, never bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        // Font path to custom font
        fontLight = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Light.ttf");
        // Loaded once per service instance and kept for initDialog.
        fontRegular = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Regular.ttf");
        fontBold = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Bold.ttf");

        // Must be assigned before onStart or sendWakeLock read it.
        mPreferences = BGService.this.getSharedPreferences(pref_data, MODE_PRIVATE);

        // API 26 and up need the channel to exist before startForeground. The notification posted
        // from the Timer reuses the same "channelId".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "System";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel("channelId", name, importance);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(mChannel);

            // Tapping the foreground notification opens the system screen for managing
            // applications.
            PendingIntent pendingIntent = PendingIntent
                    .getActivity(getApplicationContext(), 0,
                            new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS),
                            PendingIntent.FLAG_UPDATE_CURRENT);
            // The builder is bound to "channelId", which was just registered.
            Notification.Builder mBuilder =
                    new Notification.Builder(this, "channelId")
                            .setSmallIcon(getNotificationIcon())
                            .setColor(getResources().getColor(R.color.icon_logo))
                            .setWhen(System.currentTimeMillis())
                            .setContentTitle("Evvelio Connect is running")
                            .setContentText("Touch for more information or to stop the app")
                            .setContentIntent(pendingIntent);

            Notification n = new Notification();
            n.flags |= Notification.FLAG_AUTO_CANCEL;

            // The foreground notification id is 10001 on API 26 and up, and 1337 on older
            // versions.
            startForeground(NOTIFICATION_ID, mBuilder.build());
        } else {
            // keep the application from being killed, make it a foreground service
            NotificationCompat.Builder nc = new NotificationCompat.Builder(
                    getApplicationContext());
            // Before API 26 there are no channels, so the compatibility builder is created without
            // a channel id.
            nc.setDefaults(16);
            nc.setSmallIcon(getNotificationIcon());
            nc.setColor(getResources().getColor(R.color.icon_logo));
            nc.setContentTitle("Evvelio Connect is running");
            nc.setContentText("Touch for more information or to stop the app");
            PendingIntent pendingIntent = PendingIntent
                    .getActivity(getApplicationContext(), 0,
                            new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS),
                            PendingIntent.FLAG_UPDATE_CURRENT);
            nc.setContentIntent(pendingIntent);

            Notification n = new Notification();
            n.flags |= Notification.FLAG_AUTO_CANCEL;

            startForeground(1337, nc.build());
        }

        // Both handlers are created on the thread that runs onCreate, the main thread, so their
        // posts run there.
        apiHandler = new APIHandler(BGService.this);
        mHandler = new Handler();
        mUIThreadHandler = new Handler();

        Log.i("BGService", "Service created");

        // Open connection to database
        databaseHelper = new DatabaseHelper(this);
    }

    @Override
    public void onStart(Intent intent, int startId) {

        // Read on every start, so a restart after the preference changes takes the other branch.
        GLOBAL_STATUS = mPreferences.getString("GlobalAcceptStatus", "false");
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // Each start replaces the static wake lock with a new one, releasing the old one first.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        // A partial wake lock keeps the CPU running while the screen is off. It is not acquired
        // here, only in sendWakeLock.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakeLock");
        // Not reference counted, so the single release in onStart or onDestroy clears any number
        // of acquires.
        wakeLock.setReferenceCounted(false);

        // Drops any pending round, so a repeated start does not queue a second one.
        mHandler.removeCallbacks(sendWakeLock);

        if (GLOBAL_STATUS.equalsIgnoreCase("true")) {
            isAlreadyRegistered = mPreferences.getBoolean("isAlreadyRegistered", false);
            Log.e("isAlreadyRegistered: ", String.valueOf(mPreferences.getBoolean("isAlreadyRegistered", false)));

            // A fresh start always begins a full three-minute window. The first round runs after
            // one second.
            numberOfRetry = 0;
            mHandler.postDelayed(sendWakeLock, 1000);
        }
        else {
            Log.d("Evvelio", "DO NOT GET LOCATION!");
            try {
                // A stop during a disabled state releases any tracker left by an earlier round.
                if (gps != null) {
                    gps.stopUsingGPS();
                    gps = null;
                }
            } catch (Exception e) {
                Log.d("BGService", "BGService onStart Exception");
            }
        }

        try {
            // The version name of the installed package is stored in version. If the lookup fails,
            // version keeps its empty default.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = packageInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Log.i("BGService", "Service Started");
    }

    /**
     * Gets the notification icon.
     *
     * @return the notification icon id
     */
    private int getNotificationIcon() {
        // API 21 and up get the transparent icon, and older versions get the launcher icon.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon?R.drawable.ic_launcher_transparent:R.drawable.ic_launcher;
    }

    /**
     * Checks if service is running.
     *
     * @return the true if service is running otherwise false
     */
    public boolean isServiceRunning() {
        // When a GPSTracker service is found running, it is stopped as well, and the method
        // returns true.
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (GPSTracker.class.getName().equals(service.service.getClassName())) {
                Log.d("PhoneNumber", "BGService Running");
                stopService(new Intent(BGService.this, GPSTracker.class));
                return true;
            }
        }
        return false;
    }

    /**
     * Amount of time to wait before sending the next ping. And sends
     * the next ping.
     *
     * @param seconds the seconds for amount of time to wait
     */
    public void waitToSendGPSUpdate(int seconds) {
        // For example, the default 720 seconds gives 720000 ms. numberOfRetry is reset so the next
        // round seeds elapsed at 0.
        int milliseconds = 1000 * seconds;
        numberOfRetry = 0;
        mHandler.removeCallbacks(sendWakeLock);
        // Replaces any pending round with one at the new delay.
        mHandler.postDelayed(sendWakeLock, milliseconds);
        Log.e("Submit Location: ", "after " + milliseconds + "sec.");
    }

    /**
     * Sends GPS update for not enabled.
     *
     * @param error the string error
     */
    public void sendGPSUpdateForNotEnabled(String error) {
        try {
            // Submits a ping without coordinates, carrying the given error code. It is used for
            // GPS off ("L"), no fix ("F"), and as the fallback of sendGPSUpdate. If gps is null,
            // its first gps call throws, and the catch block only reschedules.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault());
            Date currentDate = new Date();
            String formattedDate = formatter.format(currentDate);

            // Geofencing capable when GPS is enabled on API level 8 or higher
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO
                    && gps.isGPSEnabled()) {
                isGeofencingCapable = true;
            } else {
                isGeofencingCapable = false;
            }

            // Runs before the new ping is added, so whatever it removes cannot include this ping.
            databaseHelper.deleteLocationsByEventTimestamp();

            createLog.pingLogs().writeToLogFile(
                    "Lat: 0; Long: 0; Date: " + formattedDate);

            // Store a ping without coordinates
            databaseHelper.addLocation(new Locations(formattedDate, false, error, 0.0, 0.0));
            // Logs every stored ping, including unsent ones from earlier rounds.
            Log.e("Stored pings", String.valueOf(databaseHelper.getAllLocationsObject()));

            // Check internet connection
            if (apiHandler.isNetworkConnected(BGService.this)) {
                // Pass params as JSONObject
                JSONObject params = new JSONObject();
                // The phone number and device id come from preferences and fall back to empty
                // strings.
                params.put("originator", "LGPSMA");
                params.put("phoneNumber", mPreferences.getString("PhoneNumber", ""));
                params.put("deviceID", mPreferences.getString("DeviceID", ""));
                // The whole stored backlog goes in one request. It is deleted only after a reply
                // reports success.
                params.put("locations", databaseHelper.getAllLocationsObject());
                params.put("geofencingCapable", isGeofencingCapable);

                Log.i("JSON OBJECTS", "submitLocation params " + params);

                // A blocking network call on the calling thread, which is the Timer thread or the
                // main thread when called from sendWakeLock.
                JSONObject getAPIResponse = apiHandler.submitLocationUpdate(params);
                String message;
                JSONArray jsonArrayGeoF;

                // When the reply has no isSubmitLocationSuccess key, neither branch runs. The
                // pings stay stored, and no next round is scheduled here.
                if (getAPIResponse.has("isSubmitLocationSuccess")) {
                    if (getAPIResponse.getBoolean("isSubmitLocationSuccess")) {
                        // delete successful pings
                        databaseHelper.deleteAllLocations();

                        // We can remove the gps here.
                        if (gps != null) {
                            // The round has finished, so the tracker is released before the reply
                            // is processed.
                            gps.stopUsingGPS();
                            gps = null;
                        }

                        createLog.pingLogs().writeToLogFile("Success GPS ping.");
                        // The server's globalGPSEnabled replaces the local GlobalAcceptStatus,
                        // which decides whether later rounds track at all.
                        String shared_StatusValue = String.valueOf(getAPIResponse.getBoolean("globalGPSEnabled"));
                        SharedPreferences.Editor mEditor = mPreferences.edit();
                        mEditor.putString("GlobalAcceptStatus", shared_StatusValue);
                        // commit writes synchronously, so the next check of the preference sees
                        // the new value.
                        mEditor.commit();

                        // Global GPS is enabled
                        if (getAPIResponse.getBoolean("globalGPSEnabled")) {
                            // GetGeofence is available
                            if (getAPIResponse.has("geofences")) {
                                // Geofences are read only while global GPS is enabled. A missing
                                // key or an empty array leaves the current geofences untouched.
                                jsonArrayGeoF = getAPIResponse.getJSONArray("geofences");
                                List<Geofences> geofencesList;

                                if (getAPIResponse.has("geofences") && jsonArrayGeoF.length() > 0) {
                                    // Geofence exists
                                    Log.d("Geofence", "Game");
                                    geofencesList = new ArrayList<>();

                                    for (int i = 0; i < jsonArrayGeoF.length(); i++) {
                                        JSONObject geofenceObject = (JSONObject) jsonArrayGeoF.get(i);
                                        Geofences geofences = new Geofences();
                                        // The id joins the two strings, so freightBillNumber
                                        // "1234" with stopIndex "2" gives "12342".
                                        geofences.id = geofenceObject.getString("freightBillNumber") +
                                                geofenceObject.getString("stopIndex");
                                        geofences.name = geofenceObject.getString("freightBillNumber");
                                        // Numbers arrive as strings and are parsed. A bad value
                                        // throws, which skips the remaining geofences and lands in
                                        // the catch block that reschedules.
                                        geofences.latitude = Double.parseDouble(geofenceObject.getString("latitude"));
                                        geofences.longitude = Double.parseDouble(geofenceObject.getString("longitude"));
                                        geofences.radius = Float.parseFloat(geofenceObject.getString("radius"));
                                        geofences.stopIndex = Integer.parseInt(geofenceObject.getString("stopIndex"));

                                        // The activity flags mirror whether each optional object
                                        // is present. The index and autoSubmit values are set only
                                        // when it is.
                                        geofences.hasEntranceActivity = geofenceObject.has("entranceActivity");
                                        geofences.hasExitActivity = geofenceObject.has("exitActivity");

                                        if (geofenceObject.has("entranceActivity")) {
                                            JSONObject entranceActivity = geofenceObject.getJSONObject("entranceActivity");
                                            geofences.entranceActivityIndex = entranceActivity.getInt("activityIndex");
                                            geofences.entranceAutoSubmit = entranceActivity.getBoolean("autoSubmit");
                                        }

                                        if (geofenceObject.has("exitActivity")) {
                                            JSONObject exitActivity = geofenceObject.getJSONObject("exitActivity");
                                            geofences.exitActivityIndex = exitActivity.getInt("activityIndex");
                                            geofences.exitAutoSubmit = exitActivity.getBoolean("autoSubmit");
                                        }

                                        Log.d("Geofence", geofences.name + "-" + geofences.latitude
                                                + "-" + geofences.longitude + "-" + geofences.radius);
                                        geofencesList.add(geofences);
                                    }
                                    // Create log every geofence event
                                    createLog.geofenceLogs().writeToLogFile("sendGPSUpdateForNotEnabled");
                                    createLog.geofenceLogs().writeToLogFile("----Creating Geofences");
                                    // The whole list is handed over in one call, after every entry
                                    // has been parsed.
                                    GeofenceController.getInstance().addGeofences(geofencesList);
                                }
                            }
                        }

                        // When global GPS is disabled, all geofences are removed through the
                        // controller.
                        if (!getAPIResponse.getBoolean("globalGPSEnabled")) {
                            Log.e("Remove Geofences", "Before removing");

                            new CreateLogService(BGService.this).geofenceLogs().writeToLogFile("globalGPSEnabled - false");
                            GeofenceController.getInstance().removeAllGeofences();
                        }

                        // gpsSleepMinutes JSONNode is available
                        // Global GPS is enabled
                        if (getAPIResponse.getBoolean("globalGPSEnabled")
                                && getAPIResponse.has("gpsSleepMinutes")
                                && !getAPIResponse.getString("gpsSleepMinutes").equals("0")) {

                            // For example, gpsSleepMinutes 5 gives 5 * 60 * 1000 = 300000 ms. The
                            // product is an int, so it stays exact only up to 35791 minutes.
                            int sleepMinutesMilli = getAPIResponse.getInt("gpsSleepMinutes") * 60 * 1000; // Milliseconds
                            SharedPreferences.Editor mEditorSharedPref = mPreferences.edit();
                            mEditorSharedPref.putString("sleepTimeRemaining", String.valueOf(sleepMinutesMilli));
                            mEditorSharedPref.commit();

                            // The remaining sleep time goes both to preferences and to the intent
                            // extra, as a string of milliseconds.
                            Intent sleepServiceIntent = new Intent(BGService.this, SleepService.class);
                            sleepServiceIntent.putExtra("sleepTimeRemaining", String.valueOf(sleepMinutesMilli));
                            startService(sleepServiceIntent);

                            createLog.pingLogs().writeToLogFile("Wait for " + getAPIResponse.getString("gpsSleepMinutes") + " gps sleep minute/s to send next ping.");
                            // The service stops itself and the GPSTracker service. onDestroy then
                            // cancels the Timer and any pending round.
                            stopService(new Intent(BGService.this, BGService.class));
                            stopService(new Intent(BGService.this, GPSTracker.class));
                        }
                        else {
                            // GPS is still enabled
                            if (getAPIResponse.getBoolean("globalGPSEnabled")) {
                                // With no sleep period, the next round is scheduled after
                                // numberOfSecondsToWait.
                                waitToSendGPSUpdate(numberOfSecondsToWait);
                                createLog.pingLogs().writeToLogFile("Wait for " + (numberOfSecondsToWait / 60) + " minute/s to send next ping.");
                            }
                            else if (!getAPIResponse.getBoolean("globalGPSEnabled")) {
                                // Tracking is off globally, so both services are stopped and no
                                // next round is scheduled.
                                stopService(new Intent(BGService.this, BGService.class));
                                stopService(new Intent(BGService.this, GPSTracker.class));
                            }
                        }
                    }
                    else {
                        // The server rejected the submit. The pings stay stored for the next
                        // attempt, which is scheduled after the normal wait.
                        if (gps != null) {
                            gps.stopUsingGPS();
                            gps=null;
                        }

                        waitToSendGPSUpdate(numberOfSecondsToWait);

                        // The server message is shown through the main-thread handler, because
                        // this code may run on the Timer thread.
                        if (getAPIResponse.has("message")) {
                            message = getAPIResponse.getString("message");
                            final String errorMessage = message;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(), "GPS Updates: " + errorMessage, Toast.LENGTH_SHORT).show();
                                }
                            });
                            createLog.pingLogs().writeToLogFile("Error: " + errorMessage);
                        }
                    }
                }
            }
            else {
                // Without a network connection the new ping stays in the database, and the next
                // round sends the whole backlog.
                Log.i("BGService", "No internet connection");

                if (gps != null) {
                    gps.stopUsingGPS();
                    gps = null;
                }

                waitToSendGPSUpdate(numberOfSecondsToWait);
            }
        }
        catch (Exception e) {
            // Any exception, including one from JSON parsing or a null gps, still schedules the
            // next round, so the cycle keeps going.
            e.printStackTrace();

            waitToSendGPSUpdate(numberOfSecondsToWait);

            Log.e("BGService", "Error Message: " + e.getMessage());

            if (gps != null) {
                gps.stopUsingGPS();
                gps = null;
            }
        }
    }

    /**
     * Sends the updated GPS mLatitude and mLongitude values to the API.
     *
     * @param gpsLatitude the gpsLatitude
     * @param gpsLongitude the gps mLongitude
     */
    public void sendGPSUpdate(double gpsLatitude, double gpsLongitude) {
        // Builds a ping from a fix, adds reverse-geocoded address fields when online, stores it,
        // submits the backlog, and handles the reply as in sendGPSUpdateForNotEnabled. Failures
        // fall back to that method with code "F".
        try {
            // Without location access, the fix is not used, and a failure ping is sent instead.
            if (gps.canGetLocation()) {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault());
                Date currentDate = new Date();
                String formattedDate = formatter.format(currentDate);

                // Copied into fields because the geocoding loop reads them and assigns them again
                // on each pass.
                longitude = gpsLongitude;
                latitude = gpsLatitude;

                // Geofencing capable when GPS is enabled on API level 8 or higher
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO
                        && gps.isGPSEnabled()) {
                    isGeofencingCapable = true;
                } else {
                    isGeofencingCapable = false;
                }

                // These locals shadow the fields with the same names, so a ping sent without
                // geocoding carries empty address fields.
                String city = "";
                String state = "";
                String country = "";
                String county = "";
                String postal_code = "";

                // Geocoder: retry until county and city are resolved, stop on the first error
                if (apiHandler.isNetworkConnected(BGService.this)) {
                    // Up to three lookups. State, country and postal code are taken from every
                    // call, but city and county only until both are non-empty. For example, if the
                    // first call returns both, the second call runs again and then breaks.
                    for (int i = 0; i < 3; i++) {
                        try {
                            Log.d("Evvelio", "The LatLong " + longitude + latitude);
                            reverseGeoCoding = new ReverseGeoCoding();
                            // Longitude is passed first, then latitude, in that order.
                            reverseGeoCoding.getAddress(longitude, latitude);

                            state = reverseGeoCoding.getState();
                            country = reverseGeoCoding.getCountry();
                            postal_code = reverseGeoCoding.getPIN();

                            // Checked before the assignment below, so a result is confirmed only
                            // on the next pass, after one more getAddress call.
                            if (!county.equals("") && !city.equals("")) {
                                break;
                            }

                            county = reverseGeoCoding.getCounty();
                            city = reverseGeoCoding.getCity();

                            Log.e("Value for city", city);

                            // The coordinates are set back to the method arguments after each
                            // pass.
                            longitude = gpsLongitude;
                            latitude = gpsLatitude;
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            // The first exception ends the loop, and whatever fields were filled
                            // by then are kept.
                            break;
                        }
                    }
                }

                // Runs before the new ping is added, so whatever it removes cannot include this
                // ping.
                databaseHelper.deleteLocationsByEventTimestamp();
                createLog.pingLogs().writeToLogFile("Location object for sending - Lat:" + latitude + "; Long: " + longitude + "; Date: " + formattedDate);

                // Both coordinates must be nonzero. A fix at latitude 0.0 with longitude 10.0 is
                // stored as an "F" failure ping.
                if (longitude != 0.0 && latitude != 0.0) {
                    // A successful ping carries the tracker's accuracy and the address fields
                    // gathered above.
                    databaseHelper.addLocation(new Locations(formattedDate, gps.getLocationAccuracy(), true, null, latitude, longitude, city, state, county, postal_code, country));
                } else {
                    // The failure ping still records the raw coordinates it was given, with error
                    // code "F".
                    databaseHelper.addLocation(new Locations(formattedDate, false, "F", latitude, longitude));
                }

                // Check internet connection
                // if has network, submit the stored pings,
                // otherwise, wait numberOfSecondsToWait before sending next ping
                if (apiHandler.isNetworkConnected(BGService.this)) {
                    Log.d("Evvelio", "SEND GPS UPDATE");
                    // Sets a permit-all policy for the calling thread before the blocking API
                    // call. This matters when the method runs on a thread with a stricter policy.
                    StrictMode.ThreadPolicy policy1 = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                    StrictMode.setThreadPolicy(policy1);

                    // Pass params as JSONObject
                    JSONObject params = new JSONObject();
                    params.put("originator", "LGPSMA");
                    params.put("phoneNumber", mPreferences.getString("PhoneNumber", ""));
                    params.put("deviceID", mPreferences.getString("DeviceID", ""));
                    params.put("locations", databaseHelper.getAllLocationsObject());
                    params.put("geofencingCapable", isGeofencingCapable);

                    Log.i("JSON OBJECTS", "submitLocation params " + params);
                    // The reply is handled as in sendGPSUpdateForNotEnabled: success clears the
                    // backlog, and failure keeps it.
                    JSONObject getAPIResponse = apiHandler.submitLocationUpdate(params);
                    String message;

                    // When the reply has no isSubmitLocationSuccess key, nothing below runs and no
                    // next round is scheduled here.
                    if (getAPIResponse.has("isSubmitLocationSuccess")) {
                        if (getAPIResponse.getBoolean("isSubmitLocationSuccess")) {
                            // delete successful pings
                            databaseHelper.deleteAllLocations();

                            // We can remove the gps here.
                            if (gps != null) {
                                gps.stopUsingGPS();
                                gps = null;
                            }

                            createLog.pingLogs().writeToLogFile("Success GPS ping.");
                            // Save GlobalAcceptStatus to SharedPreferences for other activities
                            String shared_StatusValue = String.valueOf(getAPIResponse.getBoolean("globalGPSEnabled"));
                            // commit writes synchronously, so sendWakeLock and onStart see the new
                            // status at once.
                            SharedPreferences.Editor mEditorSharedPref = mPreferences.edit();
                            mEditorSharedPref.putString("GlobalAcceptStatus", shared_StatusValue);
                            mEditorSharedPref.commit();

                            // Global GPS is enabled
                            if (getAPIResponse.getBoolean("globalGPSEnabled")) {
                                // GetGeofence is available
                                if (getAPIResponse.has("geofences")) {
                                    // Read only while global GPS is enabled. A missing key or an
                                    // empty array leaves the current geofences untouched.
                                    JSONArray jsonArrayGeoF = getAPIResponse.getJSONArray("geofences");
                                    List<Geofences> goFencesList;
                                    if (getAPIResponse.has("geofences") && jsonArrayGeoF.length() > 0) {
                                        // Geofence exists
                                        Log.d("Geofence", "Game");
                                        goFencesList = new ArrayList<>();
                                        for (int i = 0; i < jsonArrayGeoF.length(); i++) {
                                            JSONObject geofenceObject = (JSONObject) jsonArrayGeoF.get(i);

                                            Geofences geofences = new Geofences();

                                            // The id joins the two strings, for example "1234" and
                                            // "2" give "12342".
                                            geofences.id = geofenceObject.getString("freightBillNumber") +
                                                    geofenceObject.getString("stopIndex");
                                            geofences.name = geofenceObject.getString("freightBillNumber");
                                            geofences.latitude = Double.parseDouble(geofenceObject.getString("latitude"));
                                            geofences.longitude = Double.parseDouble(geofenceObject.getString("longitude"));
                                            geofences.radius = Float.parseFloat(geofenceObject.getString("radius"));
                                            geofences.stopIndex = Integer.parseInt(geofenceObject.getString("stopIndex"));

                                            geofences.hasEntranceActivity = geofenceObject.has("entranceActivity");
                                            geofences.hasExitActivity = geofenceObject.has("exitActivity");

                                            if (geofenceObject.has("entranceActivity")) {
                                                JSONObject entranceActivity = geofenceObject.getJSONObject("entranceActivity");
                                                geofences.entranceActivityIndex = entranceActivity.getInt("activityIndex");
                                                geofences.entranceAutoSubmit = entranceActivity.getBoolean("autoSubmit");
                                            }

                                            if (geofenceObject.has("exitActivity")) {
                                                JSONObject exitActivity = geofenceObject.getJSONObject("exitActivity");
                                                geofences.exitActivityIndex = exitActivity.getInt("activityIndex");
                                                geofences.exitAutoSubmit = exitActivity.getBoolean("autoSubmit");
                                            }

                                            Log.d("Geofence", geofences.name + "-" + geofences.latitude
                                                    + "-" + geofences.longitude + "-" + geofences.radius);

                                            goFencesList.add(geofences);
                                        }
                                        // Create log every geofence event
                                        createLog.geofenceLogs().writeToLogFile("sendGPSUpdateForEnabled");
                                        createLog.geofenceLogs().writeToLogFile("----Creating Geofences");
                                        // The whole list is added only after every entry has
                                        // parsed. A parse error goes to the catch block, which
                                        // sends an "F" failure ping.
                                        GeofenceController.getInstance().addGeofences(goFencesList);
                                    }
                                }
                            }
                            else {
                                // A disabled global GPS removes all geofences here, and again in
                                // the next check.
                                GeofenceController.getInstance().removeAllGeofences();
                            }

                            if (!getAPIResponse.getBoolean("globalGPSEnabled")) {
                                Log.e("Remove Geofences", "Before removing");
                                new CreateLogService(BGService.this).geofenceLogs().writeToLogFile("globalGPSEnabled - false");
                                GeofenceController.getInstance().removeAllGeofences();
                            }

                            // gpsSleepMinutes JSONNode is available
                            // Global GPS is enabled
                            if (getAPIResponse.getBoolean("globalGPSEnabled")
                                    && getAPIResponse.has("gpsSleepMinutes")
                                    && !getAPIResponse.getString("gpsSleepMinutes").equals("0")) {

                                // For example, gpsSleepMinutes 10 gives 600000 ms, stored as a
                                // string and passed to SleepService.
                                int sleepMinutesMilli = getAPIResponse.getInt("gpsSleepMinutes") * 60 * 1000;
                                SharedPreferences.Editor mEditorSharedPref2 = mPreferences.edit();
                                mEditorSharedPref2.putString("sleepTimeRemaining", String.valueOf(sleepMinutesMilli));
                                mEditorSharedPref2.commit();

                                Intent sleepServiceIntent = new Intent(BGService.this, SleepService.class);
                                sleepServiceIntent.putExtra("sleepTimeRemaining", String.valueOf(sleepMinutesMilli));
                                startService(sleepServiceIntent);

                                createLog.pingLogs().writeToLogFile("Wait for " + getAPIResponse.getString("gpsSleepMinutes") + " gps sleep minute/s to send next ping.");
                                // Stopping the service triggers onDestroy, which cancels the Timer
                                // and any pending round while SleepService takes over.
                                stopService(new Intent(BGService.this, BGService.class));
                                stopService(new Intent(BGService.this, GPSTracker.class));
                            } else {
                                // GPS is still enabled
                                if (getAPIResponse.getBoolean("globalGPSEnabled")) {
                                    // The normal case: the next round runs after
                                    // numberOfSecondsToWait.
                                    waitToSendGPSUpdate(numberOfSecondsToWait);
                                    createLog.pingLogs().writeToLogFile("Wait for " + (numberOfSecondsToWait / 60) + " minute/s to send next ping.");
                                } else if (!getAPIResponse.getBoolean("globalGPSEnabled")) {
                                    stopService(new Intent(BGService.this, BGService.class));
                                    stopService(new Intent(BGService.this, GPSTracker.class));
                                }
                            }
                        } else {
                            // A rejected submit keeps the stored pings, and the next round retries
                            // them after the usual wait.
                            if (gps != null) {
                                gps.stopUsingGPS();
                                gps = null;
                            }

                            waitToSendGPSUpdate(numberOfSecondsToWait);

                            if (getAPIResponse.has("message")) {
                                message = getAPIResponse.getString("message");
                                final String errorMessage = message;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getApplicationContext(), "GPS Updates: " + errorMessage, Toast.LENGTH_SHORT).show();
                                    }
                                });
                                createLog.pingLogs().writeToLogFile("Error: " + errorMessage);
                            }
                            // The wait is logged in whole minutes, 720 / 60 = 12 by default.
                            createLog.pingLogs().writeToLogFile("Wait for " + (numberOfSecondsToWait / 60) + " minute/s to send next ping.");
                        }
                    }
                } else {
                    // The ping stays queued in the database, and the next round with network sends
                    // it along with the rest.
                    Log.d("BGService", "No internet connection");
                    Log.d("BGService No internet connection", String.valueOf(databaseHelper.getAllLocationsObject()));

                    if (gps != null) {
                        gps.stopUsingGPS();
                        gps = null;
                    }

                    waitToSendGPSUpdate(numberOfSecondsToWait);
                }
            } else {
                // The tracker reports no location access. A failure ping is submitted, and that
                // call schedules the next round.
                sendGPSUpdateForNotEnabled("F");
                Log.d("Evvelio", "Cannot get LatLong!");

                if (gps != null) {
                    gps.stopUsingGPS();
                    gps = null;
                }
            }
        }
        catch (Exception e) {
            // If gps was already nulled on the success path, the first gps call in
            // sendGPSUpdateForNotEnabled throws, and its catch block only reschedules without
            // storing a new ping.
            e.printStackTrace();

            sendGPSUpdateForNotEnabled("F");

            Log.e("BGService", "Error Message: " + e.getMessage());

            if (gps != null) {
                gps.stopUsingGPS();
                gps = null;
            }
        }
    }

    /**
     * Posts to the main-thread handler, so callers on the Timer thread can show Toasts.
     */
    private void runOnUiThread(Runnable runnable) {
        mUIThreadHandler.post(runnable);
    }

    /**
     * Show toast.
     *
     * @param msgId the message text
     */
    public void showToast(String msgId) {
        // Calls Toast directly, so it must be called on a thread with a looper, such as the main
        // thread.
        Toast.makeText(getApplicationContext(), msgId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Inits the dialog details.
     */
    public void initDialog() {
        // Uses the fonts loaded in onCreate, so it must be called after onCreate.
        inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent view, so the view is not attached to anything.
        mView = inflater.inflate(R.layout.dialog_layout, null);

        dialogTitle = (TextView) mView.findViewById(R.id.dialog_title);
        dialogMessage = (TextView) mView.findViewById(R.id.dialog_message);

        dialogTitle.setTypeface(fontBold);
        dialogMessage.setTypeface(fontRegular);
    }

    @Override
    public void onDestroy() {
        // Runs after stopService or a system stop. It releases the tracker, the Timer, any pending
        // round and the wake lock.
        Log.d("BGService", "BGService onDestroy");

        if (gps != null) {
            gps.stopUsingGPS();
            gps = null;
        }

        // The Timer is cancelled before callbacks are removed, so no tick can post a new round
        // after the removal.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        mHandler.removeCallbacks(sendWakeLock);
        // A single release is enough, because the lock is not reference counted.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        Log.i("BGService", "Service stopped");
        super.onDestroy();
    }
}
