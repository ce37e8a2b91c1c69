package com.evvelio.landstarconnect;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

/**
 * Waits out the GPS sleep the server asked for ("sleepTimeRemaining", milliseconds as a decimal
 * string), then starts BGService again and drops the "sleepTimeRemaining" preference.
 */
public class SleepService extends Service {

	CountDownTimer cdt = null;
	SharedPreferences mPreferences;

	String prefData = "LANDSTARHQ_PREFERENCES";
	long timeRemaining = 0;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		mPreferences = getSharedPreferences(prefData, MODE_PRIVATE);

		Log.i("SleepService", "Service created");
	}


	@Override
	public void onStart(Intent intent, int startId) {
		long timeDiff = 0;

		if (intent != null && intent.hasExtra("sleepTimeRemaining")) {
			timeDiff = Long.valueOf(intent.getStringExtra("sleepTimeRemaining")).longValue();
		} else if (mPreferences.contains("sleepTimeRemaining")) {
			// Restarted without an intent: resume from the time saved when the task was removed
			long diffKiller = System.currentTimeMillis() - mPreferences.getLong("sleepKillTime", System.currentTimeMillis());

			timeDiff = Long.valueOf(mPreferences.getString("sleepTimeRemaining", "0")).longValue() - diffKiller;
		} else {
			// The sleep was cleared meanwhile (wakeGPS, login, logout): nothing to wait for
			stopSelf();
			return;
		}
		Log.d("SleepService", "sleepTimeRemaining: " + timeDiff);

		if (cdt != null) {
			cdt.cancel();
		}

		cdt = new CountDownTimer(timeDiff, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				timeRemaining = millisUntilFinished;
			}

			@Override
			public void onFinish() {
				Log.i("SleepService", "Sleep finished, starting BGService");

				SharedPreferences.Editor prefEditor = mPreferences.edit();
				prefEditor.remove("sleepTimeRemaining");
				prefEditor.remove("sleepKillTime");
				prefEditor.commit();

				SleepService.this.startService(new Intent(SleepService.this, BGService.class));
				stopSelf();
			}
		}.start();
	}

	@Override
	public void onDestroy() {
		if (cdt != null) {
			cdt.cancel();
		}
		Log.i("SleepService", "Timer cancelled");
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
		Log.d("SleepService", "SleepService onTaskRemoved! " + timeRemaining);

		SharedPreferences.Editor prefEditor = mPreferences.edit();
		// Saved with the wall-clock kill time so an intent-less restart can work out how much
		// time passed.
		prefEditor.putString("sleepTimeRemaining", String.valueOf(timeRemaining));
		prefEditor.putLong("sleepKillTime", System.currentTimeMillis());
		prefEditor.commit();

		stopService(new Intent(SleepService.this, SleepService.class));

		// Schedule a restart of this service with the remaining sleep time
		Intent restartServiceIntent = new Intent(getApplicationContext(), this.getClass());
		restartServiceIntent.putExtra("sleepTimeRemaining", String.valueOf(timeRemaining));
		restartServiceIntent.setPackage(getPackageName());

		PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 2, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
		AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
		alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, restartServicePendingIntent);
	}
}
