/*
 * Stand-in for the GCM client library's GCMRegistrar (com.google.android.gcm, gcm.jar), which no
 * package registry serves. A small replacement written from the app's callers: the app calls
 * isRegisteredOnServer(Context) and onDestroy(Context); GCMBaseIntentService keeps the
 * registration id here and asks for registration retries. State lives in SharedPreferences
 * named "com.google.android.gcm", as in the library.
 */
package com.google.android.gcm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

public final class GCMRegistrar {

    private static final String TAG = "GCMRegistrar";
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";
    private static final String PROPERTY_ON_SERVER = "onServer";
    private static final String PROPERTY_BACKOFF = "backoff_ms";
    private static final int DEFAULT_BACKOFF_MS = 3000;

    static final String INTENT_TO_GCM_REGISTRATION = "com.google.android.c2dm.intent.REGISTER";
    static final String INTENT_FROM_GCM_LIBRARY_RETRY = "com.google.android.gcm.intent.RETRY";
    static final String GSF_PACKAGE = "com.google.android.gsf";

    /** Receiver of the scheduled registration retries; released by onDestroy. */
    private static BroadcastReceiver sRetryReceiver;
    private static String[] sRetrySenderIds;

    private GCMRegistrar() {
    }

    /**
     * Whether the app's server was told about the current registration id.
     */
    public static boolean isRegisteredOnServer(Context context) {
        return getGCMPreferences(context).getBoolean(PROPERTY_ON_SERVER, false);
    }

    /**
     * Releases the retry receiver registered on the given context, if any. Called by the
     * activities when they are torn down.
     */
    public static synchronized void onDestroy(Context context) {
        if (sRetryReceiver != null) {
            Log.v(TAG, "Unregistering retry receiver");
            context.unregisterReceiver(sRetryReceiver);
            sRetryReceiver = null;
        }
    }

    /**
     * Stores a new registration id. A changed id is no longer known to the app's server.
     */
    static void setRegistrationId(Context context, String regId) {
        SharedPreferences prefs = getGCMPreferences(context);
        String oldRegId = prefs.getString(PROPERTY_REG_ID, "");
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        if (!oldRegId.equals(regId)) {
            editor.putBoolean(PROPERTY_ON_SERVER, false);
        }
        editor.remove(PROPERTY_BACKOFF);
        editor.commit();
    }

    /**
     * Drops the stored registration id and returns the one that was stored ("" when none).
     */
    static String clearRegistrationId(Context context) {
        SharedPreferences prefs = getGCMPreferences(context);
        String oldRegId = prefs.getString(PROPERTY_REG_ID, "");
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(PROPERTY_REG_ID);
        editor.putBoolean(PROPERTY_ON_SERVER, false);
        editor.commit();
        return oldRegId;
    }

    /**
     * Schedules another registration request for the senders after the current backoff, which
     * doubles on each retry until a registration id arrives.
     */
    static synchronized void scheduleRetry(Context context, String[] senderIds) {
        final Context appContext = context.getApplicationContext();
        sRetrySenderIds = senderIds;

        if (sRetryReceiver == null) {
            sRetryReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context ctx, Intent intent) {
                    requestRegistration(ctx, sRetrySenderIds);
                }
            };
            appContext.registerReceiver(sRetryReceiver, new IntentFilter(INTENT_FROM_GCM_LIBRARY_RETRY));
        }

        SharedPreferences prefs = getGCMPreferences(appContext);
        int backoff = prefs.getInt(PROPERTY_BACKOFF, DEFAULT_BACKOFF_MS);
        prefs.edit().putInt(PROPERTY_BACKOFF, backoff * 2).commit();
        Log.d(TAG, "Scheduling registration retry, backoff = " + backoff);

        Intent retryIntent = new Intent(INTENT_FROM_GCM_LIBRARY_RETRY);
        retryIntent.setPackage(appContext.getPackageName());
        PendingIntent retryPendingIntent = PendingIntent.getBroadcast(appContext, 0, retryIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + backoff, retryPendingIntent);
    }

    /**
     * Asks the GCM service for a registration id; the answer comes back as a REGISTRATION intent.
     */
    static void requestRegistration(Context context, String[] senderIds) {
        StringBuilder senders = new StringBuilder();
        for (String senderId : senderIds) {
            if (senders.length() > 0) {
                senders.append(',');
            }
            senders.append(senderId);
        }
        Intent intent = new Intent(INTENT_TO_GCM_REGISTRATION);
        intent.setPackage(GSF_PACKAGE);
        intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
        intent.putExtra("sender", senders.toString());
        context.startService(intent);
    }

    private static SharedPreferences getGCMPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
