/*
 * Lets the user file an out-of-service status update for a tractor. The form has a going-out
 * section and an in-service section, and each may take a date/time, a city-state-country location
 * and a comment. onCreate binds views, fills both dates with the current time and builds the
 * tractor spinner from the "authorizedTractors" extra. setRequiredFields then shows, hides or
 * reorders fields from the "objectOutOfService" extra; it must run second because it reads the
 * tractor count. Each section's location comes from a picked suggestion or from a timed GPS search
 * that reverse-geocodes the first fix. validateForm checks the inputs and posts requestObject from
 * a worker thread.
 */
package com.evvelio.landstarconnect;

import android.annotation.SuppressLint;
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
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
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
 * Activity and navigation-drawer listener whose state lives in fields shared by the text watchers,
 * timers, worker threads and dialogs below. The gps field is the one GPSTracker that typing may
 * open. Every path that ends a search stops it and sets it back to null, so a null check decides
 * whether a new tracker is created.
 */
public class OutOfService extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Also used as the thread name for both HandlerThreads created in profileFragment.
     */
    private static String TAG = "OutOfService";

    //fonts
    public Typeface fontLight;
    public Typeface fontRegular;
    public Typeface fontBold;

    /**
     * Private preferences file named by pref_data. This screen reads PhoneNumber, DeviceID,
     * isLoggedIn, isSuspendGPS, notificationToClear and the LastEntered keys. It writes
     * shouldRefreshFbList, isSettings, isLoggedIn and GlobalAcceptStatus.
     */
    SharedPreferences mPreferences;         //For internal storage
    String pref_data = "LANDSTARHQ_PREFERENCES";

    /**
     * Shared by the submit, login and automatic location-search flows. The GPS timers dismiss it
     * and reset it to null when a search ends, so the dialog closed is whichever one was stored
     * here last.
     */
    public ProgressDialog mProgressDialog = null;
    /**
     * Created with the activity on the main thread, so runnables posted here from worker threads
     * run on the UI thread. It is used to show dialogs and to apply reverse-geocoding results.
     */
    public Handler mHandler = new Handler();

    APIHandler apiHandler;

    //Alert Dialog
    public View mView;
    /**
     * inflater, mView, dialogTitle and dialogMessage are replaced by every initDialog call.
     * Callers must set the title and message right after initDialog, before anything else calls it
     * again.
     */
    public LayoutInflater inflater;
    public TextView dialogTitle;
    public TextView dialogMessage;

    //UI
    public TextView outOfServiceTitle;
    public TextView titleLabel;
    public TextView availableDateTimeLabel;
    public ScrollView scrollViewAvailableForLoad;
    public TextView uploadFilename;
    public TextView backButtonLabel;

    public TextView deliveryDateLabel;

    public ImageView icon1;

    public TextView tractorNumberLabel;
    public TextView departureDateRequiredLabel;
    public TextView scheduledDepartureDateRequiredLabel;
    public TextView commentLabel;
    public Spinner spinnerTractorNumber;
    public EditText dateTimeEdit;
    public EditText goingOutCommentEdit;
    public TextView cityStateCountryLabel;
    /**
     * Containers of the location search row for each section, hidden when that section does not
     * allow manual location entry.
     */
    LinearLayout goingOutCityStateCountrySearch;
    LinearLayout inServiceCityStateCountrySearch;
    public EditText inServiceDateTimeEdit;
    public TextView inServiceAvailableDateTimeLabel;
    public TextView inServiceCommentLabel;
    public EditText inServiceCommentEdit;
    public TextView inServiceCityStateCountryLabel;

    public Button btnRefresh;
    public Button btnLogout;
    public Button btnLegend;
    public Button btnSetting;
    public Button btnOutOfServiceSubmit;
    public Button btnOutOfServiceBack;
    LinearLayout outOfServiceLayout;
    LinearLayout tractorNumberLayout;
    LinearLayout dateTimeLayout;
    LinearLayout commentLayout;
    LinearLayout cityStateCountryLayout;
    LinearLayout goingOutSectionLayout;
    LinearLayout inServiceSectionLayout;
    RelativeLayout backBtnLayout;
    RelativeLayout menuLayout;
    RelativeLayout deliveryButtonsLayout;
    public ImageView menubtn;

    // GPS Location
    public GPSTracker gps = null;

    private ProgressBar goingOutAutoCompleteLoader;

    AutoCompleteTextView goingOutAutoCompleteView;
    ImageButton goingOutCurrentLocationButton;
    ImageButton goingOutCancelLocationButton;

    private ProgressBar inServiceAutoCompleteLoader;

    AutoCompleteTextView inServiceAutoCompleteView;

    ImageButton inServiceCurrentLocationButton;

    ImageButton inServiceCancelLocationButton;

    /**
     * mAdapter serves the going-out field and nAdapter the in-service field. Each is given its own
     * field, loader and buttons, and receives its own current coordinates and selected text from
     * the listeners below.
     */
    private PlacesAutoCompleteAdapter mAdapter;
    private PlacesAutoCompleteAdapter nAdapter;

    /**
     * The location last chosen for each section, from a suggestion or from a GPS lookup, with keys
     * text, city, state, country, latitude, longitude and county. It starts empty, so
     * getString("text") throws JSONException until something is chosen, and validateForm treats
     * the empty object as no selection.
     */
    private JSONObject goingOutCurrentSelectedLocationObject = new JSONObject();
    private JSONObject inServiceCurrentSelectedLocationObject = new JSONObject();

    /**
     * Non-null while a GPS search for that section is running. The search methods return at once
     * while their timer is set, so repeated taps do not start a second search.
     */
    private CountDownTimer goingOutCountDownTimer = null;
    private CountDownTimer inServiceCountDownTimer = null;

    // Handler & HandlerThread
    Handler mThreadHandler;
    /**
     * Background loopers whose handlers refresh the suggestion list and icons when a message with
     * what == 1 arrives; profileFragment creates them.
     */
    HandlerThread mHandlerThread;
    Handler nThreadHandler;
    HandlerThread nHandlerThread;

    /**
     * Raw extra, for example "[101, 202]"; setRequiredFields compares it with "[]" to decide
     * whether to hide the tractor row.
     */
    String authorizedTractors = null;

    /**
     * Parsed configuration holding the allow and require flags for both sections; read by
     * setRequiredFields and again by validateForm.
     */
    JSONObject objectOutOfService;

    /**
     * This list backs the spinner adapter, so the blank entry that setRequiredFields inserts at
     * position 0 appears in the spinner.
     */
    List<AuthorizedTractors> arrayListAuthorizedTractors = new ArrayList<>();
    ArrayAdapter<AuthorizedTractors> arrayAdapterAuthorizedTractors;

    /**
     * Number of comma-split entries. "[]" strips to an empty string that still splits into one
     * blank entry, so the count for it is 1, not 0.
     */
    int authorizedTractorsCount;

    /**
     * Reused on every submit; each put overwrites the value from the previous attempt.
     */
    JSONObject requestObject = new JSONObject();

    /**
     * Seconds of going-out GPS search used so far, growing by 5 per round; the search gives up
     * once it reaches 30.
     */
    private int goingOutsecondsUntilFinished = 0;

    private int inServiceSecondsUntilFinished = 0;

    /**
     * Last known coordinates. A fix from either section's search or from typing updates both pairs
     * together.
     */
    private double goingOutCurrentLatitude = 0.00, goingOutCurrentLongitude = 0.00;

    private double inServiceCurrentLatitude = 0.00, inServiceCurrentLongitude = 0.00;

    /**
     * Built once in initObjects and turned into alertDialogAutoComplete, which both adapters
     * receive.
     */
    AlertDialog.Builder alertDiaglogBuilderAutoComplete;

    SharedPreferences evvelioPrefs;
    /**
     * Set only during validateForm and only when a tractor is required; tractorValue is then sent
     * as "tractor".
     */
    int tractorIndex;
    String tractorValue;

    /**
     * Fonts load before initObjects because initDialog, called there, applies fontBold and
     * fontRegular. mPreferences must exist before the adapters read PhoneNumber and DeviceID.
     * apiHandler is created after initObjects, which works because the listeners registered there
     * only use it once text changes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_out_of_service_menu);

        fontLight = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Light.ttf");
        fontRegular = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Regular.ttf");
        fontBold = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Bold.ttf");

        mPreferences = getSharedPreferences(pref_data, Context.MODE_PRIVATE);

        initObjects();
        apiHandler = new APIHandler(this);
        initDrawer();

        setStatusBarTranslucent(false);

        // Format current date and time then save to variable.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.getDefault());
        Date date = new Date();

        dateTimeEdit.setText(dateFormat.format(date));
        // TYPE_NULL keeps the soft keyboard from opening, so the picker opened by the touch
        // listener is the only way to change the value.
        dateTimeEdit.setInputType(InputType.TYPE_NULL);

        inServiceDateTimeEdit.setText(dateFormat.format(date));
        inServiceDateTimeEdit.setInputType(InputType.TYPE_NULL);

        // Reacting only to ACTION_UP opens one picker per tap. Returning false lets the field
        // still take focus, which runs turnOffGPSonFocusEvent.
        dateTimeEdit.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if(event.getAction() ==  MotionEvent.ACTION_UP){
                    openCalendar("going_out", dateTimeEdit.getText().toString());
                }

                return false;
            }
        });

        // Same picker for the in-service field; the "in_service" key tells openCalendar which
        // field Done writes.
        inServiceDateTimeEdit.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if(event.getAction() ==  MotionEvent.ACTION_UP){
                    openCalendar("in_service", inServiceDateTimeEdit.getText().toString());
                }

                return false;
            }
        });

        // Must come before initialized, which reads authorizedTractorsCount and authorizedTractors
        // set here.
        setTractorOptions();

        initialized();
    }

    /**
     * Runs on every return to the screen, so the notification cleanup and the permission prompt
     * repeat each time.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Clear Notification Messages
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        try {
            // The stored value is a JSON array of objects whose "notificationId" holds a numeric
            // string. Each id is cancelled and the key removed, so the same ids are not cancelled
            // again on the next resume.
            String notificationStringJSON = mPreferences.getString("notificationToClear", null);

            if(mPreferences.getString("notificationToClear", null) != null) {

                JSONArray notificationArray = new JSONArray(notificationStringJSON);

                for (int i = 0; i < notificationArray.length(); i++) {

                    JSONObject obj = new JSONObject(notificationArray.get(i).toString());

                    notificationManager.cancel(Integer.parseInt(obj.getString("notificationId")));

                    SharedPreferences.Editor editor = mPreferences.edit();
                    editor.remove("notificationToClear");
                    editor.apply();
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        // show phone state permission alert dialog
        PermissionService permissionService = new PermissionService(this);

        // With any permission missing, the dialog's OK opens the system application settings.
        // Nothing else happens until the user returns and this check runs again.
        if(!permissionService.hasAllPermissions()){

            final AlertDialog.Builder adb = new AlertDialog.Builder(this);

            // initDialog must run before the texts are set and before setView, so this builder
            // takes the freshly inflated view.
            initDialog();
            dialogTitle.setText(R.string.internetConnectionErrorHeader);
            dialogMessage.setText(R.string.phonePermissionError);
            adb.setView(mView).setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Goto Settings
                    startActivity(new Intent(Settings.ACTION_APPLICATION_SETTINGS));
                }
            });

            /* Create dialog after view has been loaded */
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {

                    adb.create().show();
                }
            }, 100);
        }
    }

    /**
     * Separate entry point so that showErrorDialog can rerun the field setup when given the "init"
     * token.
     */
    private void initialized() {

        setRequiredFields();
    }

    /**
     * Binds the views and builds the shared no-network dialog and both adapters. It then wires the
     * click, text, focus and item listeners and starts the handler threads through
     * profileFragment.
     */
    private void initObjects() {

        scrollViewAvailableForLoad = findViewById(R.id.scroll_view_available_for_load);

        dialogMessage = findViewById(R.id.dialog_message);
        uploadFilename = findViewById(R.id.upload_filename);
        titleLabel = findViewById(R.id.title_label);
        outOfServiceTitle = findViewById(R.id.title_out_of_service);
        backButtonLabel = findViewById(R.id.lbl_back_button);
        tractorNumberLabel = findViewById(R.id.lbl_tractor_number);
        departureDateRequiredLabel = findViewById(R.id.lbl_scheduled_departure_date_required);
        deliveryDateLabel = findViewById(R.id.lbl_delivery_date);
        availableDateTimeLabel = findViewById(R.id.lbl_available_date_time);
        scheduledDepartureDateRequiredLabel = findViewById(R.id.lbl_scheduled_departure_date_required);
        commentLabel = findViewById(R.id.lbl_comment);
        spinnerTractorNumber = findViewById(R.id.edit_tractor_number);
        dateTimeEdit = findViewById(R.id.date_time_edit);
        goingOutCommentEdit = findViewById(R.id.going_out_comment);
        cityStateCountryLabel = findViewById(R.id.lbl_city_state_country);
        goingOutCityStateCountrySearch = findViewById(R.id.going_out_location_search);
        inServiceCityStateCountrySearch = findViewById(R.id.in_service_location_search);
        inServiceDateTimeEdit = findViewById(R.id.in_service_date_time_edit);
        inServiceAvailableDateTimeLabel = findViewById(R.id.lbl_in_service_date_time);
        inServiceCommentLabel = findViewById(R.id.lbl_in_service_comment);
        inServiceCommentEdit = findViewById(R.id.in_service_comment);
        inServiceCityStateCountryLabel =findViewById(R.id.lbl_in_service_city_state_country);
        btnLegend = findViewById(R.id.legend_btn);
        btnSetting = findViewById(R.id.settingsbtn);
        btnRefresh = findViewById(R.id.refresh_btn);
        btnLogout = findViewById(R.id.logout_btn);
        btnOutOfServiceSubmit = findViewById(R.id.out_of_service_submit_btn);
        btnOutOfServiceBack = findViewById(R.id.out_of_service_back_btn);
        outOfServiceLayout = findViewById(R.id.out_of_service_layout);
        tractorNumberLayout = findViewById(R.id.tractor_number_layout);
        dateTimeLayout = findViewById(R.id.layout_date_time);
        commentLayout = findViewById(R.id.layout_comment);
        cityStateCountryLayout = findViewById(R.id.layout_city_state_country);
        goingOutSectionLayout = findViewById(R.id.going_out_section_layout);
        inServiceSectionLayout = findViewById(R.id.in_service_section_layout);
        backBtnLayout = findViewById(R.id.layout_back_btn);
        deliveryButtonsLayout = findViewById(R.id.delivery_buttons);
        menuLayout = findViewById(R.id.layout_menu);
        menubtn = findViewById(R.id.menubtn);
        goingOutAutoCompleteView = findViewById(R.id.going_out_autocomplete);
        goingOutAutoCompleteLoader = findViewById(R.id.going_out_autocomplete_loader);
        goingOutCurrentLocationButton = findViewById(R.id.going_out_current_location_button);
        goingOutCancelLocationButton = findViewById(R.id.going_out_cancel_location_button);

        // The Retry and Cancel buttons here only close the dialog. initDialog runs first so this
        // builder receives a view carrying the connection-error texts.
        alertDiaglogBuilderAutoComplete = new AlertDialog.Builder(this);

        initDialog();
        dialogTitle.setText(R.string.internetConnectionErrorHeader);
        dialogMessage.setText(R.string.internetConnectionErrorBody);
        alertDiaglogBuilderAutoComplete.setView(mView).setPositiveButton(R.string.btnRetry, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {}
        }).setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });

        alertDialogAutoComplete = alertDiaglogBuilderAutoComplete.create();

        // Both adapters get the same phone number and device id (empty strings when none are
        // stored), the same menu layout and the same dialog. Each gets its own field, loader and
        // buttons.
        mAdapter = new PlacesAutoCompleteAdapter(this, R.layout.autocomplete_list_item,
                mPreferences.getString("PhoneNumber", ""),
                mPreferences.getString("DeviceID", ""),
                goingOutAutoCompleteView,
                goingOutAutoCompleteLoader,
                goingOutCurrentLocationButton,
                goingOutCancelLocationButton,
                menuLayout,
                alertDialogAutoComplete);

        inServiceAutoCompleteView = findViewById(R.id.in_service_autocomplete);
        inServiceAutoCompleteLoader = findViewById(R.id.in_service_autocomplete_loader);
        inServiceCurrentLocationButton = findViewById(R.id.in_service_current_location_button);
        inServiceCancelLocationButton = findViewById(R.id.in_service_cancel_location_button);

        nAdapter = new PlacesAutoCompleteAdapter(this, R.layout.autocomplete_list_item,
                mPreferences.getString("PhoneNumber", ""),
                mPreferences.getString("DeviceID", ""),
                inServiceAutoCompleteView,
                inServiceAutoCompleteLoader,
                inServiceCurrentLocationButton,
                inServiceCancelLocationButton,
                menuLayout,
                alertDialogAutoComplete);

        goingOutAutoCompleteView.setAdapter(mAdapter);
        inServiceAutoCompleteView.setAdapter(nAdapter);

        titleLabel.setTypeface(fontBold);

        // One listener dispatches on view id for all eight controls.
        btnRefresh.setOnClickListener(onclick);
        backBtnLayout.setOnClickListener(onclick);
        btnLogout.setOnClickListener(onclick);
        btnOutOfServiceSubmit.setOnClickListener(onclick);
        btnOutOfServiceBack.setOnClickListener(onclick);
        menubtn.setOnClickListener(onclick);
        btnSetting.setOnClickListener(onclick);
        btnLegend.setOnClickListener(onclick);

        // Starts the two HandlerThreads; it is called again from onRestart.
        profileFragment();


        // Programmatic setText, in the cancel handlers and in setLocationObject, also runs this
        // watcher, so those paths go through the same icon and GPS logic as typing.
        goingOutAutoCompleteView.addTextChangedListener(new TextWatcher() {

            // Runs before each edit and hides the menu. Offline, it shows the type 3 dialog with
            // no retry target. Online with no tracker open, it opens one. If GPS is off it shows
            // the type 4 dialog, whose OK opens location settings ("LS"), and closes the tracker
            // again; otherwise it seeds the adapter with the tracker's coordinates.
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                if(menuLayout.isShown()) {
                    menuLayout.setVisibility(View.GONE);
                }
                if (!apiHandler.isNetworkConnected(OutOfService.this)) {
                    showErrorDialog(getResources().getString(R.string.internetConnectionErrorHeader), 3, null, false);
                } else {

                    /* check gps base on Global GPS Status */
                    if(gps == null) {

                        gps = new GPSTracker(OutOfService.this, true);

                        if(!gps.isGPSEnabled()) {

                            // Show Alert
                            OutOfService.this.showErrorDialog("Evvelio Mobile Tracking", 4, "LS", true);
                            gps.stopUsingGPS();
                            gps = null;
                        }
                        else {
                            mAdapter.setCurrentLatLong(gps.getLatitude(), gps.getLongitude());
                        }
                    }
                }
            }

            // Acts only while a tracker is open and GPS is on. A reading of 0.0 in either
            // coordinate keeps the last coordinates. The typed text becomes the adapter's
            // constraint, and the loader and cancel button replace the current-location button.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

               /* check gps base on Global GPS Status */
                if(gps != null){

                    if(gps.isGPSEnabled()){

                        if(gps.getLatitude() != 0.00 && gps.getLongitude() != 0.00){

                            goingOutCurrentLatitude = gps.getLatitude();
                            inServiceCurrentLatitude = gps.getLatitude();
                            goingOutCurrentLongitude = gps.getLongitude();
                            inServiceCurrentLongitude = gps.getLongitude();
                        }

                        mAdapter.setCurrentLatLong(goingOutCurrentLatitude, goingOutCurrentLongitude);
                        mAdapter.autoCompleteConstraints = s.toString();
                        goingOutAutoCompleteView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, 0, 0);
                        goingOutAutoCompleteLoader.setVisibility(View.VISIBLE);
                        goingOutCurrentLocationButton.setVisibility(View.GONE);
                        goingOutCancelLocationButton.setVisibility(View.VISIBLE);
                    }
                }
            }

            // When the field matches the chosen location or is empty, the search counts as
            // finished: the icons return to idle and the tracker closes. For example,
            // setLocationObject writes the same formatted text into the object and the field, so
            // this check matches and GPS stops.
            @Override
            public void afterTextChanged(Editable s) {

                // CANCEL button must not show if the selected location
                // and text value inside the autocomplete view is the same
                try {

                    if (goingOutCurrentSelectedLocationObject.getString("text").equals(goingOutAutoCompleteView.getText().toString()) || goingOutAutoCompleteView.getText().toString().equals("")) {

                        // Hide Cancel Button on Search Location
                        goingOutAutoCompleteView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, R.drawable.icon_current_location, 0);
                        goingOutAutoCompleteLoader.setVisibility(View.GONE);
                        goingOutCurrentLocationButton.setVisibility(View.VISIBLE);
                        goingOutCancelLocationButton.setVisibility(View.GONE);

                        if(gps != null){
                            gps.stopUsingGPS();
                            gps = null;
                        }
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Same flow as the going-out watcher, for the in-service field and nAdapter. It uses the
        // same single gps tracker, so a tracker opened by one field can be closed by the other.
        inServiceAutoCompleteView.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                if(menuLayout.isShown()) {
                    menuLayout.setVisibility(View.GONE);
                }
                if (!apiHandler.isNetworkConnected(OutOfService.this)) {
                    showErrorDialog(getResources().getString(R.string.internetConnectionErrorHeader), 3, null, false);
                } else {

                    /* check gps base on Global GPS Status */
                    if(gps == null) {

                        Log.d("AvailableForLoad GPS", "create new GPS >  " + gps);
                        gps = new GPSTracker(OutOfService.this, true);

                        if(!gps.isGPSEnabled()) {

                            // Show Alert
                            OutOfService.this.showErrorDialog("Evvelio Mobile Tracking", 4, "LS", true);
                            gps.stopUsingGPS();
                            gps = null;
                        }
                        else {
                            nAdapter.setCurrentLatLong(gps.getLatitude(), gps.getLongitude());
                        }
                    }
                }
            }

            // Writes the fix into both coordinate pairs but passes only the in-service pair to
            // nAdapter.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                /* check gps base on Global GPS Status */
                if(gps != null){

                    if(gps.isGPSEnabled()){

                        if(gps.getLatitude() != 0.00 && gps.getLongitude() != 0.00) {

                            goingOutCurrentLatitude = gps.getLatitude();
                            inServiceCurrentLatitude = gps.getLatitude();
                            goingOutCurrentLongitude = gps.getLongitude();
                            inServiceCurrentLongitude = gps.getLongitude();
                        }

                        nAdapter.setCurrentLatLong(inServiceCurrentLatitude, inServiceCurrentLongitude);
                        nAdapter.autoCompleteConstraints = s.toString();
                        inServiceAutoCompleteView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, 0, 0);
                        inServiceAutoCompleteLoader.setVisibility(View.VISIBLE);
                        inServiceCurrentLocationButton.setVisibility(View.GONE);
                        inServiceCancelLocationButton.setVisibility(View.VISIBLE);
                    }
                }
            }

            // The log lines below read "text" before the check, so before any selection the
            // JSONException is raised there and the icon reset is skipped.
            @Override
            public void afterTextChanged(Editable s) {

                // CANCEL button must not show if the selected location
                // and text value inside the autocomplete view is the same
                try {

                    Log.e("inServiceCurrentSelectedLocationObject.getString()", inServiceCurrentSelectedLocationObject.getString("text"));
                    Log.e("inServiceAutoCompleteView.getText().toString()", inServiceAutoCompleteView.getText().toString());

                    if (inServiceCurrentSelectedLocationObject.getString("text").equals(inServiceAutoCompleteView.getText().toString()) || inServiceAutoCompleteView.getText().toString().equals("")) {

                        // Hide Cancel Button on Search Location
                        inServiceAutoCompleteView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, R.drawable.icon_current_location, 0);
                        inServiceAutoCompleteLoader.setVisibility(View.GONE);
                        inServiceCurrentLocationButton.setVisibility(View.VISIBLE);
                        inServiceCancelLocationButton.setVisibility(View.GONE);

                        if(gps != null){
                            gps.stopUsingGPS();
                            gps = null;
                        }
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // The four location controls close GPS when they lose focus; the four other fields close
        // it when they gain focus.
        goingOutAutoCompleteView.setOnFocusChangeListener(turnOffGPSonFocusEvent);
        inServiceAutoCompleteView.setOnFocusChangeListener(turnOffGPSonFocusEvent);
        goingOutCurrentLocationButton.setOnFocusChangeListener(turnOffGPSonFocusEvent);
        inServiceCurrentLocationButton.setOnFocusChangeListener(turnOffGPSonFocusEvent);
        dateTimeEdit.setOnFocusChangeListener(turnOffGPSonFocusEvent);
        goingOutCommentEdit.setOnFocusChangeListener(turnOffGPSonFocusEvent);
        inServiceDateTimeEdit.setOnFocusChangeListener(turnOffGPSonFocusEvent);
        inServiceCommentEdit.setOnFocusChangeListener(turnOffGPSonFocusEvent);

        goingOutAutoCompleteView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // Coordinates from the adapter are parsed through their string form. The seven keys
            // stored here are the ones validateForm and the request read, and setSelectedItem
            // hands the adapter the chosen text.
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                goingOutAutoCompleteLoader.setVisibility(View.GONE);
                goingOutCurrentLocationButton.setVisibility(View.VISIBLE);
                goingOutCancelLocationButton.setVisibility(View.GONE);
                goingOutAutoCompleteView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, R.drawable.icon_current_location, 0);

                goingOutCurrentLatitude = Double.valueOf(mAdapter.getLocationLatitude(position).toString());
                goingOutCurrentLongitude = Double.valueOf(mAdapter.getLocationLongitude(position).toString());

                try {
                    goingOutCurrentSelectedLocationObject = new JSONObject();
                    goingOutCurrentSelectedLocationObject.put("text", mAdapter.getLocationText(position).toString());
                    goingOutCurrentSelectedLocationObject.put("city", mAdapter.getLocationCity(position).toString());
                    goingOutCurrentSelectedLocationObject.put("state", mAdapter.getLocationState(position).toString());
                    goingOutCurrentSelectedLocationObject.put("country", mAdapter.getLocationCountry(position).toString());
                    goingOutCurrentSelectedLocationObject.put("latitude", mAdapter.getLocationLatitude(position).toString());
                    goingOutCurrentSelectedLocationObject.put("longitude", mAdapter.getLocationLongitude(position).toString());
                    goingOutCurrentSelectedLocationObject.put("county", mAdapter.getLocationCounty(position).toString());

                    mAdapter.setSelectedItem(mAdapter.getLocationText(position).toString());
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }

                // Hide Keyboard
                hideTheKeyboard(OutOfService.this, goingOutAutoCompleteView);

                //stop GPS if location is selected
                if(gps != null){
                    gps.stopUsingGPS();
                    gps = null;
                }

            }
        });

        // Same as the going-out selection, writing inServiceCurrentSelectedLocationObject and
        // using nAdapter.
        inServiceAutoCompleteView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                inServiceAutoCompleteLoader.setVisibility(View.GONE);
                inServiceCurrentLocationButton.setVisibility(View.VISIBLE);
                inServiceCancelLocationButton.setVisibility(View.GONE);
                inServiceAutoCompleteView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, R.drawable.icon_current_location, 0);

                inServiceCurrentLatitude = Double.valueOf(nAdapter.getLocationLatitude(position).toString());
                inServiceCurrentLongitude = Double.valueOf(nAdapter.getLocationLongitude(position).toString());

                try {

                    inServiceCurrentSelectedLocationObject = new JSONObject();
                    inServiceCurrentSelectedLocationObject.put("text", nAdapter.getLocationText(position).toString());
                    inServiceCurrentSelectedLocationObject.put("city", nAdapter.getLocationCity(position).toString());
                    inServiceCurrentSelectedLocationObject.put("state", nAdapter.getLocationState(position).toString());
                    inServiceCurrentSelectedLocationObject.put("country", nAdapter.getLocationCountry(position).toString());
                    inServiceCurrentSelectedLocationObject.put("latitude", nAdapter.getLocationLatitude(position).toString());
                    inServiceCurrentSelectedLocationObject.put("longitude", nAdapter.getLocationLongitude(position).toString());
                    inServiceCurrentSelectedLocationObject.put("county", nAdapter.getLocationCounty(position).toString());

                    nAdapter.setSelectedItem(nAdapter.getLocationText(position).toString());
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }

                // Hide Keyboard
                hideTheKeyboard(OutOfService.this, inServiceAutoCompleteView);

                //stop GPS if location is selected
                if(gps != null){
                    gps.stopUsingGPS();
                    gps = null;
                }
            }
        });

        goingOutCurrentLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

               // Resetting the counter gives a user-started search the full retry budget. A
               // failure from this button ends in a toast, not an alert.
               goingOutsecondsUntilFinished = 0;
               getGoingOutCurrentLocation(false);
            }
        });

        inServiceCurrentLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same reset for the in-service search, which always reports failure with a toast.
                inServiceSecondsUntilFinished = 0;
                getInServiceCurrentLocation();
            }
        });

        // Restores the last chosen location text, or clears the field, which runs the text
        // watcher. It then resets the icons and closes GPS.
        goingOutCancelLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {

                    // has("text") is false for the initial empty object, so before any choice the
                    // field is cleared.
                    if(goingOutCurrentSelectedLocationObject != null && goingOutCurrentSelectedLocationObject.has("text")){
                        goingOutAutoCompleteView.setText(goingOutCurrentSelectedLocationObject.getString("text"));
                    }
                    else {
                        goingOutAutoCompleteView.setText("");
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }

                goingOutAutoCompleteLoader.setVisibility(View.GONE);
                goingOutCurrentLocationButton.setVisibility(View.VISIBLE);
                goingOutCancelLocationButton.setVisibility(View.GONE);
                goingOutAutoCompleteView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, R.drawable.icon_current_location, 0);

                if(gps != null){
                    gps.stopUsingGPS();
                    gps = null;
                }
            }
        });

        inServiceCancelLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {

                    if(inServiceCurrentSelectedLocationObject != null && inServiceCurrentSelectedLocationObject.has("text")){
                        inServiceAutoCompleteView.setText(inServiceCurrentSelectedLocationObject.getString("text"));
                    }
                    else {
                        inServiceAutoCompleteView.setText("");
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }

                inServiceAutoCompleteLoader.setVisibility(View.GONE);
                inServiceCurrentLocationButton.setVisibility(View.VISIBLE);
                inServiceCancelLocationButton.setVisibility(View.GONE);
                inServiceAutoCompleteView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, R.drawable.icon_current_location, 0);

                if(gps != null){
                    gps.stopUsingGPS();
                    gps = null;
                }
            }
        });
    }

    /**
     * Creates each HandlerThread only when its handler is null. Repeated calls do nothing unless a
     * handler was cleared first, as onRestart does for the going-out one.
     */
    public void profileFragment() {
        /* initialize going out Handler Thread */
        if(mThreadHandler == null) {

            mHandlerThread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
            mHandlerThread.start();
            mThreadHandler = new Handler(mHandlerThread.getLooper()){

                @Override
                public void handleMessage(Message msg) {

                    // handleMessage runs on the background looper, so adapter and view changes are
                    // pushed to the UI thread with runOnUiThread.
                    if (msg.what == 1) {

                        ArrayList<JSONObject> resultList = mAdapter.resultList;

                        // With results, the list refreshes and the cancel icon shows. With a null
                        // or empty list, the list is invalidated and the current-location icon
                        // returns.
                        if(resultList != null && resultList.size() > 0) {

                            runOnUiThread(new Runnable() {

                                public void run() {

                                    mAdapter.notifyDataSetChanged();

                                    goingOutAutoCompleteLoader.setVisibility(View.GONE);
                                    goingOutCurrentLocationButton.setVisibility(View.GONE);
                                    goingOutCancelLocationButton.setVisibility(View.VISIBLE);
                                    goingOutAutoCompleteView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, R.drawable.icon_search_location_cancel, 0);
                                }
                            });
                        }
                        else {

                            runOnUiThread(new Runnable() {

                                public void run() {

                                    mAdapter.notifyDataSetInvalidated();

                                    goingOutAutoCompleteLoader.setVisibility(View.GONE);
                                    goingOutCurrentLocationButton.setVisibility(View.VISIBLE);
                                    goingOutCancelLocationButton.setVisibility(View.GONE);
                                    goingOutAutoCompleteView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, R.drawable.icon_current_location, 0);
                                }
                            });
                        }
                    }
                }
            };
        }

        /* initialize in service Handler Thread */
        if(nThreadHandler == null) {

            // Gets the same thread name as the going-out thread, from TAG.
            nHandlerThread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
            nHandlerThread.start();
            nThreadHandler = new Handler(nHandlerThread.getLooper()){

                @Override
                public void handleMessage(Message msg) {

                    if (msg.what == 1) {

                        ArrayList<JSONObject> resultList = nAdapter.resultList;

                        if(resultList != null && resultList.size() > 0) {

                            runOnUiThread(new Runnable() {

                                public void run() {

                                    nAdapter.notifyDataSetChanged();

                                    inServiceAutoCompleteLoader.setVisibility(View.GONE);
                                    inServiceCurrentLocationButton.setVisibility(View.GONE);
                                    inServiceCancelLocationButton.setVisibility(View.VISIBLE);
                                    inServiceAutoCompleteView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, R.drawable.icon_search_location_cancel, 0);
                                }
                            });
                        }
                        else {

                            runOnUiThread(new Runnable() {

                                public void run() {

                                    nAdapter.notifyDataSetInvalidated();

                                    inServiceAutoCompleteLoader.setVisibility(View.GONE);
                                    inServiceCurrentLocationButton.setVisibility(View.VISIBLE);
                                    inServiceCancelLocationButton.setVisibility(View.GONE);
                                    inServiceAutoCompleteView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, R.drawable.icon_current_location, 0);
                                }
                            });
                        }
                    }
                }
            };
        }
    }

    /**
     * Expects the intent to carry "authorizedTractors" as bracketed, comma-separated text, and
     * turns each entry into an AuthorizedTractors item for the spinner.
     */
    public void setTractorOptions() {
        authorizedTractors = getIntent().getStringExtra("authorizedTractors");

        // Example: "[101, 202]" becomes "101,202" and splits into two entries in elephantList. All
        // spaces are removed, including any inside a value.
        String replace = authorizedTractors.replace("[", "").replace("]", "").replace(" ", "");
        List<String> elephantList = new ArrayList<>(Arrays.asList(replace.split(",")));

        authorizedTractorsCount = elephantList.size();

        for (String tractor: elephantList) {
            arrayListAuthorizedTractors.add(new AuthorizedTractors(tractor));
        }

        // getView inflates a new row on every call and ignores convertView; both methods read
        // values straight from arrayListAuthorizedTractors.
        arrayAdapterAuthorizedTractors = new ArrayAdapter<AuthorizedTractors>(this, R.layout.layout_spinner, arrayListAuthorizedTractors){

            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {

                View item = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_spinner, null);

                ((TextView)item.findViewById(R.id.label)).setText(arrayListAuthorizedTractors.get(position).value);

                return item;
            }

            @Override
            public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {

                // Drop-down rows are built in code with black text, 10-pixel padding and an 18 sp
                // size (setTextSize with one argument uses sp).
                TextView view = new TextView(OutOfService.this);
                view.setTextColor(Color.BLACK);

                view.setPadding(10,10,10,10);
                view.setTextSize((float) 18);

                view.setText(arrayListAuthorizedTractors.get(position).value);
                return view;
            }
        };

        spinnerTractorNumber.setAdapter(arrayAdapterAuthorizedTractors);

        // Touching the spinner closes any GPS tracker; returning false lets the spinner still
        // open.
        spinnerTractorNumber.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if(gps != null){
                    gps.stopUsingGPS();
                    gps = null;
                }
                return false;
            }
        });
    }

    /**
     * Every key read below must be present. getBoolean or getString on a missing key throws
     * JSONException, which skips all remaining steps and leaves those views as the layout had
     * them.
     */
    public void setRequiredFields() {

        try {

            objectOutOfService = new JSONObject(getIntent().getStringExtra("objectOutOfService"));
            outOfServiceTitle.setText(objectOutOfService.getString("statusUpdateDescription"));

            // Rebuilds the container with exactly three children: the tractor row, then
            // in-service, then going-out. Any other child of outOfServiceLayout is dropped.
            if(objectOutOfService.getBoolean("displaySupplementalFirst")) {

                outOfServiceLayout.removeAllViews();
                outOfServiceLayout.addView(tractorNumberLayout);
                outOfServiceLayout.addView(inServiceSectionLayout);
                outOfServiceLayout.addView(goingOutSectionLayout);
            }

            // Hide Tractor Number field if there are no authorized tractors
            if(authorizedTractorsCount < 2) {

                // Reached when the count is 0 or 1. "[]" hides the row, and "[101]" gives one
                // entry, selected at position 0. With two or more tractors the else branch inserts
                // a blank first entry, so nothing is preselected and validateForm can refuse an
                // unchosen tractor.
                if(authorizedTractors.equals("[]")) {
                    tractorNumberLayout.setVisibility(View.GONE);
                }
                else {
                    // Set Tractor Number selected item to index 0
                    spinnerTractorNumber.setSelection(0);
                }
            }
            else {

                // add an empty value in tractor spinner
                arrayListAuthorizedTractors.add(0, new AuthorizedTractors(""));
            }

            // Set label to required field if tractor is required
            if(objectOutOfService.getBoolean("tractorRequired")) {

                // The red asterisk marks the field as required; validateForm enforces it by
                // refusing a blank selection.
                tractorNumberLabel.setText(Html.fromHtml("<font color='#FF0000'>*</font> Tractor Number:"));
            }

            // Set Location to current location if manual location is allowed
            if(objectOutOfService.getBoolean("allowManualLocationEntry") || objectOutOfService.getBoolean("supplementalAllowManualLocationEntry")) {
                // Opens a tracker only to test whether GPS is on, and closes it at the end of this
                // block; the search uses its own tracker inside the timer. Only the going-out
                // location is filled automatically, with a progress dialog and an alert (true) if
                // no fix is found.
                if(gps == null){
                    Log.d("AvailableForLoad GPS", "create new GPS >  " + gps);
                    gps = new GPSTracker(OutOfService.this, true);
                    if(!gps.isGPSEnabled()) {
                        // Show Alert
                        OutOfService.this.showErrorDialog("Evvelio Mobile Tracking", 4, "LS", true);
                    }
                    else{
                        if(objectOutOfService.getBoolean("allowManualLocationEntry")) {
                            mProgressDialog = ProgressDialog.show(this, "", "Searching for current location...", true);
                            goingOutsecondsUntilFinished = 0;
                            getGoingOutCurrentLocation(true);
                        }
                    }
                    gps.stopUsingGPS();
                    gps = null;
                }
            }

            // Hide Going Out section widgets
            if(!objectOutOfService.getBoolean("allowDateTimeEntry") && !objectOutOfService.getBoolean("allowManualLocationEntry") && !objectOutOfService.getBoolean("allowCommentEntry")) {

                // Hidden only when none of date, location or comment is allowed. Otherwise each
                // field is hidden when not allowed, or gets a red asterisk when it is also
                // required.
                goingOutSectionLayout.setVisibility(View.GONE);
            }
            else {

                if(!objectOutOfService.getBoolean("allowDateTimeEntry")) {
                    availableDateTimeLabel.setVisibility(View.GONE);
                    dateTimeEdit.setVisibility(View.GONE);
                }
                else if(objectOutOfService.getBoolean("allowDateTimeEntry") && objectOutOfService.getBoolean("requireDateTimeEntry")) {
                    availableDateTimeLabel.setText(Html.fromHtml("<font color='#FF0000'>*</font> Actual Event Date / Time:"));
                }

                if(!objectOutOfService.getBoolean("allowManualLocationEntry")) {
                    cityStateCountryLabel.setVisibility(View.GONE);
                    goingOutCityStateCountrySearch.setVisibility(View.GONE);
                }
                else if(objectOutOfService.getBoolean("allowManualLocationEntry") && objectOutOfService.getBoolean("requireManualLocationEntry")) {
                    cityStateCountryLabel.setText(Html.fromHtml("<font color='#FF0000'>*</font> City, State, Country:"));
                }

                if(!objectOutOfService.getBoolean("allowCommentEntry")) {
                    commentLabel.setVisibility(View.GONE);
                    goingOutCommentEdit.setVisibility(View.GONE);
                }
                else if(objectOutOfService.getBoolean("allowCommentEntry") && objectOutOfService.getBoolean("requireCommentEntry")) {
                    commentLabel.setText(Html.fromHtml("<font color='#FF0000'>*</font> Comment:"));
                }
            }

            // Hide In Service
            if((!objectOutOfService.getBoolean("supplementalAllowDateTimeEntry") && !objectOutOfService.getBoolean("supplementalAllowManualLocationEntry") && !objectOutOfService.getBoolean("supplementalAllowCommentEntry"))
                    || (!objectOutOfService.getBoolean("allowSupplementalStatusUpdate") || objectOutOfService.getString("supplementalHeading").equals(""))
                    ) {

                // Reached when no supplemental field is allowed, when
                // allowSupplementalStatusUpdate is false, or when supplementalHeading is empty.
                // Any one of these hides the whole in-service section.
                inServiceSectionLayout.setVisibility(View.GONE);
            }
            else {

                // Same per-field rule as the going-out section, using the supplemental flags.
                if(!objectOutOfService.getBoolean("supplementalAllowDateTimeEntry")) {
                    inServiceAvailableDateTimeLabel.setVisibility(View.GONE);
                    inServiceDateTimeEdit.setVisibility(View.GONE);
                }
                else if(objectOutOfService.getBoolean("supplementalAllowDateTimeEntry") && objectOutOfService.getBoolean("supplementalRequireDateTimeEntry")) {
                    inServiceAvailableDateTimeLabel.setText(Html.fromHtml("<font color='#FF0000'>*</font> Actual Event Date / Time:"));
                }

                if(!objectOutOfService.getBoolean("supplementalAllowManualLocationEntry")) {
                    inServiceCityStateCountryLabel.setVisibility(View.GONE);
                    inServiceCityStateCountrySearch.setVisibility(View.GONE);
                }
                else if(objectOutOfService.getBoolean("supplementalAllowManualLocationEntry") && objectOutOfService.getBoolean("supplementalRequireManualLocationEntry")) {
                    inServiceCityStateCountryLabel.setText(Html.fromHtml("<font color='#FF0000'>*</font> City, State, Country:"));
                }

                if(!objectOutOfService.getBoolean("supplementalAllowCommentEntry")) {
                    inServiceCommentLabel.setVisibility(View.GONE);
                    inServiceCommentEdit.setVisibility(View.GONE);
                }
                else if(objectOutOfService.getBoolean("supplementalAllowCommentEntry") && objectOutOfService.getBoolean("supplementalRequireCommentEntry")) {
                    inServiceCommentLabel.setText(Html.fromHtml("<font color='#FF0000'>*</font> Comment:"));
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks run in order; the first failure shows its dialog and returns, so one error appears
     * per tap. Date fields are not checked here because onCreate always fills them and the picker
     * refuses past times.
     */
    public void validateForm() {
        try {

            if(objectOutOfService.getBoolean("tractorRequired")) {

                // The position indexes the same list as the adapter, including the inserted blank
                // entry.
                tractorIndex = spinnerTractorNumber.getSelectedItemPosition();
                tractorValue = arrayListAuthorizedTractors.get(tractorIndex).value;

                if(tractorValue.equals("")) {
                    showErrorDialog("Out of Service", 0, null, false);
                    return;
                }
            }

            // Refuses, in order: an empty field (type 0), a chosen location with empty city, state
            // and country (type 2), no chosen location at all (type 2), and text edited after
            // choosing (type 2). For example, picking a suggestion and then deleting one letter
            // makes the text differ from "text", so submission is refused until a suggestion is
            // picked again.
            if(objectOutOfService.getBoolean("allowManualLocationEntry") && objectOutOfService.getBoolean("requireManualLocationEntry")) {

                if(goingOutAutoCompleteView.getText().toString().equals("")) {
                    showErrorDialog("Out of Service", 0, null, false);
                    return;
                }
                else if(goingOutCurrentSelectedLocationObject.has("city") && goingOutCurrentSelectedLocationObject.has("state") && goingOutCurrentSelectedLocationObject.has("country") && goingOutCurrentSelectedLocationObject.getString("city").equals("") && goingOutCurrentSelectedLocationObject.getString("state").equals("") && goingOutCurrentSelectedLocationObject.getString("country").equals("")) {
                    showErrorDialog("Out of Service", 2, null, false);
                    return;
                }
                else if(!goingOutCurrentSelectedLocationObject.has("city") && !goingOutCurrentSelectedLocationObject.has("state") && !goingOutCurrentSelectedLocationObject.has("country")){
                    showErrorDialog("Out of Service", 2, null, false);
                    return;
                }
                else if(goingOutCurrentSelectedLocationObject.has("text") && !goingOutCurrentSelectedLocationObject.getString("text").equals(goingOutAutoCompleteView.getText().toString())){
                    showErrorDialog("Out of Service", 2, null, false);
                    return;
                }
            }

            // Only the first character is tested: " note" is refused with type 1, while "note "
            // passes.
            if(objectOutOfService.getBoolean("allowCommentEntry") && objectOutOfService.getBoolean("requireCommentEntry")) {

                if(goingOutCommentEdit.getText().toString().equals("")) {
                    showErrorDialog("Out of Service", 0, null, false);
                    return;
                }
                else if(String.valueOf(goingOutCommentEdit.getText().toString().charAt(0)).equals(" ")) {
                    showErrorDialog("Out of Service", 1, null, false);
                    return;
                }
            }

            // Unlike the going-out checks, a picked place with empty city, state and country is
            // not rejected here.
            if(objectOutOfService.getBoolean("supplementalAllowManualLocationEntry") && objectOutOfService.getBoolean("supplementalRequireManualLocationEntry")) {

                if(inServiceAutoCompleteView.getText().toString().equals("")) {
                    showErrorDialog("Out of Service", 0, null, false);
                    return;
                }
                else if(!inServiceCurrentSelectedLocationObject.has("city") && !inServiceCurrentSelectedLocationObject.has("state") && !inServiceCurrentSelectedLocationObject.has("country")){
                    showErrorDialog("Out of Service", 2, null, false);
                    return;
                }
                else if(inServiceCurrentSelectedLocationObject.has("text") && !inServiceCurrentSelectedLocationObject.getString("text").equals(inServiceAutoCompleteView.getText().toString())){
                    showErrorDialog("Out of Service", 2, null, false);
                    return;
                }
            }

            // Same two comment checks for the in-service section, using the supplemental flags.
            if(objectOutOfService.getBoolean("supplementalAllowCommentEntry") && objectOutOfService.getBoolean("supplementalRequireCommentEntry")) {

                if(inServiceCommentEdit.getText().toString().equals("")) {
                    showErrorDialog("Out of Service", 0, null, false);
                    return;
                }
                else if(String.valueOf(inServiceCommentEdit.getText().toString().charAt(0)).equals(" ")) {
                    showErrorDialog("Out of Service", 1, null, false);
                    return;
                }
            }

            // Offline, the dialog below offers Retry, which runs this whole validation again.
            if(apiHandler.isNetworkConnected(this)) {

                mProgressDialog = ProgressDialog.show(this, "", "Loading...", true);
                // A local copy is kept because a GPS timer may null or replace mProgressDialog
                // before this thread ends; the dialog shown here is the one that gets dismissed.
                final ProgressDialog loadingDialog = mProgressDialog;
                new Thread(new Runnable() {

                    public void run() {

                        // Format Date Time
                        String statusUpdateTimestamp = null;
                        String supplementalStatusUpdateTimestamp = null;

                        try {

                            // parseDate's Date is turned into text with Date.toString and read
                            // back by fromDate. toDate then writes it as year-month-day, 'T', the
                            // time with milliseconds, and a numeric offset. On ParseException both
                            // timestamps stay null and are sent that way.
                            @SuppressLint("SimpleDateFormat") DateFormat fromDate = new SimpleDateFormat("E MMM dd HH:mm:ss ZZZZZ yyyy", Locale.US);
                            DateFormat toDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);

                            try {
                                statusUpdateTimestamp = toDate.format(fromDate.parse(parseDate(dateTimeEdit.getText().toString()).toString()));
                                supplementalStatusUpdateTimestamp = toDate.format(fromDate.parse(parseDate(inServiceDateTimeEdit.getText().toString()).toString()));
                            }
                            catch (ParseException e) {
                                e.printStackTrace();
                            }

                            // These three values are fixed for this status code and are sent
                            // unchanged on every submit.
                            requestObject.put("originator", "LGPSMA");
                            requestObject.put("phoneNumber", mPreferences.getString("PhoneNumber", ""));
                            requestObject.put("deviceID", mPreferences.getString("DeviceID", ""));
                            requestObject.put("majorLevel", "2");
                            requestObject.put("minorLevel", "");
                            requestObject.put("statusUpdateCode", "OUTOFSERVICE");
                            // tractorValue is assigned only when a tractor is required; otherwise
                            // it keeps its earlier value, which is null on a first submit.
                            requestObject.put("tractor", tractorValue);
                            requestObject.put("statusUpdateTimestamp", statusUpdateTimestamp);
                            // Missing keys fall back to "" for names and "0" for coordinates.
                            // getString also turns the double coordinates stored by
                            // setLocationObject into text.
                            requestObject.put("statusUpdateCity", goingOutCurrentSelectedLocationObject.has("city") ? goingOutCurrentSelectedLocationObject.getString("city") : "");
                            requestObject.put("statusUpdateState",goingOutCurrentSelectedLocationObject.has("state") ? goingOutCurrentSelectedLocationObject.getString("state") : "");
                            requestObject.put("statusUpdateCountry", goingOutCurrentSelectedLocationObject.has("country") ? goingOutCurrentSelectedLocationObject.getString("country") : "");
                            // The county loses its " County" suffix, so a value like "Travis
                            // County" is sent as "Travis".
                            requestObject.put("statusUpdateCounty", goingOutCurrentSelectedLocationObject.has("county") ? goingOutCurrentSelectedLocationObject.getString("county").replace(" County", "") : "");
                            requestObject.put("statusUpdateLatitude", goingOutCurrentSelectedLocationObject.has("latitude") ? goingOutCurrentSelectedLocationObject.getString("latitude") : "0");
                            requestObject.put("statusUpdateLongitude", goingOutCurrentSelectedLocationObject.has("longitude") ? goingOutCurrentSelectedLocationObject.getString("longitude") : "0");
                            requestObject.put("enteredComment", goingOutCommentEdit.getText().toString());
                            // Supplemental values are sent even when the in-service section is
                            // hidden, with its preset time and whatever location and comment it
                            // holds.
                            requestObject.put("supplementalUpdateTimestamp", supplementalStatusUpdateTimestamp);
                            requestObject.put("supplementalStatusUpdateCity", inServiceCurrentSelectedLocationObject.has("city") ? inServiceCurrentSelectedLocationObject.getString("city") : "");
                            requestObject.put("supplementalStatusUpdateState", inServiceCurrentSelectedLocationObject.has("state") ? inServiceCurrentSelectedLocationObject.getString("state") : "");
                            requestObject.put("supplementalStatusUpdateCountry", inServiceCurrentSelectedLocationObject.has("country") ? inServiceCurrentSelectedLocationObject.getString("country") : "");
                            requestObject.put("supplementalStatusUpdateCounty", inServiceCurrentSelectedLocationObject.has("county") ? inServiceCurrentSelectedLocationObject.getString("county").replace(" County", "") : "");
                            requestObject.put("supplementalStatusUpdateLatitude", inServiceCurrentSelectedLocationObject.has("latitude") ? inServiceCurrentSelectedLocationObject.getString("latitude") : "0");
                            requestObject.put("supplementalStatusUpdateLongitude", inServiceCurrentSelectedLocationObject.has("longitude") ? inServiceCurrentSelectedLocationObject.getString("longitude") : "0");
                            requestObject.put("supplementalEnteredComment", inServiceCommentEdit.getText().toString());

                            // The analytics event is logged before the post, so it counts attempts
                            // rather than successes.
                            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(OutOfService.this);
                            mFirebaseAnalytics.logEvent("out_of_service", null);

                            // Post Data then receive Server Response
                            JSONObject serverResponse = apiHandler.submitTractorStatusUpdate(requestObject);

                            // A "Message" key in the reply means the server sent a notice or
                            // error. Its messageType and Message are shown and the screen stays
                            // open; without that key the update counts as submitted.
                            if(serverResponse.has("Message")){

                                // This code runs on the worker thread, so both result dialogs are
                                // shown by posting to mHandler, which runs them on the UI thread.
                                final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(OutOfService.this);

                                initDialog();

                                dialogTitle.setText(serverResponse.getString("messageType"));
                                dialogMessage.setText(serverResponse.getString("Message"));

                                alertDialogBuilder.setView(mView).setPositiveButton("OK", new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int id) {}
                                });

                                // Create dialog after view has been loaded
                                mHandler.postDelayed(new Runnable() {
                                    public void run() {
                                        alertDialogBuilder.create().show();
                                    }
                                }, 100);
                            }
                            else {

                                final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(OutOfService.this);

                                initDialog();

                                dialogTitle.setText("Out of Service");
                                dialogMessage.setText("Your status update was successfully submitted.");

                                alertDialogBuilder.setView(mView).setPositiveButton("OK", new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int id) {

                                        // OK marks the freight-bill list for reload, brings the
                                        // existing listing activity to the front and finishes this
                                        // screen.
                                        Intent intent = new Intent(OutOfService.this, FreightBillListing.class);
                                        SharedPreferences.Editor editor = mPreferences.edit();
                                        editor.putBoolean("shouldRefreshFbList", true);
                                        editor.apply();
                                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                        startActivity(intent);
                                        OutOfService.this.finish();
                                    }
                                });

                                // Create dialog after view has been loaded
                                mHandler.postDelayed(new Runnable() {
                                    public void run() {
                                        alertDialogBuilder.create().show();
                                    }
                                }, 100);
                            }
                        }
                        catch (UnsupportedEncodingException e) {
                            // Only these two checked exceptions are caught; both still reach the
                            // dismiss below.
                            e.printStackTrace();
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }

                        loadingDialog.dismiss();
                    }
                }).start();
            }
            else {

                final AlertDialog.Builder adb = new AlertDialog.Builder(OutOfService.this);
                initDialog();
                dialogTitle.setText(getResources().getString(R.string.internetConnectionErrorHeader));
                dialogMessage.setText(R.string.internetConnectionErrorBody);
                adb.setView(mView).setPositiveButton(R.string.btnRetry, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        validateForm();
                    }
                }).setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                });

                adb.create().show();
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * txtField chooses which field Done updates ("going_out" or "in_service"). calendarValue seeds
     * the pickers and must be empty or in the "MM/dd/yyyy HH:mm" layout.
     */
    public void openCalendar(final String txtField, final String calendarValue) {

        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        View mView = getLayoutInflater().inflate(R.layout.calendar_dialog_layout, null);
        TextView dialogTitle = mView.findViewById(R.id.dialog_title);
        final DatePicker datePicker = mView.findViewById(R.id.dp_date);
        final TimePicker timePicker = mView.findViewById(R.id.tp_time);

        // Set the pickers to the field's current value if one is assigned
        if(!calendarValue.equals("")) {

            // DatePicker months are zero-based, so the month part is reduced by 1. Example:
            // "03/09/<year> 14:05" sets month index 2, day 9, hour 14 and minute 5.
            String dateInput = calendarValue.split(" ")[0];
            String timeInput = calendarValue.split(" ")[1];

            ((DatePicker)mView.findViewById(R.id.dp_date)).updateDate(Integer.parseInt(dateInput.split("/")[2]), Integer.parseInt(dateInput.split("/")[0]) - 1, Integer.parseInt(dateInput.split("/")[1]));
            ((TimePicker)mView.findViewById(R.id.tp_time)).setCurrentHour(Integer.parseInt(timeInput.split(":")[0]));
            ((TimePicker)mView.findViewById(R.id.tp_time)).setCurrentMinute(Integer.parseInt(timeInput.split(":")[1]));
        }

        datePicker.setCalendarViewShown(false);
        dialogTitle.setText("Select Date and Time");
        // The buttons are swapped: the positive button is labelled Cancel and does nothing, while
        // Done is the negative button that applies the choice.
        adb.setView(mView).setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        }).setNegativeButton("Done", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {

                String selectedDateTime = "";
                // Month and day are written without leading zeros, while hour and minute get one
                // below. Example: month index 2, day 9, hour 9 and minute 5 give "3/9/<year>
                // 09:05". The split above and parseDate accept both padded and unpadded forms.
                String selectedDate = datePicker.getMonth() + 1 + "/" + datePicker.getDayOfMonth() + "/" + datePicker.getYear() + " ";

                // Set new date value
                if(timePicker.getCurrentHour() < 10) {
                    selectedDateTime = selectedDate + "0" + timePicker.getCurrentHour();
                }
                else {
                    selectedDateTime = selectedDate + timePicker.getCurrentHour();
                }

                if(timePicker.getCurrentMinute() < 10) {
                    selectedDateTime = selectedDateTime + ":0" + timePicker.getCurrentMinute();
                }
                else {
                    selectedDateTime = selectedDateTime + ":" + timePicker.getCurrentMinute();
                }

                // Both sides are built to the minute, so a choice in the current minute is
                // accepted and only an earlier minute is refused.
                Calendar calendar = Calendar.getInstance();
                int month = calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                int year = calendar.get(Calendar.YEAR);
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int minute = calendar.get(Calendar.MINUTE);

                Date date1 = parseDate(month + 1 + "/" + day + "/" + year + " " + hour + ":" + minute);
                Date date2 = parseDate(datePicker.getMonth() + 1 + "/" + datePicker.getDayOfMonth() + "/" + datePicker.getYear() + " " + timePicker.getCurrentHour() + ":" + timePicker.getCurrentMinute());

                // An earlier time shows an error dialog whose OK opens the picker again, seeded
                // with the field's previous value.
                if(date2.compareTo(date1) < 0) {

                    final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(OutOfService.this);

                    initDialog();

                    OutOfService.this.dialogTitle.setText("Error");
                    dialogMessage.setText("Invalid date/time.");

                    alertDialogBuilder.setView(OutOfService.this.mView).setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {

                            openCalendar("null", calendarValue);
                        }
                    });

                    alertDialogBuilder.create().show();
                }
                else {

                    if(txtField.equals("going_out")) {
                        dateTimeEdit.setText(selectedDateTime);
                    }
                    else if(txtField.equals("in_service")) {
                        inServiceDateTimeEdit.setText(selectedDateTime);
                    }
                }
            }
        });
        adb.create().show();
    }

    /**
     * Hides the soft keyboard of the window that holds the given view.
     */
    public void hideTheKeyboard(Context context, EditText editLogin) {

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editLogin.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
    }

    /**
     * The pattern says MM but d, yet SimpleDateFormat parsing ignores the number of pattern
     * letters for these separated numbers, so "3/9/..." and "03/09/..." both parse. On failure it
     * logs and returns Date(0), the epoch, so callers get a very early date instead of an
     * exception.
     */
    private Date parseDate(String date) {

        try {
            return new SimpleDateFormat("MM/d/yyyy HH:mm", Locale.getDefault()).parse(date);
        }
        catch (ParseException e) {
            Log.e("ERROR DATE", e.getMessage());
            return new Date(0);
        }
    }

    /**
     * Inflates the legend into the shared mView, replacing the view left by the last initDialog
     * call.
     */
    public void openLegendDialog(){

        final AlertDialog.Builder aB;

        inflater = getLayoutInflater();
        mView = inflater.inflate(R.layout.legend_dialog_layout, null);

        aB = new AlertDialog.Builder(this);

        aB.setView(mView).setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });

        aB.create().show();
    }

    /**
     * Joins the non-empty parts with ", " in city, state, country order. Example: ("", "TX",
     * "USA") returns "TX, USA". All three arguments must be non-null.
     */
    private String formatLocation(String city, String state, String country) {
        if (!city.equals("") && !state.equals("") && !country.equals("")) {
            return city + ", " + state + ", " + country;
        }
        //City, State Only, exclude Country
        else if (!city.equals("") && !state.equals("")) {
            return city + ", " + state;
        }
        //City, Country Only, exclude State
        else if (!city.equals("") && !country.equals("")) {
            return city + ", " + country;
        }
        //State, Country Only, exclude City
        else if (!state.equals("") && !country.equals("")) {
            return state + ", " + country;
        }
        //Return City only
        else if (!city.equals("")) {
            return city;
        }
        //Return State only
        else if (!state.equals("")) {
            return state;
        }
        //Return Country Only
        else if (!country.equals("")) {
            return country;
        }
        //All fields are empty
        else{
            return "";
        }
    }

    /**
     * On a connection error, shows the type 3 dialog whose token ("gclgo" or "gclisl") restarts
     * that section's search on Retry. Otherwise it replaces the section's object with the
     * reverse-geocoded parts, stores the coordinates as doubles and the formatted text under
     * "text", and writes that text to the adapter and the field.
     */
    private void setLocationObject(ReverseGeoCoding rgc, double currentLatitude, double currentLongitude, boolean isGoingOut) {

        try {
            if(isGoingOut) {
                if(rgc.isHasConnectionError()){
                    showErrorDialog(getResources().getString(R.string.internetConnectionErrorHeader), 3, "gclgo", false);
                }
                else{

                    goingOutCurrentSelectedLocationObject = new JSONObject();

                    goingOutCurrentSelectedLocationObject.put("city", rgc.getCity());
                    goingOutCurrentSelectedLocationObject.put("state", rgc.getState());
                    goingOutCurrentSelectedLocationObject.put("country", rgc.getCountry());
                    goingOutCurrentSelectedLocationObject.put("latitude", currentLatitude);
                    goingOutCurrentSelectedLocationObject.put("longitude", currentLongitude);
                    goingOutCurrentSelectedLocationObject.put("county", rgc.getCounty());
                    goingOutCurrentSelectedLocationObject.put("text", formatLocation(rgc.getCity(), rgc.getState(), rgc.getCountry()));

                    mAdapter.setSelectedItem(formatLocation(rgc.getCity(), rgc.getState(), rgc.getCountry()));
                    // setText runs the text watcher. Because the field now equals "text",
                    // afterTextChanged closes any tracker that beforeTextChanged opened and resets
                    // the icons.
                    goingOutAutoCompleteView.setText(formatLocation(rgc.getCity(), rgc.getState(), rgc.getCountry()));
                }
            }
            else {
                if(rgc.isHasConnectionError()){

                    showErrorDialog(getResources().getString(R.string.internetConnectionErrorHeader), 3, "gclisl", false);
                }
                else{

                    inServiceCurrentSelectedLocationObject = new JSONObject();

                    inServiceCurrentSelectedLocationObject.put("city", rgc.getCity());
                    inServiceCurrentSelectedLocationObject.put("state", rgc.getState());
                    inServiceCurrentSelectedLocationObject.put("country", rgc.getCountry());
                    inServiceCurrentSelectedLocationObject.put("latitude", currentLatitude);
                    inServiceCurrentSelectedLocationObject.put("longitude", currentLongitude);
                    inServiceCurrentSelectedLocationObject.put("county", rgc.getCounty());
                    inServiceCurrentSelectedLocationObject.put("text", formatLocation(rgc.getCity(), rgc.getState(), rgc.getCountry()));

                    nAdapter.setSelectedItem(formatLocation(rgc.getCity(), rgc.getState(), rgc.getCountry()));
                    inServiceAutoCompleteView.setText(formatLocation(rgc.getCity(), rgc.getState(), rgc.getCountry()));
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs a 5-second CountDownTimer that polls a GPS tracker about once a second, and
     * reverse-geocodes the first non-zero fix on a worker thread. A round without a fix ends in
     * onFinish, which starts another round until 30 seconds are counted. shouldShowAlertDialog
     * chooses between an alert and a toast for the final failure.
     */
    private void getGoingOutCurrentLocation(final boolean shouldShowAlertDialog) {

        if(goingOutCountDownTimer != null){
            return;
        }

        // Each round lasts 5000 ms and ticks every 1000 ms.
        goingOutCountDownTimer = new CountDownTimer(5000, 1000) {

            // Tracker and geocoder for one round; onFinish closes the tracker before the next
            // round creates a new one.
            public GPSTracker location = null;
            ReverseGeoCoding rgc = new ReverseGeoCoding();

            public void onTick(long millisUntilFinished) {

                goingOutAutoCompleteView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, 0, 0);
                goingOutAutoCompleteLoader.setVisibility(View.VISIBLE);
                goingOutCurrentLocationButton.setVisibility(View.GONE);
                goingOutCancelLocationButton.setVisibility(View.VISIBLE);

                if(location == null){
                    location = new GPSTracker(OutOfService.this, true);
                }

                Log.d("Countdown Timer", String.valueOf(millisUntilFinished / 1000));

                final double latitude = location.getLatitude();
                final double longitude = location.getLongitude();

                // A zero in either coordinate counts as no fix yet, and the round keeps ticking.
                if (latitude != 0.00 && longitude != 0.00) {

                    goingOutCurrentLatitude = latitude;
                    goingOutCurrentLongitude = longitude;
                    inServiceCurrentLatitude = latitude;
                    inServiceCurrentLongitude = longitude;

                    Log.d("latitude", String.valueOf(latitude));
                    Log.d("longitude", String.valueOf(longitude));

                    // The reverse-geocoding call runs off the UI thread, and its result is applied
                    // on the UI thread through mHandler after 10 ms.
                    new Thread(new Runnable() {

                        public void run() {

                            rgc = new ReverseGeoCoding();
                            rgc.getAddress(longitude, latitude);

                            mHandler.postDelayed(new Runnable() {

                                @Override
                                public void run() {

                                    setLocationObject(rgc, latitude, longitude, true);
                                    goingOutAutoCompleteView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, R.drawable.icon_current_location, 0);
                                    goingOutAutoCompleteLoader.setVisibility(View.GONE);
                                    goingOutCurrentLocationButton.setVisibility(View.VISIBLE);
                                    goingOutCancelLocationButton.setVisibility(View.GONE);
                                }
                            }, 10);

                            // The timer field is cleared here on the worker thread, and that is
                            // what lets the next search for this section start.
                            location.stopUsingGPS();
                            location = null;

                            if(mProgressDialog != null) {

                                mProgressDialog.dismiss();
                                mProgressDialog = null;
                            }

                            goingOutCountDownTimer = null;
                        }
                    }).start();

                    // Stops further ticks of this round. onFinish does not run after cancel, so no
                    // retry follows a found fix.
                    cancel();
                }
            }

            public void onFinish() {

                // Budget trace: the counter goes 0, 5, 10, 15, 20, 25, 30 across rounds. At most
                // seven rounds of about 5 seconds (about 35 seconds in all) run before the else
                // branch gives up.
                if(goingOutsecondsUntilFinished < 30) {

                    // The timer field must be null before the recursive call, or the guard at the
                    // top would return without starting the next round.
                    goingOutsecondsUntilFinished = goingOutsecondsUntilFinished + 5;
                    location.stopUsingGPS();
                    location = null;
                    cancel();
                    goingOutCountDownTimer = null;
                    getGoingOutCurrentLocation(shouldShowAlertDialog);
                }
                else {

                    Log.d("Countdown Timer", "Done");

                    // shouldShowAlertDialog is true only for the automatic search started by
                    // setRequiredFields; the button and the retry token pass false and get a
                    // toast.
                    if(shouldShowAlertDialog) {
                        // Show Alert
                        showErrorDialog("Location Error", 5, null, false);
                    }
                    else {

                        // Show Toast
                        runOnUiThread(new Runnable() {

                            public void run() {

                                Toast.makeText(getApplicationContext(), "Reset to current location: No Location found.", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    // Final cleanup: close the tracker, dismiss any progress dialog still shown,
                    // clear the timer and restore the idle icons.
                    location.stopUsingGPS();
                    location = null;

                    if(mProgressDialog != null){

                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }

                    cancel();
                    goingOutCountDownTimer = null;

                    goingOutAutoCompleteView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, R.drawable.icon_current_location, 0);
                    goingOutAutoCompleteLoader.setVisibility(View.GONE);
                    goingOutCurrentLocationButton.setVisibility(View.VISIBLE);
                    goingOutCancelLocationButton.setVisibility(View.GONE);
                }
            }
        }.start();
    }

    /**
     * Same search loop as getGoingOutCurrentLocation, for the in-service section. It has no alert
     * option and always ends a failed search with a toast.
     */
    private void getInServiceCurrentLocation() {

        Log.e("inServiceCountDownTimer", String.valueOf(inServiceCountDownTimer));

        if(inServiceCountDownTimer != null){
            return;
        }

        inServiceCountDownTimer = new CountDownTimer(5000, 1000) {

            public GPSTracker location = null;
            ReverseGeoCoding rgc = new ReverseGeoCoding();

            public void onTick(long millisUntilFinished) {

                inServiceAutoCompleteView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, 0, 0);
                inServiceAutoCompleteLoader.setVisibility(View.VISIBLE);
                inServiceCurrentLocationButton.setVisibility(View.GONE);
                inServiceCancelLocationButton.setVisibility(View.VISIBLE);

                if(location == null){
                    location = new GPSTracker(OutOfService.this, true);
                }

                Log.d("Countdown Timer", String.valueOf(millisUntilFinished / 1000));

                final double latitude = location.getLatitude();
                final double longitude = location.getLongitude();

                if (latitude != 0.00 && longitude != 0.00) {

                    // Both sections' coordinate pairs take the fix, as in the going-out search.
                    goingOutCurrentLatitude = latitude;
                    goingOutCurrentLongitude = longitude;
                    inServiceCurrentLatitude = latitude;
                    inServiceCurrentLongitude = longitude;

                    Log.d("latitude", String.valueOf(latitude));
                    Log.d("longitude", String.valueOf(longitude));

                    new Thread(new Runnable() {

                        public void run() {

                            rgc = new ReverseGeoCoding();
                            rgc.getAddress(longitude, latitude);

                            mHandler.postDelayed(new Runnable() {

                                @Override
                                public void run() {

                                    setLocationObject(rgc, latitude, longitude, false);
                                    inServiceAutoCompleteView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, R.drawable.icon_current_location, 0);
                                    inServiceAutoCompleteLoader.setVisibility(View.GONE);
                                    inServiceCurrentLocationButton.setVisibility(View.VISIBLE);
                                    inServiceCancelLocationButton.setVisibility(View.GONE);
                                }
                            }, 10);

                            location.stopUsingGPS();
                            location = null;

                            if(mProgressDialog != null) {

                                mProgressDialog.dismiss();
                                mProgressDialog = null;
                            }

                            inServiceCountDownTimer = null;
                        }
                    }).start();

                    cancel();
                }
            }

            public void onFinish() {

                // Same 30-second counting as the going-out loop, kept in
                // inServiceSecondsUntilFinished.
                if(inServiceSecondsUntilFinished < 30) {

                    inServiceSecondsUntilFinished = inServiceSecondsUntilFinished + 5;
                    location.stopUsingGPS();
                    location = null;
                    cancel();
                    inServiceCountDownTimer = null;
                    getInServiceCurrentLocation();
                }
                else {

                    Log.d("Countdown Timer", "Done");

                    // Show Toast
                    runOnUiThread(new Runnable() {

                        public void run() {

                            Toast.makeText(getApplicationContext(), "Reset to current location: No Location found.", Toast.LENGTH_SHORT).show();
                        }
                    });

                    location.stopUsingGPS();
                    location = null;

                    if(mProgressDialog != null){

                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }

                    cancel();
                    inServiceCountDownTimer = null;

                    // Hide Cancel Button on Search Location
                    inServiceAutoCompleteView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, R.drawable.icon_current_location, 0);
                    inServiceAutoCompleteLoader.setVisibility(View.GONE);
                    inServiceCurrentLocationButton.setVisibility(View.VISIBLE);
                    inServiceCancelLocationButton.setVisibility(View.GONE);
                }
            }
        }.start();
    }

    /**
     * Shared click handler for the pop-up menu, the back controls and submit; the menu actions
     * hide the pop-up menu first.
     */
    public View.OnClickListener onclick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {

                case R.id.legend_btn:
                    menuLayout.setVisibility(View.GONE);
                    openLegendDialog();
                    break;

                // commit writes isSettings synchronously, before the registration screen starts
                // and can read it.
                case R.id.settingsbtn:
                    menuLayout.setVisibility(View.GONE);
                    SharedPreferences.Editor editorSettings = mPreferences.edit();
                    editorSettings.putBoolean("isSettings", true);
                    editorSettings.commit();
                    startActivity(new Intent(OutOfService.this, PhoneNumberRegistration.class));
                    break;

                // Refresh flags the freight-bill list for reload and brings it forward without
                // finishing this screen.
                case R.id.refresh_btn:
                    menuLayout.setVisibility(View.GONE);
                    Intent intent = new Intent(OutOfService.this, FreightBillListing.class);
                    SharedPreferences.Editor editor = mPreferences.edit();
                    editor.putBoolean("shouldRefreshFbList", true);
                    editor.apply();
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                    break;

                case R.id.out_of_service_back_btn:
                    finish();
                    break;

                case R.id.layout_back_btn:
                    finish();
                    break;

                case R.id.logout_btn:
                    ifLoggedIn();
                    break;

                // Toggles the pop-up menu that the text watchers and the focus listener also hide.
                case R.id.menubtn:

                    if(menuLayout.isShown()) {
                        menuLayout.setVisibility(View.GONE);
                    }
                    else{
                        menuLayout.setVisibility(View.VISIBLE);
                    }
                    break;

                case R.id.out_of_service_submit_btn:
                    validateForm();
                    break;
            }
        }
    };

    /**
     * Only an isLoggedIn value of "false", in any case, starts a login. Any other value, including
     * a missing key read as "", opens the Logout screen.
     */
    public void ifLoggedIn() {

        menuLayout.setVisibility(View.GONE);

        if(mPreferences.getString("isLoggedIn", "").equalsIgnoreCase("false")) {

            if (apiHandler.isNetworkConnected(OutOfService.this)) {

                // The login runs in a runnable posted to mHandler one second later. That runnable
                // also builds the result dialog and dismisses the progress dialog.
                mProgressDialog = ProgressDialog.show(OutOfService.this, "", "Authenticating...", true);

                new Thread(new Runnable() {

                    public void run() {

                        mHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {

                                try {
                                    JSONObject loginResponse = apiHandler.Login(mPreferences.getString("PhoneNumber", ""), mPreferences.getString("DeviceID", ""));

                                    // A "Message" key in the reply means the login was refused or
                                    // carries a notice. The reply's text is shown and nothing is
                                    // stored.
                                    if(loginResponse.has("Message")){

                                        final AlertDialog.Builder alertDialogBuilder2 = new AlertDialog.Builder(OutOfService.this);

                                        initDialog();

                                        dialogTitle.setText(loginResponse.getString("messageType"));
                                        dialogMessage.setText(loginResponse.getString("Message"));

                                        alertDialogBuilder2.setView(mView).setPositiveButton("OK", new DialogInterface.OnClickListener() {

                                            public void onClick(DialogInterface dialog, int id) {}
                                        });

                                        alertDialogBuilder2.create().show();
                                    }
                                    else {

                                        // On success the button switches to its long logout image,
                                        // isLoggedIn becomes "true", and GlobalAcceptStatus stores
                                        // globalGPSEnabled as "true" or "false". commit writes
                                        // these before BGService starts and CDService stops.
                                        btnLogout.setBackgroundResource(R.drawable.logout_long_button);

                                        SharedPreferences.Editor editor = mPreferences.edit();
                                        editor.putString("isLoggedIn", "true");
                                        editor.putString("GlobalAcceptStatus", "" + loginResponse.getBoolean("globalGPSEnabled"));
                                        editor.commit();

                                        startService(new Intent(OutOfService.this, BGService.class));
                                        stopService(new Intent(OutOfService.this, CDService.class));
                                    }
                                }
                                catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                                catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                mProgressDialog.dismiss();
                            }
                        }, 1000);
                    }
                }).start();
            }

            else {

                // Offline: Retry calls ifLoggedIn again, and Cancel closes this screen.
                final AlertDialog.Builder adb = new AlertDialog.Builder(OutOfService.this);
                initDialog();
                dialogTitle.setText(getResources().getString(R.string.internetConnectionErrorHeader));
                dialogMessage.setText(R.string.internetConnectionErrorBody);
                adb.setView(mView).setPositiveButton(R.string.btnRetry, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        ifLoggedIn();
                    }
                }).setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        finish();
                    }
                });
                adb.create().show();
            }
        }
        else {
            startActivity(new Intent(OutOfService.this, Logout.class));
        }
    }

    /**
     * Inflates a fresh dialog view on each call and points the shared fields at it. A builder
     * given an earlier view keeps that view.
     */
    public void initDialog(){

        inflater = getLayoutInflater();
        mView = inflater.inflate(R.layout.dialog_layout, null);
        dialogTitle = mView.findViewById(R.id.dialog_title);
        dialogMessage = mView.findViewById(R.id.dialog_message);

        // Lets long messages scroll inside the dialog.
        dialogMessage.setMovementMethod(new ScrollingMovementMethod());

        dialogTitle.setTypeface(fontBold);
        dialogMessage.setTypeface(fontRegular);
    }

    /**
     * errorType chooses the message and is expected to be 0 to 5. Type 3 gets Retry and Cancel:
     * Retry reruns the step named by nextScreen ("STU", "init", "gclgo", "gclisl"), and Cancel
     * finishes only for "init". Other types get one OK button, which does nothing for null,
     * finishes for "FBL" and opens location settings for "LS".
     */
    public void showErrorDialog(String errorHeading, int errorType, final String nextScreen, boolean shouldAllowCancel) {
        String errorMessage = null;
        AlertDialog.Builder adb = new AlertDialog.Builder(this);

        switch(errorType) {

            case 0:
                errorMessage = "You must provide data for all required fields.";
                break;

            case 1:
                errorMessage = "First character should not be a space.";
                break;

            case 2:
                errorMessage = "Select a valid City, State, Country.";
                break;

            case 3:
                errorMessage = getResources().getString(R.string.internetConnectionErrorBody);
                break;

            case 4:
                errorMessage = "GPS Locational Service is required for tracking of Freight Bills and is currently turned off. Please click OK to go to settings to turn on GPS Locational Services.";
                break;

            case 5:
                errorMessage = "Cannot get current location.";
                break;
        }

        initDialog();
        dialogTitle.setText(errorHeading);
        dialogMessage.setText(errorMessage);

        // Type 3 is recognized by comparing the message with the connection-error string rather
        // than by errorType.
        if(errorMessage.equals(getResources().getString(R.string.internetConnectionErrorBody))){
            adb.setView(mView).setPositiveButton(R.string.btnRetry, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    if(nextScreen == "STU"){
                        validateForm();
                    }
                    if(nextScreen == "init"){
                        initialized();
                    }
                    if(nextScreen == "gclgo"){
                        getGoingOutCurrentLocation(false);
                    }
                    if(nextScreen == "gclisl"){
                        getInServiceCurrentLocation();
                    }
                }
            }).setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    if(nextScreen  == "init") {
                        finish();
                    }
                }
            });
        }
        else{
            // OK sits on the negative button so that shouldAllowCancel can add Cancel as the
            // positive one.
            adb.setView(mView).setNegativeButton("OK", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    if (nextScreen == null) {
                        return;
                    }
                    if (nextScreen.equals("FBL")) {
                        finish();
                    } else if (nextScreen.equals("LS")) {

                        // Goto Settings
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    }
                }
            });
        }

        // A second setPositiveButton would replace Retry on a type 3 dialog; every type 3 call
        // here passes false.
        if(shouldAllowCancel){
            adb.setView(mView).setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                }
            });
        }

        // Any exception from show is printed instead of thrown, so the caller carries on.
        try {
            adb.create().show();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the going-out handler is cleared here, matching onStop, which quits only that thread;
     * the in-service thread keeps running across stop and restart.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // The going-out thread quit in onStop is started again.
        mThreadHandler = null;
        profileFragment();
    }

    // onStop() - called when the activity is no longer visible
    @Override
    protected void onStop() {
        // Quits only the going-out thread and clears its queue; the in-service thread is kept
        // until onDestroy. The shared tracker is closed so GPS does not run while the screen is
        // hidden.
        super.onStop();

        if(mThreadHandler != null) {
            mThreadHandler.removeCallbacksAndMessages(null);
            mHandlerThread.quit();
        }

        if(gps != null){
            gps.stopUsingGPS();
            Log.d("GPS check", "onStop");
            gps = null;
        }
    }

    // onDestroy() - called when the activity is destroyed
    @Override
    public void onDestroy() {

        super.onDestroy();

        // Quits whichever handler threads exist and drops their pending messages.
        if(mThreadHandler != null) {
            mThreadHandler.removeCallbacksAndMessages(null);
            mHandlerThread.quit();
        }

        if(nThreadHandler != null) {
            nThreadHandler.removeCallbacksAndMessages(null);
            nHandlerThread.quit();
        }

        // Exceptions from GCMRegistrar.onDestroy are logged so that the GPS cleanup below still
        // runs.
        try{
            GCMRegistrar.onDestroy(this);
        }
        catch (Exception e) {
            Log.e("UnRegisterReceiverError", "> " + e.getMessage());
        }

        if(gps != null){
            Log.d("GPS check", "onDestroy");
            gps.stopUsingGPS();
            gps = null;
        }
    }

    /**
     * Uses the toolbar as the action bar with the title hidden. The drawer indicator is turned off
     * and a hamburger icon set instead, so the navigation click listener below opens and closes
     * the drawer itself. Each open or close refreshes the item checks, the Suspend or Resume item
     * and the header details.
     */
    private void initDrawer() {

        Toolbar toolbar = findViewById(R.id.toolbar);
        DrawerLayout drawer = findViewById(R.id.drawer_location_layout);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(false);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close) {

            public void onDrawerClosed(View view) {

                super.onDrawerClosed(view);

                resetSeletedMenuItem();
                updateSuspendGPSButton();
                getLoginDetails();
            }

            public void onDrawerOpened(View drawerView) {
                // The keyboard is hidden through the window of goingOutCommentEdit before the
                // drawer opens.
                hideTheKeyboard(OutOfService.this, goingOutCommentEdit);
                super.onDrawerOpened(drawerView);

                resetSeletedMenuItem();
                updateSuspendGPSButton();
                getLoginDetails();
            }
        };

        toggle.setToolbarNavigationClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                DrawerLayout drawer = findViewById(R.id.drawer_location_layout);
                if (drawer.isDrawerOpen(GravityCompat.START)) {
                    drawer.closeDrawer(GravityCompat.START);
                }
                else {
                    drawer.openDrawer(GravityCompat.START);
                }
            }
        });

        drawer.addDrawerListener(toggle);
        toggle.setDrawerIndicatorEnabled(false);
        toggle.setHomeAsUpIndicator(R.drawable.icon_menu_hamburger);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
    }

    /**
     * Back only closes an open drawer. Because super is not called, it does nothing otherwise, and
     * the screen is left through its own back controls.
     */
    @Override
    public void onBackPressed() {

        DrawerLayout drawer = findViewById(R.id.drawer_location_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the toolbar shows no options menu items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Exit clears the activities above the freight-bill list and passes appExit; Suspend and
     * Resume both go through ifLoggedIn. The drawer closes after any item, and the selection is
     * always reported as handled.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {

        int id = menuItem.getItemId();

        if (id == R.id.itmLegend) {
            openLegendDialog();
        } else if (id == R.id.itmExit) {
            Intent intent = new Intent(this, FreightBillListing.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("appExit", true);
            startActivity(intent);
        } else if(id == R.id.itmRefresh) {
            Intent intent = new Intent(this, FreightBillListing.class);
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putBoolean("shouldRefreshFbList", true);
            editor.apply();
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        } else if (id == R.id.itmSettings) {
            SharedPreferences.Editor editor1 = mPreferences.edit();
            editor1.putBoolean("isSettings", true);
            editor1.apply();
            startActivity(new Intent(this, PhoneNumberRegistration.class));
        } else if (id == R.id.itmSuspend) {
            ifLoggedIn();
        } else if (id == R.id.itmResume) {
            ifLoggedIn();
        }

        DrawerLayout drawer = findViewById(R.id.drawer_location_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }
    /**
     * Hides itm1 and shows itm2 in the drawer menu.
     */
    private void hideItem(int itm1, int itm2)
    {
        NavigationView navigationView = findViewById(R.id.nav_view);
        Menu nav_Menu = navigationView.getMenu();
        nav_Menu.findItem(itm1).setVisible(false);
        nav_Menu.findItem(itm2).setVisible(true);
    }

    /**
     * Unchecks every drawer item so that none stays highlighted.
     */
    private void resetSeletedMenuItem() {

        NavigationView navigationView = findViewById(R.id.nav_view);

        for (int i = 0; i < navigationView.getMenu().size(); i++) {
            navigationView.getMenu().getItem(i).setChecked(false);
        }
    }

    /**
     * The flag exists only from API 19 (KITKAT), so older versions skip both branches.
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
     * The header shows the phone number and then one of three things: "Linked as" with the user
     * id, "Linked MC" plus the CRC signature when no user id is stored, or nothing.
     */
    private void getLoginDetails() {

        TextView nav_phoneNumberTxt = findViewById(R.id.nav_phone_number);
        TextView nav_linkedAsTxt = findViewById(R.id.nav_linked_as);
        TextView nav_crcSignatureTxt = findViewById(R.id.nav_crc_signature);

        nav_phoneNumberTxt.setTypeface(null, Typeface.BOLD);

        String linkedAs = mPreferences.getString("LastEnteredUserID", "");
        String linkedMC = mPreferences.getString("LastEnteredMCNumber", "");
        String crcSignature = mPreferences.getString("LastEnteredCRCSignature", "");
        // Dashes and spaces are removed, a leading "639" becomes "9", and a leading "+1" is cut.
        // "+1 555-123-4567" becomes "5551234567".
        String phoneNumber = mPreferences.getString("LastEnteredPhoneNumber", "").replace("-", "").replace(" ", "").replaceFirst("^(\\+?)639", "$19");

        // "+1" is cut only when it is still at the start after the replacements above.
        if(phoneNumber.startsWith("+1")) {
            phoneNumber = phoneNumber.substring(2);
        }

        nav_phoneNumberTxt.setText(apiHandler.formatPhoneNumberWithoutUndeline(phoneNumber));

        if(linkedAs.length() > 0) {

            SpannableStringBuilder linkedAsLabel = new SpannableStringBuilder("Linked as ").append(Html.fromHtml("<b>"+linkedAs+"</b>"));
            // Span 0 to 9 covers "Linked as" without its trailing space, shrinking the label to
            // 70% while the bold value keeps full size.
            linkedAsLabel.setSpan(new RelativeSizeSpan(0.7f), 0,9, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            nav_linkedAsTxt.setText(linkedAsLabel);

            nav_crcSignatureTxt.setText("");
        }
        else if(linkedMC.length() > 0) {

            SpannableStringBuilder linkedMCLabel = new SpannableStringBuilder("Linked MC: ").append(Html.fromHtml("<b>"+linkedMC+"</b>"));
            // Here 0 to 9 covers "Linked MC", so ": " stays full size.
            linkedMCLabel.setSpan(new RelativeSizeSpan(0.7f), 0,9, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            nav_linkedAsTxt.setText(linkedMCLabel);

            SpannableStringBuilder linkedCRCLabel = new SpannableStringBuilder("CRC Signature: ").append(Html.fromHtml("<b>"+crcSignature+"</b>"));
            // 0 to 15 covers all of "CRC Signature: ", trailing space included.
            linkedCRCLabel.setSpan(new RelativeSizeSpan(0.7f), 0,15, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            nav_crcSignatureTxt.setText(linkedCRCLabel);
        }
        else {
            nav_linkedAsTxt.setText("");
            nav_crcSignatureTxt.setText("");
        }
    }

    public void updateSuspendGPSButton() {

        // Suspend shows only when isLoggedIn is exactly "true" and isSuspendGPS is "false" in any
        // case, with a missing value counting as "false"; otherwise Resume shows. Example: when
        // logged out, Resume is shown.
        if(mPreferences.getString("isLoggedIn", "").equals("true") && mPreferences.getString("isSuspendGPS", "false").equalsIgnoreCase("false")) {
            hideItem(R.id.itmResume, R.id.itmSuspend);
        }
        else{
            hideItem(R.id.itmSuspend, R.id.itmResume);
        }
    }

    /**
     * Closes the shared GPS tracker when focus leaves the location controls or lands on any other
     * field, and hides the pop-up menu on every focus change.
     */
    private View.OnFocusChangeListener turnOffGPSonFocusEvent = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {

            switch(v.getId()) {

                case R.id.going_out_autocomplete:
                case R.id.going_out_current_location_button:
                case R.id.in_service_autocomplete:
                case R.id.in_service_current_location_button:
                    if(!hasFocus) {

                        if(gps != null) {
                            gps.stopUsingGPS();
                            gps = null;
                        }

                    }
                    break;
                default:

                    if (hasFocus) {

                        //Turn off GPS when in another field
                        if (gps != null) {
                            gps.stopUsingGPS();
                            gps = null;
                        }
                    }
                    break;
            }

            if(menuLayout.isShown()) {
                menuLayout.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Shared by both autocomplete adapters; it is assigned in initObjects before the adapters are
     * built.
     */
    AlertDialog alertDialogAutoComplete = null;
}
