/*
 * Runs a countdown and, when it ends, logs the user back in with the stored phone number and
 * device ID, then starts BGService. The remaining time in milliseconds arrives as the string extra
 * "Remaining" and is saved to shared preferences with the current wall-clock time. An intent-less
 * restart can then resume from what is left. onTaskRemoved saves the current remainder and uses
 * AlarmManager to restart this service a second later with that remainder as its extra. Each tick
 * records the time left in timeRemaining for onTaskRemoved to save.
 */
package com.evvelio.landstarconnect;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.evvelio.landstarhqapi.APIHandler;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class CDService extends Service {

	APIHandler apiHandler;
	/**
	 * Created in onStart; onDestroy cancels it, so it expects onStart to have run first.
	 */
	CountDownTimer cdt = null;
	SharedPreferences mPreferences;

	String prefData = "LANDSTARHQ_PREFERENCES";
	/**
	 * Milliseconds left as of the last tick, so it lags by up to one second and stays 0 until the
	 * first tick.
	 */
	long timeRemaining = 0;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, never bound.
		return null;
	}

	@Override
	public void onCreate() {
		// The same preferences file name is used by GCMIntentService, so both read and write one
		// shared store.
		mPreferences = getSharedPreferences(prefData, MODE_PRIVATE);
		apiHandler = new APIHandler(this);

		Log.i("CDService", "Service created");
	}


	@Override
	public void onStart(Intent intent, int startId) {
		long timeDiff = 0;

		Log.d("Check Intent", ""+intent );
		if (intent != null) {
			// The extra must hold a decimal millisecond count as a string; onTaskRemoved sends it
			// in that form.
			timeDiff = Long.valueOf(intent.getExtras().getString("Remaining")).longValue();
			// Saved with the start time, so a restart without an intent resumes this countdown
			// even when the task was never removed.
			mPreferences.edit().putLong("timeRemaining", timeDiff).putLong("killTime", System.currentTimeMillis()).commit();
		} else {
			// Restarted without an intent: resume from the time saved at the last start or when the
			// task was removed
			Log.d("CDService", "NOW "+System.currentTimeMillis()+" KILL "+mPreferences.getLong("killTime", 999));
			// Wall-clock time since then is subtracted from the saved remainder.
			// For example, 60000 ms saved and a restart 15000 ms later leaves 45000 ms.
			long diffKiller = System.currentTimeMillis() - mPreferences.getLong("killTime", 999)  ;

			// If more time has passed than was saved, timeDiff is zero or negative and the timer
			// below finishes at once.
			timeDiff = mPreferences.getLong("timeRemaining", 999) - diffKiller;
			
		}
		Log.d("CDService", "getExtra: Remaining: " + timeDiff);

		// Ticks every 1000 ms; onTick and onFinish run on the thread that created the timer.
		cdt = new CountDownTimer(timeDiff, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				Log.d("CDService", "Remaining: " +millisUntilFinished/1000);
				// Kept in the field so onTaskRemoved can persist the time still left.
				timeRemaining = millisUntilFinished;
			}

			@Override
			public void onFinish() {
				// Re-read here so the values written elsewhere since onCreate are seen.
				mPreferences = getSharedPreferences(prefData, MODE_PRIVATE);
				Log.i("CDService", "Countdown finished "+mPreferences.getString("isSuspendGPS", ""));
				
				// Check Network Availability
				if(apiHandler.isNetworkConnected(CDService.this)) {
					try {
						// Missing preferences give empty strings, which are sent as they are.
						JSONObject jObj = apiHandler.Login(mPreferences.getString("PhoneNumber", ""), mPreferences.getString("DeviceID", ""));
						
						// A response carrying "Message" counts as a failed login: the text is
						// shown and no preference is changed.
						if(jObj.has("Message")) {
							Toast.makeText(getApplicationContext(), jObj.getString("Message"), Toast.LENGTH_SHORT).show();
						} else {
							SharedPreferences.Editor prefEditor = mPreferences.edit();
							prefEditor = mPreferences.edit();
							prefEditor.putString("isLoggedIn", "true");
							// If "globalGPSEnabled" is absent, getBoolean throws, so neither the
							// commit nor the service start below happens.
							prefEditor.putString("GlobalAcceptStatus", jObj.getBoolean("globalGPSEnabled")+"");
							prefEditor.putString("isSuspendGPS", "false");
							prefEditor.remove("timeRemaining");
							prefEditor.commit();

							Bundle bundle3 = new Bundle();
							bundle3.putString("enabled", "true");
			    			// Records that location tracking was turned on, with enabled set to
			    			// "true".
			    			FirebaseAnalytics.getInstance(CDService.this).logEvent("location_tracking_status", bundle3);

		
								Log.i("EvvelioConnect", "Login from CDService "+jObj.getBoolean("globalGPSEnabled") + mPreferences.getString("isSuspendGPS", ""));
								// Started only after the commit, so the logged-in state is already
								// saved.
								CDService.this.startService(new Intent(CDService.this, BGService.class));
								// Reaches the logout button through the static field on
								// FreightBillListing.
								FreightBillListing.logoutButton.setBackgroundResource(R.drawable.logout_long_button);
						}

					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					// Without a connection nothing is retried; the countdown has already ended and
					// is not restarted.
					Toast.makeText(getApplicationContext(), "The application requires internet connection.", Toast.LENGTH_SHORT).show();
				}
			}
		}.start();
		Log.i("CDService", "Service created");
	}

	@Override
	public void onDestroy() {
		// Cancelling stops further ticks, so onFinish cannot fire after the service is destroyed.
		cdt.cancel();
		Log.i("CDService", "Timer cancelled" + mPreferences.getLong("timeRemaining", 999));
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
		Log.d("CDService", "CDService onTaskRemoved!"+timeRemaining);  

		SharedPreferences.Editor prefEditor = mPreferences.edit();
		// Saving the remainder with the current time lets an intent-less restart subtract the time
		// spent stopped.
		prefEditor.putLong("timeRemaining", timeRemaining);
		prefEditor.putLong("killTime", System.currentTimeMillis());
		prefEditor.commit();

		// Stops this service; the restart comes only from the alarm scheduled below.
		stopService(new Intent(CDService.this, CDService.class));

		// Schedule a restart of this service with the remaining countdown time
		Intent restartServiceIntent = new Intent(getApplicationContext(),this.getClass());
		restartServiceIntent.putExtra("Remaining", String.valueOf(timeRemaining));
		restartServiceIntent.setPackage(getPackageName());

		// Request code 1 with FLAG_ONE_SHOT means this pending intent can be sent only once.
		PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
		AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
		// ELAPSED_REALTIME does not wake a sleeping device; when it fires, onStart takes the
		// intent branch and stores a fresh start time.
		alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, restartServicePendingIntent);
	}
}
