/*
 * Receives GCM callbacks and passes most events on to the UI as a permission-restricted broadcast
 * through CommonUtilities.displayMessage. On registration, a new ID replaces the saved token file
 * and is copied into the shared preferences. Incoming messages forward the "message" extra. A
 * deleted-messages notice also posts a system notification that opens FreightBillListing. Errors
 * are broadcast with their error ID, and for recoverable errors the base class decides whether to
 * retry.
 */
package com.evvelio.landstarconnect;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Handles GCM callbacks. The registration ID is kept in the file "EvvelioHQPushToken" and copied
 * to preferences under "RegistrationId".
 */
public class GCMIntentService extends GCMBaseIntentService {

    private static final String TAG = "GCMIntentService";
	/**
	 * Static, so all instances share it; it must be assigned, as onRegistered does, before
	 * savePushToken uses it.
	 */
	static SharedPreferences mPreferences;
	String pref_data = "LANDSTARHQ_PREFERENCES";

    public GCMIntentService() {
        // Hands the sender ID to the base class for registration.
        super(CommonUtilities.SENDER_ID);
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        Log.i(TAG, "Device registered: regId = " + registrationId);
		mPreferences = getSharedPreferences(pref_data, Context.MODE_PRIVATE);
		Log.i(TAG, "Save RegId to SharedPreferences RegistrationId = " + registrationId);
	
		// A registration ID that differs from the stored one replaces it: the old token file is
		// deleted, so savePushToken writes the new ID and copies it to preferences.
		if(!mPreferences.getString("RegistrationId", "").equals(registrationId)) {
			deleteFile("EvvelioHQPushToken");
			savePushToken(registrationId);
		} else {
			Log.i(TAG, "Already have registration ID");
		}   
    }


	// Reads the push token from the token file into preferences, writing the file first if it does not exist
	private void savePushToken(String registrationId) {
		// When the file is missing, the FileNotFoundException branch writes it and calls this
		// method again, which now finds it. The recursion is therefore one level deep, unless the
		// write fails.
		Log.i("", "SAVE PUSH TOKEN");
		
		try {
			FileInputStream fis = openFileInput("EvvelioHQPushToken");
			// The buffer is sized from available() and filled by a single read call.
			byte[] input = new byte[fis.available()];
			   fis.read(input);
			   fis.close();
			
			// Decoded with the platform default charset, matching the getBytes call that wrote the
			// file.
			String phoneNum = new String(input);
			Log.i("File Exist", "PushToken: " + phoneNum);
			
			SharedPreferences.Editor prefEditor = mPreferences.edit();
		    prefEditor.putString("RegistrationId", phoneNum);
		    prefEditor.commit();
			
		} catch (FileNotFoundException e) {
			Log.i("File Not Found", "Save push token to file: "+registrationId);
			try {
				FileOutputStream fos = openFileOutput("EvvelioHQPushToken", Context.MODE_PRIVATE);
					fos.write(registrationId.getBytes());
					fos.close();	
					
					// Re-enters to read back the file just written and copy its contents into
					// preferences.
					savePushToken(registrationId);
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}


	@Override
    protected void onUnregistered(Context context, String registrationId) {
        Log.i(TAG, "Device unregistered");
        CommonUtilities.displayMessage(context, getString(R.string.gcm_unregistered));
        // Only logs; neither branch does anything else.
        if (!GCMRegistrar.isRegisteredOnServer(context)) {
            Log.i(TAG, "Ignoring unregister callback");
        }
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        Log.i(TAG, "Received message");
        Log.i("Intent", "Intent: "+intent.getExtras());
        // Also refreshes the static preferences field; the text sent on is the "message" extra.
        mPreferences = getSharedPreferences("LANDSTARHQ_PREFERENCES", Context.MODE_PRIVATE);

        String message = intent.getExtras().getString("message");
        CommonUtilities.displayMessage(context, message);
    }

    @Override
    protected void onDeletedMessages(Context context, int total) {
        Log.i(TAG, "Received deleted messages notification");
        // The deleted-message count is formatted into the gcm_deleted string resource.
        String message = getString(R.string.gcm_deleted, total);
        CommonUtilities.displayMessage(context, message);
        // notifies user
        generateNotification(context, message);
    }

    @Override
    public void onError(Context context, String errorId) {
        Log.i(TAG, "Received error: " + errorId);
        CommonUtilities.displayMessage(context, getString(R.string.gcm_error, errorId));
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        // log message
        Log.i(TAG, "Received recoverable error: " + errorId);
        CommonUtilities.displayMessage(context, getString(R.string.gcm_recoverable_error,
                errorId));
        // Returns the base class's answer on whether to retry.
        return super.onRecoverableError(context, errorId);
    }

    /**
     * Issues a notification to inform the user that server has sent a message.
     */
    private static void generateNotification(Context context, String message) {
    	// From Lollipop on, the transparent icon replaces the launcher icon.
    	int icon = R.drawable.ic_launcher;
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
    		icon = R.drawable.ic_launcher_transparent;
    	}
        long when = System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        
        String title = context.getString(R.string.app_name);
        
        Intent notificationIntent = new Intent(context, FreightBillListing.class);
        // set intent so it does not start a new activity
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and updates its
        // extras.
        PendingIntent intent =
                PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// The expanded big-text style shows the title while the collapsed view shows the message.
		// Each setDefaults call replaces the previous value, so only the last one takes effect.
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
		.setSmallIcon(icon)
		.setColor(context.getResources().getColor(R.color.icon_logo))
		.setContentTitle(title)
		.setContentText(message)
		.setContentIntent(intent)
		.setStyle(new NotificationCompat.BigTextStyle()
		.bigText(title))
		.setPriority(Notification.PRIORITY_LOW)
		.setAutoCancel(true)
		.setVibrate(new long[]{})
		.setDefaults(Notification.DEFAULT_SOUND)
		.setDefaults(Notification.DEFAULT_VIBRATE)
		.setDefaults(16);
		Notification notification = mBuilder.build();

		// The fixed ID 0 makes each new notification replace the one before it.
		notificationManager.notify(0, notification);
    }

}
