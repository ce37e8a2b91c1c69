/*
 * Screen where a driver reports a tractor as available for load: it reads the authorized tractor
 * list and a JSON settings object from the launching Intent, and shows, hides or marks as required
 * the tractor, date/time, location and comment inputs. The location comes either from a timed GPS
 * lookup followed by reverse geocoding, or from a place suggestion picked in the autocomplete
 * field. Both paths write the shared currentSelectedLocationObject, which validateFields later
 * checks against the field text. The request is then built from the inputs and posted on a worker
 * thread, and the reply is shown through showAlertDialogBox, whose nextScreen code decides what
 * its buttons do next. The screen also carries the navigation drawer, the overflow menu, the
 * legend and a login/logout toggle.
 */
package com.evvelio.landstarconnect;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.evvelio.landstarhqapi.APIHandler;
import com.evvelio.landstarhqapi.AuthorizedTractors;
import com.evvelio.landstarhqapi.GPSTracker;
import com.evvelio.services.PermissionService;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be started with the string extras authorizedTractors and objectAvailableForLoad; onCreate
 * reads both before any input is shown.
 */
public class AvailableForLoadDetail extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Also used as the name of the background HandlerThread created in profileFragment.
     */
    private static String TAG = "AvailableForLoadDetail";
    /**
     * Built during activity construction on the main thread, so work posted here runs on the UI
     * thread; dialogs and reverse-geocode results reach the screen through it.
     */
    public Handler mHandler = new Handler();
    APIHandler apiHandler;
    public ProgressDialog mProgressDialog;
    /**
     * Builder and dialog last used by showAlertDialogBox; while that dialog is showing, further
     * calls to it are dropped.
     */
    AlertDialog.Builder alertDiaglogBuilder;
    AlertDialog alertDialog;
    /**
     * Connection-error dialog built once in initObjects and handed to the autocomplete adapter.
     */
    AlertDialog.Builder alertDiaglogBuilderAutoComplete;
    AlertDialog alertDialogAutoComplete;
    LinearLayout availableForLoadLayout;
    LinearLayout commentLayout;
    LinearLayout dateTimeLayout;
    LinearLayout tractorNumberLayout;
    LinearLayout cityStateCountryLayout;
    RelativeLayout deliveryButtonsLayout;
    RelativeLayout backBtnLayout;
    RelativeLayout menuLayout;
    SharedPreferences mPreferences;
    /**
     * Name of the private preferences file holding the phone number, device ID, login state and
     * menu flags read throughout this screen.
     */
    String pref_data = "LANDSTARHQ_PREFERENCES";
    public View mView;
    public LayoutInflater inflater;
    public Typeface fontLight;
    public Typeface fontRegular;
    public Typeface fontBold;
    ArrayAdapter<AuthorizedTractors> arrayAdapterAuthorizedTractors;
    /**
     * Raw authorizedTractors extra, e.g. "[12, 34]".
     */
    String authorizedTractors = null;
    /**
     * The extra with brackets and spaces removed, e.g. "12,34"; "[]" gives "".
     */
    String removeBrackets = null;
    /**
     * Split on commas, e.g. ["12", "34"]; an empty string still splits into one element, [""].
     */
    List<String> arrayAuthorizedTractors = null;
    /**
     * Settings object read for tractorRequired and the allow/require flags of each input; stays
     * null if the extra cannot be parsed.
     */
    JSONObject objectAvailableForLoad = null;
    /**
     * Backing list of the tractor spinner; setTractorOptions may put a blank entry at index 0.
     */
    List<AuthorizedTractors> arrayListAuthorizedTractors = new ArrayList<>();
    /**
     * Background thread and its handler from profileFragment; only message code 1 does anything,
     * and both are torn down in onStop and onDestroy.
     */
    HandlerThread mHandlerThread;
    Handler mThreadHandler;
    /**
     * Short-lived tracker used while the user types a location; it is stopped and set to null on
     * focus changes, selection, cancel and onStop.
     */
    public GPSTracker gps = null;
    /**
     * Last coordinates from a GPS fix or a chosen suggestion; 0 means none yet, and onTextChanged
     * falls back to them when the tracker reports 0.
     */
    private double availableForLoadCurrentLatitude = 0;
    private double availableForLoadCurrentLongitude = 0;
    /**
     * Seconds used by finished 5-second lookup rounds; each round that ends without a fix adds 5,
     * and the lookup gives up once a finished round sees 30, i.e. after 7 rounds (about 35
     * seconds).
     */
    int secondsUntilFinished = 0;
    /**
     * Chosen location with keys text, city, state, country, latitude, longitude and county; it
     * starts empty, and its text must equal the field text for validation to pass.
     */
    private JSONObject currentSelectedLocationObject = new JSONObject();
    /**
     * Non-null while a lookup round is running, so getCurrentLocation returns at once and only one
     * lookup runs at a time.
     */
    private CountDownTimer countDownTimer = null;
    /**
     * Tracker of the running lookup round, kept so onDestroy can stop it even though it lives
     * inside the timer.
     */
    private GPSTracker countDownLocation = null;
    ImageButton currentLocationButton;
    ImageButton cancelLocationButton;
    private PlacesAutoCompleteAdapter mAdapter;
    AutoCompleteTextView autoCompleteView;
    private ProgressBar autoCompleteLoader;
    /**
     * Shared by the autocomplete field, the current-location button, the date field and the
     * comment: the first two stop the typing tracker when they lose focus, the others stop it when
     * they gain focus.
     */
    private View.OnFocusChangeListener turnOffGPSonFocusEvent = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            switch (v.getId()) {
                case R.id.autocomplete:
                case R.id.current_location_button:
                    if (!hasFocus) {
                        if (gps != null) {
                            gps.stopUsingGPS();
                            gps = null;
                        }
                    }
                    break;
                default:
                    if (hasFocus) {
                        if (gps != null) {
                            gps.stopUsingGPS();
                            gps = null;
                        }
                    }

            }

            // Any focus change also closes the overflow menu.
            if (menuLayout.isShown()) {
                menuLayout.setVisibility(View.GONE);
            }
        }
    };
    public Spinner spinnerTractorNumber;
    public ScrollView scrollViewAvailableForLoad;
    public TextView dialogMessage;
    public TextView dialogTitle;
    public EditText dateTimeEdit;
    public EditText availableForLoadComment;
    public EditText cityStateCountryEdit;
    public TextView availableForLoadTitle;
    public TextView backButtonLabel;
    public TextView tractorNumberLabel;
    public TextView departureDateRequiredLabel;
    public TextView deliveryDateLabel;
    public TextView availableDateTimeLabel;
    public TextView scheduledDepartureDateRequiredLabel;
    public TextView cityStateCountryLabel;
    public TextView commentLabel;
    public Button btnLegend;
    public Button btnRefresh;
    public Button btnLogout;
    public Button btnSetting;
    public Button btnDeliverySubmit;
    public Button btnDeliveryBack;
    public TextView titleLabel;
    public ImageView menubtn;
    public ImageView icon1;
    public TextView uploadFilename;

    /**
     * The fonts are loaded before initObjects because initDialog, called from it, applies fontBold
     * and fontRegular to the dialog text.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_available_for_load_detail_menu);

        fontLight = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Light.ttf");
        fontRegular = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Regular.ttf");
        fontBold = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Bold.ttf");
        mPreferences = getSharedPreferences(pref_data, MODE_PRIVATE);
        initObjects();
        apiHandler = new APIHandler(this);
        initDrawer();
        setStatusBarTranslucent(false);
        authorizedTractors = getIntent().getStringExtra("authorizedTractors");
        // The authorizedTractors extra must be present; the chained replace calls run on it
        // directly.
        removeBrackets = authorizedTractors.replace("[", "").replace("]", "").replace(" ", "");
        arrayAuthorizedTractors = new ArrayList<String>(Arrays.asList(removeBrackets.split(",")));

        try {
            // If the extra is not valid JSON only a stack trace is printed, and the field reads in
            // displayRequiredFields and validateFields then run against null.
            objectAvailableForLoad = new JSONObject(getIntent().getStringExtra("objectAvailableForLoad"));
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        // Pre-fills the current time, e.g. "09:05" for the time part, in a pattern that
        // openCalendar splits on " ", "/" and ":".
        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.getDefault());
        dateTimeEdit.setText(formatter.format(new Date()));
        // TYPE_NULL keeps the soft keyboard from opening, so the value changes only through the
        // picker dialog.
        dateTimeEdit.setInputType(InputType.TYPE_NULL);

        // Opens the picker on finger-up with the current text; returning false lets normal touch
        // handling, including focus, go on, so the focus listener still fires.
        dateTimeEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    openCalendar(dateTimeEdit.getText().toString());
                }
                return false;
            }
        });

        setTractorOptions();
        initialized();
    }

    /**
     * Cancels the notifications listed under notificationToClear, then checks permissions each
     * time the screen returns to the front.
     */
    @Override
    protected void onResume() {
        super.onResume();
        NotificationManager mNM = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);
        try {
            String jsonString = mPreferences.getString("notificationToClear", null);
            if (mPreferences.getString("notificationToClear", null) != null) {
                // The stored value is a JSON array of objects whose notificationId is a numeric
                // string.
                JSONArray myArray = new JSONArray(jsonString);
                for (int i = 0; i < myArray.length(); i++) {
                    JSONObject object = new JSONObject(myArray.get(i).toString());
                    mNM.cancel(Integer.parseInt(object.getString("notificationId"))); //retrieve notificationID and stop its notification indicator


                    // The key is removed inside the loop; repeating the removal on later items has
                    // no further effect.
                    SharedPreferences.Editor editor = mPreferences.edit();
                    editor.remove("notificationToClear");
                    editor.apply();
                }
            }
        }catch (JSONException e){
            e.printStackTrace();
        }

        PermissionService permissionService = new PermissionService(this);
        boolean hasAllPermissions = permissionService.hasAllPermissions();
        if (!hasAllPermissions) {
            // This local builder shadows the field, so the permission dialog neither sets
            // alertDialog nor is blocked by it; its OK opens the app settings screen.
            AlertDialog.Builder alertDiaglogBuilder = new AlertDialog.Builder(this);
            initDialog();
            dialogTitle.setText(R.string.internetConnectionErrorHeader);
            dialogMessage.setText(R.string.phonePermissionError);
            alertDiaglogBuilder.setView(mView)
                    .setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            Intent i = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
                            startActivity(i);
                        }
                    });
            // Shown 100 ms later through the main-thread handler, like the dialogs from
            // showAlertDialogBox.
            mHandler.postDelayed(new Runnable() {
                                     public void run() {
                                         alertDiaglogBuilder.create().show();
                                     }
                                 }, 100L
            );
        }
    }

    /**
     * Also the target of the "init" retry action in showAlertDialogBox.
     */
    private void initialized() {
        displayRequiredFields();
    }

    /**
     * Binds the views, builds the adapter's error dialog, and wires the click, text, focus and
     * selection listeners; onCreate calls it before anything that touches these fields.
     */
    private void initObjects() {
        scrollViewAvailableForLoad = (ScrollView) findViewById(R.id.scroll_view_available_for_load);
        dialogMessage = (TextView) findViewById(R.id.dialog_message);
        uploadFilename = (TextView) findViewById(R.id.upload_filename);
        titleLabel = (TextView) findViewById(R.id.title_label);
        availableForLoadTitle = (TextView) findViewById(R.id.title_available_for_load);
        backButtonLabel = (TextView) findViewById(R.id.lbl_back_button);
        tractorNumberLabel = (TextView) findViewById(R.id.lbl_tractor_number);
        departureDateRequiredLabel = (TextView) findViewById(R.id.lbl_scheduled_departure_date_required);
        deliveryDateLabel = (TextView) findViewById(R.id.lbl_delivery_date);
        availableDateTimeLabel = (TextView) findViewById(R.id.lbl_available_date_time);
        scheduledDepartureDateRequiredLabel = (TextView) findViewById(R.id.lbl_scheduled_departure_date_required);
        commentLabel = (TextView) findViewById(R.id.lbl_comment);
        cityStateCountryLabel = (TextView) findViewById(R.id.lbl_city_state_country);
        spinnerTractorNumber = (Spinner) findViewById(R.id.edit_tractor_number);
        dateTimeEdit = (EditText) findViewById(R.id.date_time_edit);
        availableForLoadComment = (EditText) findViewById(R.id.available_load_comment);
        btnLegend = (Button) findViewById(R.id.legend_btn);
        btnSetting = (Button) findViewById(R.id.settingsbtn);
        btnRefresh = (Button) findViewById(R.id.refresh_btn);
        btnLogout = (Button) findViewById(R.id.logout_btn);
        btnDeliverySubmit = (Button) findViewById(R.id.delivery_submit_btn);
        btnDeliveryBack = (Button) findViewById(R.id.delivery_back_btn);
        availableForLoadLayout = (LinearLayout) findViewById(R.id.available_for_load_layout);
        tractorNumberLayout = (LinearLayout) findViewById(R.id.tractor_number_layout);
        dateTimeLayout = (LinearLayout) findViewById(R.id.layout_date_time);
        commentLayout = (LinearLayout) findViewById(R.id.layout_comment);
        cityStateCountryLayout = (LinearLayout) findViewById(R.id.layout_city_state_country);
        backBtnLayout = (RelativeLayout) findViewById(R.id.layout_back_btn);
        deliveryButtonsLayout = (RelativeLayout) findViewById(R.id.delivery_buttons);
        menuLayout = (RelativeLayout) findViewById(R.id.layout_menu);
        menubtn = (ImageView) findViewById(R.id.menubtn);

        autoCompleteLoader = (ProgressBar) findViewById(R.id.autocomplete_loader);
        autoCompleteView = (AutoCompleteTextView) findViewById(R.id.autocomplete);
        currentLocationButton = (ImageButton) findViewById(R.id.current_location_button);
        cancelLocationButton = (ImageButton) findViewById(R.id.cancel_location_button);

        // The Retry and Cancel listeners are empty, so either button only closes the dialog.
        alertDiaglogBuilderAutoComplete = new AlertDialog.Builder(this);
        // initDialog points dialogMessage at the freshly inflated dialog view, replacing the view
        // looked up above under the same id.
        initDialog();
        dialogTitle.setText(R.string.internetConnectionErrorHeader);
        dialogMessage.setText(R.string.internetConnectionErrorBody);
        alertDiaglogBuilderAutoComplete.setView(mView)
                .setPositiveButton(R.string.btnRetry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }).setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        alertDialogAutoComplete = alertDiaglogBuilderAutoComplete.create();

        // Phone number and device ID come from preferences, "" when absent; the adapter also gets
        // the loader, both buttons and the menu so it can switch them itself.
        mAdapter = new PlacesAutoCompleteAdapter(
                this, R.layout.autocomplete_list_item,
                mPreferences.getString("PhoneNumber", ""),
                mPreferences.getString("DeviceID", ""),
                autoCompleteView, autoCompleteLoader, currentLocationButton, cancelLocationButton,
                menuLayout, alertDialogAutoComplete
        );
        autoCompleteView.setAdapter(mAdapter);

        //===== Font Type =========//
        titleLabel.setTypeface(fontBold);

        // All of these go through the single onClick switch, which picks the action by view id.
        btnRefresh.setOnClickListener(onClick);
        backBtnLayout.setOnClickListener(onClick);
        btnLogout.setOnClickListener(onClick);
        btnDeliveryBack.setOnClickListener(onClick);
        menubtn.setOnClickListener(onClick);
        btnSetting.setOnClickListener(onClick);
        btnLegend.setOnClickListener(onClick);
        btnDeliverySubmit.setOnClickListener(onClick);

        // Starts the background message thread once; later calls do nothing while mThreadHandler
        // is set.
        profileFragment();

        //========== For autocomplete =========================//
        autoCompleteView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (menuLayout.isShown()) {
                    menuLayout.setVisibility(View.GONE);
                }
                if (!apiHandler.isNetworkConnected(AvailableForLoadDetail.this)) {
                    showAlertDialogBox(getResources().getString(R.string.internetConnectionErrorHeader),
                            getErrorMessage(3), null, false);
                } else {
                    if (gps == null) {
                        Log.d("AvailableForLoad GPS", "create new GPS >  " + gps);
                        gps = new GPSTracker(AvailableForLoadDetail.this, true);
                        // With GPS off, the prompt's OK opens the location settings ("LS") and a
                        // Cancel button is added; the tracker is dropped so the next edit checks
                        // again.
                        if (!gps.isGPSEnabled()) {
                            showAlertDialogBox("Evvelio Mobile Tracking", getErrorMessage(4), "LS", true);
                            gps.stopUsingGPS();
                            gps = null;
                        } else {
                            mAdapter.setCurrentLatLong(gps.getLatitude(), gps.getLongitude());

                        }

                    }
                }

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


                // Runs only while a live, enabled tracker exists; coordinates of 0 fall back to
                // the last stored fix, so suggestions stay near the last known place.
                if (gps != null && gps.isGPSEnabled()) {
                    double gpsLatitude = gps.getLatitude() == 0 ? availableForLoadCurrentLatitude : gps.getLatitude(),
                            gpsLongitude = gps.getLongitude() == 0 ? availableForLoadCurrentLongitude : gps.getLongitude();
                    mAdapter.setCurrentLatLong(gpsLatitude, gpsLongitude);
                    // The typed text becomes the adapter's constraint, and the field switches to
                    // its loading look: spinner shown, both buttons hidden.
                    mAdapter.autoCompleteConstraints = s.toString();
                    autoCompleteView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, 0, 0);
                    autoCompleteLoader.setVisibility(View.VISIBLE);
                    currentLocationButton.setVisibility(View.GONE);
                    cancelLocationButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // When the field is emptied, or its text equals the chosen location (as after
                    // setText from a selection, cancel or reverse geocoding), the idle look
                    // returns and typing GPS is stopped. Before any location is chosen the object
                    // has no text key, so for non-empty input getString throws and the catch
                    // leaves the loading look in place.
                    if (autoCompleteView.getText().toString().equals("") || currentSelectedLocationObject.getString("text").equals(autoCompleteView.getText().toString())) {
                        autoCompleteView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, R.drawable.icon_current_location, 0);
                        autoCompleteLoader.setVisibility(View.GONE);
                        currentLocationButton.setVisibility(View.VISIBLE);
                        cancelLocationButton.setVisibility(View.GONE);
                        if (gps != null) {
                            gps.stopUsingGPS();
                            gps = null;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        autoCompleteView.setOnFocusChangeListener(turnOffGPSonFocusEvent);
        currentLocationButton.setOnFocusChangeListener(turnOffGPSonFocusEvent);
        dateTimeEdit.setOnFocusChangeListener(turnOffGPSonFocusEvent);
        availableForLoadComment.setOnFocusChangeListener(turnOffGPSonFocusEvent);
        // Picking a suggestion copies its parts into a new location object whose text equals what
        // the field will show, which is what the text check in validateFields needs.
        autoCompleteView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                autoCompleteLoader.setVisibility(View.GONE);
                currentLocationButton.setVisibility(View.VISIBLE);
                cancelLocationButton.setVisibility(View.GONE);
                autoCompleteView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, R.drawable.icon_current_location, 0);
                // The adapter's latitude and longitude are parsed from their string form into the
                // stored fallback coordinates.
                availableForLoadCurrentLatitude = Double.valueOf(mAdapter.getLocationLatitude(position).toString());
                availableForLoadCurrentLongitude = Double.valueOf(mAdapter.getLocationLongitude(position).toString());
                try {
                    currentSelectedLocationObject = new JSONObject();
                    currentSelectedLocationObject.put("text", mAdapter.getLocationText(position).toString());
                    currentSelectedLocationObject.put("city", mAdapter.getLocationCity(position).toString());
                    currentSelectedLocationObject.put("state", mAdapter.getLocationState(position).toString());
                    currentSelectedLocationObject.put("country", mAdapter.getLocationCountry(position).toString());
                    currentSelectedLocationObject.put("latitude", mAdapter.getLocationLatitude(position).toString());
                    currentSelectedLocationObject.put("longitude", mAdapter.getLocationLongitude(position).toString());
                    currentSelectedLocationObject.put("county", mAdapter.getLocationCounty(position).toString());
                    mAdapter.setSelectedItem(mAdapter.getLocationText(position).toString());
                } catch (JSONException je) {
                    je.printStackTrace();
                }

                // The keyboard is hidden and typing GPS stopped, because the choice is final until
                // the next edit.
                hideTheKeyboard(AvailableForLoadDetail.this, autoCompleteView);
                if (gps != null) {
                    gps.stopUsingGPS();
                    gps = null;
                }
            }
        });
        currentLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the round counter so a lookup started from the button gets the full seven
                // rounds; false makes a failure show a toast instead of a dialog.
                secondsUntilFinished = 0;
                getCurrentLocation(false);
            }
        });

        // Cancel restores the last chosen location text, or clears the field when nothing was
        // chosen, and returns the field to its idle look.
        cancelLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Log.d("Cancel button", "Clicked");
                    if (currentSelectedLocationObject != null && currentSelectedLocationObject.has("text")) {
                        // setText fires the TextWatcher; because the new text equals the chosen
                        // text, afterTextChanged keeps the idle look.
                        autoCompleteView.setText(currentSelectedLocationObject.getString("text"));
                    } else {
                        autoCompleteView.setText("");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                autoCompleteLoader.setVisibility(View.GONE);
                currentLocationButton.setVisibility(View.VISIBLE);
                cancelLocationButton.setVisibility(View.GONE);
                autoCompleteView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, R.drawable.icon_current_location, 0);
                //If loading Current location,  stop gps process
                if (gps != null) {
                    gps.stopUsingGPS();
                    gps = null;
                }
            }
        });

    }

    /**
     * Runs on the UI thread after reverse geocoding; a connection error shows the connection
     * message with "gcl", so its Retry starts a fresh lookup with toast-only failure.
     */
    private void setLocationObject(ReverseGeoCoding processor,
                                   double latitude,
                                   double longitude) {

        if (processor.isHasConnectionError()) {
            showAlertDialogBox(getResources().getString(R.string.internetConnectionErrorHeader),
                    getErrorMessage(3), "gcl", false);
        } else {
            try {
                // Coordinates are stored as numbers here but as strings on the suggestion path;
                // optString in createTractorUpdateRequest gives strings either way.
                currentSelectedLocationObject = new JSONObject();
                currentSelectedLocationObject.put("city", processor.getCity());
                currentSelectedLocationObject.put("state", processor.getState());
                currentSelectedLocationObject.put("country", processor.getCountry());
                currentSelectedLocationObject.put("latitude", latitude);
                currentSelectedLocationObject.put("longitude", longitude);
                currentSelectedLocationObject.put("county", processor.getCounty());
                currentSelectedLocationObject.put("text", formatLocation(processor.getCity(), processor.getState(), processor.getCountry()));
            } catch (JSONException je) {
                je.printStackTrace();
            }

            // The same formatted text goes into the object, the adapter and the field, so the text
            // check in validateFields passes and afterTextChanged sees a match.
            mAdapter.setSelectedItem(formatLocation(processor.getCity(), processor.getState(), processor.getCountry()));
            autoCompleteView.setText(formatLocation(processor.getCity(), processor.getState(), processor.getCountry()));
        }

    }

    /**
     * The handler runs on the background looper, reads the adapter's result list and posts every
     * view change back to the UI thread.
     */
    public void profileFragment() {
        if (mThreadHandler == null) {

            mHandlerThread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
            mHandlerThread.start();

            mThreadHandler = new Handler(mHandlerThread.getLooper()) {
                @Override
                public void handleMessage(final Message msg) {
                    Log.e("handleMessage", msg.toString());
                    if (msg.what == 1) {
                        // A non-empty list shows the suggestions with the cancel button; an empty
                        // or null list clears them and shows the current-location button.
                        final ArrayList results = mAdapter.resultList;
                        if (results != null && results.size() > 0) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // The list's string form is parsed as a JSON array, and
                                        // its first element as an object with a text key; when
                                        // that text is the fixed connection-failure text the list
                                        // is invalidated and the method stops without changing the
                                        // loader.
                                        JSONArray myArray = new JSONArray(results.toString());
                                        JSONObject object = new JSONObject(myArray.get(0).toString());
                                        if (object.getString("text").equals("Connection failed, please retry.")) {
                                            Log.e("ErrorNoInternet", "true2");
                                            mAdapter.notifyDataSetInvalidated();
                                            if (menuLayout.isShown()) {
                                                menuLayout.setVisibility(View.GONE);
                                            }
                                            return;
                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    mAdapter.notifyDataSetChanged();
                                    autoCompleteLoader.setVisibility(View.GONE);
                                    currentLocationButton.setVisibility(View.GONE);
                                    cancelLocationButton.setVisibility(View.VISIBLE);
                                    autoCompleteView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, R.drawable.icon_search_location_cancel, 0);
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mAdapter.notifyDataSetInvalidated();
                                    autoCompleteLoader.setVisibility(View.GONE);
                                    currentLocationButton.setVisibility(View.VISIBLE);
                                    cancelLocationButton.setVisibility(View.GONE);
                                    autoCompleteView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, R.drawable.icon_current_location, 0);
                                }
                            });
                        }

                    }
                }
            };
        }
    }

    //utility functions
    private String formatLocation(String city, String state, String country) {
        if (!city.equals("") && !state.equals("") && !country.equals("")) {
            return city + ", " + state + ", " + country;
        } else if (!city.equals("") && !state.equals("")) {
            return city + ", " + state;
        } else if (!city.equals("") && !country.equals("")) {
            return city + ", " + country;
        } else if (!state.equals("") && !country.equals("")) {
            return state + ", " + country;
        } else if (!city.equals("")) {
            return city;
        } else if (!state.equals("")) {
            return state;
        } else if (!country.equals("")) {
            return country;
        } else {
            return "";
        }
    }

    /**
     * Returns isAllowField and isRequiredField; since split always yields at least one element,
     * allowance depends on the stripped list being non-empty, e.g. "[]" gives false and false.
     */
    private JSONObject isTractorRequired() {
        JSONObject tractorRequired = new JSONObject();
        try {
            tractorRequired.put("isAllowField", false);
            tractorRequired.put("isRequiredField", false);
            if (removeBrackets != null
                    && !removeBrackets.equals("")
                    && arrayAuthorizedTractors.toArray().length > 0) {
                tractorRequired.put("isAllowField", true);
                // A missing tractorRequired key throws; the catch then returns allowed but not
                // required.
                if (objectAvailableForLoad.getBoolean("tractorRequired")) {
                    tractorRequired.put("isRequiredField", true);
                }
            }
        } catch (JSONException je) {
            je.printStackTrace();
        }

        return tractorRequired;
    }

    /**
     * For each input, allowed and required adds a red asterisk to its label, and not allowed hides
     * its layout; a missing flag key throws and skips every input after it.
     */
    public void displayRequiredFields() {
        try {
            JSONObject tractorRequired = isTractorRequired();
            if (tractorRequired.getBoolean("isAllowField")) {
                if (tractorRequired.getBoolean("isRequiredField")) {
                    tractorNumberLabel.setText(Html.fromHtml("<font color='#FF0000'>*</font> Tractor Number:"));
                }
            } else {
                tractorNumberLayout.setVisibility(View.GONE);
            }

            //if date entry is allowed and required. Indicate with red *
            if (objectAvailableForLoad.getBoolean("allowDateTimeEntry")) {
                if (objectAvailableForLoad.getBoolean("requireDateTimeEntry")) {
                    availableDateTimeLabel.setText(Html.fromHtml("<font color='#FF0000'>*</font> Actual Event Date / Time:"));
                }
            } else {
                dateTimeLayout.setVisibility(View.GONE);
            }

            //if location entry is allowed, look up the current location
            if (objectAvailableForLoad.getBoolean("allowManualLocationEntry")) {
                // The tracker here only checks that GPS is on; it is stopped straight after, and
                // the lookup creates its own tracker in each round.
                if (gps == null) {
                    Log.d("AvailableForLoad GPS", "create new GPS >  " + gps);
                    gps = new GPSTracker(AvailableForLoadDetail.this, true);
                    if (!gps.isGPSEnabled()) {
                        // GPS off leads to the settings prompt ("LS") with a Cancel option, and no
                        // lookup starts.
                        showAlertDialogBox("Evvelio Mobile Tracking", getErrorMessage(4), "LS", true);
                    } else {
                        // While this progress dialog is set, onTick skips the inline loader look,
                        // and the lookup dismisses it when it finds a fix or gives up.
                        mProgressDialog = ProgressDialog.show(AvailableForLoadDetail.this, "", "Searching for current location...", true);
                        secondsUntilFinished = 0;
                        getCurrentLocation(true);
                    }

                    gps.stopUsingGPS();
                    gps = null;
                }
            }

            //if location is allowed and required. Indicate with red *
            if (objectAvailableForLoad.getBoolean("allowManualLocationEntry")) {
                if (objectAvailableForLoad.getBoolean("requireManualLocationEntry")) {
                    cityStateCountryLabel.setText(Html.fromHtml("<font color='#FF0000'>*</font> City, State, Country:"));
                }
            } else {
                cityStateCountryLayout.setVisibility(View.GONE);
            }

            //if comment is required. Indicate with red *
            if (objectAvailableForLoad.getBoolean("allowCommentEntry")) {
                if (objectAvailableForLoad.getBoolean("requireCommentEntry")) {
                    commentLabel.setText(Html.fromHtml("<font color='#FF0000'>*</font> Comment:"));
                }
            } else {
                commentLayout.setVisibility(View.GONE);
            }


        } catch (JSONException je) {
            je.printStackTrace();
        }
    }


    /**
     * One round is a 5-second timer ticking every second; each tick reads its tracker, and the
     * first tick with both coordinates non-zero stores them, starts reverse geocoding on a worker
     * thread and cancels the timer.
     */
    private void getCurrentLocation(final boolean shouldShowAlertDialog) {
        if (countDownTimer != null)
            return;

        countDownTimer = new CountDownTimer(5000, 1000) {
            public GPSTracker location = null;
            ReverseGeoCoding reverseGeoCoding;

            public void onTick(long millisUntilFinished) {
                if (mProgressDialog == null) {
                    autoCompleteView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, 0, 0);
                    autoCompleteLoader.setVisibility(View.VISIBLE);
                    currentLocationButton.setVisibility(View.GONE);
                    cancelLocationButton.setVisibility(View.GONE);
                }

                // The tracker is created on the first tick of each round and mirrored in
                // countDownLocation for onDestroy.
                if (location == null) {
                    location = new GPSTracker(AvailableForLoadDetail.this, true);
                    countDownLocation = location;
                }

                Log.d("Countdown Timer", String.valueOf(millisUntilFinished / 1000));
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                // A reading counts only when both latitude and longitude are non-zero; a zero in
                // either keeps the round waiting.
                if (latitude != 0 && longitude != 0) {
                    availableForLoadCurrentLatitude = latitude;
                    availableForLoadCurrentLongitude = longitude;
                    Log.d("latitude", String.valueOf(latitude));
                    Log.d("longitude", String.valueOf(longitude));
                    // Clearing alertDialog lets a geocoding error dialog show even if an earlier
                    // one is still open.
                    alertDialog = null;
                    Thread thd = new Thread(new Runnable() {
                        public void run() {
                            reverseGeoCoding = new ReverseGeoCoding();
                            reverseGeoCoding.getAddress(longitude, latitude);
                            // The result is handed back through the main-thread handler after 10
                            // ms, because setLocationObject and the icon changes touch views.
                            mHandler.postDelayed(new Runnable() {
                                public void run() {
                                    setLocationObject(reverseGeoCoding, latitude, longitude);
                                    autoCompleteView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, R.drawable.icon_current_location, 0);
                                    autoCompleteLoader.setVisibility(View.GONE);
                                    currentLocationButton.setVisibility(View.VISIBLE);
                                    cancelLocationButton.setVisibility(View.GONE);
                                }
                            }, 10L
                            );
                            location.stopUsingGPS();
                            location = null;

                            if (mProgressDialog != null) {
                                mProgressDialog.dismiss();
                                mProgressDialog = null;
                            }
                            // countDownTimer is cleared only after geocoding returns, so a second
                            // lookup cannot start while the first is still resolving its address.
                            countDownTimer = null;
                        }
                    });
                    thd.start();
                    cancel();
                }
            }

            // Reached when a round ends with no fix. Trace from 0: rounds end at 0, 5, 10, 15, 20
            // and 25, each adding 5 and starting a new round; the seventh round sees 30 and gives
            // up with a dialog or a toast, depending on shouldShowAlertDialog.
            public void onFinish() {
                if (secondsUntilFinished >= 30) {
                    Log.d("Countdown Timer", "Done");
                    if (shouldShowAlertDialog)
                        showAlertDialogBox("Location Error", getErrorMessage(5), null, false);
                    else {
                        AvailableForLoadDetail.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast toast = Toast.makeText(getApplicationContext(), "Reset to current location: No Location found.", Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        });
                    }
                    location.stopUsingGPS();
                    location = null;
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }
                    cancel();
                    countDownTimer = null;
                    autoCompleteView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, R.drawable.icon_current_location, 0);
                    autoCompleteLoader.setVisibility(View.GONE);
                    currentLocationButton.setVisibility(View.VISIBLE);
                    cancelLocationButton.setVisibility(View.GONE);
                } else {
                    // countDownTimer is cleared before the recursive call so the early return at
                    // the top lets the next round start.
                    secondsUntilFinished += 5;
                    location.stopUsingGPS();
                    location = null;
                    cancel();
                    countDownTimer = null;
                    getCurrentLocation(shouldShowAlertDialog);
                }
            }
        }.start();
    }

    //populates spinner for tractor numbers
    public void setTractorOptions() {

        for (String obj : arrayAuthorizedTractors) {
            arrayListAuthorizedTractors.add(new AuthorizedTractors(obj));
        }

        // For "[]" the list is [""], one element, so no blank is added; the tractor input is
        // hidden in that case anyway.
        if (arrayAuthorizedTractors.toArray().length != 1)
            arrayListAuthorizedTractors.add(0, new AuthorizedTractors(""));

        arrayAdapterAuthorizedTractors = new ArrayAdapter<AuthorizedTractors>(this,
                R.layout.layout_spinner, arrayListAuthorizedTractors) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A new row is inflated for each call, showing the entry's value.
                View rowView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.layout_spinner, null);

                TextView label = (TextView) rowView.findViewById(R.id.label);
                label.setText(arrayListAuthorizedTractors.get(position).value);


                return rowView;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // Dropdown rows are plain black 18sp text views with 10px padding built in code.
                TextView v = new TextView(AvailableForLoadDetail.this);
                v.setTextColor(Color.BLACK);
                v.setPadding(10, 10, 10, 10);
                v.setTextSize(18.0f);
                v.setText(arrayListAuthorizedTractors.get(position).value);
                return v;
            }
        };


        spinnerTractorNumber.setAdapter(arrayAdapterAuthorizedTractors);

        // Touching the spinner stops typing GPS; returning false still lets the dropdown open.
        spinnerTractorNumber.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (gps != null) {
                    gps.stopUsingGPS();
                    gps = null;
                }
                return false;
            }

        });
    }

    /**
     * Splits the current text on " ", "/" and ":" to preset the pickers; the month is reduced by
     * one because DatePicker months start at 0, and an empty string leaves the pickers at their
     * defaults.
     */
    public void openCalendar(String dateString) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View customView = inflater.inflate(R.layout.calendar_dialog_layout, null);
        TextView title = (TextView) customView.findViewById(R.id.dialog_title);
        final DatePicker datePicker = (DatePicker) customView.findViewById(R.id.dp_date);
        final TimePicker timePicker = (TimePicker) customView.findViewById(R.id.tp_time);
        final String calendarValue = dateString;

        if (!dateString.equals("")) {
            String date = dateString.split(" ")[0];
            String time = dateString.split(" ")[1];

            datePicker.updateDate(Integer.parseInt(date.split("/")[2]),
                    Integer.parseInt(date.split("/")[0]) - 1,
                    Integer.parseInt(date.split("/")[1]));

            timePicker.setCurrentHour(Integer.parseInt(time.split(":")[0]));
            timePicker.setCurrentMinute(Integer.parseInt(time.split(":")[1]));
        }

        datePicker.setCalendarViewShown(false);
        title.setText("Select Date and Time");
        // The positive slot is labelled Cancel and does nothing; the negative slot, labelled Done,
        // checks and writes the choice.
        builder.setView(customView)
                .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setNegativeButton("Done", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Calendar calendar = Calendar.getInstance();
                        String currentDate = "";
                        String currentTime = "";
                        // Month and day are not zero-padded, but hour and minute are, e.g. March 7
                        // at 9:05 becomes "3/7/yyyy 09:05" with the picked year in place of yyyy.
                        currentDate += (datePicker.getMonth() + 1) + "/";
                        currentDate += datePicker.getDayOfMonth() + "/";
                        currentDate += datePicker.getYear() + " ";

                        if (timePicker.getCurrentHour() < 10) {
                            currentTime = "0" + timePicker.getCurrentHour();
                        } else {
                            currentTime += timePicker.getCurrentHour();
                        }
                        if (timePicker.getCurrentMinute() < 10) {
                            currentTime += ":0" + timePicker.getCurrentMinute();
                        } else {
                            currentTime += ":" + timePicker.getCurrentMinute();
                        }

                        // "Now" is rebuilt to the minute from a Calendar and parsed the same way
                        // as the choice, so seconds don't affect the comparison.
                        int month = calendar.get(Calendar.MONTH);
                        int day = calendar.get(Calendar.DAY_OF_MONTH);
                        int year = calendar.get(Calendar.YEAR);
                        int hour = calendar.get(Calendar.HOUR_OF_DAY);
                        int minute = calendar.get(Calendar.MINUTE);

                        String firstScreendate = (month + 1) + "/" + day + "/" + year + " " + hour + ":" + minute;
                        Date firstScreendate2 = parseDate(firstScreendate);
                        String userDateString = (datePicker.getMonth() + 1) + "/" + datePicker.getDayOfMonth()
                                + "/" + datePicker.getYear() + " " + timePicker.getCurrentHour() + ":"
                                + timePicker.getCurrentMinute();
                        Date userDate = parseDate(userDateString);

                        // Only a time earlier than now is rejected, and the error's OK reopens the
                        // picker with the text it was opened with; the same minute as now is
                        // accepted.
                        if (userDate.compareTo(firstScreendate2) < 0) {
                            AlertDialog.Builder alertDiaglogFields = new AlertDialog.Builder(AvailableForLoadDetail.this);
                            initDialog();
                            dialogTitle.setText("Error");
                            dialogMessage.setText("Invalid date/time.");
                            alertDiaglogFields.setView(mView)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            openCalendar(calendarValue);
                                        }
                                    });
                            alertDiaglogFields.create().show();
                        } else {
                            dateTimeEdit.setText(currentDate + currentTime);

                        }
                    }
                });
        builder.create().show();
    }

    /**
     * Parses "MM/d/yyyy HH:mm"; SimpleDateFormat also takes one-digit months and hours here, so
     * both padded and unpadded text parse.
     */
    private Date parseDate(String date) {
        try {
            String DATE_FORMAT = "MM/d/yyyy HH:mm";
            DateFormat formatter = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
            return formatter.parse(date);
        } catch (java.text.ParseException e) {
            Log.e("ERROR DATE", e.getMessage());
        }

        // Unparseable text yields the epoch, which compares earlier than any real time, so
        // openCalendar shows its error for it.
        return new Date(0);
    }

    /**
     * Reuses the shared mView and inflater fields, so it replaces the view that initDialog last
     * set.
     */
    public void openLegendDialog() {
        inflater = getLayoutInflater();
        mView = inflater.inflate(R.layout.legend_dialog_layout, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(mView)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        builder.create().show();
    }

    public View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Logout toggles between re-login and the logout screen, depending on stored login
                // state.
                case R.id.logout_btn:

                    ifLoggedIn();
                    break;
                case R.id.delivery_submit_btn:
                    // Both text inputs drop the keyboard before validation, so an error dialog
                    // isn't hidden behind it.
                    hideTheKeyboard(AvailableForLoadDetail.this, autoCompleteView);
                    hideTheKeyboard(AvailableForLoadDetail.this, availableForLoadComment);
                    validateFields();

                    break;
                case R.id.delivery_back_btn:
                case R.id.layout_back_btn:
                    finish();
                    break;
                // Sets shouldRefreshFbList, then brings the listing screen forward with
                // REORDER_TO_FRONT, which reuses an existing instance in the task if there is one.
                case R.id.refresh_btn:
                    menuLayout.setVisibility(View.GONE);
                    Intent intent = new Intent(AvailableForLoadDetail.this, FreightBillListing.class);
                    SharedPreferences.Editor editor = mPreferences.edit();
                    editor.putBoolean("shouldRefreshFbList", true);
                    editor.apply();
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                    break;
                case R.id.menubtn:
                    if (menuLayout.isShown()) {
                        menuLayout.setVisibility(View.GONE);
                    } else {
                        menuLayout.setVisibility(View.VISIBLE);
                    }
                    break;
                case R.id.settingsbtn:
                    menuLayout.setVisibility(View.GONE);
                    // commit writes isSettings synchronously before the registration screen
                    // starts.
                    SharedPreferences.Editor editor2 = mPreferences.edit();
                    editor2.putBoolean("isSettings", true);
                    editor2.commit();
                    startActivity(new Intent(AvailableForLoadDetail.this, PhoneNumberRegistration.class));
                    break;
                case R.id.legend_btn:
                    menuLayout.setVisibility(View.GONE);
                    openLegendDialog();
                    break;


            }

        }
    };

    //validate required fields
    private void validateFields() {
        // Clearing alertDialog lets the first failing check show its dialog even when an earlier
        // one is still open. Checks run in order and stop at the first failure: tractor,
        // date/time, location, comment.
        alertDialog = null;
        try {
            JSONObject tractorRequired = isTractorRequired();
            if (tractorRequired.getBoolean("isAllowField")) {
                if (tractorRequired.getBoolean("isRequiredField")) {
                    // The blank entry exists only when the count isn't 1, so only then does
                    // position 0 mean no tractor was picked.
                    if (arrayAuthorizedTractors.toArray().length != 1) {
                        if (spinnerTractorNumber.getSelectedItemPosition() == 0) {
                            showAlertDialogBox("Available For Load", getErrorMessage(0), null, false);
                            return;
                        }
                    }
                }
            }


            if (objectAvailableForLoad.getBoolean("allowDateTimeEntry")) {
                if (objectAvailableForLoad.getBoolean("requireDateTimeEntry")) {
                    if (dateTimeEdit.getText().toString().equals("")) {
                        showAlertDialogBox("Available For Load", getErrorMessage(0), null, false);
                        return;
                    }
                }
            }

            // The location is checked only when its entry is allowed.
            if (objectAvailableForLoad.getBoolean("allowManualLocationEntry")) {
                if (objectAvailableForLoad.getBoolean("requireManualLocationEntry")) {
                    if (autoCompleteView.getText().toString().equals("")) {
                        showAlertDialogBox("Available For Load", getErrorMessage(0), null, false);
                        return;
                    }
                }

                // Three keys present but all empty means geocoding found nothing usable, so code 2
                // is shown.
                if (currentSelectedLocationObject.has("city") && currentSelectedLocationObject.has("state")
                        && currentSelectedLocationObject.has("country")) {
                    if (currentSelectedLocationObject.getString("city").equals("") &&
                            currentSelectedLocationObject.getString("state").equals("") &&
                            currentSelectedLocationObject.getString("country").equals("")) {
                        showAlertDialogBox("Available For Load", getErrorMessage(2), null, false);
                        return;
                    }
                }

                // None of the three keys means no location was ever chosen or found.
                if (!currentSelectedLocationObject.has("city") &&
                        !currentSelectedLocationObject.has("state") &&
                        !currentSelectedLocationObject.has("country")) {
                    showAlertDialogBox("Available For Load", getErrorMessage(2), null, false);
                    return;
                }

                if (currentSelectedLocationObject.has("text")) {
                    // Text edited after choosing no longer matches, e.g. choosing "Austin, TX" and
                    // then deleting ", TX" is rejected with code 2.
                    if (!currentSelectedLocationObject.getString("text").equals(autoCompleteView.getText().toString())) {
                        showAlertDialogBox("Available For Load", getErrorMessage(2), null, false);
                        return;
                    }
                }
            }


            if (objectAvailableForLoad.getBoolean("allowCommentEntry")) {
                if (objectAvailableForLoad.getBoolean("requireCommentEntry")) {
                    if (availableForLoadComment.getText().toString().equals("")) {
                        showAlertDialogBox("Available For Load", getErrorMessage(0), null, false);
                        return;
                    }
                }
            }

            // A leading space is rejected (code 1) whenever comments are allowed, even when a
            // comment is optional.
            if (objectAvailableForLoad.getBoolean("allowCommentEntry")) {
                if (!availableForLoadComment.getText().toString().equals("")) {
                    String firstChar = String.valueOf(availableForLoadComment.getText().toString().charAt(0));
                    if (firstChar.equals(" ")) {
                        showAlertDialogBox("Available For Load", getErrorMessage(1), null, false);
                        return;
                    }
                }
            }

            // Passing validation builds the request from the current inputs and submits it; the
            // "STU" retry comes back through here and rebuilds it.
            JSONObject request = createTractorUpdateRequest();
            submitTractorUpdate(request);
            Log.d("Location details", currentSelectedLocationObject.getString("text"));
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    //create json object request
    public JSONObject createTractorUpdateRequest() {

        String dateEntered = null;
        SimpleDateFormat format = new SimpleDateFormat("E MMM dd HH:mm:ss ZZZZZ yyyy", Locale.US);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        JSONObject object = new JSONObject();

        try {

            // The field is parsed with parseDate, rendered through Date.toString, re-parsed with
            // the US-locale pattern, and written as "yyyy-MM-dd'T'HH:mm:ss.SSSZ", e.g. a time part
            // like "09:05:00.000-0600".
            dateEntered = formatter.format(format.parse(parseDate(dateTimeEdit.getText().toString()).toString()));

        } catch (ParseException pe) {
            // On a parse failure dateEntered stays null, and org.json's put with a null value
            // leaves statusUpdateTimestamp out of the request.
            pe.printStackTrace();
        }
        try {
            object.put("originator", "LGPSMA");
            object.put("phoneNumber", mPreferences.getString("PhoneNumber", ""));
            object.put("deviceID", mPreferences.getString("DeviceID", ""));
            object.put("majorLevel", "2");
            object.put("minorLevel", "");
            object.put("statusUpdateCode", "AVAILABLE");
            // The selected spinner position indexes the backing list, so the blank entry sends "".
            object.put("tractor", arrayListAuthorizedTractors.get(spinnerTractorNumber.getSelectedItemPosition()).value);
            object.put("statusUpdateTimestamp", dateEntered);
            // With no location (entry not allowed), the location keys are sent empty and the
            // comment still goes.
            object.put("statusUpdateCity", currentSelectedLocationObject.optString("city"));
            object.put("statusUpdateState", currentSelectedLocationObject.optString("state"));
            object.put("statusUpdateCountry", currentSelectedLocationObject.optString("country"));
            // A county suffix is trimmed, e.g. "Travis County" becomes "Travis".
            object.put("statusUpdateCounty", currentSelectedLocationObject.optString("county").replace(" County", ""));
            object.put("statusUpdateLatitude", currentSelectedLocationObject.optString("latitude"));
            object.put("statusUpdateLongitude", currentSelectedLocationObject.optString("longitude"));
            object.put("enteredComment", availableForLoadComment.getText().toString());
        } catch (JSONException je) {
            je.printStackTrace();
        }
        return object;
    }

    //api call for submitting
    public void submitTractorUpdate(final JSONObject tractorUpdateRequest) {
        if (apiHandler.isNetworkConnected(AvailableForLoadDetail.this)) {
            FirebaseAnalytics mFirebaseAnalytics;
            // Obtain the FirebaseAnalytics instance.
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(AvailableForLoadDetail.this);
            // An available_for_load analytics event is logged before each networked submission.
            mFirebaseAnalytics.logEvent("available_for_load", null);
            mProgressDialog = ProgressDialog.show(AvailableForLoadDetail.this, "", "Loading...", true);
            Thread thd = new Thread(new Runnable() {
                public void run() {
                    try {

                        // The API call runs on the worker thread; a Message key means an error
                        // shown under its messageType title, and its absence means success.
                        JSONObject object = apiHandler.submitTractorStatusUpdate(tractorUpdateRequest);
                        if (object.has("Message")) {
                            // A reply equal to the connection-error text gets "STU" for Retry;
                            // other messages get a plain OK.
                            if (object.getString("Message").equals(getResources().getString(R.string.internetConnectionErrorBody))) {
                                showAlertDialogBoxOnUiThread(object.getString("messageType"),
                                        object.getString("Message"), "STU", false);
                            } else {
                                showAlertDialogBoxOnUiThread(object.getString("messageType"),
                                        object.getString("Message"), null, false);
                            }
                        } else {
                            // On success, "RFBL" makes OK refresh and reopen the listing and close
                            // this screen.
                            showAlertDialogBoxOnUiThread("Tractor Update",
                                    "Your status update was successfully submitted.", "RFBL", false);

                        }
                    } catch (JSONException je) {
                        je.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    // Reached after both the dialog and the caught-exception paths, so the
                    // progress dialog closes either way.
                    mProgressDialog.dismiss();
                }
            });
            thd.start();
        } else {
            showAlertDialogBox(getResources().getString(R.string.internetConnectionErrorHeader),
                    getErrorMessage(3), "STU", false);
        }
    }

    /**
     * Lets the worker thread in submitTractorUpdate show dialogs, because showAlertDialogBox
     * touches views.
     */
    private void showAlertDialogBoxOnUiThread(final String title, final String message,
                                              final String nextScreen, final boolean isAddCancelOption) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showAlertDialogBox(title, message, nextScreen, isAddCancelOption);
            }
        });
    }

    /**
     * Builds a dialog from a fresh initDialog view; nextScreen selects what the buttons do, and
     * isAddCancelOption adds a Cancel that only closes the dialog.
     */
    private void showAlertDialogBox(String title, String message, String nextScreen, boolean isAddCancelOption) {

        if (alertDialog == null || !alertDialog.isShowing()) {
            alertDiaglogBuilder = new AlertDialog.Builder(this);
            initDialog();
            dialogTitle.setText(title);
            dialogMessage.setText(message);
            // The connection-error text gets Retry and Cancel: Retry resubmits for "STU",
            // reinitializes for "init" and relooks up the location for "gcl"; Cancel closes the
            // screen only for "init".
            if (message.equals(getResources().getString(R.string.internetConnectionErrorBody))) {
                alertDiaglogBuilder.setView(mView)
                        .setPositiveButton(R.string.btnRetry, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                if (nextScreen == "STU") {
                                    validateFields();
                                }
                                if (nextScreen == "init") {
                                    initialized();
                                }
                                if (nextScreen == "gcl") {
                                    getCurrentLocation(false);
                                }
                            }
                        }).setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (nextScreen == "init") {
                            finish();
                        }
                    }
                });
            } else {
                alertDiaglogBuilder.setView(mView)
                        .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Any other text gets one OK: null just closes, "RFBL" refreshes
                                // and reopens the listing and closes this screen, "FBL" closes it,
                                // "LS" opens location settings.
                                if (nextScreen == null) {
                                    dialog.dismiss();
                                } else if (nextScreen.equals("RFBL")) {
                                    Intent intent = new Intent(AvailableForLoadDetail.this, FreightBillListing.class);
                                    SharedPreferences.Editor editor = mPreferences.edit();
                                    editor.putBoolean("shouldRefreshFbList", true);
                                    editor.apply();
                                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                    startActivity(intent);
                                    finish();
                                } else if (nextScreen.equals("FBL")) {
                                    finish();
                                } else if (nextScreen.equals("LS")) {
                                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivity(intent);
                                }
                            }
                        });
            }
            //optionally add a cancel button

            if (isAddCancelOption) {
                alertDiaglogBuilder.setView(mView)
                        .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                //does nothing
                            }
                        });
            }
            // Creation and show go through mHandler on the main looper, about 100 ms later.
            // Worker-thread callers, such as the submit thread, call it through
            // showAlertDialogBoxOnUiThread.
            mHandler.postDelayed(new Runnable() {
                                     public void run() {
                                         alertDialog = alertDiaglogBuilder.create();
                                         alertDialog.show();
                                     }
                                 }, 100L
            );
        }
    }

    //returns error message
    private String getErrorMessage(int intCode) {

        String value = "";
        if (intCode == 0) {
            value = "You must provide data for all required fields.";
        } else if (intCode == 1) {
            value = "First character should not be a space.";
        } else if (intCode == 2) {
            value = "Select a valid City, State, Country.";
        } else if (intCode == 3) {
            value = getResources().getString(R.string.internetConnectionErrorBody);
        } else if (intCode == 4)
            value = "GPS Locational Service is required for tracking of Freight Bills and is currently turned off. Please click OK to go to settings to turn on GPS Locational Services.";
        else if (intCode == 5)
            value = "Cannot get current location.";

        return value;
    }

    /**
     * A stored isLoggedIn of "false" (any case) logs in again, and any other value, including
     * none, opens the logout screen.
     */
    public void ifLoggedIn() {

        menuLayout.setVisibility(View.GONE);
        if (mPreferences.getString("isLoggedIn", "").equalsIgnoreCase("false")) {

            if (apiHandler.isNetworkConnected(AvailableForLoadDetail.this)) {
                mProgressDialog = ProgressDialog.show(AvailableForLoadDetail.this, "", "Authenticating...", true);
                // The worker thread only posts to the main-thread handler with a 1-second delay,
                // so Login and the dialog work run on the UI thread.
                final Thread thd = new Thread(new Runnable() {
                    public void run() {
                        mHandler.postDelayed(new Runnable() {
                            public void run() {
                                try {
                                    JSONObject object = apiHandler.Login(mPreferences.getString("PhoneNumber", ""), mPreferences.getString("DeviceID", ""));
                                    if (object.has("Message")) {
                                        AlertDialog.Builder alertDiaglogFields = new AlertDialog.Builder(AvailableForLoadDetail.this);
                                        initDialog();
                                        dialogTitle.setText(object.getString("messageType"));
                                        dialogMessage.setText(object.getString("Message"));
                                        alertDiaglogFields.setView(mView)
                                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int id) {
                                                    }
                                                });

                                        alertDiaglogFields.create().show();
                                    } else {
                                        // On success the logout button changes look, the login
                                        // flag and the globalGPSEnabled value are saved, BGService
                                        // is started and CDService is stopped.
                                        btnLogout.setBackgroundResource(R.drawable.logout_long_button);
                                        SharedPreferences.Editor editor = mPreferences.edit();
                                        editor.putString("isLoggedIn", "true");
                                        editor.putString("GlobalAcceptStatus", object.getBoolean("globalGPSEnabled") + "");
                                        editor.commit();
                                        startService(new Intent(AvailableForLoadDetail.this, BGService.class));
                                        stopService(new Intent(AvailableForLoadDetail.this, CDService.class));
                                    }
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                mProgressDialog.dismiss();
                            }
                        }, 1000
                        );
                    }
                });
                thd.start();
            } else {
                // Offline, Retry calls this method again and Cancel closes the screen.
                AlertDialog.Builder alertDiaglogFields = new AlertDialog.Builder(this);
                initDialog();
                dialogTitle.setText(R.string.internetConnectionErrorHeader);
                dialogMessage.setText(R.string.internetConnectionErrorBody);
                alertDiaglogFields.setView(mView)
                        .setPositiveButton(R.string.btnRetry, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                ifLoggedIn();
                            }
                        }).setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        });
                alertDiaglogFields.create().show();
            }
        } else {
            startActivity(new Intent(AvailableForLoadDetail.this, Logout.class));
        }
    }

    /**
     * Inflates a fresh dialog view on every call and repoints mView, dialogTitle and
     * dialogMessage; callers set the text after calling it and before the next call. The fonts
     * must be loaded first.
     */
    public void initDialog() {
        inflater = this.getLayoutInflater();
        mView = inflater.inflate(R.layout.dialog_layout, null);
        dialogTitle = (TextView) mView.findViewById(R.id.dialog_title);
        dialogMessage = (TextView) mView.findViewById(R.id.dialog_message);
        // Scrolling lets long messages fit in the dialog.
        dialogMessage.setMovementMethod(new ScrollingMovementMethod());
        dialogTitle.setTypeface(fontBold);
        dialogMessage.setTypeface(fontRegular);
    }

    public void hideTheKeyboard(Context context, EditText view) {
        InputMethodManager Keyboard = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        Keyboard.hideSoftInputFromWindow(view.getWindowToken(), 0);
        //This will make the keyboard to hide
    }

    /**
     * Stops the background thread and typing GPS whenever the screen leaves view; a running lookup
     * round is stopped only in onDestroy.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // mThreadHandler stays non-null, so onDestroy quits the thread again, and a second quit on
        // a HandlerThread returns false without further effect.
        if (mThreadHandler != null) {    //to quit thread
            mThreadHandler.removeCallbacksAndMessages(null);
            mHandlerThread.quit();
        }
        if (gps != null) {
            gps.stopUsingGPS();
            Log.d("GPS check", "onStop");
            gps = null;
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mThreadHandler != null) {    //to quit thread
            mThreadHandler.removeCallbacksAndMessages(null);
            mHandlerThread.quit();
        }
        try {
            // Any exception from the GCM cleanup is only logged, so the teardown below still runs.
            GCMRegistrar.onDestroy(this);
        } catch (Exception e) {
            Log.e("UnRegisterReceiverError", "> " + e.getMessage());
        }

        // Cancels the lookup round and stops its tracker through countDownLocation, because the
        // tracker itself lives inside the timer.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        if (countDownLocation != null) {
            countDownLocation.stopUsingGPS();
            countDownLocation = null;
        }
        if (gps != null) {
            Log.d("GPS check", "onDestroy");
            gps.stopUsingGPS();
            gps = null;
        }
    }

    /**
     * The built-in drawer indicator is disabled in favour of a custom hamburger icon, so the
     * toolbar click listener opens and closes the drawer by hand.
     */
    private void initDrawer() {

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_location_layout);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(false);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            // Closing or opening the drawer clears the checked items and refreshes the
            // Suspend/Resume item and the account header.
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                resetSeletedMenuItem();
                updateSuspendGPSButton();
                getLoginDetails();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // Hides the comment field's keyboard so it doesn't cover the drawer.
                hideTheKeyboard(AvailableForLoadDetail.this, availableForLoadComment);
                super.onDrawerOpened(drawerView);
                resetSeletedMenuItem();
                updateSuspendGPSButton();
                getLoginDetails();
            }
        };

        toggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_location_layout);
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
        navigationView.setNavigationItemSelectedListener(this);
    }

    /**
     * Back only closes an open drawer; super is not called, so it never leaves this screen.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_location_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        return super.onOptionsItemSelected(item);
    }

    /**
     * Exit clears the stack down to the listing screen with appExit set, Refresh sets
     * shouldRefreshFbList and reorders the listing forward, Settings sets isSettings, and Resume
     * and Suspend both go through ifLoggedIn; the drawer closes after any item.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        if (id == R.id.itmLegend) {
            openLegendDialog();
        } else if (id == R.id.itmExit) {

            Intent intent = new Intent(AvailableForLoadDetail.this, FreightBillListing.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("appExit", true);
            startActivity(intent);
        } else if (id == R.id.itmRefresh) {
            Intent intent = new Intent(AvailableForLoadDetail.this, FreightBillListing.class);
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putBoolean("shouldRefreshFbList", true);
            editor.apply();
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        } else if (id == R.id.itmSettings) {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putBoolean("isSettings", true);
            editor.apply();
            startActivity(new Intent(AvailableForLoadDetail.this, PhoneNumberRegistration.class));
        } else if (id == R.id.itmResume || id == R.id.itmSuspend) {
            ifLoggedIn();
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_location_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Hides the first menu item and shows the second, so exactly one of a pair is visible.
     */
    private void hideItem(int id1, int id2) {
        //hide the first item
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        Menu nav_Menu = navigationView.getMenu();
        nav_Menu.findItem(id1).setVisible(false);
        //show the second item
        nav_Menu.findItem(id2).setVisible(true);
    }

    /**
     * Unchecks every item so no selection stays highlighted after the drawer moves.
     */
    private void resetSeletedMenuItem() {
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        int count = navigationView.getMenu().size();

        for (int i = 0; i < count; i++)
            navigationView.getMenu().getItem(i).setChecked(false);
    }

    /**
     * The translucent status flag exists only from KitKat on, so older versions are left as they
     * are.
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

    private void getLoginDetails() {
        TextView navPhoneNumber = (TextView) findViewById(R.id.nav_phone_number);
        TextView navCRCSignature = (TextView) findViewById(R.id.nav_crc_signature);
        TextView navLike = (TextView) findViewById(R.id.nav_linked_as);
        navPhoneNumber.setTypeface(null, Typeface.BOLD);
        String lastUserID = mPreferences.getString("LastEnteredUserID", "");
        String lastCRCSignature = mPreferences.getString("LastEnteredCRCSignature", "");
        String lastMemberNumber = mPreferences.getString("LastEnteredMCNumber", "");
        // Removes dashes and spaces, turns a leading "639" into "9" while keeping an optional "+",
        // and then drops a "+1" prefix, e.g. "+1 555-010-0000" becomes "5550100000".
        String lastPhoneNumber = mPreferences.getString("LastEnteredPhoneNumber", "").replace("-", "").replace(" ", "").replaceFirst("^(\\+?)639", "$19");
        if (lastPhoneNumber.startsWith("+1"))
            lastPhoneNumber = lastPhoneNumber.substring(2);
        navPhoneNumber.setText(apiHandler.formatPhoneNumberWithoutUndeline(lastPhoneNumber));

        // A user ID takes priority over a member number, and the CRC signature line is shown only
        // with the member number.
        if (lastUserID.length() > 0) {
            Spannable span = new SpannableStringBuilder("Linked as ").append(Html.fromHtml("<b>" + lastUserID + "</b>"));
            // The span 0 to 9 shrinks "Linked as" to 70% without its trailing space; in "Linked
            // MC: " the same range leaves ": " full size, and 0 to 15 covers all of "CRC
            // Signature: ".
            span.setSpan(new RelativeSizeSpan(0.7f), 0, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            navLike.setText(span);
            navCRCSignature.setText("");
        } else if (lastMemberNumber.length() > 0) {
            Spannable span = new SpannableStringBuilder("Linked MC: ").append(Html.fromHtml("<b>" + lastMemberNumber + "</b>"));
            span.setSpan(new RelativeSizeSpan(0.7f), 0, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            navLike.setText(span);

            Spannable span0 = new SpannableStringBuilder("CRC Signature: ").append(Html.fromHtml("<b>" + lastCRCSignature + "</b>"));
            span0.setSpan(new RelativeSizeSpan(0.7f), 0, 15, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            navCRCSignature.setText(span0);
        } else {
            navLike.setText("");
            navCRCSignature.setText("");
        }
    }

    /**
     * Logged in and not suspended shows Suspend and hides Resume; any other state shows Resume.
     */
    public void updateSuspendGPSButton() {
        if (mPreferences.getString("isLoggedIn", "").equals("true") &&
                mPreferences.getString("isSuspendGPS", "false").equalsIgnoreCase("false")) {
            hideItem(R.id.itmResume, R.id.itmSuspend);
        } else {
            hideItem(R.id.itmSuspend, R.id.itmResume);
        }
    }

    /**
     * Returns true without inflating a menu, so the toolbar shows no option items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
}
