/*
 * Shows one carrier rate confirmation record fetched as JSON and lets the user accept it, reject
 * it or open its other versions. onCreate reads the freight bill keys and back-navigation target
 * from shared preferences, then one of two load methods calls APIHandler and passes the reply to
 * displayCRC. displayCRC fills fixed rows and inflates rows for commodities, stops and references,
 * then adds up section heights for the pinch-zoom container. Network failures and API messages go
 * to dialogs whose Retry and Cancel buttons carry an event string that gotoEvent turns back into a
 * load, a decline or finish(). The mProgressDialog, mView, dialogTitle and dialogMessage fields
 * are shared by all of these flows.
 */
package com.evvelio.landstarconnect;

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
import android.support.annotation.NonNull;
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
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.evvelio.ZoomService.PinchZoomLayout;
import com.evvelio.landstarhqapi.APIHandler;
import com.evvelio.landstarhqapi.GPSTracker;
import com.evvelio.services.PermissionService;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarrierRateConfirmationActivity extends AppCompatActivity
		implements NavigationView.OnNavigationItemSelectedListener {
	/**
	 * Name of the shared preferences file; this screen reads its inputs from it and writes flags
	 * back to it for other screens.
	 */
	private static final String LANDSTARHQ_PREFERENCES = "LANDSTARHQ_PREFERENCES";
	private APIHandler apiHandler;
	private GPSTracker gps;
	private SharedPreferences mPreferences;

	/**
	 * Title and body views of the most recent inflateDialog result; initDialog replaces them, so
	 * each caller sets their text right after calling it.
	 */
	private TextView 	dialogTitle,		dialogMessage;
	private LayoutInflater inflater,
			carrierStopsInflater,
			carrierReferencesInflater,
			commoditiesInflater;
	private ProgressDialog mProgressDialog;
	private Handler mHandler = new Handler();
	/**
	 * mView holds whichever dialog layout was inflated last. Both initDialog and openLegendDialog
	 * overwrite it, so builder.setView(mView) must follow the inflate it belongs to.
	 */
	private View mView, carrierStopsView, carrierRefencesView, commoditiesView;
	private Typeface fontLight, fontRegular, fontBold;
	/**
	 * selectedVersion stays "" to load the current record or holds a version from the intent.
	 * crcVersion is taken from the loaded record and later sent with a decline. crcBackTo picks
	 * the back label.
	 */
	private String freightBillNumber, freightBillPrefix, crcBackTo, crcVersion, selectedVersion = "";
	private RelativeLayout layoutBackButton, relativeLayoutCRCBackButton;
	private LinearLayout linearLayoutContact,
						linearLayoutAgent,
						linearLayoutPhone,
						linearLayoutFax,
						linearLayoutFreightBill,
						linearLayoutELNumber,
						linearLayoutEquipmentType,
						linearLayoutEquipmentNumber,
						linearLayoutTotalCarrierPay,
						linearLayoutStatus,
						linearLayoutEffectiveDate,
						linearLayoutHighRisk,
						linearLayoutTarp,
						linearLayoutCRCDetails,
						linearLayoutComments,
						linearLayoutCaveats,
						linearLayoutReferences,
						linearLayoutPreviousVersions,
						linearLayoutPreviousVersion,
						linearLayoutSCACCode, crcButtons;
	private TextView textViewAgentValue,
						textViewContactValue,
						textViewPhoneValue,
						textViewFaxValue,
						textViewfreightBillValue,
						textViewELNumberValue,
						textViewEquipmentTypeValue,
						textViewEquipmentNumberValue,
						textViewTotalCarrierPay,
						textViewTotalCarrierPayValue,
						textViewEffectiveDateValue,
						textViewHighRiskValue,
						textViewTarpValue,
						textViewAdditionalCommentsValue,
						textViewCaveatsValue,
						textViewUpdatedTimestampValue,
						textViewSCACCodeValue,
						textViewStatusValue, textViewBackButton;
	private Button bottomBackButton, buttonDeclineRate, buttonAcceptRate, longBackButton;
	/**
	 * Running height total for the pinch-zoom container; displayCRC resets it, adds fixed amounts
	 * and measured heights, and finally hands it to pinchZoomLayout.
	 */
	private int totalHeight = 0;
	private PinchZoomLayout pinchZoomLayout;
	/**
	 * Sets up fonts, preferences, drawer and views, then loads the record. initObjects must run
	 * before the load because the load methods read freightBillNumber and freightBillPrefix from
	 * fields it fills.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_carrier_rate_confirmation_menu);

		fontLight       = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Light.ttf");
		fontRegular     = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Regular.ttf");
		fontBold        = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Bold.ttf");

		mPreferences = getSharedPreferences(LANDSTARHQ_PREFERENCES, MODE_PRIVATE);
		apiHandler = new APIHandler(this);

		initDrawer();
		setStatusBarTranslucent(false);

		initObjects();

		// Leaves a "fromCRC" marker in preferences for other screens to read.
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putString("fromCRC", "fromCRC");
		editor.apply();

		// An intent extra picks a specific version; without it selectedVersion stays "" and the
		// current record is loaded.
		if(getIntent().hasExtra("selectedCRCVersion")){
			selectedVersion = getIntent().getStringExtra("selectedCRCVersion");
		}

		// The runnable needs a final copy of the version string.
		final String selectedCRCVersion = selectedVersion;
		// The load is posted 100 ms after the progress dialog is shown. mHandler was created on
		// the main thread, so the API call also runs there, after the dialog has had a chance to
		// appear.
		mProgressDialog = ProgressDialog.show(CarrierRateConfirmationActivity.this, "", "Loading...", true);
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(selectedCRCVersion.equals("")) {
					callCarrierRateConfirmation();
				}else {
					callCarrierRateConfirmationByVersion(selectedCRCVersion);
				}
			}
		}, 100);
	}

	/**
	 * Clears stored notifications and checks permissions each time the screen returns to the
	 * foreground.
	 */
	@Override
	protected void onResume(){
		super.onResume();

		NotificationManager notificationManager = ((NotificationManager) getSystemService(NOTIFICATION_SERVICE));

		try {
			// The "notificationToClear" value is a JSON array of objects, each with a string
			// "notificationId" that is parsed to an int and cancelled. Bad JSON is only logged.
			String clearedNotifications = mPreferences.getString("notificationToClear", null);
			if(mPreferences.getString("notificationToClear", null) != null) {
				JSONArray jArray = new JSONArray(clearedNotifications);

				for(int j=0; j < jArray.length(); j++){
					JSONObject jobj = new JSONObject(jArray.get(j).toString());
					String id = jobj.getString("notificationId");
					notificationManager.cancel(Integer.parseInt(id));

					// The key is removed on the first pass. Later passes use the array already
					// parsed, so every stored id is still cancelled.
					SharedPreferences.Editor editor = mPreferences.edit();
					editor.remove("notificationToClear");
					editor.apply();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// If any permission is missing, a dialog is shown whose OK button opens the system
		// application settings. Nothing here stops the rest of the screen from working.
		if(!new PermissionService(this).hasAllPermissions()){

			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			initDialog();
			dialogTitle.setText(R.string.internetConnectionErrorHeader);
			dialogMessage.setText(R.string.phonePermissionError);

			builder.setView(mView)

					.setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_SETTINGS));
						}
					});

			// The dialog is shown 100 ms later rather than straight away.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					builder.create().show();
				}
			}, 100);
		}
	}

	/**
	 * Releases GCMRegistrar and stops GPS if a tracker exists. Any exception is logged so that
	 * super.onDestroy() still runs.
	 */
	@Override
	protected void onDestroy() {
		try {
			Log.d("Destroy", "Destroy");

			final Context context = this;
			GCMRegistrar.onDestroy(context);

			if(gps != null) {
				gps.stopUsingGPS();
				gps = null;
			}

		} catch (Exception e) {
			Log.e("UnRegister Receiver Error", "> " + e.getMessage());
		}

		super.onDestroy();
	}

	/**
	 * Back only closes an open drawer. With the drawer closed the press does nothing, because
	 * super is not called; leaving the screen goes through the on-screen back buttons instead.
	 */
	@Override
	public void onBackPressed() {
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_location_layout);

		if (drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawer(GravityCompat.START);
		}
	}

	/**
	 * Returning true without inflating anything gives an options menu with no items.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@SuppressWarnings("StatementWithEmptyBody")
	@Override
	public boolean onNavigationItemSelected(@NonNull MenuItem item) {
		// Handle navigation view item clicks here.
		int id = item.getItemId();

		// Every branch falls through to closing the drawer, and the method always returns true, so
		// the tapped item is treated as handled.
		if (id == R.id.itmLegend) {
			openLegendDialog();
		} else if (id == R.id.itmExit) {

			// CLEAR_TOP plus the appExit extra goes back to an existing listing screen. That
			// screen acts on the extra.
			Intent intent = new Intent(this, FreightBillListing.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("appExit", true);
			startActivity(intent);

		} else if (id == R.id.itmRefresh) {
			// Sets a preference flag so the listing reloads, then brings it to the front without
			// clearing the stack.
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putBoolean("shouldRefreshFbList", true);
			editor.apply();

			Intent intent = new Intent(this, FreightBillListing.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
		} else if(id == R.id.itmSettings) {
			// The isSettings flag tells the registration screen it was opened from settings.
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putBoolean("isSettings", true);
			editor.apply();

			Intent intent = new Intent(this, PhoneNumberRegistration.class);
			startActivity(intent);
		} else if(id == R.id.itmResume || id == R.id.itmSuspend) {
			ifLoggedIn();
		}

		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_location_layout);
		drawer.closeDrawer(GravityCompat.START);
		return true;
	}

	/**
	 * Binds every fixed view, points the clickable ones at the shared onClick listener, and copies
	 * the freight bill keys from preferences into fields.
	 */
	private void initObjects(){
		pinchZoomLayout           = (PinchZoomLayout) findViewById(R.id.pinchZoomLayout);
		linearLayoutCRCDetails  = (LinearLayout) findViewById(R.id.linearLayoutCRCDetails);
		relativeLayoutCRCBackButton 	= (RelativeLayout) findViewById(R.id.relativeLayoutCRCBackButton);
		layoutBackButton 		= (RelativeLayout) findViewById(R.id.layoutBackButton);
		bottomBackButton 		= (Button) findViewById(R.id.bottomBackButton);
		buttonDeclineRate 		= (Button) findViewById(R.id.buttonDeclineRate);
		buttonAcceptRate 		= (Button) findViewById(R.id.buttonAcceptRate);
		longBackButton 			= (Button) findViewById(R.id.back_button_bottom);
		crcButtons 				= (LinearLayout) findViewById(R.id.crcButtons);
		textViewBackButton 		= (TextView) findViewById(R.id.textViewBackButton);
		linearLayoutPreviousVersions 		= (LinearLayout) findViewById(R.id.linearLayoutPreviousVersions);
		linearLayoutPreviousVersion 		= (LinearLayout) findViewById(R.id.linearLayoutPreviousVersion);
		linearLayoutSCACCode 		= (LinearLayout) findViewById(R.id.linearLayoutSCACCode);
		linearLayoutAgent 			= (LinearLayout) findViewById(R.id.linearLayoutAgent);
		linearLayoutContact 		= (LinearLayout) findViewById(R.id.linearLayoutContact);
		linearLayoutPhone 			= (LinearLayout) findViewById(R.id.linearLayoutPhone);
		linearLayoutFax 			= (LinearLayout) findViewById(R.id.linearLayoutFax);
		linearLayoutTotalCarrierPay = (LinearLayout) findViewById(R.id.linearLayoutTotalCarrierPay);
		linearLayoutEffectiveDate 	= (LinearLayout) findViewById(R.id.linearLayoutEffectiveDate);
		linearLayoutFreightBill 	= (LinearLayout) findViewById(R.id.linearLayoutFreightBill);
		linearLayoutELNumber 		= (LinearLayout) findViewById(R.id.linearLayoutELNumber);
		linearLayoutEquipmentType 	= (LinearLayout) findViewById(R.id.linearLayoutEquipmentType);
		linearLayoutEquipmentNumber = (LinearLayout) findViewById(R.id.linearLayoutEquipmentNumber);
		linearLayoutHighRisk 		= (LinearLayout) findViewById(R.id.linearLayoutHighRisk);
		linearLayoutTarp 			= (LinearLayout) findViewById(R.id.linearLayoutTarp);
		textViewSCACCodeValue 	 		= (TextView) findViewById(R.id.textViewSCACCodeValue);
		textViewTotalCarrierPay 	 	= (TextView) findViewById(R.id.textViewTotalCarrierPay);
		textViewTotalCarrierPayValue 	= (TextView) findViewById(R.id.textViewTotalCarrierPayValue);
		textViewEffectiveDateValue 		= (TextView) findViewById(R.id.textViewEffectiveDateValue);
		textViewfreightBillValue 		= (TextView) findViewById(R.id.textViewFreightBillValue);
		textViewEquipmentTypeValue 		= (TextView) findViewById(R.id.textViewEquipmentTypeValue);
		textViewEquipmentNumberValue 	= (TextView) findViewById(R.id.textViewEquipmentNumberValue);
		textViewAgentValue 				= (TextView) findViewById(R.id.textViewAgentValue);
		textViewFaxValue 				= (TextView) findViewById(R.id.textViewFaxValue);
		textViewPhoneValue 				= (TextView) findViewById(R.id.textViewPhoneValue);
		textViewContactValue 			= (TextView) findViewById(R.id.textViewContactValue);
		textViewELNumberValue 			= (TextView) findViewById(R.id.textViewELNumberValue);
		textViewAdditionalCommentsValue = (TextView) findViewById(R.id.textViewAdditionalCommentsValue);
		linearLayoutComments			= (LinearLayout) findViewById(R.id.linearLayoutComments);
		linearLayoutReferences			= (LinearLayout) findViewById(R.id.linearLayoutReferences);
		textViewHighRiskValue 			= (TextView) findViewById(R.id.textViewHighRiskValue);
		textViewTarpValue 				= (TextView) findViewById(R.id.textViewTarpValue);
		linearLayoutCaveats 			= (LinearLayout) findViewById(R.id.linearLayoutCaveats);
		textViewCaveatsValue 			= (TextView) findViewById(R.id.textViewCaveatsValue);
		textViewUpdatedTimestampValue 	= (TextView) findViewById(R.id.textViewUpdatedTimestampValue);
		textViewStatusValue 			= (TextView) findViewById(R.id.textViewStatusValue);
		linearLayoutStatus 				= (LinearLayout) findViewById(R.id.linearLayoutStatus);

		// A single listener handles all of these views and tells them apart by view id.
		layoutBackButton.setOnClickListener(onClick);
		bottomBackButton.setOnClickListener(onClick);
		buttonDeclineRate.setOnClickListener(onClick);
		longBackButton.setOnClickListener(onClick);
		buttonAcceptRate.setOnClickListener(onClick);
		linearLayoutPreviousVersions.setOnClickListener(onClick);
		relativeLayoutCRCBackButton.setOnClickListener(onClick);
		textViewTotalCarrierPay.setOnClickListener(onClick);

		// The keys default to "", so with no stored bill the API is called with empty values.
		freightBillNumber = mPreferences.getString("FreightBillNumber", "");
		freightBillPrefix = mPreferences.getString("FreightBillPrefix", "");
		crcBackTo  = mPreferences.getString("CRCBackTo", "");
		// "LocationScreen" hides the extra CRC back button. "PreviousVersionsScreen" shows it. Any
		// other value leaves both label and visibility as the layout has them.
		if(crcBackTo.equals("LocationScreen")) {
			textViewBackButton.setText(getString(R.string.labelLocations));
			relativeLayoutCRCBackButton.setVisibility(View.GONE);
		} else if(crcBackTo.equals("PreviousVersionsScreen")) {
			textViewBackButton.setText(getString(R.string.btnTitleLabelPreviousVersions));
			relativeLayoutCRCBackButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Loads one version of the record by freight bill number and version (no prefix) and shows it
	 * or an error dialog. The progress dialog is closed one second later if it is still up.
	 */
	private void callCarrierRateConfirmationByVersion(String version) {
		// This only shows a dialog when offline. The request below is still made either way, and
		// any failure is caught and logged.
		checkNetworkConnectivity("RELOAD_CRC_BY_VERSION");

		try {

			JSONObject response = apiHandler.getCarrierRateConfirmationByVersion(
					mPreferences.getString("PhoneNumber", ""),
					mPreferences.getString("DeviceID", ""),
					freightBillNumber,
					version);

			// A "Message" key marks an API error reply. Its "messageType" becomes the dialog
			// title; Retry reloads this version and Cancel finishes the screen.
			if (!response.has("Message")) {
				displayCRC(response);
			} else {
				openCRCErrorModal(response.getString("messageType"), response.getString("Message"), "RELOAD_CRC_BY_VERSION", "FINISH");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// openCRCErrorModal may already have dismissed and nulled mProgressDialog, which is why
		// the null check is needed.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(mProgressDialog != null)
					if (mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
			}
		}, 1000);
	}

	/**
	 * Same flow as the version load, but it fetches the current record by prefix and number and
	 * retries with "RELOAD_CRC".
	 */
	private void callCarrierRateConfirmation(){
		checkNetworkConnectivity("RELOAD_CRC");

		try {

			JSONObject response = apiHandler.getCarrierRateConfirmation(
					mPreferences.getString("PhoneNumber", ""),
					mPreferences.getString("DeviceID", ""),
					freightBillPrefix,
					freightBillNumber);

			if (!response.has("Message")) {
				displayCRC(response);
			} else {
				openCRCErrorModal(response.getString("messageType"), response.getString("Message"), "RELOAD_CRC", "FINISH");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(mProgressDialog != null)
					if (mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
			}
		}, 1000);
	}

	/**
	 * Fills the screen from the reply's "crc" object, which is a JSON string nested in the reply.
	 * Each section reads its own keys, and missing or empty values hide their row. The method ends
	 * by registering layout listeners that finish the height total. A JSON or date parse failure
	 * shows a generic error dialog whose Retry repeats the same kind of load.
	 */
	private void displayCRC(JSONObject response){
		try {
			// Reset because a retry can run this method again on the same activity.
			totalHeight = 0;
			JSONObject crc = new JSONObject(response.getString("crc"));
			JSONArray commodities = new JSONArray(crc.getString("commodities"));
			JSONArray stopsList = new JSONArray(crc.getString("allStopsList"));
			// Prefix and number joined by a space, e.g. "ABC" and "123" give "ABC 123". A missing
			// prefix gives " 123", and a missing number gives "ABC".
			String fb = checkNullableObject(crc, "freightBillPrefix") +
					checkNullableObject(crc, "freightBillNumber", " ", "");
			// Builds "scac - prefix" with the agent name on its own line. Each missing part and
			// its separator are simply dropped.
			String agent = checkNullableObject(crc, "scacCode") +
					checkNullableObject(crc, "freightBillPrefix", " - ", "") +
					checkNullableObject(crc, "agentName", "\n", "");

			// Stores the raw crc string and the re-serialized object so the accept and
			// previous-versions screens can read them.
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putString("listOfPreviousVersionsCRC", response.getString("crc"));
			editor.putString("currentCRCVersion", crc.toString());
			editor.apply();
				// When there are earlier versions and the user came from the location screen, a
				// link to the version list is shown. In every other case the update timestamp row
				// is shown instead.
				if (response.has("hasPreviousCrcVersion") && response.getBoolean("hasPreviousCrcVersion")) {
					if (crcBackTo.equals("LocationScreen")) {
						linearLayoutPreviousVersions.setVisibility(View.VISIBLE);
						linearLayoutPreviousVersion.setVisibility(View.GONE);
					} else {
						linearLayoutPreviousVersion.setVisibility(View.VISIBLE);
						linearLayoutPreviousVersions.setVisibility(View.GONE);

						// updateDate arrives as yyyy-MM-dd'T'HH:mm and is shown as MM/dd/yyyy
						// HH:mm. A value that doesn't parse throws ParseException, which is
						// handled at the end.
						SimpleDateFormat sdfTimestamp   = new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.getDefault());
						SimpleDateFormat sdfUpdateDate  = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.getDefault());
						String updateDate = sdfTimestamp.format(sdfUpdateDate.parse(crc.getString("updateDate")));

						textViewUpdatedTimestampValue.setText(updateDate);
						// The visible timestamp row adds a fixed 122 to the height total; the link
						// row adds nothing.
						totalHeight += 122;
					}
				} else {
					linearLayoutPreviousVersion.setVisibility(View.VISIBLE);
					linearLayoutPreviousVersions.setVisibility(View.GONE);

					SimpleDateFormat sdfTimestamp   = new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.getDefault());
					SimpleDateFormat sdfUpdateDate  = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.getDefault());
					String updateDate = sdfTimestamp.format(sdfUpdateDate.parse(crc.getString("updateDate")));

					textViewUpdatedTimestampValue.setText(updateDate);
					totalHeight += 122;
			}

			// Status codes S, C, R and X map to pending, accepted, rejected and cancelled text,
			// each with its own color. A missing or other code hides the status row.
			if(crc.has("status") && crc.getString("status").equals("S")){
				textViewStatusValue.setText(R.string.pending_acceptance);
				textViewStatusValue.setTextColor(getResources().getColor(R.color.info));
			}else if(crc.has("status") && crc.getString("status").equals("C")){
				textViewStatusValue.setText(R.string.accepted);
				textViewStatusValue.setTextColor(getResources().getColor(R.color.success));
			}else if(crc.has("status") && crc.getString("status").equals("R")){
				textViewStatusValue.setText(R.string.rejected);
				textViewStatusValue.setTextColor(getResources().getColor(R.color.error));
			}else if(crc.has("status") && crc.getString("status").equals("X")){
				textViewStatusValue.setText(R.string.cancelled);
				textViewStatusValue.setTextColor(getResources().getColor(R.color.black));
			}else{
				linearLayoutStatus.setVisibility(View.GONE);
		}

		// Only status "S" shows the accept/decline buttons. Every other status shows the back
		// button, and either row adds the same fixed 122.
		if(crc.has("status") && crc.getString("status").equals("S")){
				crcButtons.setVisibility(View.VISIBLE);
				totalHeight += 122;
			}else{
				relativeLayoutCRCBackButton.setVisibility(View.VISIBLE);
				totalHeight += 122;
			}

			// Each helper writes the value into its text view or hides the surrounding row when
			// the key is missing or empty.
			hideFieldIfNull(crc, "scacCode", textViewSCACCodeValue, linearLayoutSCACCode, true);
			hideCurrencyFieldIfNull(crc, "totalCarrierPay", textViewTotalCarrierPayValue, linearLayoutTotalCarrierPay, true);
			hideFieldIfNull(crc, "effectiveDate", textViewEffectiveDateValue, linearLayoutEffectiveDate, true);
			hideFieldIfNull(fb, textViewfreightBillValue, linearLayoutFreightBill, true);
			hideFieldIfNull(crc, "executionLoadNumber", textViewELNumberValue, linearLayoutELNumber, true);
			hideFieldIfNull(crc, "equipmentType", textViewEquipmentTypeValue, linearLayoutEquipmentType, true);

			// trailerNumber takes priority over containerNumber when both are present; with
			// neither, the row is hidden.
			if(crc.has("trailerNumber")){
				hideFieldIfNull(crc, "trailerNumber", textViewEquipmentNumberValue, linearLayoutEquipmentNumber, true);
			}else if(crc.has("containerNumber")) {
				hideFieldIfNull(crc, "containerNumber", textViewEquipmentNumberValue, linearLayoutEquipmentNumber, true);
			}else{
				linearLayoutEquipmentNumber.setVisibility(View.GONE);
			}

			hideFieldIfNull(agent, textViewAgentValue, linearLayoutAgent, true);
			hideFieldIfNull(crc, "agentContactName", textViewContactValue, linearLayoutContact, true);
			hidePhoneFieldIfNull(crc, "agentPhone", textViewPhoneValue, linearLayoutPhone, true);
			hidePhoneFieldIfNull(crc, "agentFax", textViewFaxValue, linearLayoutFax, true);
			hideFieldIfNull(crc, "highRisk", textViewHighRiskValue, linearLayoutHighRisk, true);
			hideFieldIfNull(crc, "needsTarp", textViewTarpValue, linearLayoutTarp, true);
			hideFieldIfNull(crc, "additionalComments", textViewAdditionalCommentsValue, linearLayoutComments, true);

			// Kept for the decline request. A record without "version" throws here and goes to the
			// error dialog.
			crcVersion = crc.getString("version");
			// showLine is false only for the last entry, so with 3 commodities separators follow
			// the first two.
			for (int i = 0; i < commodities.length(); i++) {
				boolean showLine = i + 1 < commodities.length();

				JSONObject crcCommodities = new JSONObject(commodities.get(i).toString());
				displayCommodities(crcCommodities, showLine);
			}

			// Each stop inflates its own view and appends it to the stops section in array order.
			for(int i=0; i<stopsList.length();i++){
				JSONObject stops = new JSONObject(stopsList.get(i).toString());
				carrierStops(stops);
			}

			// The references section is hidden when the key is absent. Entries with neither
			// description nor value are skipped inside displayReferences.
			if(crc.has("references")) {
				JSONArray references = new JSONArray(crc.getString("references"));
				for (int i = 0; i < references.length(); i++) {
					boolean showLine = i + 1 < references.length();

					JSONObject crcReferences = new JSONObject(references.get(i).toString());
					displayReferences(crcReferences, showLine);
				}
			}else{
				linearLayoutReferences.setVisibility(View.GONE);
		}

		// Caveats are nested twice, as a "caveats" array inside a "caveats" object. A non-empty
		// array is shown one item per line; otherwise the section is hidden.
		if(crc.has("caveats")){
				JSONObject caveats = new JSONObject(crc.getString("caveats"));
				JSONArray caveatsList = new JSONArray(caveats.getString("caveats"));
				if(caveatsList.length() > 0) {
					String items = implodeArray(caveatsList);
					textViewCaveatsValue.setText(items);
				}else{
					linearLayoutCaveats.setVisibility(View.GONE);
				}
			} else{
				linearLayoutCaveats.setVisibility(View.GONE);
			}

			// Adds the current heights of every detail child except the last. These heights come
			// from the most recent layout pass, so rows added or hidden above are not reflected
			// yet.
			for(int j=0; j<linearLayoutCRCDetails.getChildCount() - 1; j++) {
				View v = linearLayoutCRCDetails.getChildAt(j);
				totalHeight += v.getHeight();
			}

			// Each of these listeners runs once after the next layout, unregisters itself, and
			// adds its section's measured height to totalHeight.
			final LinearLayout linearLayoutCaveatsSection = (LinearLayout) findViewById(R.id.linearLayoutCaveats);
			linearLayoutCaveatsSection.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					linearLayoutCaveatsSection.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					int height = linearLayoutCaveatsSection.getMeasuredHeight();
					totalHeight += height;
				}
			});

			final LinearLayout linearLayoutReferencesSection = (LinearLayout) findViewById(R.id.linearLayoutReferences);
			linearLayoutReferencesSection.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					linearLayoutReferencesSection.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					int height = linearLayoutReferencesSection.getMeasuredHeight();
					totalHeight += height;
				}
			});

			final LinearLayout linearLayoutCommentsSection = linearLayoutComments;
			linearLayoutCommentsSection.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					linearLayoutCommentsSection.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					int height = linearLayoutCommentsSection.getMeasuredHeight();
					totalHeight += height;
				}
			});

			final LinearLayout linearLayoutCommoditiesSection = (LinearLayout) findViewById(R.id.linearLayoutCommoditiesSection);
			linearLayoutCommoditiesSection.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					linearLayoutCommoditiesSection.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					int height = linearLayoutCommoditiesSection.getMeasuredHeight();
					totalHeight += height;
				}
			});

			// This listener is registered last and also pushes the total to pinchZoomLayout. The
			// value sent is whatever the earlier listeners have added by the time it runs.
			final LinearLayout linearLayoutCarrierStops = (LinearLayout) findViewById(R.id.linearLayoutCarrierStops);
			linearLayoutCarrierStops.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					linearLayoutCarrierStops.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					int height = linearLayoutCarrierStops.getMeasuredHeight();
					// The stops section adds a fixed 50 on top of its measured height.
					totalHeight += height + 50;
					Log.e("linearLayoutCRCDetails-stops", String.valueOf(height));
					Log.e("totalHeight", String.valueOf(totalHeight));
					pinchZoomLayout.setPinchZoomHeight(totalHeight);
				}
			});


		} catch (JSONException e) {
			// The retry event matches the load that produced this reply: a version load if
			// selectedVersion is set, otherwise the current record.
			openCRCErrorModal("Error", "An error occurred while processing your request.", selectedVersion.equals("") ? "RELOAD_CRC" : "RELOAD_CRC_BY_VERSION", "FINISH");
			e.printStackTrace();
		} catch (ParseException e) {
			openCRCErrorModal("Error", "An error occurred while processing your request.", selectedVersion.equals("") ? "RELOAD_CRC" : "RELOAD_CRC_BY_VERSION", "FINISH");
			e.printStackTrace();
		}
	}

	/**
	 * Joins array items with a newline after each one, so ["a","b"] gives "a\nb\n". A read failure
	 * is logged and the text built so far is returned.
	 */
	private String implodeArray(final JSONArray jsonArray)
	{

		String result = "";
		try {
			for (int i = 0; i < jsonArray.length(); i++) {
				String item = jsonArray.get(i).toString();
				result += item + "\n";
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Sends a reject ("R") for the loaded freight bill and version. On success it closes the
	 * progress dialog and the screen after one second; on an API message it shows an error dialog.
	 */
	private void callDeclineCarrierRateConfirmation(){
		checkNetworkConnectivity("DECLINE_CRC");

		try {

			JSONObject response = apiHandler.submitCarrierRateConfirmationAcceptDeclined(
					mPreferences.getString("PhoneNumber", ""),
					mPreferences.getString("DeviceID", ""),
					freightBillNumber,
					"R",
					crcVersion,
					"");

			// Cancel uses the event "", which gotoEvent ignores, so the user stays on the record;
			// Retry sends the decline again.
			if (response.has("Message")) {
				openCRCErrorModal(response.getString("messageType"), response.getString("Message"), "DECLINE_CRC", "");
			} else {
				// Only the success path dismisses the progress dialog here; on the error path
				// openCRCErrorModal has already dismissed it.
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if(mProgressDialog != null)
							if (mProgressDialog.isShowing()) {
								mProgressDialog.dismiss();
								mProgressDialog = null;
							}
						finish();
					}
				}, 1000);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * When offline, closes any progress dialog and offers Retry, which replays retryButtonEvent
	 * through gotoEvent, or Cancel, which finishes the screen. When online it does nothing.
	 */
	private void checkNetworkConnectivity(final String retryButtonEvent){
		if (!apiHandler.isNetworkConnected(this)) {
			// Nulling the field tells later delayed dismiss runnables there is nothing left to
			// close.
			if(mProgressDialog != null)
				if (mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}

			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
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

	/**
	 * Asks the user to confirm the rejection, with a message naming the freight bill prefix and
	 * number. Only the Reject button goes on to the decline request.
	 */
	private void openRejectRateModal() {
		if(mProgressDialog != null)
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		initDialog();

		String messageText = getString(R.string.crcFailedModalBody)+" "+
				freightBillPrefix+" "+freightBillNumber;
		dialogTitle.setText(R.string.crcFailedModalHeader);
		dialogMessage.setText(messageText);

		builder.setView(mView)

				.setPositiveButton(R.string.btnReject, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// A new progress dialog is shown, and the decline is posted 500 ms later
						// so the dialog can appear first.
						mProgressDialog = ProgressDialog.show(CarrierRateConfirmationActivity.this, "", "Loading...", true);
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								callDeclineCarrierRateConfirmation();
							}
						}, 500);
					}
				})

				.setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {

					}
				});

		builder.create().show();
	}

	/**
	 * Shared error dialog. The two event strings decide what Retry and Cancel do through
	 * gotoEvent, so callers choose between reload, decline, finish or "" for no action.
	 */
	private void openCRCErrorModal(String title, String message, final String retryButtonEvent, final String cancelButtonEvent) {
		if(mProgressDialog != null)
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		initDialog();

		dialogTitle.setText(title);
		dialogMessage.setText(message);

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
						gotoEvent(cancelButtonEvent);
					}
				});

		builder.create().show();
	}

	/**
	 * Turns a dialog event string into an action. Each reload or decline shows a progress dialog
	 * and runs 500 ms later on the main thread.
	 */
	private void gotoEvent(String buttonEvent) {
		// "" means the button only closes its dialog, and no progress dialog is shown.
		if (buttonEvent.equals("")) {
			return;
		}

		// Shown before the branch, so the FINISH path also shows it briefly before finish().
		mProgressDialog = ProgressDialog.show(CarrierRateConfirmationActivity.this, "", "Loading...", true);
		if (buttonEvent.equals("RELOAD_CRC")) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					callCarrierRateConfirmation();
				}
			}, 500);
		} else  if (buttonEvent.equals("DECLINE_CRC")) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					callDeclineCarrierRateConfirmation();
				}
			}, 500);
		} else  if (buttonEvent.equals("RELOAD_CRC_BY_VERSION")) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					callCarrierRateConfirmationByVersion(selectedVersion);
				}
			}, 500);
		} else if (buttonEvent.equals("FINISH")) {
			finish();
		}
	}

	/**
	 * Click handler shared by every clickable view set up in initObjects, told apart by view id.
	 */
	private View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.layoutBackButton:
				case R.id.bottomBackButton:
				case R.id.back_button_bottom:
				// Tapping the total carrier pay label also closes the screen, the same as the back
				// controls.
				case R.id.textViewTotalCarrierPay:
				case R.id.relativeLayoutCRCBackButton:
					finish();
					break;
				// The accept screen takes over and this one finishes; the record it needs was
				// stored in preferences by displayCRC.
				case R.id.buttonAcceptRate:
					startActivity(new Intent(CarrierRateConfirmationActivity.this, AcceptRateActivity.class));
					finish();
					break;
				case R.id.buttonDeclineRate:
					openRejectRateModal();
					break;
				// Finishes after opening the version list, so this screen is not left underneath
				// it.
				case R.id.linearLayoutPreviousVersions:
					startActivity(new Intent(CarrierRateConfirmationActivity.this, PreviousVersionsActivity.class));
					finish();
					break;
			}
		}
	};

	/**
	 * On KitKat and later, adds or clears the translucent status bar flag. Earlier versions ignore
	 * the call.
	 */
	protected void setStatusBarTranslucent(boolean makeTranslucent) {
		if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.KITKAT) {
			if (makeTranslucent) {
				this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			} else {
				this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			}
		}
	}

	/**
	 * Only a stored isLoggedIn of "false" (any case) starts a login. Any other value, including a
	 * missing one, opens the Logout screen.
	 */
	public void ifLoggedIn(){
		if(mPreferences.getString("isLoggedIn", "").equalsIgnoreCase("false")) {
			if (apiHandler.isNetworkConnected(this)) {

				mProgressDialog = ProgressDialog.show(CarrierRateConfirmationActivity.this, "", "Authenticating...", true);
				// The thread only posts to mHandler, so the login itself runs on the main thread
				// one second later, which is also why it can show dialogs and start services
				// directly.
				Thread Thread_Login = new Thread(new Runnable(){
					@Override
					public void run()  {
						mHandler.postDelayed(new Runnable()
						{
							public void run() {
								JSONObject response;
								try {
									// An API reply containing "Message" is shown as a dialog; any
									// other reply counts as a successful login.
									response = apiHandler.Login(
											mPreferences.getString("PhoneNumber", ""),
											mPreferences.getString("DeviceID", ""));

									if (response.has("Message")) {
										AlertDialog.Builder builder = new AlertDialog.Builder(CarrierRateConfirmationActivity.this);
										initDialog();

										dialogTitle.setText(response.getString("messageType"));
										dialogMessage.setText(response.getString("Message"));

										builder.setView(mView)

												.setPositiveButton("OK", new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialogInterface, int i) {
													}
												});

										builder.create().show();
									} else {

										// commit() writes synchronously, so the login flags are on
										// disk before the services are switched.
										SharedPreferences.Editor editor = mPreferences.edit();
										editor.putString("isLoggedIn", "true");
										editor.putString("GlobalAcceptStatus", "true");
										editor.commit();

										// After login, BGService is started and CDService is
										// stopped.
										startService(new Intent(CarrierRateConfirmationActivity.this, BGService.class));
										stopService(new Intent(CarrierRateConfirmationActivity.this , CDService.class));
									}

								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								} catch (JSONException e) {
									e.printStackTrace();
								}

								// Runs whether login succeeded or failed, because both exception
								// types are caught above.
								mProgressDialog.dismiss();
							}
						}, 1000);
					}
				});
				Thread_Login.start();
			} else {
				// When offline, Retry runs the whole check again, including re-reading isLoggedIn.
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				initDialog();

				dialogTitle.setText(R.string.internetConnectionErrorHeader);
				dialogMessage.setText(R.string.internetConnectionErrorBody);

				builder.setView(mView)

						.setPositiveButton(R.string.btnRetry, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								ifLoggedIn();
							}
						})

						.setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {

							}
						});

				builder.create().show();
			}
		}else{
			startActivity(new Intent(CarrierRateConfirmationActivity.this, Logout.class));
		}
	}

	/**
	 * Shows the legend layout in an OK-only dialog. It replaces mView but leaves dialogTitle and
	 * dialogMessage pointing at views from the last initDialog call.
	 */
	public void openLegendDialog(){
		inflater = getLayoutInflater();
		mView = inflater.inflate(R.layout.legend_dialog_layout, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setView(mView)

				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {

					}
				});

		builder.create().show();
	}

	/**
	 * Inflates one reference row with its description and value and appends it to the references
	 * section. The row is dropped when both are missing or empty.
	 */
	private void displayReferences(JSONObject sections, boolean showLine){
		carrierReferencesInflater = getLayoutInflater();
		carrierRefencesView = carrierReferencesInflater.inflate(R.layout.carrier_references_layout, null);

		TextView textViewDescription = (TextView) carrierRefencesView.findViewById(R.id.textViewDescription);
		TextView textViewValue = (TextView) carrierRefencesView.findViewById(R.id.textViewValue);
		LinearLayout linearLayoutLine = (LinearLayout) carrierRefencesView.findViewById(R.id.linearLayoutLine);

		boolean hasValues = false;

		try {
			if(sections.has("description") && !sections.getString("description").equals("")) {
				String description = sections.getString("description");
				textViewDescription.setText(description);
				hasValues = true;
		}

		if(sections.has("value") && !sections.getString("value").equals("")) {
			String value = sections.getString("value");
			textViewValue.setText(value);
			hasValues = true;
	}
		}catch (Exception e) {
			e.printStackTrace();
		}

		// Returning here means the inflated view is never attached.
		if(!hasValues){
			return;
		}

		// showLine comes from the entry's position in the full list, not from how many rows were
		// actually added.
		if(showLine){
			linearLayoutLine.setVisibility(View.VISIBLE);
		}else{
			linearLayoutLine.setVisibility(View.GONE);
		}

		// Appends in call order, so rows keep the order of the references array.
		LinearLayout linearLayoutReferences = (LinearLayout) findViewById(R.id.linearLayoutReferences);
		linearLayoutReferences.addView(carrierRefencesView);
	}

	/**
	 * Inflates one commodity block, hides each empty sub-row, and appends the block to the
	 * commodities section, making that section visible.
	 */
	private void displayCommodities(JSONObject sections, boolean showLine){
		commoditiesInflater = getLayoutInflater();
		commoditiesView = commoditiesInflater.inflate(R.layout.commodities_layout, null);

		TextView textViewCommodityValue = (TextView) commoditiesView.findViewById(R.id.textViewCommodityValue);
		TextView textViewDimensionValue = (TextView) commoditiesView.findViewById(R.id.textViewDimensionValue);
		TextView textViewWeightValue = (TextView) commoditiesView.findViewById(R.id.textViewWeightValue);
		TextView textViewPiecesValue = (TextView) commoditiesView.findViewById(R.id.textViewPiecesValue);
		TextView textViewHazmatValue = (TextView) commoditiesView.findViewById(R.id.textViewHazmatValue);
		TextView textViewItemCodeValue = (TextView) commoditiesView.findViewById(R.id.textViewItemCodeValue);
		TextView textViewClassValue = (TextView) commoditiesView.findViewById(R.id.textViewClassValue);
		TextView textViewNMFCValue = (TextView) commoditiesView.findViewById(R.id.textViewNMFCValue);
		LinearLayout linearLayoutLine = (LinearLayout) commoditiesView.findViewById(R.id.linearLayoutLine);

		LinearLayout linearLayoutCommodity = (LinearLayout) commoditiesView.findViewById(R.id.linearLayoutCommodity);
		LinearLayout linearLayoutDimension = (LinearLayout) commoditiesView.findViewById(R.id.linearLayoutDimension);
		LinearLayout linearLayoutWeight = (LinearLayout) commoditiesView.findViewById(R.id.linearLayoutWeight);
		LinearLayout linearLayoutPieces = (LinearLayout) commoditiesView.findViewById(R.id.linearLayoutPieces);
		LinearLayout linearLayoutHazmat = (LinearLayout) commoditiesView.findViewById(R.id.linearLayoutHazmat);
		LinearLayout linearLayoutItemCode = (LinearLayout) commoditiesView.findViewById(R.id.linearLayoutItemCode);
		LinearLayout linearLayoutClass = (LinearLayout) commoditiesView.findViewById(R.id.linearLayoutClass);
		LinearLayout linearLayoutNMFC = (LinearLayout) commoditiesView.findViewById(R.id.linearLayoutNMFC);

		// Each helper catches its own errors, so one bad field only hides its own row and the rest
		// still fill.
		try{
			hideFieldIfNull(sections, "description", textViewCommodityValue, linearLayoutCommodity, true);
			hideFieldIfNull(sections, "code", textViewItemCodeValue, linearLayoutItemCode, true);
			hideFieldIfNull(sections, "hazmat", textViewHazmatValue, linearLayoutHazmat, true);
			hideFieldIfNull(sections, "dimensionsStr", textViewDimensionValue, linearLayoutDimension, true);
			hideFieldIfNull(sections, "weight", textViewWeightValue, linearLayoutWeight, true);
			hideFieldIfNull(sections, "pieces", textViewPiecesValue, linearLayoutPieces, true);
			hideFieldIfNull(sections, "freightClass", textViewClassValue, linearLayoutClass, true);
			hideFieldIfNull(sections, "nmfCode", textViewNMFCValue, linearLayoutNMFC, true);
		}catch (Exception e) {
			e.printStackTrace();
		}

		// A separator is drawn below each block except the last one.
		if(showLine){
			linearLayoutLine.setVisibility(View.VISIBLE);
		}else{
			linearLayoutLine.setVisibility(View.GONE);
		}

		// The section is made visible only here, so it shows only when at least one commodity is
		// present.
		LinearLayout linearLayoutCommodities = (LinearLayout) findViewById(R.id.linearLayoutCommoditiesSection);
		linearLayoutCommodities.setVisibility(View.VISIBLE);
		linearLayoutCommodities.addView(commoditiesView);
	}

	/**
	 * Inflates one stop view, fills the heading, address, times, instructions and phone, and
	 * appends it to the stops section. Any unexpected error is logged and the view is still
	 * appended with whatever was filled.
	 */
	private void carrierStops(JSONObject sections) {
		carrierStopsInflater = getLayoutInflater();
		carrierStopsView = carrierStopsInflater.inflate(R.layout.carrier_stops_layout, null);

		TextView textViewCarrierLocation= (TextView)carrierStopsView.findViewById(R.id.textViewCarrierLocation);
		TextView textViewCarrierLocationValue = (TextView) carrierStopsView.findViewById(R.id.textViewCarrierLocationValue);
		TextView textViewCarrierContactValue = (TextView) carrierStopsView.findViewById(R.id.textViewCarrierLocationContactValue);
		TextView textViewCarrierLocationPhoneValue = (TextView) carrierStopsView.findViewById(R.id.textViewCarrierLocationPhoneValue);
		TextView textViewCarrierLocationPickupValue = (TextView) carrierStopsView.findViewById(R.id.textViewCarrierLocationPickupValue);
		TextView textViewCarrierLocationSpecificInstructionsValue = (TextView) carrierStopsView.findViewById(R.id.textViewCarrierLocationSpecificInstructionsValue);
		TextView textViewCarrierLocationDirectionValue = (TextView) carrierStopsView.findViewById(R.id.textViewCarrierLocationDirectionValue);
		TextView textViewCarrierLocationAdditionalDirectionValue = (TextView) carrierStopsView.findViewById(R.id.textViewCarrierLocationAdditionalDirectionValue);
		TextView textViewCarrierLocationPickupHoursValue = (TextView) carrierStopsView.findViewById(R.id.textViewCarrierLocationPickupHoursValue);
		LinearLayout linearLayoutCarrierLocationPickupHours = (LinearLayout) carrierStopsView.findViewById(R.id.linearLayoutCarrierLocationPickupHours);
		TextView textViewCarrierLocationPickupNumberValue = (TextView) carrierStopsView.findViewById(R.id.textViewCarrierLocationPickupNumberValue);
		LinearLayout linearLayoutCarrierLocationPickupNumber = (LinearLayout) carrierStopsView.findViewById(R.id.linearLayoutCarrierLocationPickupNumber);
		TextView textViewCarrierLocationDeliveryNumberValue = (TextView) carrierStopsView.findViewById(R.id.textViewCarrierLocationDeliveryNumberValue);
		LinearLayout linearLayoutCarrierLocationDeliveryNumber = (LinearLayout) carrierStopsView.findViewById(R.id.linearLayoutCarrierLocationDeliveryNumber);

		LinearLayout linearLayoutCarrierLocation = (LinearLayout) carrierStopsView.findViewById(R.id.linearLayoutCarrierLocation);
		LinearLayout linearLayoutCarrierLocationContact = (LinearLayout) carrierStopsView.findViewById(R.id.linearLayoutCarrierLocationContact);
		LinearLayout linearLayoutCarrierLocationPhone = (LinearLayout) carrierStopsView.findViewById(R.id.linearLayoutCarrierLocationPhone);
		LinearLayout linearLayoutCarrierLocationPickupDate = (LinearLayout) carrierStopsView.findViewById(R.id.linearLayoutCarrierLocationPickupDate);
		LinearLayout linearLayoutSpecificInstruction = (LinearLayout) carrierStopsView.findViewById(R.id.linearLayoutSpecificInstruction);
		LinearLayout linearLayoutLocationDirection = (LinearLayout) carrierStopsView.findViewById(R.id.linearLayoutLocationDirection);
		LinearLayout linearLayoutAdditionalDirection = (LinearLayout) carrierStopsView.findViewById(R.id.linearLayoutAdditionDirection);

		try {

			SimpleDateFormat sdfTimestamp   = new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.getDefault());
			SimpleDateFormat sdfUpdateDate  = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.getDefault());

			// The heading is the flow code description plus a colon; without one it is just ":".
			String arrow = checkNullableObject(sections, "flowCodeDescription") + ":";

			String address = checkNullableObject(sections, "address2", "\n", "") ;

			// Builds the address as name, then address1, address2 and city each on a new line,
			// then ", state" and " zip". Missing parts drop out together with their separator.
			String value = checkNullableObject(sections, "name") +
					checkNullableObject(sections, "address1", "\n", "") +
					address +
					checkNullableObject(sections, "city", "\n", "") +
					checkNullableObject(sections, "state", ", ", "") +
					checkNullableObject(sections, "zip", " ", "");

			String scheduleDate 	= "";
			String thruDate 		= "";
			String pickupDatetime 	= "";

			// A missing or unparseable schedule time leaves scheduleDate as "", which also removes
			// the " - " separator before the thru time below.
			try {
				scheduleDate = sdfTimestamp.format(sdfUpdateDate.parse(sections.getString("schedDateTime")));
			}catch (Exception e){
				scheduleDate = "";
			}

			// With both times present the result is "MM/dd/yyyy HH:mm - MM/dd/yyyy HH:mm"; with
			// only the thru time there is no leading dash.
			try {
				thruDate = (scheduleDate.equals("") ? "" : " - ") +
						sdfTimestamp.format(sdfUpdateDate.parse(sections.getString("thruDateTime")));
			}catch (Exception e){
				thruDate = "";
			}

			// If both times fail, this is "" and the pickup date row is hidden.
			pickupDatetime = scheduleDate + thruDate;

			textViewCarrierLocation.setText(arrow);
			hideFieldIfNull(value, textViewCarrierLocationValue, linearLayoutCarrierLocation, true);
			hideFieldIfNull(sections, "contactName", textViewCarrierContactValue, linearLayoutCarrierLocationContact, true);
			hideFieldIfNull(pickupDatetime, textViewCarrierLocationPickupValue, linearLayoutCarrierLocationPickupDate, true);
			hideFieldIfNull(sections, "stopLoadUnloadComments", textViewCarrierLocationSpecificInstructionsValue, linearLayoutSpecificInstruction, true);
			hideFieldIfNull(sections, "stopDrivingComments", textViewCarrierLocationDirectionValue, linearLayoutLocationDirection, true);
			hideFieldIfNull(sections, "additionalStopDirection", textViewCarrierLocationAdditionalDirectionValue, linearLayoutAdditionalDirection, true);
			hideFieldIfNull(sections, "faciltyHoursStr", textViewCarrierLocationPickupHoursValue, linearLayoutCarrierLocationPickupHours, true);
			hideFieldIfNull(sections, "pickupNumber", textViewCarrierLocationPickupNumberValue, linearLayoutCarrierLocationPickupNumber, true);
			hideFieldIfNull(sections, "deliveryNumber", textViewCarrierLocationDeliveryNumberValue, linearLayoutCarrierLocationDeliveryNumber, true);

			// Phone numbers go through the shared formatter before display.
			hidePhoneFieldIfNull(sections, "phone", textViewCarrierLocationPhoneValue, linearLayoutCarrierLocationPhone, true);
		}catch (Exception e) {
			e.printStackTrace();
		}

		// Appends in call order, so stops keep the order of allStopsList.
		LinearLayout linearLayoutCarrierStops = (LinearLayout) findViewById(R.id.linearLayoutCarrierStops);
		linearLayoutCarrierStops.addView(carrierStopsView);
	}

	/**
	 * Returns the key's string value, or "" when the key is absent, empty or fails to read, so
	 * callers can join parts without null checks.
	 */
	public String checkNullableObject(JSONObject json, String index){
		String value = "";

		try{
			if(json.has(index) && !json.getString(index).equals("")) {
				value = json.getString(index);
			}

		}catch (Exception e) {
			e.printStackTrace();
		}

		return value;
	}

	/**
	 * Same as the two-argument version, but wraps a non-empty value in prepend and append. An
	 * empty value adds neither, which is how separators drop out.
	 */
	public String checkNullableObject(JSONObject json, String index, String prepend, String append){
		String value = "";

		try{
			if(json.has(index) && !json.getString(index).equals("")) {
				value = prepend + json.getString(index) + append;
			}

		}catch (Exception e) {
			e.printStackTrace();
		}

		return value;
	}

	/**
	 * Shows a formatted phone number or hides the row. flag only affects the empty-string case.
	 */
	public void hidePhoneFieldIfNull(JSONObject json, String index, TextView textViewValue, LinearLayout linearLayout, boolean flag){
		String value = "";
		try{
			// A missing key throws here before the has() check is reached. value is then still "",
			// so the catch hides the row.
			value = json.getString(index);
			if(json.has(index) && !json.getString(index).equals("")) {
				value = json.getString(index);
				textViewValue.setText(apiHandler.formatPhoneNumberWithoutUndeline(value));
			}else{
				if(flag)
					linearLayout.setVisibility(View.GONE);
			}
		}catch (Exception e) {
			// A failure after value was read, such as in the formatter, is followed by a second
			// formatting attempt in the catch.
			e.printStackTrace();
			if(!value.equals("")){
				textViewValue.setText(apiHandler.formatPhoneNumberWithoutUndeline(value));
			}else{
				linearLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Shows a numeric value as dollars with two decimals, e.g. 1234.5 gives "$1234.50". A value
	 * that is not a number throws in getDouble and the row is hidden.
	 */
	public void hideCurrencyFieldIfNull(JSONObject json, String index, TextView textViewValue, LinearLayout linearLayout, boolean flag){
		try{
			if(json.has(index) && !json.getString(index).equals("")) {
				double value = json.getDouble(index);
				textViewValue.setText(String.format("$%.2f", value));
			}else{
				if(flag)
					linearLayout.setVisibility(View.GONE);
			}
		}catch (Exception e) {
			e.printStackTrace();
			linearLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Copies the key's string into the text view, or hides the row when it is missing or empty.
	 * Every caller here passes flag true.
	 */
	public void hideFieldIfNull(JSONObject json, String index, TextView textViewValue, LinearLayout linearLayout, boolean flag){
		try{
			if(json.has(index) && !json.getString(index).equals("")) {
				textViewValue.setText(json.getString(index));
			}else{
				if(flag)
					linearLayout.setVisibility(View.GONE);
			}
		}catch (Exception e) {
			e.printStackTrace();
			linearLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * String form for values assembled before the call. A null value throws on equals and the
	 * catch hides the row.
	 */
	public void hideFieldIfNull(String value, TextView textViewValue, LinearLayout linearLayout, boolean flag){
		try{
			if(!value.equals("")) {
				textViewValue.setText(value);
			}else{
				if(flag)
					linearLayout.setVisibility(View.GONE);
			}
		}catch (Exception e) {
			e.printStackTrace();
			linearLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Inflates a fresh copy of the shared dialog layout on every call. A single view cannot sit in
	 * two dialogs, so the copy is never reused.
	 */
	public void initDialog(){
		inflater = getLayoutInflater();
		mView = inflater.inflate(R.layout.dialog_layout, null);

		dialogTitle    		= (TextView) mView.findViewById(R.id.dialog_title);
		dialogMessage   	= (TextView) mView.findViewById(R.id.dialog_message);

		// Lets a long message scroll inside the dialog.
		dialogMessage.setMovementMethod(new ScrollingMovementMethod());

		dialogTitle.setTypeface(fontBold);
		dialogMessage.setTypeface(fontRegular);
	}

	/**
	 * Sets the toolbar as action bar with no title and a hamburger icon that opens and closes the
	 * navigation drawer by hand. Opening or closing the drawer refreshes the menu state and the
	 * account header.
	 */
	private void initDrawer() {
		Toolbar toolbar     = (Toolbar) findViewById(R.id.toolbar);
		final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_location_layout);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(false);
		ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(
				this,
				drawer,
				toolbar,
				R.string.navigation_drawer_open,
				R.string.navigation_drawer_close
		)
		{

			// Both open and close re-read preferences, so the menu reflects login or GPS changes
			// made elsewhere.
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				resetSeletedMenuItem();
				updateSuspendGPSButton();
				getLoginDetails();
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				resetSeletedMenuItem();
				updateSuspendGPSButton();
				getLoginDetails();
			}
		};
		// With the drawer indicator turned off, toolbar navigation taps come to this listener,
		// which toggles the drawer.
		mDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_location_layout);
				if (drawer.isDrawerOpen(GravityCompat.START)) {
					drawer.closeDrawer(GravityCompat.START);
				}  else {
					drawer.openDrawer(GravityCompat.START);
				}
			}
		});

		drawer.addDrawerListener(mDrawerToggle);
		// Turning the indicator off is what lets setHomeAsUpIndicator show the custom icon.
		mDrawerToggle.setDrawerIndicatorEnabled(false);
		mDrawerToggle.setHomeAsUpIndicator(R.drawable.icon_menu_hamburger);
		mDrawerToggle.syncState();
		NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);
	}

	/**
	 * Hides the first menu item and shows the second, so exactly one of a pair is visible.
	 */
	private void hideItem(int id1, int id2) {
		NavigationView navigationView = (NavigationView)findViewById(R.id.nav_view);
		Menu nav_Menu = navigationView.getMenu();
		nav_Menu.findItem(id1).setVisible(false);
		nav_Menu.findItem(id2).setVisible(true);
	}

	/**
	 * Unchecks every item so no menu entry stays highlighted after a tap.
	 */
	private void resetSeletedMenuItem() {
		NavigationView navigationView = (NavigationView)findViewById(R.id.nav_view);
		for (int i = 0, count = navigationView.getMenu().size(); i < count; i++) {
			navigationView.getMenu().getItem(i).setChecked(false);
		}
	}

	/**
	 * Fills the drawer header with the stored phone number and either the linked user id or the
	 * linked MC number with its signature. With neither stored, the info lines are cleared.
	 */
	private void getLoginDetails() {
		TextView textViewPhoneNumber = (TextView) findViewById(R.id.nav_phone_number);
		TextView textViewInfo = (TextView) findViewById(R.id.nav_linked_as);
		TextView textViewCRCValue = (TextView) findViewById(R.id.nav_crc_signature);

		textViewPhoneNumber.setTypeface(null, Typeface.BOLD);

		String userId = mPreferences.getString("LastEnteredUserID", "");
		String mcNumber = mPreferences.getString("LastEnteredMCNumber", "");
		String crcSignature = mPreferences.getString("LastEnteredCRCSignature", "");
		String phoneNumber = mPreferences.getString("LastEnteredPhoneNumber", "");
		// Dashes and spaces are removed first, so "+1 555-010-0000" becomes "+15550100000" and
		// then loses the "+1" below, leaving "5550100000".
		phoneNumber = phoneNumber.replace("-", "");
		phoneNumber = phoneNumber.replace(" ", "");
		// A leading "639", with or without "+", is replaced by "9" while keeping any "+".
		phoneNumber = phoneNumber.replaceFirst("^(\\+?)639", "$19");
		if (phoneNumber.startsWith("+1")) {
			phoneNumber = phoneNumber.substring(2);
		}
		textViewPhoneNumber.setText(apiHandler.formatPhoneNumberWithoutUndeline(phoneNumber));

		if(userId.length() > 0) {
			SpannableStringBuilder str = new SpannableStringBuilder("Linked as ").append(Html.fromHtml("<b>" + userId + "</b>"));
			// Scales characters 0–9, "Linked as" without the trailing space, to 70% so the bold
			// value stands out.
			str.setSpan(new RelativeSizeSpan(0.7f), 0, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			textViewInfo.setText(str);
			textViewCRCValue.setText("");
		} else if(mcNumber.length() > 0) {
			SpannableStringBuilder str = new SpannableStringBuilder("Linked MC: ").append(Html.fromHtml("<b>" + mcNumber + "</b>"));
			str.setSpan(new RelativeSizeSpan(0.7f), 0, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			textViewInfo.setText(str);

			// The span covers all 15 characters of "CRC Signature: ".
			SpannableStringBuilder str2 = new SpannableStringBuilder("CRC Signature: ").append(Html.fromHtml("<b>" + crcSignature + "</b>"));
			str2.setSpan(new RelativeSizeSpan(0.7f), 0, 15, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			textViewCRCValue.setText(str2);
		} else {
			textViewInfo.setText("");
			textViewCRCValue.setText("");
		}
	}

	/**
	 * Shows Suspend when logged in with GPS not suspended (a missing isSuspendGPS counts as
	 * "false"); otherwise shows Resume.
	 */
	public void updateSuspendGPSButton() {
		if((mPreferences.getString("isLoggedIn", "").equals("true")) &&
				(mPreferences.getString("isSuspendGPS", "false").equalsIgnoreCase("false"))) {
			hideItem(R.id.itmResume, R.id.itmSuspend);
		} else {
			hideItem(R.id.itmSuspend, R.id.itmResume);
		}
	}
}
