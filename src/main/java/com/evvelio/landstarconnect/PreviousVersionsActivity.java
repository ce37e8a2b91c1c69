/*
 * Shows the earlier versions of one freight bill's Carrier Rate Confirmation and lets the user
 * open any of them. onCreate loads shared preferences and the freight bill keys, shows a progress
 * dialog, and then posts callCarrierRateConfirmationHistory. That method fetches the history
 * through APIHandler and passes each entry to displayPreviousVersions, which adds one tappable row
 * per entry. Tapping a row or a back button records a CRCBackTo value in preferences and starts
 * CarrierRateConfirmationActivity. The navigation drawer, the dialogs and the login toggle share
 * the mView, dialogTitle and dialogMessage fields, which initDialog rebuilds before each dialog.
 */
package com.evvelio.landstarconnect;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.evvelio.landstarhqapi.APIHandler;
import com.evvelio.landstarhqapi.GPSTracker;
import com.evvelio.services.PermissionService;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreviousVersionsActivity extends AppCompatActivity
	implements NavigationView.OnNavigationItemSelectedListener {
	
	private ProgressDialog mProgressDialog;
	private APIHandler apiHandler;
	/**
	 * Built when the activity is constructed on the main thread, so every runnable posted here
	 * runs on the UI thread.
	 */
	private Handler mHandler = new Handler();
	private Typeface fontLight, fontBold, fontRegular;
	private RelativeLayout layoutBackButton;
	private SharedPreferences mPreferences;
	/**
	 * Name of the preferences file that holds the phone number, device ID, freight bill keys and
	 * login flags read in this class.
	 */
	private String LANDSTARHQ_PREFERENCES = "LANDSTARHQ_PREFERENCES";
	/**
	 * Shared by every dialog; initDialog and openLegendDialog replace it with a freshly inflated
	 * view each time, because a view that already has a parent cannot be added to a second dialog.
	 */
	private View mView;
	private TextView dialogTitle, dialogMessage;
	private LayoutInflater inflater;
	private GPSTracker gps;
	private String freightBillNumber, freightBillPrefix;
	private TextView textViewFreightBillValue;
	private Button btnBackButtonBottom;
	private View previousVersionsView;
	private LayoutInflater previousVersionsInflater;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_previous_versions_menu);
		
		// Fonts
		fontLight = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Light.ttf");
		fontRegular = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Regular.ttf");
		fontBold = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Bold.ttf");

		// Preferences
		mPreferences = getSharedPreferences(LANDSTARHQ_PREFERENCES, Context.MODE_PRIVATE);
		// Preferences must be loaded before initObjects reads the freight bill keys, and
		// apiHandler must exist before the posted history call runs.
		apiHandler = new APIHandler(PreviousVersionsActivity.this);
		initDrawer();
		setStatusBarTranslucent(false);
		
		// Variables / Objects declaration
		initObjects();
		
		// Shows the loading progress window prior to calling the API for the previous version of
		// the Carrier Rate Confirmation.
		mProgressDialog = ProgressDialog.show(this, "", "Loading...", true);
		// Posting the call 100 ms later lets onCreate return so the progress dialog can appear
		// first; the call itself still runs on the main thread.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Call the API for the previous version of Carrier Rate Confirmation
				callCarrierRateConfirmationHistory();
			}
		}, 100);
	}
	
	private void initObjects() {
		// Initialize layout objects via ID
		layoutBackButton = (RelativeLayout) findViewById(R.id.layoutBackButton);
		btnBackButtonBottom = (Button) findViewById(R.id.btnBackButtonBottom);
		textViewFreightBillValue = (TextView) findViewById(R.id.textViewFreightBillValue);
		
		// Set onClick listener to the layout objects
		layoutBackButton.setOnClickListener(onClick);
		btnBackButtonBottom.setOnClickListener(onClick);
		
		// Get the freight bill information to be used in the API calls
		freightBillNumber = mPreferences.getString("FreightBillNumber", "");
		// A missing key gives an empty string, which is then sent to the API and shown in the
		// freight bill label.
		freightBillPrefix = mPreferences.getString("FreightBillPrefix", "");
	}
	
	// When the back button of the top toolbar or the one at the bottom of the screen is tapped.
	private View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Both back controls share one branch.
			switch (view.getId()) {
				case R.id.layoutBackButton:
				case R.id.btnBackButtonBottom:
					// Back to the Carrier Rate Confirmation screen
					SharedPreferences.Editor editor = mPreferences.edit();
					// Back navigation stores LocationScreen under CRCBackTo, while a row tap
					// stores PreviousVersionsScreen, so CarrierRateConfirmationActivity can tell
					// the two entry paths apart.
					editor.putString("CRCBackTo", "LocationScreen");
					editor.apply();

					Intent intent = new Intent(PreviousVersionsActivity.this, CarrierRateConfirmationActivity.class);
					startActivity(intent);
					// Finishing removes this screen from the back stack, unlike the row tap, which
					// leaves it in place.
					finish();
					break;
			}
		}
	};
	
	/**
	 * Does nothing when a network is available. Otherwise it closes the loading dialog and offers
	 * Retry, which goes through gotoEvent with the given event name, or Cancel, which closes this
	 * screen.
	 */
	private void checkNetworkConnectivity(final String retryButtonEvent) {
		if(!apiHandler.isNetworkConnected(PreviousVersionsActivity.this)) {
			if (mProgressDialog != null) {
				if (mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
					// Nulling the field makes the delayed dismiss in
					// callCarrierRateConfirmationHistory skip it.
					mProgressDialog = null;
				}
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(PreviousVersionsActivity.this);
			initDialog();
			dialogTitle.setText(R.string.internetConnectionErrorHeader);
			dialogMessage.setText(R.string.internetConnectionErrorBody);
			builder.setView(mView)
				.setPositiveButton(R.string.btnRetry, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						gotoEvent(retryButtonEvent);
					}
				})
				.setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						finish();
					}
				});
			builder.create().show();
		}
	}
	
	// For the 'Retry' button of the error dialogs.
	private void gotoEvent(String gotoEventName) {
		// A new progress dialog is shown for every retry; RELOAD_HISTORY is the only name that
		// then schedules the history call, 500 ms later.
		mProgressDialog = ProgressDialog.show(this, "", "Loading...",true);
		
		switch (gotoEventName) {
			case "RELOAD_HISTORY":
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Call the API for the previous version of Carrier Rate Confirmation
						callCarrierRateConfirmationHistory();
					}
				}, 500);
				break;
		}
	}
	
	/**
	 * Shows a server-side error with a Retry button that goes through gotoEvent. Cancel only
	 * closes the dialog and leaves the screen as it is.
	 */
	private void openCRCErrorModal(String title, String message, final String eventName) {
		if (mProgressDialog != null) {
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(PreviousVersionsActivity.this);
		initDialog();
		dialogTitle.setText(title);
		dialogMessage.setText(message);
		builder.setView(mView)
			.setPositiveButton(R.string.btnRetry, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					gotoEvent(eventName);
				}
			})
			.setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {

				}
			});
		builder.create().show();
	}
	
	// API for calling the previous Carrier Rate Confirmation versions
	private void callCarrierRateConfirmationHistory() {
		// The connectivity check only shows a dialog; the request below is still made afterwards.
		checkNetworkConnectivity("RELOAD_HISTORY");
		JSONObject crcHistoryResponse;
		
		try {
			crcHistoryResponse = apiHandler.getCarrierRateConfirmationHistory(mPreferences.getString("PhoneNumber", ""),
					mPreferences.getString("DeviceID", ""), freightBillNumber);
			
			if (crcHistoryResponse.has("Message")) {
				// An error response is recognised by the presence of a Message key, and its
				// messageType becomes the dialog title.
				openCRCErrorModal(crcHistoryResponse.getString("messageType"), crcHistoryResponse.getString("Message"), "RELOAD_HISTORY");
			}
			else {
				// The list is read as a string and then parsed again into an array before each
				// entry is handled.
				JSONArray crcHistoryList = new JSONArray(crcHistoryResponse.getString("crcHistoryList"));
				
				// For loop for displaying the previous versions via the list
				for (int i=0; i<crcHistoryList.length(); i++) {
					JSONObject crcHistoryObject = new JSONObject(crcHistoryList.get(i).toString());
					// The version is read before the row is built, so an entry without one throws,
					// and the catch below ends the loop with the remaining entries not shown.
					displayPreviousVersions(crcHistoryObject, crcHistoryObject.getString("version"));
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		// The loading dialog is closed one second later. If an error dialog already dismissed it
		// and set the field to null, this does nothing.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mProgressDialog != null) {
					if (mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
				}
			}
		}, 1000);
	}
	
	/**
	 * Inflates one row for a history entry, fills in the date and status, and wires a tap that
	 * opens selectedVersion. The row is added to the list only when the status is one of the four
	 * known codes.
	 */
	private void displayPreviousVersions(JSONObject jsonObject, final String selectedVersion) {
		previousVersionsInflater = getLayoutInflater();
		// Inflating with a null parent gives each entry its own detached row, which is attached at
		// the end of the method.
		previousVersionsView = previousVersionsInflater.inflate(R.layout.previous_versions_list, null);
		
		Boolean appendView = false;
		TextView textViewUpdatedTimestampValue = (TextView) previousVersionsView.findViewById(R.id.textViewUpdatedTimestampValue);
		TextView textViewStatusValue = (TextView) previousVersionsView.findViewById(R.id.textViewStatusValue);
		LinearLayout linearLayoutPreviousVersion = (LinearLayout) previousVersionsView.findViewById(R.id.linearLayoutPreviousVersion);
		
		try {
			SimpleDateFormat displayFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.getDefault());
			// Only the leading year-to-minute part of updateDate is parsed; SimpleDateFormat.parse
			// stops after the pattern, so trailing seconds or a zone suffix are ignored.
			SimpleDateFormat parseFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.getDefault());
			String freightBillNumberValue = freightBillPrefix + " " + freightBillNumber;
			String updateDate = jsonObject.getString("updateDate");
			Date dateToTransform = parseFormat.parse(updateDate);
			String updateDateFormatted = displayFormat.format(dateToTransform);

			// The freight bill label belongs to the activity layout, not the row, so each entry
			// writes the same prefix and number to it.
			textViewFreightBillValue.setText(freightBillNumberValue);
			textViewUpdatedTimestampValue.setText(updateDateFormatted);
			
			// Status codes map to text and colour: S is pending acceptance, C is accepted, R is
			// rejected and X is cancelled. For example, C gives the accepted string in the success
			// colour and sets appendView. An unknown code such as Q clears the text and leaves the
			// row out.
			if (jsonObject.getString("status").equals("S")) {
				textViewStatusValue.setText(R.string.pending_acceptance);
				textViewStatusValue.setTextColor(getResources().getColor(R.color.info));
				appendView = true;
			}
			else if (jsonObject.getString("status").equals("C")) {
				textViewStatusValue.setText(R.string.accepted);
				textViewStatusValue.setTextColor(getResources().getColor(R.color.success));
				appendView = true;
			}
			else if (jsonObject.getString("status").equals("R")) {
				textViewStatusValue.setText(R.string.rejected);
				textViewStatusValue.setTextColor(getResources().getColor(R.color.error));
				appendView = true;
			}
			else if (jsonObject.has("status")) {
				if (jsonObject.getString("status").equals("X")) {
					textViewStatusValue.setText(R.string.cancelled);
					textViewStatusValue.setTextColor(getResources().getColor(R.color.black));
					appendView = true;
				}
				else {
					textViewStatusValue.setText("");
				}
			}
			else {
				textViewStatusValue.setText("");
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		catch (ParseException e) {
			e.printStackTrace();
		}
		
		// The tap listener is attached even to rows that are never added to the list.
		linearLayoutPreviousVersion.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Open the selected version on the Carrier Rate Confirmation screen
				SharedPreferences.Editor editor = mPreferences.edit();
				editor.putString("CRCBackTo", "PreviousVersionsScreen");
				editor.apply();

				Intent intent = new Intent(PreviousVersionsActivity.this, CarrierRateConfirmationActivity.class);
				// The version travels as an intent extra, while the return target travels through
				// preferences.
				intent.putExtra("selectedCRCVersion", selectedVersion);
				startActivity(intent);
			}
		});
		
		// If the JSON read or the date parse failed, appendView is still false and the row is
		// dropped.
		if (appendView) {
			LinearLayout linearLayoutPreviousVersions = (LinearLayout) findViewById(R.id.linearLayoutPreviousVersions);
			linearLayoutPreviousVersions.addView(previousVersionsView);
		}
	}
	
	/**
	 * Handles drawer menu taps. Every branch falls through to close the drawer and report the item
	 * as handled.
	 */
	@Override
	public boolean onNavigationItemSelected(@NonNull MenuItem item) {
		// Handle navigation view item clicks here.
		int itemId = item.getItemId();

		if (itemId == R.id.itmLegend) {
			openLegendDialog();
		}
		else if (itemId == R.id.itmExit) {
			Intent mIntent = new Intent(this, FreightBillListing.class);
			// CLEAR_TOP together with the appExit extra asks the existing FreightBillListing to
			// handle the exit.
			mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mIntent.putExtra("appExit", true);
			startActivity(mIntent);
		}
		else if (itemId == R.id.itmRefresh) {
			SharedPreferences.Editor editor = mPreferences.edit();
			// The refresh flag is written before the listing is brought to the front, so it is
			// already there when the listing resumes.
			editor.putBoolean("shouldRefreshFbList", true);
			editor.apply();
			Intent mainIntent = new Intent(PreviousVersionsActivity.this, FreightBillListing.class);
			mainIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(mainIntent);
		}
		else if (itemId == R.id.itmSettings) {
			SharedPreferences.Editor editor = mPreferences.edit();
			// The isSettings flag opens the registration screen in settings mode.
			editor.putBoolean("isSettings", true);
			editor.apply();
			startActivity(new Intent(PreviousVersionsActivity.this, PhoneNumberRegistration.class));
		}
		else if (itemId == R.id.itmResume || itemId == R.id.itmSuspend) {
			// Resume and Suspend share one handler, which either logs in or opens the Logout
			// screen depending on the stored login state.
			ifLoggedIn();
		}

		DrawerLayout location_drawer = (DrawerLayout) findViewById(R.id.drawer_location_layout);
		location_drawer.closeDrawer(Gravity.START);

		return true;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// notificationToClear holds a JSON array of objects, each with a notificationId string.
		// Each id is parsed to an int and cancelled, then the key is removed so the same ids are
		// not cancelled again.
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		try {
			String notificationToClear = mPreferences.getString("notificationToClear", null);
			
			if (mPreferences.getString("notificationToClear", null) != null) {
				JSONArray mNotificationArray = new JSONArray(notificationToClear);
				int notificationId;
				for(int i=0; i<mNotificationArray.length(); i++) {
					
					JSONObject jsonObject1 = new JSONObject(mNotificationArray.get(i).toString());
					notificationId = Integer.parseInt(jsonObject1.getString("notificationId"));
					
					nm.cancel(notificationId);
					
					SharedPreferences.Editor editor = mPreferences.edit();
					editor.remove("notificationToClear");
					editor.apply();
				}
			}
		} 
		catch (JSONException e) {
			e.printStackTrace();
		}
		PermissionService permissionService = new PermissionService(this);
		// When a permission is missing, a dialog sends the user to the system application
		// settings. It is shown 100 ms later, after onResume has returned.
		boolean hasAllPermissions = permissionService.hasAllPermissions();
		if (!hasAllPermissions) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(PreviousVersionsActivity.this);
			initDialog();
			dialogTitle.setText(R.string.internetConnectionErrorHeader);
			dialogMessage.setText(R.string.phonePermissionError);
			builder.setView(mView)
				.setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						startActivity(new Intent(Settings.ACTION_APPLICATION_SETTINGS));
					}
				});
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					builder.create().show();
				}
			}, 100);
		}
	}

	@Override
	protected void onDestroy()
	{
		try {
			Log.d("Destroy","Destroy");
			// The GCM cleanup and the GPS stop sit in one try block; an exception is only logged,
			// and super.onDestroy still runs.
			GCMRegistrar.onDestroy(this);
			if (gps != null) {
				gps.stopUsingGPS();
				gps = null;
			}
		}
		catch (Exception e)
		{
			Log.e("UnRegister Receiver Error", "> " + e.getMessage());
		}

		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		DrawerLayout location_drawer = (DrawerLayout) findViewById(R.id.drawer_location_layout);
		// Back only closes an open drawer; super is not called, so a Back press never finishes
		// this screen.
		if (location_drawer.isDrawerOpen(Gravity.START)) {
			location_drawer.closeDrawer(Gravity.START);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true with nothing inflated gives an empty options menu.
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Toggles the login state used by the Resume and Suspend items.
	 */
	public void ifLoggedIn() {
		final PreviousVersionsActivity mFreightBillListing_context = this;
		
		// The flag is stored as text. Only the value false, in any case, leads to a login; a
		// missing key reads as an empty string and goes to the Logout branch.
		if (mPreferences.getString("isLoggedIn", "").equalsIgnoreCase("false")) {
			if (apiHandler.isNetworkConnected(mFreightBillListing_context)) {
				mProgressDialog = ProgressDialog.show(mFreightBillListing_context, "", "Authenticating...",true);
				// The worker thread only posts to mHandler, so the login request and its dialogs
				// run on the main thread after a one-second delay.
				new Thread(new Runnable() {
					public void run() {
						mHandler.postDelayed(new Runnable() {

							@Override
							public void run() {
								try {
									JSONObject json = apiHandler.Login(mPreferences.getString("PhoneNumber", ""), mPreferences.getString("DeviceID", ""));
									if (json.has("Message")) {
										AlertDialog.Builder builder = new AlertDialog.Builder(PreviousVersionsActivity.this);
										
										initDialog();
										dialogTitle.setText(json.getString("messageType"));
										dialogMessage.setText(json.getString("Message"));
										builder.setView(mView).setPositiveButton("OK", new DialogInterface.OnClickListener() 
										{
											@Override
											public void onClick(DialogInterface dialog, int which) 
											{

											}
										});
									builder.create().show();
									}
									else {
										SharedPreferences.Editor editor = mPreferences.edit();
										editor.putString("isLoggedIn", "true");
										editor.putString("GlobalAcceptStatus", "true");
										// commit writes synchronously, so the login flags are
										// saved before BGService is started and CDService is
										// stopped.
										editor.commit();
										startService(new Intent(mFreightBillListing_context, BGService.class));
										stopService(new Intent(mFreightBillListing_context, CDService.class));
									}
								} 
								catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								} 
								catch (JSONException e) {
									e.printStackTrace();
								}
								// Runs on success, on an error message and after a caught
								// exception alike.
								mProgressDialog.dismiss();
							}
						}, 1000);
					}
				}).start();
			}
			else {
				final AlertDialog.Builder builder = new AlertDialog.Builder(mFreightBillListing_context);
				
				initDialog();
				dialogTitle.setText(R.string.internetConnectionErrorHeader);
				dialogMessage.setText(R.string.internetConnectionErrorBody);
				builder.setView(mView).setPositiveButton(R.string.btnRetry, new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						// Retry starts the whole check again, including the login-flag test.
						ifLoggedIn();
					}
				}).setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{

					}
				});
			builder.create().show();
			}
		}
		else {
			Intent i = new Intent(this, Logout.class);
			startActivity(i);
		}
	}
	
	public void openLegendDialog() {
		inflater = getLayoutInflater();
		// Overwrites the shared mView, so a dialog built afterwards must call initDialog again.
		mView = inflater.inflate(R.layout.legend_dialog_layout, null);
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setView(mView).setPositiveButton("OK", new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{

			}
		});
		builder.create().show();
	}
	
	/**
	 * Rebuilds the shared dialog view and points dialogTitle and dialogMessage at it. Callers set
	 * the texts after this call, before attaching mView to a builder.
	 */
	public void initDialog() {
		inflater = getLayoutInflater();
		mView = inflater.inflate(R.layout.dialog_layout, null);
		dialogTitle = (TextView) mView.findViewById(R.id.dialog_title);
		dialogMessage = (TextView) mView.findViewById(R.id.dialog_message);
		dialogMessage.setMovementMethod(new ScrollingMovementMethod());
		dialogTitle.setTypeface(fontBold);
		dialogMessage.setTypeface(fontRegular);
	}
	
	// region Drawer methods
	private void initDrawer(){
		// Replaces the drawer indicator with a custom hamburger icon, so the toolbar navigation
		// click has to open and close the drawer itself.
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		DrawerLayout location_drawer = (DrawerLayout) findViewById(R.id.drawer_location_layout);

		setSupportActionBar(toolbar);
		// display navigation icon button and change the icon
		this.getSupportActionBar().setDisplayShowTitleEnabled(false);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		this.getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(false);

		// Drawer Listener
		ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(
			this,
			location_drawer,
			toolbar,
			R.string.navigation_drawer_open,
			R.string.navigation_drawer_close
		) {
			// Opening and closing both refresh the menu's checked state, the Suspend/Resume item
			// and the login header, so they reflect preferences changed elsewhere.
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				resetSeletedMenuItem();
				updateSuspendGPSButton();
				getLoginDetails();
			}

			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				resetSeletedMenuItem();
				updateSuspendGPSButton();
				getLoginDetails();
			}
		};

		// Open listener to handle the Burger Icon
		drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				DrawerLayout location_drawer = (DrawerLayout) findViewById(R.id.drawer_location_layout);

				if (location_drawer.isDrawerOpen(Gravity.START)) {
					location_drawer.closeDrawer(Gravity.START);
				} else {
					location_drawer.openDrawer(Gravity.START);
				}
			}
		});

		location_drawer.addDrawerListener(drawerToggle);
		// With the indicator disabled, syncState shows the hamburger drawable set here instead of
		// the default toggle.
		drawerToggle.setDrawerIndicatorEnabled(false);
		drawerToggle.setHomeAsUpIndicator(R.drawable.icon_menu_hamburger);
		drawerToggle.syncState();

		NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	protected void setStatusBarTranslucent(boolean makeTranslucent) {
		// The translucent status flag exists only from KitKat on; onCreate passes false to clear
		// it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			if (makeTranslucent) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			} else {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			}
		}
	}

	/**
	 * Assumes both ids are present in the navigation menu.
	 */
	private void hideItem(int idToHide, int idToShow)
	{
		NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
		Menu nav_Menu = navigationView.getMenu();
		nav_Menu.findItem(idToHide).setVisible(false);
		nav_Menu.findItem(idToShow).setVisible(true);

	}
	
	private void resetSeletedMenuItem() {
		NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
		int size = navigationView.getMenu().size();
		for (int i = 0; i < size; i++) {
			navigationView.getMenu().getItem(i).setChecked(false);
		}
	}
	
	/**
	 * Fills the drawer header from the last entered phone number, user ID, MC number and CRC
	 * signature.
	 */
	@SuppressWarnings("deprecation")
	private void getLoginDetails() {
		TextView txt_phone_number = (TextView) findViewById(R.id.nav_phone_number);
		TextView txt_linked_as = (TextView) findViewById(R.id.nav_linked_as);
		TextView txt_crc_signature = (TextView) findViewById(R.id.nav_crc_signature);

		txt_phone_number.setTypeface(null, Typeface.BOLD); // Make the text bold
		
		String username = mPreferences.getString("LastEnteredUserID", "");
		String mcNumber = mPreferences.getString("LastEnteredMCNumber", "");
		String crcSignature = mPreferences.getString("LastEnteredCRCSignature", "");
		String phoneNumber = mPreferences.getString("LastEnteredPhoneNumber", "");
		
		phoneNumber = phoneNumber.replace("-", "");
		phoneNumber = phoneNumber.replace(" ", "");
		// Dashes and spaces are removed first. A leading 639, with or without a plus, loses the
		// 63, so +639 followed by digits becomes +9 followed by the same digits. A +1 prefix is
		// then dropped.
		phoneNumber = phoneNumber.replaceFirst("^(\\+?)639", "$19");
		
		if(phoneNumber.startsWith("+1")) {
			phoneNumber = phoneNumber.substring(2);
		}

		txt_phone_number.setText(apiHandler.formatPhoneNumberWithoutUndeline(phoneNumber));

		if (username.length() > 0) {
			SpannableStringBuilder cs = new SpannableStringBuilder("Linked as ").append(Html.fromHtml("<b>" + username + "</b>"));
			// The 0.7 size span covers characters 0 to 9, which is the nine letters of "Linked as"
			// without the trailing space.
			cs.setSpan(new RelativeSizeSpan(0.7f), 0, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			txt_linked_as.setText(cs);
			txt_crc_signature.setText("");
		}
		else if (mcNumber.length() > 0) {
			SpannableStringBuilder cs = new SpannableStringBuilder("Linked MC: ").append(Html.fromHtml("<b>" + mcNumber + "</b>"));
			// The same 0 to 9 range covers "Linked MC", which leaves the colon and space of the
			// 11-character prefix at full size.
			cs.setSpan(new RelativeSizeSpan(0.7f), 0, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			txt_linked_as.setText(cs);
			
			SpannableStringBuilder css = new SpannableStringBuilder("CRC Signature: ").append(Html.fromHtml("<b>" + crcSignature + "</b>"));
			// The CRC Signature prefix is 15 characters, so this span shrinks all of it. A user ID
			// takes precedence, and the signature appears only when the MC number is used.
			css.setSpan(new RelativeSizeSpan(0.7f), 0, 15, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			txt_crc_signature.setText(css);
		}
		else {
			txt_linked_as.setText("");
			txt_crc_signature.setText("");
		}
	}

	public void updateSuspendGPSButton() {
		// Suspend is shown only when isLoggedIn is true and isSuspendGPS is false in any case,
		// with a missing flag counting as false; every other combination shows Resume.
		if (mPreferences.getString("isLoggedIn", "").equals("true") && mPreferences.getString("isSuspendGPS","false").equalsIgnoreCase("false"))	{
			hideItem(R.id.itmResume, R.id.itmSuspend);
		}
		else {
			hideItem(R.id.itmSuspend, R.id.itmResume);
		}
	}
	// endregion
}
