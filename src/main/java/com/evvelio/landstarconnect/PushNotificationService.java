/*
 * Background service that registers a receiver, guarded by a permission, for a display-message
 * broadcast. The receiver turns each message extra into a notification that opens
 * FreightBillListing. The service cannot be bound.
 */
package com.evvelio.landstarconnect;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.evvelio.services.ShowNotificationService;

import java.util.Random;

public class PushNotificationService extends Service {
	@Override
	public void onCreate() {
		Log.d("PushNotificationService", "Created");
		new GCMIntentService();
		registerReceiver(mHandleMessageReceiver, new IntentFilter("com.nesv.landstarhq.DISPLAY_MESSAGE"), CommonUtilities.DISPLAY_MESSAGE_PERMISSION, null);
	}

	@Nullable
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	public final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent)
		{
			String newMessage = intent.getExtras().getString("message");
			
		    Random rand = new Random();
		    // Gives an id between 1 and 100.
		    int notifyId = rand.nextInt(100) + 1;
			// The notification is posted between WakeLocker's acquire and release calls.
			WakeLocker.acquire(getApplicationContext());
			Log.e("PushNotificationService", newMessage);
			new ShowNotificationService(PushNotificationService.this, FreightBillListing.class).show(String.valueOf(notifyId), newMessage, true);
			WakeLocker.release();
		}
	};
}
