/*
 * Shows a carrier a rate confirmation for one freight bill and lets them submit it under a typed
 * signature name. On create it shows a progress dialog and, 100 ms later, reads the confirmation
 * JSON saved in shared preferences, asks the API for its caveats, and fills the pay, date, freight
 * bill, carrier and notice views. The checkbox unlocks the name field and submit button. Submit
 * sends the stored phone number, device id, freight bill number and version with the name, then
 * closes the screen. Errors use one shared dialog layout whose Retry re-runs the failed step by
 * event string through gotoEvent, and a navigation drawer adds items driven by preference flags.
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
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.evvelio.landstarhqapi.APIHandler;
import com.evvelio.landstarhqapi.GPSTracker;
import com.evvelio.services.PermissionService;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AcceptRateActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener{
	/**
	 * Name of the shared preferences file that holds the phone number, device id, login flags and
	 * saved confirmation JSON this screen reads.
	 */
	private String LANDSTARHQ_PREFERENCES = "LANDSTARHQ_PREFERENCES";
	private SharedPreferences mPreferences;
	private ProgressDialog mProgressDialog;
	/**
	 * Created during field initialisation on the UI thread, so it is bound to the main looper and
	 * every posted runnable runs there.
	 */
	private Handler mHandler = new Handler();
	private APIHandler apiHandler;
	private LayoutInflater inflater;
	/**
	 * Shared by every dialog: initDialog and openLegendDialog overwrite mView, dialogTitle and
	 * dialogMessage on each call, so a dialog must be built and shown before the next one is
	 * inflated.
	 */
	private View mView;
	private TextView dialogTitle, dialogMessage;
	private Typeface fontLight, fontRegular, fontBold;
	private Button buttonBack, buttonSubmit;
	private CheckBox checkBoxAcceptRate;
	private EditText editTextAcceptRateName;
	private TextView textViewTotalCarrierPayValue, textViewEffectiveDateValue, textViewfreightBillValue, textViewTotalCarrierPay, textViewCaveatsValue, textViewConfirmationValue, textViewNoticesValue;

	/**
	 * Set only by a successful callCaveatsAndConfirmations and read by the submit call, so they
	 * stay null until the screen has loaded.
	 */
	private String freightBillNumber, crcVersion;

	private TextView textViewCarrierValue, textViewIDValue, textViewDateValue, textViewMCValue, textViewDOTValue, textViewPhoneValue, textViewFaxValue;
	private GPSTracker gps;
	private RelativeLayout layoutBackButton;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_accept_rate_menu);
		fontLight = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Light.ttf");
		fontRegular = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Regular.ttf");
		fontBold = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Bold.ttf");

		mPreferences = getSharedPreferences(LANDSTARHQ_PREFERENCES, Context.MODE_PRIVATE);
		apiHandler = new APIHandler(this);
		initDrawer();
		setStatusBarTranslucent(false);
		initObjects();

		// The load is posted 100 ms later instead of being run here, so the progress dialog can
		// appear before the API call starts.
		mProgressDialog = ProgressDialog.show(AcceptRateActivity.this, "", "Loading...", true);

		mHandler.postDelayed(new Runnable() {

			@Override
			public void run () {
				callCaveatsAndConfirmations();

			}
		}, 100);
	}

	private void initObjects() {
		buttonBack = (Button) findViewById(R.id.buttonBack);
		layoutBackButton = (RelativeLayout) findViewById(R.id.layoutBackButton);
		textViewTotalCarrierPay = (TextView) findViewById(R.id.textViewTotalCarrierPay);
		textViewTotalCarrierPayValue = (TextView) findViewById(R.id.textViewTotalCarrierPayValue);
		textViewEffectiveDateValue = (TextView) findViewById(R.id.textViewEffectiveDateValue);
		textViewfreightBillValue = (TextView) findViewById(R.id.textViewFreightBillValue);
		textViewCaveatsValue = (TextView) findViewById(R.id.textViewCaveatsValue);
		textViewConfirmationValue = (TextView) findViewById(R.id.textViewConfirmationValue);
		textViewNoticesValue = (TextView) findViewById(R.id.textViewNoticesValue);
		checkBoxAcceptRate = (CheckBox) findViewById(R.id.checkBoxAcceptRate);
		editTextAcceptRateName = (EditText) findViewById(R.id.editTextAcceptRateName);
		buttonSubmit = (Button) findViewById(R.id.buttonSubmit);

		textViewCarrierValue = (TextView) findViewById(R.id.textViewCarrierValue);
		textViewIDValue = (TextView) findViewById(R.id.textViewIDValue);
		textViewDateValue = (TextView) findViewById(R.id.textViewDateValue);
		textViewMCValue = (TextView) findViewById(R.id.textViewMCValue);
		textViewDOTValue = (TextView) findViewById(R.id.textViewDOTValue);
		textViewPhoneValue = (TextView) findViewById(R.id.textViewPhoneValue);
		textViewFaxValue = (TextView) findViewById(R.id.textViewFaxValue);

		layoutBackButton.setOnClickListener(onClick);
		buttonBack.setOnClickListener(onClick);
		buttonSubmit.setOnClickListener(onClick);
		textViewTotalCarrierPay.setOnClickListener(onClick);

		// Unchecking clears the name and disables submit. Checking pre-fills the last saved
		// signature. setText fires the text watcher first, so the setEnabled call after it decides
		// the final state. With an empty saved signature, submit is still enabled and the
		// empty-name check in callDeclineCarrierRateConfirmation catches it.
		checkBoxAcceptRate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				editTextAcceptRateName.setEnabled(isChecked);

				if (!isChecked) {
					editTextAcceptRateName.setText("");
					buttonSubmit.setBackgroundResource(R.drawable.delivery_submit_disabled);
					buttonSubmit.setEnabled(false);
				} else {
					editTextAcceptRateName.setText(mPreferences.getString("LastEnteredCRCSignature", ""));
					buttonSubmit.setBackgroundResource(R.drawable.delivery_submit_btn);
					buttonSubmit.setEnabled(true);
				}
			}
		});

		editTextAcceptRateName.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Whitespace-only names such as "   " trim to length 0 and keep submit disabled.
				if (s.toString().trim().length()==0) {
					buttonSubmit.setEnabled(false);
				} else {
					buttonSubmit.setEnabled(true);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	private void hideTheKeyboard(Context context, EditText mEditText) {
		InputMethodManager imm = (InputMethodManager)context.
				getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
	}

	/**
	 * The back layout, back button and total-pay label all return to
	 * CarrierRateConfirmationActivity and finish this screen. Submit shows a progress dialog and
	 * runs the request 500 ms later.
	 */
	private View.OnClickListener onClick = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId())
			{
				case R.id.layoutBackButton:
				case R.id.buttonBack:
				case R.id.textViewTotalCarrierPay:
					Intent i = new Intent(AcceptRateActivity.this, CarrierRateConfirmationActivity.class);
					startActivity(i);
					finish();
					break;
				case R.id.buttonSubmit:
					mProgressDialog = ProgressDialog.show(AcceptRateActivity.this, "", "Loading...", true);
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							callDeclineCarrierRateConfirmation();
						}
					}, 500);
					break;

			}
		}
	};

	private void callDeclineCarrierRateConfirmation() {
		checkNetworkConnectivity("DECLINE_CRC");

			// Compared without trimming, so this only catches a truly empty field;
			// blank-but-spaced text is blocked earlier by the text watcher.
			if (editTextAcceptRateName.getText().toString().equals("")) {
				openCRCValidationModal();
			} else {
				try {
					hideTheKeyboard(AcceptRateActivity.this, editTextAcceptRateName);

					// Sends the stored phone number and device id, the freight bill number and
					// version captured on load, the status code "C", and the typed name.
					JSONObject response = apiHandler.submitCarrierRateConfirmationAcceptDeclined(mPreferences.getString("PhoneNumber", ""), mPreferences.getString("DeviceID", ""), freightBillNumber, "C", crcVersion, editTextAcceptRateName.getText().toString());
					// A "Message" key marks a server-side failure; its messageType becomes the
					// dialog title and Retry resubmits through the DECLINE_CRC event.
					if (response.has("Message")) {
						openCRCErrorModal(response.getString("messageType"), response.getString("Message"), "DECLINE_CRC");
					} else {
						// On success the progress dialog stays up for one more second, then the
						// screen finishes.
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if(mProgressDialog != null && mProgressDialog.isShowing()) {
									mProgressDialog.dismiss();
									mProgressDialog = null;
								}
								finish();
							}
						}, 1000);
					}
				} catch (Exception e) {
					// Any exception, including a JSONException from a missing messageType, ends in
					// this generic dialog with the same Retry path.
					openCRCErrorModal("Error", "An error occurred while processing your request.", "DECLINE_CRC");
					e.printStackTrace();
				}
			}
	}

	private void callCaveatsAndConfirmations() {
		checkNetworkConnectivity("RELOAD_CAVEATS");

		try {
			// The confirmation is stored as a JSON string under currentCRCVersion. If the key is
			// missing, the default "" fails to parse and the catch below shows the generic error
			// with a RELOAD_CAVEATS retry.
			JSONObject getCRCChangesResponse = new JSONObject(mPreferences.getString("currentCRCVersion", ""));
			JSONObject response = apiHandler.getCarrierRateConfirmationCaveats(mPreferences.getString("PhoneNumber", ""), mPreferences.getString("DeviceID", ""), getCRCChangesResponse.getString("freightBillNumber"), getCRCChangesResponse.getString("version"), getCRCChangesResponse.getString("status"));
			if (!getCRCChangesResponse.has("Message")) {
				// The caveats field is itself a JSON string, and each of its caveats, confirmation
				// and notices members is a further string holding a JSON array, so each level is
				// parsed separately.
				JSONObject caveatsResponse = new JSONObject(response.getString("caveats"));

				String value = getCRCChangesResponse.getString("freightBillPrefix") + " " + getCRCChangesResponse.getString("freightBillNumber");
				freightBillNumber = getCRCChangesResponse.getString("freightBillNumber");
				crcVersion = getCRCChangesResponse.getString("version");

				// String.format uses the default locale; with a dot-decimal locale a
				// totalCarrierPay of 1234.5 shows as "$1234.50".
				textViewTotalCarrierPayValue.setText(String.format("$%.2f", getCRCChangesResponse.getDouble("totalCarrierPay")));
				textViewEffectiveDateValue.setText(getCRCChangesResponse.getString("effectiveDate"));
				textViewfreightBillValue.setText(value);
				// Each section is filled only when its key is present; otherwise the view keeps
				// its layout text.
				if (caveatsResponse.has("caveats")) {
					JSONArray caveats = new JSONArray(caveatsResponse.getString("caveats"));
					textViewCaveatsValue.setText(implodeArray(caveats));
				}
				if (caveatsResponse.has("confirmation")) {
					JSONArray confirmation = new JSONArray(caveatsResponse.getString("confirmation"));
					textViewConfirmationValue.setText(implodeArray(confirmation));
				}
				if (caveatsResponse.has("notices")) {
					JSONArray notices = new JSONArray(caveatsResponse.getString("notices"));
					textViewNoticesValue.setText(implodeArray(notices));
				}

				String pattern = "MM/dd/yyyy";
				SimpleDateFormat df = new SimpleDateFormat(pattern, Locale.getDefault());
				// The date shown is the device's current date in MM/dd/yyyy, not a value from the
				// confirmation.
				String date = df.format(new Date());
				JSONObject carrierResponse = new JSONObject(getCRCChangesResponse.getString("carrier"));

				// Each carrier field is written only when present and non-empty, so absent values
				// leave the layout default in place.
				if (carrierResponse.has("name") && !carrierResponse.getString("name").equals("")) {
					textViewCarrierValue.setText(carrierResponse.getString("name"));
				}
				if (carrierResponse.has("id") && !carrierResponse.getString("id").equals("")) {
					textViewIDValue.setText(carrierResponse.getString("id"));
				}

				textViewDateValue.setText(date);

				if (getCRCChangesResponse.has("mcDotNumber") && !getCRCChangesResponse.getString("mcDotNumber").equals("")) {
					textViewDOTValue.setText(getCRCChangesResponse.getString("mcDotNumber"));
				}
				if (getCRCChangesResponse.has("contractMcNumber") && !getCRCChangesResponse.getString("contractMcNumber").equals("")) {
					textViewMCValue.setText(getCRCChangesResponse.getString("contractMcNumber"));
				}
				if (carrierResponse.has("phone") && !carrierResponse.getString("phone").equals("")) {
					// If the API helper throws while formatting, the raw phone string is shown
					// instead; the fax number below uses the same fallback.
					try {
						textViewPhoneValue.setText(apiHandler.formatPhoneNumberWithoutUndeline(carrierResponse.getString("phone")));
					} catch (Exception e) {
						textViewPhoneValue.setText(carrierResponse.getString("phone"));
					}
				}
				if (carrierResponse.has("fax") && !carrierResponse.getString("fax").equals("")) {
					try {
						textViewFaxValue.setText(apiHandler.formatPhoneNumberWithoutUndeline(carrierResponse.getString("fax")));
					} catch (Exception e) {
						textViewFaxValue.setText(carrierResponse.getString("fax"));
					}
				}

			} else {
				openCRCErrorModal(getCRCChangesResponse.getString("messageType"), getCRCChangesResponse.getString("Message"), "RELOAD_CAVEATS");
			}
		} catch(Exception e) {
			openCRCErrorModal("Error", "An error occurred while processing your request.", "RELOAD_CAVEATS");
			e.printStackTrace();
		}

		// Runs on both success and failure paths; after an error modal has already dismissed the
		// progress dialog, the null check makes this a no-op.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
			}
		}, 1000);
	}

	/**
	 * Appends every element followed by a newline, so ["a","b"] becomes "a\nb\n" and an empty
	 * array gives "". If reading an element throws, the text built so far is returned.
	 */
	private String implodeArray(JSONArray jsonArray) {
		String output= "";
		try {
			for (int i=0;i<jsonArray.length();i++) {
				output += (jsonArray.get(i))+"\n";
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return output;
	}

	/**
	 * Only acts when the API helper reports no connection. It then dismisses any progress dialog
	 * and offers Retry, which replays the given event through gotoEvent, or Cancel, which finishes
	 * the screen.
	 */
	private void checkNetworkConnectivity(final String event) {
		if(!apiHandler.isNetworkConnected(AcceptRateActivity.this)){

			if(mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}

			AlertDialog.Builder alertDialog = new AlertDialog.Builder(AcceptRateActivity.this);

			initDialog();

			dialogTitle.setText(R.string.internetConnectionErrorHeader);
			dialogMessage.setText(R.string.internetConnectionErrorBody);

			alertDialog.setView(mView).setPositiveButton(R.string.btnRetry, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					gotoEvent(event);
				}
			}).setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});

			alertDialog.create().show();
		}
	}

	/**
	 * Only "RELOAD_CAVEATS" and "DECLINE_CRC" are dispatched, each after a fresh progress dialog
	 * and a 500 ms delay.
	 */
	private void gotoEvent(String event) {
		mProgressDialog = ProgressDialog.show(AcceptRateActivity.this, "", "Loading...", true);

		if (event.equals("RELOAD_CAVEATS")) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					callCaveatsAndConfirmations();
				}
			}, 500);
		} else if (event.equals("DECLINE_CRC")) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					callDeclineCarrierRateConfirmation();
				}
			}, 500);
		}
	}

	/**
	 * Retry replays the failed step through gotoEvent; Cancel only closes the dialog and leaves
	 * the screen as it is.
	 */
	private void openCRCErrorModal(String title, String message, final String event) {
		if(mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		//show dialog modal
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(AcceptRateActivity.this);

		initDialog();

		dialogTitle.setText(title);
		dialogMessage.setText(message);

		alertDialog.setView(mView).setPositiveButton(R.string.btnRetry, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				gotoEvent(event);
			}
		}).setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		alertDialog.create().show();
	}

	/**
	 * Used when submit is pressed with an empty name; the only button just closes the dialog.
	 */
	private void openCRCValidationModal() {
		if(mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		//show dialog modal
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(AcceptRateActivity.this);
		initDialog();
		dialogTitle.setText("Error");
		dialogMessage.setText("You must provide data for accept rate name.");
		alertDialog.setView(mView).setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

			}
		});
		alertDialog.create().show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding any items.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	///////////////////////////////////////////////
	// Menu Drawer
	///////////////////////////////////////////////

	@Override
	public boolean onNavigationItemSelected(@NonNull MenuItem item) {
		// Handle navigation view item clicks here.
		int id = item.getItemId();
		// Settings sets isSettings before opening PhoneNumberRegistration.
		if (id == R.id.itmSettings) {
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putBoolean("isSettings", true);
			editor.apply();
			startActivity(new Intent(AcceptRateActivity.this, PhoneNumberRegistration.class));
		} else if (id == R.id.itmLegend) {
			openLegendDialog();
		} else if (id == R.id.itmRefresh) {
			// Refresh sets shouldRefreshFbList and brings an existing FreightBillListing to the
			// front instead of stacking a new copy.
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putBoolean("shouldRefreshFbList", true);
			editor.apply();
			Intent intentTemp = new Intent(AcceptRateActivity.this, FreightBillListing.class);
			intentTemp.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intentTemp);
		} else if (id == R.id.itmExit) {
			// Exit clears the activities above FreightBillListing and passes appExit so that
			// screen can close the app.
			Intent i = new Intent(AcceptRateActivity.this, FreightBillListing.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("appExit", true);
			startActivity(i);
		} else if (id == R.id.itmResume) {
			ifLoggedIn();
		} else if (id == R.id.itmSuspend) {
			ifLoggedIn();
		}

		// The drawer is closed after every item, including unrecognised ones.
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_location_layout);
		drawer.closeDrawer(GravityCompat.START);

		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		NotificationManager nMgr = (NotificationManager) this.getSystemService(this.NOTIFICATION_SERVICE);
		try {
			// notificationToClear holds a JSON array of objects, each with a notificationId string
			// that is parsed as an int and cancelled; the key is then removed so the list is
			// handled once.
			String notification = mPreferences.getString("notificationToClear", null);
			if (mPreferences.getString("notificationToClear", null) != null) {
				JSONArray notificationToClear = new JSONArray(notification);
				for (int x=0;x < notificationToClear.length();x++) {
					JSONObject obj = new JSONObject(notificationToClear.get(x).toString());
					Integer notifIdToCancel = Integer.parseInt(obj.getString("notificationId"));
					nMgr.cancel(notifIdToCancel);
					SharedPreferences.Editor editor = mPreferences.edit();
					editor.remove("notificationToClear");
					editor.apply();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// When a permission is missing, the dialog's OK opens the system application settings. It
		// is shown 100 ms later, after the activity has resumed.
		PermissionService permission = new PermissionService(this);
		if(!permission.hasAllPermissions()) {
			final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			initDialog();
			dialogTitle.setText(R.string.internetConnectionErrorHeader);
			dialogMessage.setText(R.string.phonePermissionError);
			alertDialog
					.setView(mView)
					.setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							startActivity(new Intent(Settings.ACTION_APPLICATION_SETTINGS));
						}
					})
			;

			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					alertDialog.create().show();
				}
			}, 100);
		}

	}

	@Override
	protected void onDestroy() {
		// Exceptions during teardown are logged so that super.onDestroy always runs.
		try {
			Log.d("Destroy", "Destroy");
			GCMRegistrar.onDestroy(this);
			if (gps != null) {
				gps.stopUsingGPS();
				gps = null;
			}
		} catch(Exception e) {
			Log.e("UnRegister Receiver Error", "> " + e.getMessage());
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_location_layout);
		// Back only closes an open drawer; with the drawer shut the press does nothing else here.
		if (drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawer(GravityCompat.START);
		}
	}

	public void ifLoggedIn() {
		String isLoggedIn = mPreferences.getString("isLoggedIn", "");
		// Only the stored string "false" (any case) starts a login; any other value, including the
		// "" default, opens Logout.
		if(isLoggedIn.equalsIgnoreCase("false")) {
			if (apiHandler.isNetworkConnected(this)) {
				mProgressDialog = ProgressDialog.show(AcceptRateActivity.this, "", "Authenticating...", true);

				// The new thread only posts to mHandler, so the login call and the dialogs below
				// run on the main thread one second later.
				Thread thread = new Thread(new Runnable() {

					@Override
					public void run() {
						mHandler.postDelayed(new Runnable() {

							@Override
							public void run() {
								try {
									JSONObject json = apiHandler.Login(mPreferences.getString("PhoneNumber", ""), mPreferences.getString("DeviceID", ""));
									if (json.has("Message")) {
										AlertDialog.Builder alertDialog = new AlertDialog.Builder(AcceptRateActivity.this);
										initDialog();
										dialogTitle.setText(json.getString("messageType"));
										dialogMessage.setText(json.getString("Message"));
										alertDialog.setView(mView).setPositiveButton("OK", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {

											}
										});
										alertDialog.create().show();
									} else {
										// A successful login marks the user as logged in and
										// accepting, commits at once, starts BGService and stops
										// CDService.
										SharedPreferences.Editor editor = mPreferences.edit();
										editor.putString("isLoggedIn", "true");
										editor.putString("GlobalAcceptStatus", "true");
										editor.commit();
										startService(new Intent(AcceptRateActivity.this, BGService.class));
										stopService(new Intent(AcceptRateActivity.this, CDService.class));
									}
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								} catch (JSONException e) {
									e.printStackTrace();
								}

								mProgressDialog.dismiss();
							}

						}, 1000);
					}
				});
				thread.start();
			} else {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(AcceptRateActivity.this);
				initDialog();
				dialogTitle.setText(R.string.internetConnectionErrorHeader);
				dialogMessage.setText(R.string.internetConnectionErrorBody);
				alertDialog.setView(mView).setPositiveButton(R.string.btnRetry, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Retry re-runs the whole check, including the network test.
						ifLoggedIn();
					}
				}).setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});
				alertDialog.create().show();
			}
		} else {
			startActivity(new Intent(AcceptRateActivity.this, Logout.class));
		}
	}

	public void openLegendDialog() {
		inflater = getLayoutInflater();
		// Overwrites the shared mView with the legend layout; the next error dialog re-inflates
		// its own layout through initDialog.
		mView = inflater.inflate(R.layout.legend_dialog_layout, null);
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setView(mView).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

			}
		});
		alertDialog.create().show();
	}

	public void initDialog() {
		inflater = getLayoutInflater();
		// A new view is inflated on each call because one view cannot be placed in two dialogs.
		// Callers must call this before setting dialogTitle or dialogMessage.
		mView = inflater.inflate(R.layout.dialog_layout, null);
		dialogTitle = (TextView) mView.findViewById(R.id.dialog_title);
		dialogMessage = (TextView) mView.findViewById(R.id.dialog_message);
		// Lets long server messages scroll inside the dialog.
		dialogMessage.setMovementMethod(new ScrollingMovementMethod());
		// font
		dialogTitle.setTypeface(fontBold);
		dialogMessage.setTypeface(fontRegular);
	}

	private void initDrawer() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_location_layout);
		setSupportActionBar(toolbar);

		//Remove default title text
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(false);

		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle (
				this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close){

			// Both opening and closing the drawer refresh the checked state, the Suspend/Resume
			// item and the login header from preferences.
			@Override
			public void onDrawerClosed (View drawerView) {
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

		// The drawer indicator is disabled below, so this toolbar click listener is what opens and
		// closes the drawer.
		toggle.setToolbarNavigationClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_location_layout);
				if (drawer.isDrawerOpen(GravityCompat.START)) {
					drawer.closeDrawer(GravityCompat.START);
				} else {
					drawer.openDrawer(GravityCompat.START);
				}
			}
		});

		drawer.addDrawerListener(toggle);
		toggle.setDrawerIndicatorEnabled(false); // disable "hamburger to arrow" drawable
		toggle.setHomeAsUpIndicator(R.drawable.icon_menu_hamburger); // set your own
		toggle.syncState();

		NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);
	}

	protected void setStatusBarTranslucent(boolean makeTranslucent) {
		// The translucent status flag exists only from KitKat on, so older versions are left
		// unchanged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			if (makeTranslucent) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			} else {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			}
		}
	}

	/**
	 * Hides the first item and shows the second, so exactly one of the pair is visible afterwards.
	 */
	private void hideItem(int id, int show) {
		NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
		Menu nav_Menu = navigationView.getMenu();
		nav_Menu.findItem(id).setVisible(false);
		nav_Menu.findItem(show).setVisible(true);
	}

	private void resetSeletedMenuItem() {
		NavigationView NavigationView = (NavigationView) findViewById(R.id.nav_view);
		int size = NavigationView.getMenu().size();
		for (int i = 0; i < size; i++) {
			NavigationView.getMenu().getItem(i).setChecked(false);
		}
	}

	private void getLoginDetails() {
		TextView textViewPhoneNumber = (TextView) findViewById(R.id.nav_phone_number);
		TextView textViewLinkedAs = (TextView) findViewById(R.id.nav_linked_as);
		TextView textViewCrcSig = (TextView) findViewById(R.id.nav_crc_signature);

		textViewPhoneNumber.setTypeface(null, Typeface.BOLD);

		String userId = mPreferences.getString("LastEnteredUserID", "");
		String mcNumber = mPreferences.getString("LastEnteredMCNumber", "");
		String crcSignature = mPreferences.getString("LastEnteredCRCSignature", "");
		// Dashes and spaces are removed, a leading 639 or +639 loses its 63, and a leading +1 is
		// dropped. For example, "+1 555-010-0000" becomes "+15550100000" and then "5550100000"
		// before formatting.
		String strippedString = mPreferences.getString("LastEnteredPhoneNumber", "").replace("-","").replace(" ","").replaceFirst("^(\\+?)639", "$19");
		if(strippedString.startsWith("+1")) {
			strippedString = strippedString.substring(2);
		}
		textViewPhoneNumber.setText(apiHandler.formatPhoneNumberWithoutUndeline(strippedString));

		if(userId.length() > 0) {
			SpannableStringBuilder str = new SpannableStringBuilder("Linked as ").append(Html.fromHtml("<b>"+userId+"</b>"));
			// The span covers characters 0 to 9, "Linked as" without the trailing space. In the MC
			// line below, the same range covers "Linked MC" but not ": ", and the signature span
			// of 15 covers all of "CRC Signature: ".
			str.setSpan(new RelativeSizeSpan(0.7f), 0, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			textViewLinkedAs.setText(str);
			textViewCrcSig.setText("");
		} else if(mcNumber.length() > 0) {
			SpannableStringBuilder str = new SpannableStringBuilder("Linked MC: ").append(Html.fromHtml("<b>"+mcNumber+"</b>"));
			str.setSpan(new RelativeSizeSpan(0.7f), 0, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			textViewLinkedAs.setText(str);

			SpannableStringBuilder str2 = new SpannableStringBuilder("CRC Signature: ").append(Html.fromHtml("<b>"+crcSignature+"</b>"));
			str2.setSpan(new RelativeSizeSpan(0.7f), 0, 15, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			textViewCrcSig.setText(str2);
		} else {
			textViewLinkedAs.setText("");
			textViewCrcSig.setText("");
		}
	}

	public void updateSuspendGPSButton() {
		// The stored isSuspendGPS value defaults to "false", so a logged-in user with no stored
		// value sees Suspend; anyone not logged in sees Resume.
		if( mPreferences.getString("isLoggedIn", "").equals("true")
				&& mPreferences.getString("isSuspendGPS", "false").equalsIgnoreCase("false")) {
			hideItem(R.id.itmResume, R.id.itmSuspend);
		} else {
			hideItem(R.id.itmSuspend, R.id.itmResume);
		}
	}
}
