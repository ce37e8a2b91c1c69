/*
 * Shows the freight bills tied to the registered phone and device. Bills come from the server
 * through APIHandler, or from the last cached response when there is no network. The screen also
 * offers menu actions for geofence lock, tractor status, login or logout, refresh and settings. A
 * load runs getList, which on success posts successGetFbList to the main-thread handler after 100
 * ms and attaches a new ShipmentListAdapter over fb after 1000 ms, so the list is filled before it
 * is shown. successGetFbList sorts bills into open and completed ones, chooses which action
 * controls are visible from the server's permission flags, starts or stops the background services
 * and reloads geofences. State is shared through the private SharedPreferences file, result fields
 * read later by dialog callbacks, and the alertDialogMain slot most alerts check so a new alert is
 * dropped while one is showing.
 */
package com.evvelio.landstarconnect;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.ScrollingMovementMethod;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.evvelio.evvelioDatabase.StatusUpdateDatabaseHelper;
import com.evvelio.evvelioGeofencing.GeofenceController;
import com.evvelio.landstarhqapi.APIHandler;
import com.evvelio.landstarhqapi.FreightBillList;
import com.evvelio.landstarhqapi.GPSTracker;
import com.evvelio.services.CreateLogService;
import com.evvelio.services.PermissionService;
import com.evvelio.services.ShowNotificationService;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FreightBillListing extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener{

	ListView shipmentList;
	ImageView menuBtn,iconLock;
	Button legendBtn,settingsbtn,refreshButton,btnLockAssetSmall,buttonLockMedium,buttonAssignFreightBillLarge,buttonAssignFreightBillMedium,btnOutOfServiceSmall,btnAvailableSmall,btnOutOfServiceMedium,btnAvailableMedium,btnLockAssetLarge;
	SharedPreferences mPreferences;
	/**
	 * Name of the private SharedPreferences file; every preference read and write in this class
	 * goes through a store opened with this name.
	 */
	String pref_data = "LANDSTARHQ_PREFERENCES";
	/**
	 * Created only in showGPSAlert for a one-time availability check; it is stopped and set to
	 * null there, in onPause and in appDestroy.
	 */
	GPSTracker gps;
	/**
	 * Shared loading spinner. Callers create it only when it is null and set it back to null after
	 * dismissing it, so at most one instance is held at a time.
	 */
	ProgressDialog mProgressDialog;
	
	/**
	 * Rebuilt over fb by every getList call that gets past the permission check; cleared by the
	 * refresh paths before a new load starts.
	 */
	ShipmentListAdapter mAdapter;
	/**
	 * Scratch reference reused for each bill parsed from a response; after parsing it points at
	 * the last bill built.
	 */
	FreightBillList fbl;
	
	public RelativeLayout layoutMenu;
	/**
	 * Created while the activity is constructed on the main thread, so work posted to it from
	 * worker threads runs on the UI thread.
	 */
	public Handler mHandler = new Handler();
	/**
	 * Backing list of the adapter and the list that item clicks index by position. After a
	 * successful parse it holds the open bills in response order followed by the completed ones.
	 */
	List<FreightBillList> fb = new ArrayList<FreightBillList>();
	/**
	 * Bills whose GPS tracking and required updates are both completed; collected apart from fb so
	 * they can be appended after the open bills.
	 */
	List<FreightBillList> fbCompleted = new ArrayList<FreightBillList>();
	
	/*Dialog Container*/
	public TextView dialogTitle, dialogMessage;
	public LayoutInflater inflater;  
	public View mView;
	
	String ERROR_MESSAGE = "";
	
	Boolean FBDetails_tracking = false;
	Boolean FBDetails_gpstrackingcompleted = false;
	
	TextView titleLabel;
	public static Button logoutButton;
	LinearLayout tractorLockParent,linearLayoutAssignFreightBillLarge,linearLayoutLockAssignFreightBillMedium,tractorAvailableMedium,tractorLockLarge;
	/**
	 * Lock code sent by the next lock update, derived from the server's lockdownStatus: "N" gives
	 * "L", "L" gives "N" and "P" stays "P". It stays empty until a response with lockdownStatus
	 * arrives.
	 */
	String nextLockCode = "";
	
	APIHandler apiHandler;
	/**
	 * Last freight bill list response from the server; the OK callback of the message dialog reads
	 * it again later to decide whether to process it.
	 */
	JSONObject result = null;
	/**
	 * Cached response parsed on the offline path of getList.
	 */
	JSONObject result1 = null;
	
	JSONObject result2 = null;
	/**
	 * Login response written on the worker thread by login and ifLoggedIn, and read later by their
	 * dialog callbacks and successLogin.
	 */
	JSONObject loginResult = null;
	JSONObject updateStatusResult = null;
	JSONObject resultCRNTypes = null;
	
	/**
	 * Raw authorizedTractors value from the last response, or "[]" when the key is absent; passed
	 * as an extra to the out of service and available screens.
	 */
	String strAuthorizedTractors = null;
	
	/**
	 * Last tractorActivities entries with status codes AVAILABLE and OUTOFSERVICE. The matching
	 * buttons do nothing while these are null. A later response that lacks the entries does not
	 * clear them.
	 */
	JSONObject objectAvailable = null;
	JSONObject objectOutOfService = null;
	
	/*Fonts*/
	Typeface fontLight;
	Typeface fontRegular;
	Typeface fontBold;
	/**
	 * Single dialog slot: before showing a new alert, most callers check whether this dialog is
	 * still showing and drop the new one if it is.
	 */
	AlertDialog alertDialogMain = null;
	
	public static Activity freightBillListActivity;
	
	CreateLogService createLog;
	boolean isFreightBillListingShown = false;

	/**
	 * Sets up the screen, or leaves it early. With an "appExit" extra set to true it schedules
	 * process exit. When the registration flag "isTerminated" is not set it forwards to
	 * PhoneNumberRegistration. Otherwise it binds views and listeners, resets "fromCRC" and
	 * initializes the geofence controller. Loading the list is left to onResume.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_freight_bill_listing_menu);
		mPreferences = getSharedPreferences(pref_data, MODE_PRIVATE);

		apiHandler = new APIHandler(this);
		createLog = new CreateLogService(this);
		// Each call site builds a new CreateLogService and chooses the ping log before writing.
		new CreateLogService(FreightBillListing.this).pingLogs().writeToLogFile("Started Freight Bill List screen");
		initDrawer();

		setStatusBarTranslucent(false);

		// The static reference is assigned before the early returns below, so it points at this
		// instance even when onCreate exits early.
		freightBillListActivity = this;

		// exitApp finishes and ends the process after 500 ms. Returning here skips font and view
		// setup, so no listener is wired on this path.
		if (getIntent().hasExtra("appExit")) {
			if (getIntent().getBooleanExtra("appExit", false)) {
				exitApp();
				return;
			}
		}

		// Fonts must load before initObjects, which applies fontBold to the title, and before any
		// initDialog call, which applies fontBold and fontRegular to dialog text.
		fontLight = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Light.ttf");
        fontRegular = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Regular.ttf");
        fontBold = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Bold.ttf");

		// A missing or false "isTerminated" sends the user back to registration. appDestroy
		// removes this key for the non-duplicate instance, so after that teardown the next launch
		// lands on PhoneNumberRegistration again unless the flag is set anew.
		if (!mPreferences.getBoolean("isTerminated", false)) {
			new CreateLogService(FreightBillListing.this).pingLogs().writeToLogFile("Back to PhoneRegistration:" + !mPreferences.getBoolean("isTerminated", false));
			startActivity(new Intent(FreightBillListing.this, PhoneNumberRegistration.class));
			finish();
			return;
		}

		// finish() does not stop this method, so setup continues for a duplicate instance. The
		// isDuplicated checks in getFbList, showGPSAlert and appDestroy keep that instance from
		// loading the list, registering the receiver or tearing down services.
		if (getIntent().hasExtra("isDuplicated")) {
			if (getIntent().getExtras().getBoolean("isDuplicated", false)) {
				finish();
			}
		}

		// initObjects must run before the listener wiring below, because it fills every view field
		// from the inflated layout.
		initObjects();

		/*Freight Bill List Item Click*/
		shipmentList.setOnItemClickListener(onItemSelect);
            
        /*Custom Menu*/
        menuBtn.setOnClickListener(onClick);
        legendBtn.setOnClickListener(onClick);
        settingsbtn.setOnClickListener(onClick);
        
        btnLockAssetSmall.setOnClickListener(onClick);
        buttonLockMedium.setOnClickListener(onClick);
        buttonAssignFreightBillLarge.setOnClickListener(onClick);
        buttonAssignFreightBillMedium.setOnClickListener(onClick);
        btnOutOfServiceSmall.setOnClickListener(onClick);
        btnAvailableSmall.setOnClickListener(onClick);
        btnOutOfServiceMedium.setOnClickListener(onClick);
        btnAvailableMedium.setOnClickListener(onClick);
        btnLockAssetLarge.setOnClickListener(onClick);

		// "fromCRC" is reset to "NO" each time the screen is created; item clicks reset it again
		// before opening a bill.
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putString("fromCRC", "NO");
		editor.apply();

		/*Initiate Geofence Controller*/
		GeofenceController.getInstance().init(this);
	}

    /**
     * Runs a one-time location check. It builds a GPSTracker and, when neither canGetLocation nor
     * canGetLocationIfGPSSuppend is true, shows a dialog that can open the system location
     * settings. It then releases the tracker and registers the push message receiver for the
     * non-duplicate instance. Several flows call it after a load or a lock change.
     */
    private void showGPSAlert() {
		Log.e("GPS Alert","Alert");

		gps = new GPSTracker(this,false);
		new CreateLogService(FreightBillListing.this).pingLogs().writeToLogFile("GPS is activated: " + gps);
		// The alert appears only when both checks fail; for example, location unavailable but
		// available under the suspend check gives no dialog.
		if(!gps.canGetLocation() && !gps.canGetLocationIfGPSSuppend()){
			new CreateLogService(FreightBillListing.this).pingLogs().writeToLogFile("GPS cancelled? " + !gps.canGetLocation());
			new CreateLogService(FreightBillListing.this).pingLogs().writeToLogFile("GPS canGetLocationIfGPSSuppend? " + !gps.canGetLocationIfGPSSuppend());
            final AlertDialog.Builder adb = new AlertDialog.Builder(this);
			initDialog();

            dialogTitle.setText("Evvelio Mobile Tracking");
            dialogMessage.setText("GPS Locational Service is required for tracking of Freight Bills and is currently turned off. Please click OK to go to settings to turn on GPS Locational Services.");

            // The positive slot is labelled "Cancel" and does nothing; the negative slot is
            // labelled "OK" and opens ACTION_LOCATION_SOURCE_SETTINGS.
            adb.setView(mView).setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
            	
                public void onClick(DialogInterface dialog, int which) {

               }
            });
            
            adb.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            	
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
               }
            });
            
            // The dialog is created 100 ms later on the handler. If another alert is still showing
            // at that moment, this one is dropped rather than queued.
            mHandler.postDelayed(new Runnable() {
				public void run() {
					if (alertDialogMain != null && alertDialogMain.isShowing()) {
						return;
					} else {
						alertDialogMain = adb.create();
						alertDialogMain.show();
					}
				}
			}, 100);
		}
		// The tracker is used only for the check above, so it is stopped and released immediately
		// instead of being kept until onPause.
		if (gps != null) {
			gps.stopUsingGPS();
			gps = null;
		}

		// Only the instance without the isDuplicated extra registers the receiver, once. appDestroy
		// unregisters it under the same condition.
		if(!getIntent().hasExtra("isDuplicated"))
		registerReceiver(mHandleMessageReceiver, new IntentFilter("com.nesv.landstarhq.DISPLAY_MESSAGE"), CommonUtilities.DISPLAY_MESSAGE_PERMISSION, null);
	}
	

	/**
	 * Binds every view field after setContentView. Only the refresh and logout buttons get their
	 * click listener here; onCreate wires the rest. titleLabel gets fontBold, so the fonts must
	 * already be loaded.
	 */
	private void initObjects(){
		shipmentList = (ListView) findViewById(R.id.shipmentList);
		menuBtn = (ImageView) findViewById(R.id.menubtn);
        iconLock = (ImageView) findViewById(R.id.ic_lock);
        legendBtn = (Button) findViewById(R.id.legend_btn);
        settingsbtn = (Button) findViewById(R.id.settingsbtn);
        refreshButton = (Button) findViewById(R.id.refresh_btn);
        logoutButton = (Button) findViewById(R.id.logout_btn);
        titleLabel = (TextView) findViewById(R.id.title_label);
        
      tractorLockParent = (LinearLayout) findViewById(R.id.tractor_lock_parent);
      linearLayoutAssignFreightBillLarge = (LinearLayout) findViewById(R.id.linearLayoutAssignFreightBillLarge);
      linearLayoutLockAssignFreightBillMedium = (LinearLayout) findViewById(R.id.linearLayoutLockAssignFreightBillMedium);
      tractorAvailableMedium = (LinearLayout) findViewById(R.id.tractor_available_medium);
      tractorLockLarge = (LinearLayout) findViewById(R.id.tractor_lock_large);
      
      btnLockAssetSmall = (Button) findViewById(R.id.btn_unlock_asset_small);
      buttonLockMedium = (Button) findViewById(R.id.buttonLockMedium);
      buttonAssignFreightBillLarge = (Button) findViewById(R.id.buttonAssignFreightBillLarge);
      buttonAssignFreightBillMedium = (Button) findViewById(R.id.buttonAssignFreightBillMedium);
      btnOutOfServiceSmall = (Button) findViewById(R.id.btn_out_of_service_small);
      btnAvailableSmall = (Button) findViewById(R.id.btn_available_load_small);
      btnOutOfServiceMedium = (Button) findViewById(R.id.btn_out_of_service_medium);
      btnAvailableMedium = (Button) findViewById(R.id.btn_available_load_medium);
      btnLockAssetLarge = (Button) findViewById(R.id.btn_lock_asset_large);
        
        layoutMenu = (RelativeLayout) findViewById(R.id.layout_menu);

        linearLayoutFbList = (LinearLayout)findViewById(R.id.linearLayoutFbList);
        linearLayoutNoFb = (LinearLayout)findViewById(R.id.linearLayoutNoFb);

        titleLabel.setTypeface(fontBold);
        
        refreshButton.setOnClickListener(onClick);
        logoutButton.setOnClickListener(onClick);
	}


	@Override
	public void onStart() {
		super.onStart();

	}

	private LinearLayout linearLayoutFbList;
	private LinearLayout linearLayoutNoFb;

	/**
	 * Records the screen for analytics. It then fetches the list only when "shouldRefreshFbList"
	 * is true, cancels recorded notifications when "shouldNotificationClear" is true, and resets
	 * both flags and "backgroundMode". It also updates the login/suspend controls and reports
	 * Google Play services problems.
	 */
	@Override
	public void onResume() {
		super.onResume();

		FirebaseAnalytics.getInstance(this).setCurrentScreen(this, "Freight Bills", null /* class override */);

		isFreightBillListingShown = true;

		// This method resets the flag to false further down, so the next resume skips the fetch
		// unless something sets the flag again.
		if (mPreferences.getBoolean("shouldRefreshFbList", false)) {

			// When offline, the retry dialog is shown after 1 s. getFbList below still runs, and
			// getList then falls back to the cached response.
			if (!apiHandler.isNetworkConnected(FreightBillListing.this)) {

				new CreateLogService(FreightBillListing.this).pingLogs().writeToLogFile("is Network connected? : " + !apiHandler.isNetworkConnected(FreightBillListing.this));

				final AlertDialog.Builder adb = new AlertDialog.Builder(FreightBillListing.this);
				FreightBillListing.this.initDialog();
				FreightBillListing.this.dialogTitle.setText(R.string.internetConnectionErrorHeader);
				FreightBillListing.this.dialogMessage.setText(R.string.internetConnectionErrorBody);
				adb.setView(FreightBillListing.this.mView).setPositiveButton(R.string.btnRetry, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						getFbList();
            		}
            	});

				adb.setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
                    }
                });

            	mHandler.postDelayed(new Runnable() {
            		public void run() {
						if (alertDialogMain != null && alertDialogMain.isShowing()) {
							return;
						} else {
							alertDialogMain = adb.create();
							alertDialogMain.show();
						}
            		}
            	}, 1000);
			}
			getFbList();

		}

		// onStop sets this flag, so coming back to the foreground cancels notifications posted
		// while away. The stored value is a JSON array of objects such as {"notificationId":42};
		// each id is parsed to an int and passed to NotificationManager.cancel.
		if (mPreferences.getBoolean("shouldNotificationClear", false)) {
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		try {
            String strNotificationToClear = mPreferences.getString("notificationToClear", null);
            if (mPreferences.getString("notificationToClear", null) != null) {
                JSONArray jsonNotificationToClear = new JSONArray(strNotificationToClear);
                    for (int i = 0; i < jsonNotificationToClear.length(); i++) {
                        JSONObject obj = new JSONObject(jsonNotificationToClear.get(i).toString());
                        mNotificationManager.cancel(Integer.parseInt(obj.getString("notificationId")));

                        // The key is removed inside the loop on each pass; the result is the same
                        // as one removal, and an empty array leaves the key in place.
                        SharedPreferences.Editor editor = mPreferences.edit();
                        editor.remove("notificationToClear");
                        editor.apply();
                   }
              }
          } catch (JSONException e1) {
              e1.printStackTrace();
          }
		}

		// backgroundMode false here pairs with onPause setting it true, so the stored value tracks
		// whether the screen is in front.
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putBoolean("shouldRefreshFbList", false);
		editor.putBoolean("shouldNotificationClear", false);
		editor.putBoolean("backgroundMode", false);
		editor.apply();

		Log.d("CHECK LOGIN STATUS","FBLIST MENU " + mPreferences.getString("isLoggedIn","") + mPreferences.getString("isSuspendGPS","") );
		updateSuspendGPSButton();

		int googlePlayServicesCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		Log.i(FreightBillListing.class.getSimpleName(), "googlePlayServicesCode = " + googlePlayServicesCode);

		// Only these three results show the library's error dialog; other non-success codes are
		// logged and otherwise ignored.
		if (googlePlayServicesCode == ConnectionResult.SERVICE_MISSING ||

				googlePlayServicesCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED ||
				googlePlayServicesCode == ConnectionResult.SERVICE_DISABLED) {

			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(googlePlayServicesCode, this, 0);
			dialog.show();
		}
	}

    /**
     * Starts a load unless this instance was opened with the isDuplicated extra. It shows the
     * spinner if none is up, empties the current adapter, and runs getList on a new thread. The
     * worker then posts showGPSAlert to the main handler 1 s after getList returns.
     */
    private void getFbList() {
    	new CreateLogService(FreightBillListing.this).pingLogs().writeToLogFile("Has duplicate? : " + getIntent().hasExtra("isDuplicated"));

		if(!getIntent().hasExtra("isDuplicated")) {
			if (mProgressDialog == null) {
				mProgressDialog = ProgressDialog.show(FreightBillListing.this, "", "Loading...", true);
			}
			if (mAdapter != null && !mAdapter.isEmpty()) {
				mAdapter.clear();
			}
			new Thread(new Runnable() {
				public void run() {
					getList();
					mHandler.postDelayed(new Runnable() {
						public void run() {
							showGPSAlert();
						}
					}, 1000);

				}
			}).start();
		}
    }

	/**
	 * Keeps the logout button and the drawer's Resume/Suspend items in step with the login state.
	 * For example, "isLoggedIn" = "true" with "isSuspendGPS" absent (default "false") shows the
	 * logout drawable and the Suspend item. An absent "isLoggedIn" reads as "" and falls into the
	 * login drawable with the Resume item.
	 */
	public void updateSuspendGPSButton(){
		if (mPreferences.getString("isLoggedIn", "").equals("true") && 
			mPreferences.getString("isSuspendGPS","false").equalsIgnoreCase("false") ) {
			logoutButton.setBackgroundResource(R.drawable.logout_long_button);
			hideItem(R.id.itmResume, R.id.itmSuspend);
		}else{
			logoutButton.setBackgroundResource(R.drawable.login_long_button);
			hideItem(R.id.itmSuspend, R.id.itmResume);
		}
	}

	
	/**
	 * Marks the app as in the background for other readers of the store and releases any GPS
	 * tracker before the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putBoolean("backgroundMode", true);
		editor.apply();


		if (gps != null) {
			gps.stopUsingGPS();
			gps = null;
		}
		
		super.onPause();
	}
	
	/**
	 * "shouldNotificationClear" set here is what makes the next onResume cancel the notifications
	 * recorded by the push receiver.
	 */
	@Override
    protected void onStop() {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putBoolean("hasTimer", true);
		editor.putBoolean("shouldNotificationClear", true);
		editor.apply();

		Log.d ("FBListing", "onStop");

		isFreightBillListingShown = false;

		super.onStop();
    }

	@Override
	protected void onDestroy() {
		FreightBillListing.this.appDestroy();
		super.onDestroy();
	}

	/**
	 * Tears the session down when the activity is destroyed or the drawer's Exit item is used. It
	 * always dismisses the spinner. For the non-duplicate instance it also flags an application
	 * status send, removes the timer keys and "isTerminated", removes geofences, switches
	 * services, unregisters the receiver and deletes the logs.
	 */
	public void appDestroy(){
		Log.d("Destroy", "Terminate app");
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}


		if (!getIntent().hasExtra("isDuplicated")) {

			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putBoolean("sendApplicationStatus", true);
			// The timer keys are removed only when present; removing an absent key would be
			// harmless but is skipped.
			if (mPreferences.contains("sleepTimeRemaining")) {
				editor.remove("sleepTimeRemaining");
			}
			if (mPreferences.contains("timeRemaining")) {
				editor.remove("timeRemaining");
			}
			editor.remove("isTerminated");
			editor.apply();


			// Geofence removal runs on the worker thread. The service switch is posted 100 ms
			// later to the main handler: SendApplicationStatusService and PushNotificationService
			// are started, and BGService, SleepService and CDService are stopped.
			new Thread(new Runnable() {
				public void run() {
					final Runnable r = new Runnable() {
						public void run() {

							startService(new Intent(FreightBillListing.this, SendApplicationStatusService.class));
							stopService(new Intent(FreightBillListing.this, BGService.class));
							stopService(new Intent(FreightBillListing.this, SleepService.class));
							stopService(new Intent(FreightBillListing.this, CDService.class));
							startService(new Intent(FreightBillListing.this, PushNotificationService.class));
							Log.e("Services", "Stopped");
						}
					};
					GeofenceController.getInstance().removeAllGeofences();
					mHandler.postDelayed(r, 100);
				}
			}).start();

			// unregisterReceiver throws IllegalArgumentException when the receiver was never
			// registered, for example if showGPSAlert never ran. The catch logs that case, and the
			// GCMRegistrar cleanup after it is skipped when that happens.
			try {
				Log.d("Destroy", "Destroy");
				unregisterReceiver(mHandleMessageReceiver);
				// Stop GPS
				if (gps != null) {
					gps.stopUsingGPS();
					gps = null;
				}

				GCMRegistrar.onDestroy(this);

			} catch (Exception e) {
				Log.e("UnRegisterReceiverError", "> " + e.getMessage());
			}

			if(createLog != null)
				createLog.deleteAllLogs();
		}
	}

	/**
	 * Returns true when BGService appears in the running services list; Integer.MAX_VALUE asks
	 * ActivityManager for every running service rather than a limited number.
	 */
	private boolean isMyServiceRunning() {
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	    	if (BGService.class.getName().equals(service.service.getClassName())) {
	    		return true;
	    	}
	    }
	    return false;	
	}
	
	/**
	 * Applies a freight bill list response on the main thread. It refills fb and fbCompleted,
	 * switches background services according to "wakeGPS" and "globalGPSEnabled", shows one set of
	 * action controls chosen by the permission flags, and caches the raw response. It reloads
	 * geofences last, whether parsing succeeded or hit a JSONException.
	 */
	public void successGetFbList( JSONObject resultFreightBillList ){
		try {
			JSONArray freightBillListArray = null;
			// A response without "freightBillList" is treated as an empty list, which later swaps
			// in the no-bills layout.
			if(resultFreightBillList.has("freightBillList")){
				freightBillListArray = resultFreightBillList.getJSONArray("freightBillList");
			} else {
				freightBillListArray = new JSONArray();
			}

            Boolean sleepServiceRunning = false;
            Boolean bgServiceRunning = false;

            //Remove all freigh bill lists
            fb.clear();
            fbCompleted.clear();

            // The list layout is shown by default and swapped for the empty-state layout at the
            // end if the response has no bills.
            linearLayoutFbList.setVisibility(View.VISIBLE);
            linearLayoutNoFb.setVisibility(View.GONE);

            // sleepServiceRunning becomes true when SleepService or CDService is running;
            // bgServiceRunning becomes true when BGService is.
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (SleepService.class.getName().equals(service.service.getClassName()) || CDService.class.getName().equals(service.service.getClassName())) {
                    if (!BGService.class.getName().equals(service.service.getClassName()))
                        sleepServiceRunning = true;
                }

                if (BGService.class.getName().equals(service.service.getClassName())) {
                    bgServiceRunning = true;
                }
            }


			// The stored "wakeGPS" is the response value. When it is true and SleepService or
			// CDService is running, both are stopped, the timer keys are dropped and login() runs.
			// login re-authenticates only when logged out and suspended; otherwise it just starts
			// BGService.
			if(resultFreightBillList.has("wakeGPS")){
				SharedPreferences.Editor editor = mPreferences.edit();
				editor.putBoolean("wakeGPS", resultFreightBillList.getBoolean("wakeGPS"));

				if(resultFreightBillList.getBoolean("wakeGPS") && sleepServiceRunning ) {

					stopService(new Intent(FreightBillListing.this, CDService.class));
					stopService(new Intent(FreightBillListing.this, SleepService.class));
					login();
					editor.remove("sleepTimeRemaining");
					editor.remove("timeRemaining");

				}

				editor.apply();

			}

            // Starts BGService only when none of the three services runs and global GPS is on; for
            // example, enabled with CDService running starts nothing. A response without
            // "globalGPSEnabled" throws here, jumps to the outer catch and leaves fb empty.
            if(!sleepServiceRunning && !bgServiceRunning && resultFreightBillList.getBoolean("globalGPSEnabled")){
                startService(new Intent(FreightBillListing.this, BGService.class));
            }

            if(!resultFreightBillList.getBoolean("globalGPSEnabled") && bgServiceRunning){
                stopService(new Intent(FreightBillListing.this, BGService.class));
            }

				// A separate try keeps a JSON error in the control section from stopping the bill
				// parsing that follows; the error dialog still appears.
				try {

					// Every control group is hidden first, then the else-if chain shows at most
					// one. Lockdown with tractor updates wins over lockdown with carrier
					// functions, then carrier only, tractor only and lockdown only. For example,
					// all three flags true shows only the small lock group.
					tractorLockParent.setVisibility(View.GONE);

					tractorLockLarge.setVisibility(View.GONE);
					tractorAvailableMedium.setVisibility(View.GONE);

					linearLayoutAssignFreightBillLarge.setVisibility(View.GONE);
					linearLayoutLockAssignFreightBillMedium.setVisibility(View.GONE);

					if(resultFreightBillList.has("allowLockdown") && resultFreightBillList.getBoolean("allowLockdown") &&
							resultFreightBillList.has("allowTractorUpdates") && resultFreightBillList.getBoolean("allowTractorUpdates")){

						tractorLockParent.setVisibility(View.VISIBLE);

						// lockdownStatus "N" shows the lock drawable, "L" the unlock drawable, and
						// "P" the pending drawable with the button disabled. setEnabled(true)
						// first re-enables a button that an earlier "P" disabled. Any other value
						// keeps the previous drawable.
						if(resultFreightBillList.has("lockdownStatus")){
							btnLockAssetSmall.setEnabled(true);
							if ( resultFreightBillList.getString("lockdownStatus").equals("N") ) {
								btnLockAssetSmall.setBackgroundResource(R.drawable.lock_asset_small_btn);
							} else if ( resultFreightBillList.getString("lockdownStatus").equals("L") ) {
								btnLockAssetSmall.setBackgroundResource(R.drawable.unlock_asset_small_btn);
							} else if ( resultFreightBillList.getString("lockdownStatus").equals("P") ) {
								btnLockAssetSmall.setBackgroundResource(R.drawable.pending_asset_small_btn);
								btnLockAssetSmall.setEnabled(false);
							}
						}
					} else if(resultFreightBillList.has("allowLockdown") && resultFreightBillList.getBoolean("allowLockdown") &&
								resultFreightBillList.has("allowCarrierFunctions") && resultFreightBillList.getBoolean("allowCarrierFunctions") ) {

						linearLayoutLockAssignFreightBillMedium.setVisibility(View.VISIBLE);

						if(resultFreightBillList.has("lockdownStatus")){
							buttonLockMedium.setEnabled(true);
							if ( resultFreightBillList.getString("lockdownStatus").equals("N") ) {
								buttonLockMedium.setBackgroundResource(R.drawable.lock_asset_medium_btn);
							} else if ( resultFreightBillList.getString("lockdownStatus").equals("L") ) {
								buttonLockMedium.setBackgroundResource(R.drawable.unlock_asset_medium_btn);
							} else if ( resultFreightBillList.getString("lockdownStatus").equals("P") ) {
								buttonLockMedium.setBackgroundResource(R.drawable.pending_asset_medium_btn);
								buttonLockMedium.setEnabled(false);
							}
						}

					} else if(resultFreightBillList.has("allowCarrierFunctions") && resultFreightBillList.getBoolean("allowCarrierFunctions")){
						linearLayoutAssignFreightBillLarge.setVisibility(View.VISIBLE);
					} else if(resultFreightBillList.has("allowTractorUpdates") && resultFreightBillList.getBoolean("allowTractorUpdates")){
						tractorAvailableMedium.setVisibility(View.VISIBLE);
					} else if(resultFreightBillList.has("allowLockdown") && resultFreightBillList.getBoolean("allowLockdown")) {
						tractorLockLarge.setVisibility(View.VISIBLE);

						if( resultFreightBillList.has("lockdownStatus") ) {
							if( resultFreightBillList.getString("lockdownStatus").equals("N") ) {
								btnLockAssetLarge.setBackgroundResource(R.drawable.lock_asset_large_btn);
							} else if ( resultFreightBillList.getString("lockdownStatus").equals("L")) {
								btnLockAssetLarge.setBackgroundResource(R.drawable.unlock_asset_large_btn);
							} else if ( resultFreightBillList.getString("lockdownStatus").equals("P") ) {
								btnLockAssetLarge.setBackgroundResource(R.drawable.pending_asset_large_btn);
								btnLockAssetLarge.setEnabled(false);
							}
						}
					}

					// The header icon and nextLockCode follow lockdownStatus independently of
					// which button group is visible. For example, "L" shows the lock icon and
					// makes the next update send "N". Without the key the icon is hidden and
					// nextLockCode keeps its earlier value.
					if( resultFreightBillList.has("lockdownStatus") ) {

						iconLock.setVisibility(View.VISIBLE);

						if ( resultFreightBillList.getString("lockdownStatus").equals("N") ) {
							iconLock.setImageResource(R.drawable.btn_unlock_geofence_icon);
							nextLockCode = "L";
						} else if ( resultFreightBillList.getString("lockdownStatus").equals("L") ) {
							iconLock.setImageResource(R.drawable.btn_lock_geofence_icon);
							nextLockCode = "N";
						} else if ( resultFreightBillList.getString("lockdownStatus").equals("P") ) {
							iconLock.setImageResource(R.drawable.btn_pending_geofence_icon);
							nextLockCode = "P";
						}
					} else {

						iconLock.setVisibility(View.GONE);

					}

					if(resultFreightBillList.has("authorizedTractors")) {
						strAuthorizedTractors = resultFreightBillList.getString("authorizedTractors");
					} else {
						strAuthorizedTractors = "[]";
					}

					// When several activities share a status code, the last one in the array is
					// the one kept.
					if(resultFreightBillList.has("tractorActivities")) {
						JSONArray jsonArrayTractorActivities = resultFreightBillList.getJSONArray("tractorActivities");

						for(int i = 0; i < jsonArrayTractorActivities.length(); i++) {
							JSONObject jo = jsonArrayTractorActivities.getJSONObject(i);

							if( jo.getString("statusUpdateCode").equals("OUTOFSERVICE") ) {
								objectOutOfService = jo;
							} else if( jo.getString("statusUpdateCode").equals("AVAILABLE") ) {
								objectAvailable = jo;
							}
						}
					}

				} catch (JSONException e) {

					e.printStackTrace();
					showAlertMessage();
				}

			// Quoted, comma separated freight bill numbers in parentheses
			String strFreightBillNumber = "";
			int firstRecord = 0;
			for(int i = 0; i < freightBillListArray.length(); i++){
				JSONObject jo = freightBillListArray.getJSONObject(i);

                String crcStatus = "";
                if(jo.has("crcStatus"))
                    crcStatus = jo.getString("crcStatus");

				// Every listed key except "crcStatus" is required; a missing one throws and skips
				// the rest of the bills, the cache write and the empty-state check.
				fbl = new FreightBillList(
						jo.getString("freightBillPrefix"),
                        jo.getInt("freightBillNumber"),
                        jo.getBoolean("requiredUpdates"),
                        jo.getBoolean("requiredUpdatesCompleted"),
                        jo.getString("originCity"),
                        jo.getString("originState"),
                        jo.getString("pickupTimestamp"),
                        jo.getString("destinationCity"),
                        jo.getString("destinationState"),
                        jo.getString("deliveryTimestamp"),
                        jo.getBoolean("gpsTrackingAccepted"),
                        jo.getBoolean("gpsTrackingCompleted"),
						false,
                        crcStatus
                        );

				// A bill counts as completed only when GPS tracking and required updates are both
				// completed. firstRecord only goes from 0 to 1, so just the first completed bill
				// in response order is flagged.
				if(jo.getBoolean("gpsTrackingCompleted") && jo.getBoolean("requiredUpdatesCompleted")){
					if(firstRecord == 0){
						fbl.setIsCompletedFirstRecord(true);
						firstRecord++;
					}
					fbCompleted.add(fbl);
				}else {
					fb.add(fbl);
				}

				// For bills 101 and 202 the string grows from "('101'" to "('101', '202'", and the
				// closing parenthesis is added after the loop.
				if(strFreightBillNumber.equals("")){
                        strFreightBillNumber ="(\'" + jo.getInt("freightBillNumber") + "'" ;
                    }else{
                        strFreightBillNumber +=", "+ "\'" + jo.getInt("freightBillNumber") + "'" ;
                    }



			}

			// The database call runs only when at least one bill was listed; it receives the whole
			// parenthesized list of bill numbers from this response.
			if(!strFreightBillNumber.equals("")){
				strFreightBillNumber +=")";
				StatusUpdateDatabaseHelper statusUpdateDatabaseHelper = new StatusUpdateDatabaseHelper(this);
				statusUpdateDatabaseHelper.deleteStatusUpdateByFreightbill(strFreightBillNumber);

				Log.e("Status Update details", statusUpdateDatabaseHelper.getAllStatusUpdateFields().toString());
				Log.e("Reference details", statusUpdateDatabaseHelper.getAllReferences().toString());
			}

			// Completed bills go after the open ones. For a response [A open, B completed, C
			// open], fb becomes [A, C, B], B carries the first-completed flag, and fbCompleted
			// still holds B.
			fb.addAll(fbCompleted);

            // With global GPS off, all geofences are removed here, before loadGeofences runs at
            // the end of the method.
            if(!resultFreightBillList.getBoolean("globalGPSEnabled")){
				Log.e("Remove Geofences","Before removing");
				new CreateLogService(FreightBillListing.this).geofenceLogs().writeToLogFile("globalGPSEnabled - false");
				GeofenceController.getInstance().removeAllGeofences();
			}

			// The raw response is cached under "GetFrieghtBillList", the key the offline path of
			// getList reads. "GlobalAcceptStatus" stores the flag as the string "true" or "false".
			mPreferences = getSharedPreferences(pref_data, MODE_PRIVATE);
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putString("GetFrieghtBillList", resultFreightBillList.toString());
			editor.putString("GlobalAcceptStatus", ""+resultFreightBillList.getBoolean("globalGPSEnabled"));
			editor.apply();

			if(!resultFreightBillList.has("freightBillList") || resultFreightBillList.getJSONArray("freightBillList").length() <= 0) {
                linearLayoutFbList.setVisibility(View.GONE);
                linearLayoutNoFb.setVisibility(View.VISIBLE);
            }
		} catch (JSONException e) {

			e.printStackTrace();
			showAlertMessage();
		}
		GeofenceController.getInstance().loadGeofences();
	}

	/**
	 * Shows a generic error alert with an OK button that does nothing. It is created at once on
	 * the calling thread and dropped if another alert is showing.
	 */
	public void showAlertMessage() {
		final AlertDialog.Builder adb = new AlertDialog.Builder(FreightBillListing.this);
		initDialog();
		dialogTitle.setText("Error");
		dialogMessage.setText("An error occured while processing your request.");
		adb.setView(mView).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            	
                public void onClick(DialogInterface dialog, int which) {

               }
            });
            
		if (alertDialogMain != null && alertDialogMain.isShowing()) {
			return;
		} else {
			alertDialogMain = adb.create();
			alertDialogMain.show();
		}
	}
	
	/*MAIN GET LIST*/
	public void getList(){

		// getList starts here. Without all permissions it dismisses the spinner, shows a dialog
		// that opens the app settings after 100 ms, and returns before any fetch or adapter
		// change. Otherwise it fetches or loads the cached list, refreshes the customer reference
		// types, and attaches a new adapter after 1000 ms.
		if(!new PermissionService(this).hasAllPermissions()){
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			final AlertDialog.Builder builder = new AlertDialog.Builder(FreightBillListing.this);
			initDialog();
			dialogTitle.setText(R.string.internetConnectionErrorHeader);
			dialogMessage.setText(R.string.phonePermissionError);
			builder.setView(FreightBillListing.this.mView).setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					FreightBillListing.this.startActivity(new Intent(Settings.ACTION_APPLICATION_SETTINGS));
				}
			});

			mHandler.postDelayed(new Runnable() {
				public void run() {
					builder.create().show();
				}
			}, 100);
			return;
		}
		
        Date dateNow = new Date();
        Log.d("Date Now", "" + dateNow); 

		// Online, the list is requested for the stored "PhoneNumber" and "DeviceID"; both default
		// to "" when never saved.
		if(apiHandler.isNetworkConnected(FreightBillListing.this)) {
			try {

				result = apiHandler.getFrieghtBillList(
						mPreferences.getString("PhoneNumber", ""),
						mPreferences.getString("DeviceID", "")
				);
				// A "Message" key marks a server message whose dialog title is "messageType". The
				// spinner is dismissed after 100 ms and the dialog is built 100 ms after that.
				if (result.has("Message")) {
					final String errorMessage = result.getString("Message");

					final AlertDialog.Builder adb = new AlertDialog.Builder(FreightBillListing.this);
					initDialog();
					dialogTitle.setText(result.getString("messageType"));
					dialogMessage.setText(result.getString("Message"));

					mHandler.postDelayed(new Runnable() {
						public void run() {
							if (mProgressDialog != null && mProgressDialog.isShowing()) {
								mProgressDialog.dismiss();
								mProgressDialog = null;
							}
						}
					}, 100);

					mHandler.postDelayed(new Runnable() {
						public void run() {
							// When the message equals the internet error text, the dialog offers
							// Retry, which runs refreshFBList, and Cancel. Any other message gets
							// a single OK button.
							if (errorMessage.equals(FreightBillListing.this.getResources().getString(R.string.internetConnectionErrorBody))) {

								adb.setView(FreightBillListing.this.mView).setPositiveButton(R.string.btnRetry, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										refreshFBList();
									}
								});

								adb.setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {

									}
								});
							} else {
								adb.setView(FreightBillListing.this.mView).setPositiveButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										try {
											// The OK button still applies the response when
											// "severity" is below 20. For example, severity 10
											// fills the list after OK, while severity 20 or a
											// missing "severity" leaves it unprocessed.
											if (result.has("severity") && result.getInt("severity") < 20) {
												successGetFbList(result);
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								});
							}
							if (alertDialogMain != null && alertDialogMain.isShowing()) {
								return;
							} else {
								alertDialogMain = adb.create();
								alertDialogMain.show();
							}
						}
					}, 100);

				} else {
					// Without a message the response is applied 100 ms later, ahead of the 1000 ms
					// adapter attachment below.
					mHandler.postDelayed(new Runnable() {
						public void run() {
							successGetFbList(result);
						}
					}, 100);

		        }
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e ) {
				e.printStackTrace();
			}
		  } else {
			  // Offline, the last cached response is parsed. With no cache the default "" makes
			  // the JSONObject constructor throw, the catch only logs, and fb stays as it was.
			  try {
			  	result1 = new JSONObject(mPreferences.getString("GetFrieghtBillList",""));

				  //Remove all freigh bill lists
				  final List<FreightBillList> fbOffline = new ArrayList<FreightBillList>();
				  final List<FreightBillList> fbCompletedOffline = new ArrayList<FreightBillList>();


				  int firstRecord = 0;
				  // The offline path rebuilds only the bills. Controls, services, geofences and
				  // nextLockCode keep whatever the last online response set.
				  JSONArray jsonArrayFreightBillList = result1.getJSONArray("freightBillList");
				  for(int i = 0; i < jsonArrayFreightBillList.length(); i++){
					  JSONObject jo = jsonArrayFreightBillList.getJSONObject(i);

                      String crcStatus = "";
                      if(jo.has("crcStatus"))
                          crcStatus = jo.getString("crcStatus");

					  fbl = new FreightBillList(
							  jo.getString("freightBillPrefix"),
                              jo.getInt("freightBillNumber"),
                              jo.getBoolean("requiredUpdates"),
                              jo.getBoolean("requiredUpdatesCompleted"),
                              jo.getString("originCity"),
                              jo.getString("originState"),
                              jo.getString("pickupTimestamp"),
                              jo.getString("destinationCity"),
                              jo.getString("destinationState"),
                              jo.getString("deliveryTimestamp"),
                              jo.getBoolean("gpsTrackingAccepted"),
                              jo.getBoolean("gpsTrackingCompleted"),
							  false,
                              crcStatus
					  );

					  if (jo.getBoolean("gpsTrackingCompleted") && jo.getBoolean("requiredUpdatesCompleted")) {
						  new CreateLogService(FreightBillListing.this).pingLogs().writeToLogFile(" has gpsTrackingCompleted: " + jo.getBoolean("gpsTrackingCompleted"));
						  new CreateLogService(FreightBillListing.this).pingLogs().writeToLogFile(" has gpsTrackingCompleted: " + jo.getBoolean("requiredUpdatesCompleted"));
						  if(firstRecord == 0){
                              fbl.setIsCompletedFirstRecord(true);
							  firstRecord++;
						  }
						  fbCompletedOffline.add(fbl);
					  }else {
						  fbOffline.add(fbl);
					  }


				  }

				  fbOffline.addAll(fbCompletedOffline);

				  // The attached adapter wraps fb, so fb is swapped on the main thread and the
				  // adapter is told about the change.
				  final ShipmentListAdapter attachedAdapter = mAdapter;
				  mHandler.post(new Runnable() {
					  public void run() {
						  fb.clear();
						  fbCompleted.clear();
						  fb.addAll(fbOffline);
						  fbCompleted.addAll(fbCompletedOffline);
						  if (attachedAdapter != null) {
							  attachedAdapter.notifyDataSetChanged();
						  }
					  }
				  });

			  } catch (JSONException e) {
				e.printStackTrace();
			}
		  }

		 // Runs on both paths after the permission check. On the offline path it shows its own
		 // internet error alert.
		 setCustomerReferenceTypes();

		 // The new adapter wraps fb itself, so the refills posted above show up in it. Attaching
		 // it after 1000 ms lets the 100 ms successGetFbList post fill fb first.
		 mAdapter = new ShipmentListAdapter(getApplicationContext(),R.layout.shipments_list_adapter_layout, fb);

		mHandler.postDelayed(new Runnable() {
			public void run() {

				shipmentList.setAdapter(mAdapter);
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}

				// When the intent carries "isForDeliveryScreen", its delivery extras are copied
				// one by one onto an intent for Delivery once the list is attached.
				if(getIntent().getBooleanExtra("isForDeliveryScreen",false)){
					Intent mIntentDelivery = new Intent(FreightBillListing.this, Delivery.class);
					mIntentDelivery.putExtra("notificationId",getIntent().getStringExtra("notificationId"));
					mIntentDelivery.putExtra("FreightBillFULL",getIntent().getStringExtra("FreightBillFULL"));
					mIntentDelivery.putExtra("agentPhoneNumber",getIntent().getStringExtra("agentPhoneNumber"));
					mIntentDelivery.putExtra("SelectedLocation",getIntent().getStringExtra("SelectedLocation"));
					mIntentDelivery.putExtra("SelectedStatus",getIntent().getStringExtra("SelectedStatus"));
					mIntentDelivery.putExtra("CustomerReasonCode",getIntent().getStringExtra("CustomerReasonCode"));
					mIntentDelivery.putExtra("stopsList",getIntent().getStringExtra("stopsList"));
					mIntentDelivery.putExtra("StatusUpdateDetails",getIntent().getStringExtra("StatusUpdateDetails"));
					mIntentDelivery.putExtra("tzMessage",getIntent().getStringExtra("tzMessage"));
					mIntentDelivery.putExtra("tzMessageShort",getIntent().getStringExtra("tzMessageShort"));
					mIntentDelivery.putExtra("SelectedLocationInfo",getIntent().getStringExtra("SelectedLocationInfo"));
					mIntentDelivery.putExtra("FreightBillNumber",getIntent().getStringExtra("FreightBillNumber"));
					mIntentDelivery.putExtra("FreightBillData",getIntent().getStringExtra("FreightBillData"));
					mIntentDelivery.putExtra("isForDeliveryScreen",true);
					startActivity(mIntentDelivery);
				}
			}
		}, 1000);
	}
	

	/*OnItem Click*/
	public AdapterView.OnItemClickListener onItemSelect = new AdapterView.OnItemClickListener() {  
	    // position indexes fb, which matches the adapter's order because the adapter wraps that
	    // list. Accepted or completed bills store their route fields with "For" = "activate" and
	    // open Location. Other bills store the same fields without "For" and open
	    // ActivateFreightBillListing. Both store "freightBillGpsTrackingAccepted".
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) { 


			Log.i("FBList","FBList " + fb.get(position).gpsTrackingAccepted);
			Log.i("FBList","FBList " + fb.get(position).gpsTrackingCompleted);

	    	/*Go to Details*/
	    	Boolean isAccepted = fb.get(position).gpsTrackingAccepted;
	    	Boolean isCompleted = fb.get(position).gpsTrackingCompleted;

			// "fromCRC" is reset to "NO" on every click, before either branch writes the selected
			// bill.
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putString("fromCRC", "NO");
			editor.apply();

	    	if(isAccepted || isCompleted){
	    		
	    		Log.d("Evvelio Connect", "Goto Locations");

				mPreferences = getSharedPreferences(pref_data, MODE_PRIVATE);
				SharedPreferences.Editor editor1 = mPreferences.edit();
				// Non-string fields are turned into strings by concatenation; for example,
				// freightBillNumber 12345 is stored as "12345". The city names are trimmed, and a
				// null city would throw here.
				editor1.putString("FreightBillNumber", fb.get(position).freightBillNumber+"");
				editor1.putString("FreightBillOriginCity", fb.get(position).originCity.trim());
				editor1.putString("FreightBillOriginState", fb.get(position).originState+"");
				editor1.putString("FreightBillOriginDate", fb.get(position).pickupTimestamp+"");
				editor1.putString("FreightBillDestinationCity", fb.get(position).destinationCity.trim());
				editor1.putString("FreightBillDestinationState", fb.get(position).destinationState+"");
				editor1.putString("FreightBillDestinationDate", fb.get(position).deliveryTimestamp+"");
				editor1.putString("For", "activate");
				editor1.putBoolean("freightBillGpsTrackingAccepted", isAccepted);
				editor1.apply();

	    		Intent intent = new Intent(FreightBillListing.this, Location.class);

	    		// BACK TRACK
				intent.putExtra("backTo","FreightBillListing");

	    		intent.putExtra("for", "activate");
	    		intent.putExtra("FreightBillNumber", fb.get(position).freightBillNumber+"");
	    		intent.putExtra("FreightBillPrefix", fb.get(position).freightBillPrefix);
	            startActivity(intent);
	    		
	    	}else{
	    		
	    		Log.d("Evvelio Connect", "Goto Activate");

				mPreferences = getSharedPreferences(pref_data, MODE_PRIVATE);
				SharedPreferences.Editor editor1 = mPreferences.edit();
				editor1.putString("FreightBillNumber", fb.get(position).freightBillNumber+"");
				editor1.putString("FreightBillOriginCity", fb.get(position).originCity.trim());
				editor1.putString("FreightBillOriginState", fb.get(position).originState+"");
				editor1.putString("FreightBillOriginDate", fb.get(position).pickupTimestamp+"");
				editor1.putString("FreightBillDestinationCity", fb.get(position).destinationCity.trim());
				editor1.putString("FreightBillDestinationState", fb.get(position).destinationState+"");
				editor1.putString("FreightBillDestinationDate", fb.get(position).deliveryTimestamp+"");

				editor1.putBoolean("freightBillGpsTrackingAccepted", isAccepted);
				editor1.apply();

		    	Intent intent = new Intent(FreightBillListing.this, ActivateFreightBillListing.class);

		        startActivity(intent);
	    		
	    	}
	    }  
	};

	/*Menu OnClick*/
	public View.OnClickListener onClick = new View.OnClickListener() {  
	    // Dispatches clicks from the custom menu, refresh, logout and the action buttons by view
	    // id; ids not listed fall to the empty default case.
	    public void onClick(View v) { 
	    	
	    	switch (v.getId()) {
	    	
		    	// The menu button toggles the custom menu. Opening it also refreshes the
		    	// login/suspend controls so the logout drawable matches the stored state.
		    	case R.id.menubtn:
		    		if(layoutMenu.isShown()) {
		    			layoutMenu.setVisibility(View.GONE);
		    			break;
		    		}
		    		layoutMenu.setVisibility(View.VISIBLE);

                    updateSuspendGPSButton();
		    		break;	    		
	    		
		    	case R.id.legend_btn:
		    		layoutMenu.setVisibility(View.GONE);

		    		openLegendDialog();
		    		break;

	            // ifLoggedIn either starts the login flow or opens the Logout screen, depending on
	            // the stored login and suspend values.
	            case R.id.logout_btn:
	            	/*Logout*/
					ifLoggedIn();
	                break;
	                
                case R.id.refresh_btn:
                	/*Refresh*/
                	layoutMenu.setVisibility(View.GONE);
                	refreshFBList();
                	break;
                
		    	case R.id.settingsbtn:

		    		layoutMenu.setVisibility(View.GONE);

					// commit writes "isSettings" synchronously, so the value is stored before
					// PhoneNumberRegistration starts.
					SharedPreferences.Editor editor = mPreferences.edit();
					editor.putBoolean("isSettings", true);
					editor.commit();

		    		startActivity(new Intent(FreightBillListing.this, PhoneNumberRegistration.class));
		    		break;

		    	// All three lock buttons share one handler; the code they send comes from
		    	// nextLockCode, not from which button was pressed.
		    	case R.id.btn_lock_asset_large:
		    	case R.id.btn_unlock_asset_small:
		    	case R.id.buttonLockMedium:
		    		updateLockStatus();
		    		break;

		    	case R.id.buttonAssignFreightBillLarge:
		    	case R.id.buttonAssignFreightBillMedium:
		    		startActivity(new Intent(FreightBillListing.this, AssignFreightBill.class));
		    		break;

		    	// Does nothing until a response has supplied an OUTOFSERVICE tractor activity; the
		    	// object is passed on as a JSON string.
		    	case R.id.btn_out_of_service_small:
		    	case R.id.btn_out_of_service_medium:
		    		if (objectOutOfService == null) {
		    			break;
		    		}
		    		Intent mIntentOutOfService = new Intent(FreightBillListing.this, OutOfService.class);
		    		mIntentOutOfService.putExtra("objectOutOfService", objectOutOfService.toString());
		    		mIntentOutOfService.putExtra("authorizedTractors", strAuthorizedTractors);
		    		startActivity(mIntentOutOfService);
		    		break;

		    	case R.id.btn_available_load_small:
		    	case R.id.btn_available_load_medium:
		    		if (objectAvailable == null) {
		    			break;
		    		}
		    		Intent mIntentAvailableForLoad = new Intent(FreightBillListing.this, AvailableForLoadDetail.class);
		    		mIntentAvailableForLoad.putExtra("authorizedTractors",strAuthorizedTractors);
		    		mIntentAvailableForLoad.putExtra("objectAvailableForLoad", objectAvailable.toString());
		    		startActivity(mIntentAvailableForLoad);
		    		break;

		    	default:
		    		break;
	    	}
	    }  
	};

	
	/**
	 * Handles push messages. It records a random notification id, then, when online, posts a
	 * notification and runs getList on the main thread. When offline it offers a Retry that does
	 * the same.
	 */
	public final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {

			final String newMessage = intent.getExtras().getString("message");
			// The id lies between 1 and 100 and is appended to "notificationToClear" so onResume
			// can cancel it later. For example, a stored [{"notificationId":7}] with id 42 becomes
			// [{"notificationId":7},{"notificationId":42}].
			final int randInt = new Random().nextInt(100) + 1;
			JSONObject objNotificationToClear = new JSONObject();
			JSONArray jsonNotificationToClear = new JSONArray();

			Log.e("notificationToClear",String.valueOf(mPreferences.getString("notificationToClear", null)));
			try {
				String strNotificationToClear = mPreferences.getString("notificationToClear", null);
				if (mPreferences.getString("notificationToClear", null) != null) {
					jsonNotificationToClear = new JSONArray(strNotificationToClear);
				}
				objNotificationToClear.put("notificationId", randInt);
				jsonNotificationToClear.put(objNotificationToClear);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putString("notificationToClear", jsonNotificationToClear.toString());
			editor.apply();

			// The wake lock is taken for this method's synchronous work and released at its end,
			// before the posted notification and getList run 100 ms later.
			WakeLocker.acquire(getApplicationContext());

			if(apiHandler.isNetworkConnected(FreightBillListing.this)) {

				if (mProgressDialog == null) {
					mProgressDialog = ProgressDialog.show(FreightBillListing.this, "", "Loading...", true);
				}
				if (mAdapter != null && !mAdapter.isEmpty()) {
					mAdapter.clear();
				}
				// The worker thread only schedules the work, so ShowNotificationService and
				// getList both run on the main thread through the handler after 100 ms.
				new Thread(new Runnable() {
					public void run() {
						mHandler.postDelayed(new Runnable() {
							public void run() {


								new ShowNotificationService(FreightBillListing.this, FreightBillListing.class)
										.show(String.valueOf(randInt), newMessage, true);

								createLog.geofenceLogs().writeToLogFile("Push Notification Received.");
								getList();

							}
						}, 100);

					}
				}).start();
			} else {
				final AlertDialog.Builder builder = new AlertDialog.Builder(FreightBillListing.this);
				initDialog();
				dialogTitle.setText(R.string.internetConnectionErrorHeader);
				dialogMessage.setText(R.string.internetConnectionErrorBody);
				builder.setView(FreightBillListing.this.mView).setPositiveButton(R.string.btnRetry, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (mProgressDialog == null) {
							mProgressDialog = ProgressDialog.show(FreightBillListing.this, "", "Loading...", true);
						}
						if (mAdapter != null && !mAdapter.isEmpty()) {
							mAdapter.clear();
						}
						new Thread(new Runnable() {
							public void run() {
								mHandler.postDelayed(new Runnable() {
									public void run() {


										new ShowNotificationService(FreightBillListing.this, FreightBillListing.class)
												.show(String.valueOf(randInt), newMessage, true);

										createLog.geofenceLogs().writeToLogFile("Push Notification Received.");
										getList();

									}
								}, 100);

							}
						}).start();
					}
				});

				builder.setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});

				if (alertDialogMain != null && alertDialogMain.isShowing()) {
					return;
				} else {
					alertDialogMain = builder.create();
					alertDialogMain.show();
				}
			}
			WakeLocker.release();
		}
	};

	
	/**
	 * Reloads the list on demand. Online, it shows the spinner, empties the adapter, and on a
	 * worker thread runs showGPSAlert and then getList. Offline, it shows a Retry dialog that
	 * calls this method again, or nothing if another alert is showing.
	 */
	public void refreshFBList(){

		Log.e("Refresh","Refresh!");
		
		if(apiHandler.isNetworkConnected(FreightBillListing.this)) {
			if (mProgressDialog == null) {
				mProgressDialog = ProgressDialog.show(FreightBillListing.this, "", "Loading...", true);
			}
			if (mAdapter != null && !mAdapter.isEmpty()) {
				mAdapter.clear();
			}
			new Thread(new Runnable() {
				public void run() {

					new CreateLogService(FreightBillListing.this).pingLogs().writeToLogFile("Refresh FB List");
					showGPSAlert();
					getList();

				}
			}).start();
		} else {
			final AlertDialog.Builder builder = new AlertDialog.Builder(FreightBillListing.this);
			initDialog();
			dialogTitle.setText(R.string.internetConnectionErrorHeader);
			dialogMessage.setText(R.string.internetConnectionErrorBody);
			builder.setView(FreightBillListing.this.mView).setPositiveButton(R.string.btnRetry, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					refreshFBList();
				}
			});

			builder.setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});

			if (alertDialogMain != null && alertDialogMain.isShowing()) {
				return;
			} else {
				alertDialogMain = builder.create();
				alertDialogMain.show();
			}
		}
	}

	/**
	 * Asks for confirmation before changing the geofence lock. On Yes and online, it sends
	 * nextLockCode through APIHandler.updateLockStatus on the main thread 1000 ms later. A clean
	 * result, or a message with severity below 20 after OK, is followed by showGPSAlert and
	 * getList. Offline, it offers a Retry that restarts this confirmation.
	 */
	public void updateLockStatus(){
		String action = "";
		// The prompt wording follows the code to be sent: "N" reads "unlock" and "L" reads "lock".
		if(nextLockCode.equals("N")){
			action = "unlock";
		} else if ( nextLockCode.equals("L") ) {
			action = "lock";
		}

		final AlertDialog.Builder builder = new AlertDialog.Builder(FreightBillListing.this);
		initDialog();
		dialogTitle.setText("GeoFence Status");
			dialogMessage.setText("Do you wish to "+action+" GeoFence?");
		builder.setView(FreightBillListing.this.mView).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            		
            	if(apiHandler.isNetworkConnected(FreightBillListing.this)){
            		if(mProgressDialog == null){
    					mProgressDialog = ProgressDialog.show( FreightBillListing.this, "", "Updating...", true);
    				}
    				if(mAdapter != null && !mAdapter.isEmpty()){
    					mAdapter.clear();
    				}
    				new Thread(new Runnable() {
    		        	public void run() {
    		          		mHandler.postDelayed(new Runnable() {
    		          	        public void run() {
    		          	    	 try {
    		          	    	 
    		          	    		 updateStatusResult = apiHandler.updateLockStatus(
    		          	    				mPreferences.getString("PhoneNumber", ""),
    										mPreferences.getString("DeviceID", ""),
    										nextLockCode
    		          	    		);
    		          	    		 if (updateStatusResult.has("Message")) {
    		          	    			
    		          	    			final AlertDialog.Builder adb = new AlertDialog.Builder(FreightBillListing.this);
    		        						initDialog();
    		        						dialogTitle.setText(updateStatusResult.getString("messageType"));
    		        			            dialogMessage.setText(updateStatusResult.getString("Message"));
    		        			            
    		        			            // An internet error message gets Retry, which reopens
    		        			            // the whole confirmation, and Cancel. Other messages
    		        			            // get OK, which reloads only when "severity" is below
    		        			            // 20.
    		        			            if(updateStatusResult.getString("Message").equals(getResources().getString(R.string.internetConnectionErrorBody))){
    		        			            	adb.setView(FreightBillListing.this.mView).setPositiveButton(R.string.btnRetry, new DialogInterface.OnClickListener() {
    		        								
    		        								public void onClick(DialogInterface dialog, int which) {
    		        									updateLockStatus();
    		        								}
    		        							});
    		        								
    		        				            adb.setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
    		        								
    		        								public void onClick(DialogInterface dialog, int which) {
    		        
    		        								}
    		        							});
    		        			            }else{
    		        			            	adb.setView(FreightBillListing.this.mView).setPositiveButton("OK", new DialogInterface.OnClickListener() {
    		        								public void onClick(DialogInterface dialog, int which) {
    		        									try {
    		        										if (updateStatusResult.has("severity") && updateStatusResult.getInt("severity") < 20) {
    		        											showGPSAlert();
																getList();
    		        										}
    		        									} catch (Exception e) {
    		        										e.printStackTrace();
    		        									}
    		        								}
    		        							});
    		        			            }
    		    	            		
    		        			            if (alertDialogMain != null && alertDialogMain.isShowing()) {
    			                                return;
    			                            } else {
    			                                alertDialogMain = adb.create();
    			                                alertDialogMain.show();
    			                            }
    		          	    		 } else {
    		          	    			showGPSAlert();
    		    				        getList();
    		    	            	}
    		          	    	 } catch (UnsupportedEncodingException e) {
    		  						e.printStackTrace();
    		  					}catch (JSONException e) {
    		  						e.printStackTrace();
    		  					}

                              	// The spinner started on Yes is dismissed after the request and
                              	// its result handling, once no exception has escaped.
                              	if (mProgressDialog != null &&
                              			mProgressDialog.isShowing()) {
                              		mProgressDialog.dismiss();
                              		mProgressDialog = null;
                              	}
    		          	        }
    		          	    }, 1000);
    		        	}
    		      	}).start();
            	}else{
            		final AlertDialog.Builder builder = new AlertDialog.Builder(FreightBillListing.this);
    				initDialog();
    				dialogTitle.setText(R.string.internetConnectionErrorHeader);
    	            dialogMessage.setText(R.string.internetConnectionErrorBody);
    	            builder.setView(FreightBillListing.this.mView).setPositiveButton(R.string.btnRetry, new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int which) {
    						updateLockStatus();
    					}
    				});

    				builder.setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int which) {

    					}
    				});

	                if (alertDialogMain != null && alertDialogMain.isShowing()) {
	                    return;
	                } else {
	                    alertDialogMain = builder.create();
	                    alertDialogMain.show();
	                }
            	}

           }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
           }
        });
	        if (alertDialogMain != null && alertDialogMain.isShowing()) {
			 return;
	        } else {
	          alertDialogMain = builder.create();
	          alertDialogMain.show();
	        }
	}

	/**
	 * Marks the session as logged in and not suspended, records "GlobalAcceptStatus", drops
	 * "timeRemaining", logs a location tracking analytics event, checks GPS, starts BGService and
	 * stops CDService. A response without "globalGPSEnabled" throws before commit; the button
	 * drawable has already changed, but no preference is written and the services stay as they
	 * were.
	 */
	public void successLogin(JSONObject resultLogin ){
		try {
			logoutButton.setBackgroundResource(R.drawable.logout_long_button);


			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putString("isLoggedIn", "true");
			editor.putString("isSuspendGPS", "false");
			editor.putString("GlobalAcceptStatus",""+resultLogin.getBoolean("globalGPSEnabled"));
			if (mPreferences.contains("timeRemaining")) {
            	editor.remove("timeRemaining");
            }
			editor.commit();

			Bundle bundle = new Bundle();
			bundle.putString("enabled", "true");
			FirebaseAnalytics.getInstance(FreightBillListing.this).logEvent("location_tracking_status", bundle);

			showGPSAlert();
			startService(new Intent(FreightBillListing.this, BGService.class));
			stopService(new Intent(FreightBillListing.this, CDService.class));
		} catch (JSONException e) {
                e.printStackTrace();
		}
	}
	
	/**
	 * Re-authenticates only when "isLoggedIn" is "false" and "isSuspendGPS" is "true", ignoring
	 * case; in every other state it just starts BGService. successGetFbList calls it after
	 * stopping the sleep services on a wake request.
	 */
	public void login() {
		
		if(mPreferences.getString("isLoggedIn","").equalsIgnoreCase("false") &&  mPreferences.getString("isSuspendGPS","").equalsIgnoreCase("true")){
			if(apiHandler.isNetworkConnected(FreightBillListing.this)) {
				if (mProgressDialog == null) {
					mProgressDialog = ProgressDialog.show(FreightBillListing.this, "", "Authenticating...", true);
				}
				new Thread(new Runnable() {
					public void run() {


						try {

							loginResult = apiHandler.Login(
									mPreferences.getString("PhoneNumber", ""),
									mPreferences.getString("DeviceID", "")
							);

							// A server message is shown after 100 ms. The internet error variant
							// offers Retry through refreshFBList, not another login. Other
							// messages complete the login after OK only when "severity" is below
							// 20.
							if (loginResult.has("Message")) {

								final AlertDialog.Builder adb = new AlertDialog.Builder(FreightBillListing.this);
								initDialog();
								dialogTitle.setText(loginResult.getString("messageType"));
								dialogMessage.setText(loginResult.getString("Message"));

								if(loginResult.getString("Message").equals(getResources().getString(R.string.internetConnectionErrorBody))){
									adb.setView(FreightBillListing.this.mView).setPositiveButton(R.string.btnRetry, new DialogInterface.OnClickListener() {

										public void onClick(DialogInterface dialog, int which) {
											refreshFBList();
										}
									});

									adb.setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {

										}
									});
								}else{
									adb.setView(FreightBillListing.this.mView).setPositiveButton("OK", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											try {
												if (loginResult.has("severity") && loginResult.getInt("severity") < 20) {
													mHandler.postDelayed(new Runnable() {
														public void run() {
															successLogin(loginResult);
														}
													}, 100);
                                                }
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									});
								}


								mHandler.postDelayed(new Runnable() {
									public void run() {

										if (alertDialogMain != null && alertDialogMain.isShowing()) {
											return;
										} else {
											alertDialogMain = adb.create();
											alertDialogMain.show();
										}

									}
								}, 100);

							} else {
								mHandler.postDelayed(new Runnable() {
									public void run() {
										successLogin(loginResult);
									}
								}, 100);

							}

							// The spinner is dismissed on the worker thread right after the result
							// handling is scheduled, without waiting for the posted dialog or
							// successLogin.
							if (mProgressDialog != null && mProgressDialog.isShowing()) {
								mProgressDialog.dismiss();
								mProgressDialog = null;
							}

						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				}).start();

			}else{
				final AlertDialog.Builder builder = new AlertDialog.Builder(FreightBillListing.this);
				initDialog();
				dialogTitle.setText(R.string.internetConnectionErrorHeader);
				dialogMessage.setText(R.string.internetConnectionErrorBody);
				builder.setView(FreightBillListing.this.mView).setPositiveButton(R.string.btnRetry, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						refreshFBList();
					}
				});

				builder.setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});

				if (alertDialogMain != null && alertDialogMain.isShowing()) {
					return;
				} else {
					alertDialogMain = builder.create();
					alertDialogMain.show();
				}
			}
		} else{
			startService(new Intent(FreightBillListing.this, BGService.class));
		}
	}

	/**
	 * Backs the logout button and the drawer's Resume/Suspend items. When logged out and
	 * suspended, it logs in the same way login does, but its Retry buttons call this method again.
	 * In any other state it opens the Logout screen. It always hides the custom menu first.
	 */
	public void ifLoggedIn() {
		layoutMenu.setVisibility(View.GONE);

		if(mPreferences.getString("isLoggedIn","").equalsIgnoreCase("false") &&  mPreferences.getString("isSuspendGPS","").equalsIgnoreCase("true")){
			if(apiHandler.isNetworkConnected(FreightBillListing.this)) {
				if (mProgressDialog == null) {
					mProgressDialog = ProgressDialog.show(FreightBillListing.this, "", "Authenticating...", true);
				}
				new Thread(new Runnable() {
					public void run() {

						
						try {
							
						loginResult = apiHandler.Login(
								mPreferences.getString("PhoneNumber", ""),
                                mPreferences.getString("DeviceID", "")
						);

								if (loginResult.has("Message")) {
									
									final AlertDialog.Builder adb = new AlertDialog.Builder(FreightBillListing.this);
									initDialog();
									dialogTitle.setText(loginResult.getString("messageType"));
									dialogMessage.setText(loginResult.getString("Message"));
									
									if(loginResult.getString("Message").equals(getResources().getString(R.string.internetConnectionErrorBody))){
										adb.setView(FreightBillListing.this.mView).setPositiveButton(R.string.btnRetry, new DialogInterface.OnClickListener() {
											
											public void onClick(DialogInterface dialog, int which) {
												ifLoggedIn();
											}
										});
											
					                    adb.setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
											
											public void onClick(DialogInterface dialog, int which) {

											}
										});
									}else{
										adb.setView(FreightBillListing.this.mView).setPositiveButton("OK", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												try {
													if (loginResult.has("severity") && loginResult.getInt("severity") < 20) {
														 mHandler.postDelayed(new Runnable() {
					                          	  	        public void run() {
					                          	  	        	successLogin(loginResult);
					                          	  	        }
					                          	  	     }, 100);
													}
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										});
									}
			            			
														 
									mHandler.postDelayed(new Runnable() {
		          	  	    	        public void run() {
		          	  	    	        	
		          	  	    	        	if (alertDialogMain != null && alertDialogMain.isShowing()) {
						                         return;
						                     } else {
						                         alertDialogMain = adb.create();
						                         alertDialogMain.show();
						                     }
		          	  	    	        }
		          	  	    	     }, 100);

								} else {
									 mHandler.postDelayed(new Runnable() {
		          	  	  	    	        public void run() {
		          	  	  	    	        	successLogin(loginResult);
		          	  	  	    	        }
		          	  	  	    	     }, 100);
								}
		            			 
							if (mProgressDialog != null && mProgressDialog.isShowing()) {
								mProgressDialog.dismiss();
								mProgressDialog = null;
							}

						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				}).start();

			}else{
				final AlertDialog.Builder builder = new AlertDialog.Builder(FreightBillListing.this);
				initDialog();
				dialogTitle.setText(R.string.internetConnectionErrorHeader);
				dialogMessage.setText(R.string.internetConnectionErrorBody);
				builder.setView(FreightBillListing.this.mView).setPositiveButton(R.string.btnRetry, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ifLoggedIn();
					}
				});

				builder.setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});

				if (alertDialogMain != null && alertDialogMain.isShowing()) {
					return;
				} else {
					alertDialogMain = builder.create();
					alertDialogMain.show();
				}
			}
		} else{
			startActivity(new Intent(FreightBillListing.this, Logout.class));
		}

	}
	
	/**
	 * Asks APIHandler.refreshCache for the "CustRefTypes" cache, passing the stored
	 * "RCCustRefTypesVersion" (default ""). Server messages are shown in an alert after 100 ms. A
	 * null result shows the internet error alert only when the network is now down. A result
	 * without a message is only logged.
	 */
	public void setCustomerReferenceTypes() {
		
		if(apiHandler.isNetworkConnected(FreightBillListing.this)) {
	
				try {

				resultCRNTypes = apiHandler.refreshCache(
						"CustRefTypes",
						mPreferences.getString("RCCustRefTypesVersion", "")
				);

				if (resultCRNTypes != null ) {

					if(resultCRNTypes.has("Message")) {

						final AlertDialog.Builder adb = new AlertDialog.Builder(FreightBillListing.this);
						initDialog();
						dialogTitle.setText(resultCRNTypes.getString("messageType"));
						dialogMessage.setText(resultCRNTypes.getString("Message"));

						if(resultCRNTypes.getString("Message").equals(getResources().getString(R.string.internetConnectionErrorBody))){
							adb.setView(mView).setPositiveButton(R.string.btnRetry, new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int which) {
									refreshFBList();
								}
							});

							adb.setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {

								}
							});
						}else{
							// The OK button here only reads "severity"; it triggers no reload
							// whatever the value.
							adb.setView(mView).setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									try {
										if (resultCRNTypes.has("severity")) {
											resultCRNTypes.getInt("severity");
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
						}


						mHandler.postDelayed(new Runnable() {
							public void run() {

								// The alert is built inside its own try, so an exception while
								// showing it is logged instead of escaping the handler callback.
								if (mProgressDialog != null && mProgressDialog.isShowing()) {
									mProgressDialog.dismiss();
									mProgressDialog = null;
								}

								try {

									if (alertDialogMain != null && alertDialogMain.isShowing()) {
										return;
									} else {
										alertDialogMain = adb.create();
										alertDialogMain.show();
									}
								} catch (IllegalStateException e) {
									e.printStackTrace();
								} catch (Exception e) {
									e.printStackTrace();
								}


							}
						}, 100);
					} else {
						Log.d("CustRefTypes Loads:", String.valueOf(resultCRNTypes));
					}
				} else {

						if (!apiHandler.isNetworkConnected(FreightBillListing.this)) {
							final AlertDialog.Builder builder = new AlertDialog.Builder(FreightBillListing.this);
							initDialog();
							dialogTitle.setText(R.string.internetConnectionErrorHeader);
							dialogMessage.setText(R.string.internetConnectionErrorBody);
							builder.setView(mView).setPositiveButton(R.string.btnRetry, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									refreshFBList();
								}
							});

							builder.setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {

								}
							});

							if (alertDialogMain != null && alertDialogMain.isShowing()) {
								return;
							} else {
								alertDialogMain = builder.create();
								alertDialogMain.show();
							}
						}
					}
				} catch(UnsupportedEncodingException e){
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
		} else{

               	// Offline, a Retry/Cancel alert is shown 100 ms later; Retry goes through
               	// refreshFBList, which reloads the list along with these types.
               	final AlertDialog.Builder adb = new AlertDialog.Builder(FreightBillListing.this);
				initDialog();
				dialogTitle.setText(R.string.internetConnectionErrorHeader);
	            dialogMessage.setText(R.string.internetConnectionErrorBody);
				adb.setView(mView).setPositiveButton(R.string.btnRetry, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						refreshFBList();
					}
				});
					
                adb.setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {

					}
				});
				
      	     	mHandler.postDelayed(new Runnable() {
					  public void run() {
                         if (alertDialogMain != null && alertDialogMain.isShowing()) {
                               return;
                          } else {
                               alertDialogMain = adb.create();
                               alertDialogMain.show();
                          }
		  		      }
            	}, 100);

		}
		
	}

	/**
	 * Inflates a fresh dialog layout and rebinds mView, dialogTitle and dialogMessage on each
	 * call. A builder must take mView before the next initDialog or openLegendDialog replaces it.
	 * The message scrolls inside the dialog and both texts take the fonts loaded in onCreate.
	 */
	public void initDialog()
    {
    	inflater = getLayoutInflater();
        mView = inflater.inflate(R.layout.dialog_layout, null);
        dialogTitle = (TextView)mView.findViewById(R.id.dialog_title);
        dialogMessage = (TextView)mView.findViewById(R.id.dialog_message);
        dialogMessage.setMovementMethod(new ScrollingMovementMethod());
        dialogTitle.setTypeface(fontBold);
        dialogMessage.setTypeface(fontRegular);

    }
	
	/**
	 * Shows the legend layout with an OK button that does nothing. It reuses the shared mView
	 * field, and the dialog is dropped if another alert is showing.
	 */
	public void openLegendDialog() {  

		inflater = getLayoutInflater();  
        mView = inflater.inflate(R.layout.legend_dialog_layout, null);  
		AlertDialog.Builder builder = new AlertDialog.Builder(FreightBillListing.this);
		builder.setView(mView).setPositiveButton( "OK", new DialogInterface.OnClickListener()
	    {
		   public void onClick(DialogInterface dialog, int which)
		    {

		   	}
		});
	
			
	        if (alertDialogMain != null && alertDialogMain.isShowing()) {
                return;
            } else {
                alertDialogMain = builder.create();
                alertDialogMain.show();
            }

	}

	/**
	 * After 500 ms on the main handler, finishes this activity and ends the process with
	 * System.exit(0). The worker thread only schedules that step.
	 */
	private void exitApp() {
		new Thread(new Runnable() {
			public void run() {
				mHandler.postDelayed(new Runnable() {
					public void run() {
						FreightBillListing.this.finish();
						System.exit(0);
					}
				}, 500);
			}
		}).start();
	}

	/**
	 * Sets the toolbar as the action bar with a custom hamburger icon and wires the navigation
	 * drawer. Because setDrawerIndicatorEnabled(false) is used, toolbar navigation clicks go to
	 * the listener set here, which toggles the drawer. Opening or closing the drawer unchecks its
	 * items, refreshes Resume/Suspend and reloads the header login details.
	 */
	@SuppressLint("RestrictedApi")
	private void initDrawer(){

		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_location_layout);

		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
				this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close){

			/** Called when a drawer has settled in a completely closed state. */
			@Override
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);

				resetSeletedMenuItem();
				updateSuspendGPSButton();
				getLoginDetails();
			}

			/** Called when a drawer has settled in a completely open state. */
			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);

				resetSeletedMenuItem();
				updateSuspendGPSButton();
				getLoginDetails();
			}
		};

		toggle.setToolbarNavigationClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DrawerLayout drawer = (DrawerLayout)findViewById(R.id.drawer_location_layout);
				if (drawer.isDrawerOpen(GravityCompat.START)) {
					drawer.closeDrawer(GravityCompat.START);
				} else {
					drawer.openDrawer(GravityCompat.START);
				}
			}
		});

		drawer.addDrawerListener(toggle);

		toggle.setDrawerIndicatorEnabled(false);
		toggle.setHomeAsUpIndicator(R.drawable.icon_menu_hamburger);
		toggle.syncState();

		NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(FreightBillListing.this);
	}

	/**
	 * Back only closes an open drawer; super.onBackPressed is never called, so back does nothing
	 * while the drawer is closed.
	 */
	@Override
	public void onBackPressed() {
		DrawerLayout drawer = (DrawerLayout)findViewById(R.id.drawer_location_layout);
		if (drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawer(GravityCompat.START);
		}
	}

	/**
	 * Returning true with no items inflated keeps the options menu empty.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Routes drawer items. Exit calls onDestroy, which runs appDestroy, and then exitApp. Resume
	 * and Suspend both go through ifLoggedIn. Settings stores "isSettings" with apply before
	 * opening registration. The drawer closes after any item, and true marks the selection as
	 * handled.
	 */
	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		// Handle navigation view item clicks here.
		int id = item.getItemId();

		if (id == R.id.itmLegend) {
			openLegendDialog();
		} else if (id == R.id.itmExit) {
			onDestroy();
			exitApp();
		} else if (id == R.id.itmRefresh) {
			refreshFBList();
		} else if (id == R.id.itmSettings) {
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putBoolean("isSettings", true);
			editor.apply();

			startActivity(new Intent(FreightBillListing.this, PhoneNumberRegistration.class));
		} else if (id == R.id.itmResume || id == R.id.itmSuspend) {
			ifLoggedIn();
		}

		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_location_layout);
		drawer.closeDrawer(GravityCompat.START);
		return true;
	}

	/**
	 * Both ids must exist in the drawer menu; findItem returns null for a missing id and the call
	 * on it would throw.
	 */
	private void hideItem(int hiddenItem, int visibleItem)
	{
		NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
		Menu nav_Menu = navigationView.getMenu();
		nav_Menu.findItem(hiddenItem).setVisible(false);
		nav_Menu.findItem(visibleItem).setVisible(true);
	}

	/**
	 * Unchecks every drawer item so no entry stays highlighted after the drawer opens or closes.
	 */
	private void resetSeletedMenuItem(){

		NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
		int size = navigationView.getMenu().size();
		for (int i = 0; i < size; i++) {
			navigationView.getMenu().getItem(i).setChecked(false);
		}
	}

	/**
	 * The translucent status flag is available from KitKat on, so older versions skip the change;
	 * onCreate passes false to clear it.
	 */
	protected void setStatusBarTranslucent(boolean makeTranslucent) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			if (makeTranslucent) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			} else {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			}
		}
	}

	/**
	 * Fills the drawer header with the last entered phone number and the linked identity. A user
	 * ID takes priority over an MC number; the CRC signature line shows only with the MC number,
	 * and neither value gives empty texts.
	 */
	private void getLoginDetails(){

		TextView navPhoneNumber = (TextView)findViewById(R.id.nav_phone_number);
		TextView navLinkedAs = (TextView)findViewById(R.id.nav_linked_as);
		TextView navCRCSignature = (TextView)findViewById(R.id.nav_crc_signature);
		navPhoneNumber.setTypeface(null, Typeface.BOLD);

		String lastEnteredUserID = mPreferences.getString("LastEnteredUserID","");
		String lastEnteredMCNumber = mPreferences.getString("LastEnteredMCNumber","");
		String crcSignatureNumber = mPreferences.getString("LastEnteredCRCSignature","");
		String lastEnteredPhoneNumber = mPreferences.getString("LastEnteredPhoneNumber","");
		// The number is normalized before display: dashes and spaces are dropped, a leading "639"
		// becomes "9", and a leading "+1" is stripped. For example, "+1 555-123-4567" becomes
		// "5551234567".
		lastEnteredPhoneNumber = lastEnteredPhoneNumber.replace("-","").replace(" ","").replaceFirst("^(\\+?)639", "$19");
		lastEnteredPhoneNumber = lastEnteredPhoneNumber.startsWith("+1") ? lastEnteredPhoneNumber.substring(2) : lastEnteredPhoneNumber;

		// The normalized number is formatted for display by APIHandler before it is shown.
		navPhoneNumber.setText( apiHandler.formatPhoneNumberWithoutUndeline(lastEnteredPhoneNumber) );


		if( lastEnteredUserID.length() > 0 ) {

			SpannableStringBuilder str_linked_as = new SpannableStringBuilder(
					"Linked as "
			).append(Html.fromHtml("<b>"+lastEnteredUserID+"</b>"));
			// The 0.7 size span covers characters 0 to 9, "Linked as", so the space and the bold
			// user ID keep full size.
			str_linked_as.setSpan(new RelativeSizeSpan(0.7f), 0, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			navLinkedAs.setText(str_linked_as);

			navCRCSignature.setText("");

		} else if( lastEnteredMCNumber.length() > 0 ) {

			SpannableStringBuilder str_linked_as = new SpannableStringBuilder(
					"Linked MC: "
			).append(Html.fromHtml("<b>"+lastEnteredMCNumber+"</b>"));
			// The same 0 to 9 range over "Linked MC: " shrinks only "Linked MC", so ": " and the
			// bold number keep full size.
			str_linked_as.setSpan(new RelativeSizeSpan(0.7f), 0, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			navLinkedAs.setText(str_linked_as);

			SpannableStringBuilder str_crc_signature = new SpannableStringBuilder(
					"CRC Signature: "
			).append(Html.fromHtml("<b>"+crcSignatureNumber+"</b>"));
			// The range 0 to 15 matches the full length of "CRC Signature: ", so the whole label
			// is shrunk and only the bold signature keeps full size.
			str_crc_signature.setSpan(new RelativeSizeSpan(0.7f), 0, 15, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			navCRCSignature.setText(str_crc_signature);

		} else {
			navLinkedAs.setText("");
			navCRCSignature.setText("");
		}
	}

}
