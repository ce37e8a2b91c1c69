package com.evvelio.landstarconnect;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.Gravity;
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
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.gcm.GCMRegistrar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.evvelio.evvelioDatabase.StatusUpdateDatabaseHelper;
import com.evvelio.evvelioGeofencing.GeofenceController;
import com.evvelio.landstarhqapi.APIHandler;
import com.evvelio.landstarhqapi.CustomerReferenceNumber;
import com.evvelio.landstarhqapi.CustomerReferenceTypes;
import com.evvelio.landstarhqapi.ETALocation;
import com.evvelio.landstarhqapi.ExceptionCode;
import com.evvelio.landstarhqapi.GPSTracker;
import com.evvelio.landstarhqapi.MapLocation;
import com.evvelio.landstarhqapi.Reasons;
import com.evvelio.landstarhqapi.StatusUpdateFields;
import com.evvelio.services.GoToMap;
import com.evvelio.services.PermissionService;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance handles the update for one stop. It is also the navigation drawer's item listener,
 * so drawer choices arrive in onNavigationItemSelected rather than in the shared onClick listener
 * at the end of the class.
 */
public class Delivery extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    public ScrollView scrollView1;
    public Button btnRefresh,btnLogout,btnDeliverySubmit,btnDeliveryBack,btnLegend,settingsbtn;
    public ImageView btnMenu,imgInfo,imgAddCrn,iconMobile;
    public View mView,mView2,mViewAddCustomerReference;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread. Worker threads in displayInfo, validateForm, login and ifLoggedIn use it to get back
     * there, and most dialogs are shown through it after a 100 ms delay.
     */
    public Handler mHandler = new Handler();

    //Date
    public TextView calendarTitle,lblTzMessage;
    /**
     * Actual event time. initObjects fills it with the current time as MM/dd/yyyy HH:mm, and
     * openCalendar replaces it with unpadded month and day text; inputParser reads both forms at
     * submit.
     */
    public EditText deliveryDate;

    /**
     * Starts empty and is not pre-filled. It is set from the API timestamp in displayInfo, from a
     * saved draft in setFieldValues, or from the picker; text still empty at submit becomes the
     * epoch in parseDate.
     */
    public EditText scheduledDepartureDate;

    /**
     * Defaulted to the current time like deliveryDate. Together with the chosen ETA stop it is
     * checked only when requireETAEntry is true.
     */
    public EditText etaDate;


    /**
     * Both pickers are replaced each time initDateTimeDialog inflates a fresh calendar view, so
     * the Done handler in openCalendar reads the pickers of the dialog that is open.
     */
    public DatePicker datePicker;
    public TimePicker timePicker;
    /**
     * inflater serves the message and legend dialogs, inflater2 the calendar dialog and
     * inflaterAddCustomerReference the add-reference dialog; each is fetched again before every
     * inflate.
     */
    public LayoutInflater inflater,inflater2,inflaterAddCustomerReference;
    /**
     * Section containers that displayInfo shows or hides from the allow flags. requiredCrnLayout
     * also receives the reference rows that addCRNNumber builds at run time.
     */
    LinearLayout layoutDateTime,scheduledDepartureLayoutDateTime,etaLayoutDateTime,layoutReason,layoutExceptionCode,layoutComment,layoutWeightPieces,layoutSignedFor,layoutResourceEntry,layoutFull,layoutCrPieces,requiredCrnLayout,linearLayoutReasonCodeIcon;
    /**
     * Has its own touch listener in onCreate that opens the ETA date picker; the stop spinner only
     * appears after a date is accepted there.
     */
    LinearLayout imgEtaLocationIndex;


    public TextView titleLabel,titleLabel2,lblBackButton,lblFreightBill,lblLocation,locationValue,mobileTrackingValue;
    public TextView freightBillValue,agentValue;
    public TextView lblLateReason,lblExceptionCode,lblComment,lblLateReasonRequired,lblExceptionCodeRequired,lblCommentRequired,lblWeightRequired,lblPiecesRequired;
    public TextView lblDeliveryDate,lblDeliveryDateRequired;

    public TextView lblScheduledDepartureDate,lblScheduledDepartureDateRequired;

    public TextView lblEtaDate,lblEtaDateRequired;

    public TextView lblWeight,lblPieces,lblFull,lblResourceEntry,lblCrPieces,lblCrPiecesRequired;
    public TextView lblDeliverySignedForBy,lblDeliverySignedForByRequired,lblResourceEntryRequired,lblFullRequired;
    public TextView dialogTitle,dialogMessage,lblRequiredCrn;
    /**
     * referenceTypeTextView is the spinner of the add-reference dialog and is rebound each time
     * that dialog is built. etaLocationIndexSpinner and the read-only etaLocationIndex box take
     * turns: after a pick only one of them is visible.
     */
    public Spinner deliverySpinner,exceptionCodeSpinner,referenceTypeTextView,etaLocationIndexSpinner;
    /**
     * deliveryFull1 to 3 hold the customer resource names sent as customerResource1 to 3, full1 to
     * 3 their percent-full values and crPieces1 to 3 their piece counts. The three rows are read,
     * validated and sent by position.
     */
    public EditText deliveryComment,deliveryWeight,deliveryPieces,deliverySignedFor,deliveryFull1,deliveryFull2,deliveryFull3,full1,full2,full3;
    /**
     * etaLocationIndex shows the chosen stop's text and takes no keyboard input;
     * referenceTypeValueEditText is the value box of the add-reference dialog, rebound with it.
     */
    public EditText crPieces1,crPieces2,crPieces3, etaLocationIndex,referenceTypeValueEditText;

    /**
     * Loaded from assets in onCreate before initObjects runs. initDialog applies them to every
     * dialog, so they must be set before the first dialog is built.
     */
    public Typeface fontLight,fontRegular,fontBold;

    private LinearLayout linearLayoutShipmentDetail;
    private TextView textViewShipmentDetail;

    //status update intent parameters
    String selectedFb,agentPhoneNumber,selectedLocation,selectedStatus,customerReasonCode,locationDestination,tzMessage,tzMessageShort;
    /**
     * fbInfoStops keeps the stops JSON text. crnStopNumber ends as the stopNumber of the last
     * required reference read in displayInfo, and is the stop given to references added by hand.
     */
    String fbInfoStops,crnStopNumber;

    /**
     * Rebuilt from the reference rows on each submit attempt, so a retry starts from an empty
     * array.
     */
    JSONArray arrayRequiredCrnNumbers;
    /**
     * details and statusUpdatesDetails are both parsed from the StatusUpdateDetails extra or,
     * without it, the saved preference. details drives what the form shows and requires;
     * statusUpdatesDetails supplies the codes sent to the API and the local-database key.
     */
    JSONObject requiredCRNNumbers,statusUpdatesDetails,details,stopListsDetails;
    /**
     * Scratch objects reused while the lists below are filled; each new item is built into them
     * and then added to its list.
     */
    CustomerReferenceNumber customerReferenceNumber;
    CustomerReferenceTypes customerReferenceType;
    ETALocation etaLocation;
    Reasons reason;
    ExceptionCode exceptionCode;

    /**
     * Each adapter is built over the matching list below, so the adapter position and the list
     * index name the same item.
     */
    ArrayAdapter<Reasons> reasonAdapter;
    ArrayAdapter<ExceptionCode> exceptionCodeAdapter;
    ArrayAdapter<ETALocation> etaLocationAdapter;
    ArrayAdapter<CustomerReferenceTypes> customerReferenceTypeAdapter;
    ArrayAdapter<CustomerReferenceNumber> customerReferenceNumberAdapter;

    /**
     * Backing lists of the spinners. A spinner position is used directly as an index into its
     * list, so the order of a list must stay the order given to its adapter.
     */
    final List<Reasons> arrayReasons = new ArrayList<Reasons>();
    /**
     * Index 0 is an empty placeholder added in displayInfo when validExceptions exists, so an
     * untouched exception spinner means no exception.
     */
    final List<ExceptionCode> arrayExceptionCodes = new ArrayList<ExceptionCode>();
    /**
     * Index 0 is an empty placeholder added in displayInfo, so etaPosition 0 means no stop chosen
     * and its code is the empty string.
     */
    final List<ETALocation> arrayEtaLocation = new ArrayList<ETALocation>();
    /**
     * One entry per reference row on screen, in the order the rows were added. Each entry holds
     * its row's EditText and status label, which validateForm, isStatusUpdateFieldsChanged and
     * setStatusUpdateObject read.
     */
    final List<CustomerReferenceNumber> arrayCustomerReferenceNumber = new ArrayList<CustomerReferenceNumber>();
    /**
     * Reference types from the cached preference data; they give the rows their labels and fill
     * the add-reference spinner.
     */
    final List<CustomerReferenceTypes> arrayCustomerReferenceTypes = new ArrayList<CustomerReferenceTypes>();

    boolean ERROR = false;

    /**
     * Created only in the form branch of onCreate; the methods that reach the network through it
     * run only after that branch.
     */
    APIHandler apiHandler;
    GPSTracker gps;
    double latitude,longitude;
    /**
     * Shared store for data passed between screens: freight-bill data, stop lists, status details,
     * login state and GPS flags. Most JSON inputs here fall back to it when the intent lacks the
     * extra.
     */
    SharedPreferences mPreferences;
    String prefData = "LANDSTARHQ_PREFERENCES";

    // Progress Dialog Object
    public ProgressDialog mProgressDialog;

    /**
     * SimpleDateFormat ignores the number of pattern letters when it parses numbers, so this reads
     * both the padded MM/dd text written by initObjects and the unpadded text built by
     * openCalendar, for example a minute of 5 written as 5 instead of 05.
     */
    SimpleDateFormat inputParser = new SimpleDateFormat("MM/d/yyyy HH:mm", Locale.getDefault());
    /**
     * Positions read from the reason and exception spinners just before they are used; they are
     * not kept in step with the spinners otherwise.
     */
    int reasonIndex = 0;
    int exceptionCodeIndex = 0;
    /**
     * Index into arrayEtaLocation, set by the ETA spinner or a restored draft. It stays 0, the
     * placeholder, until a stop is picked.
     */
    int etaPosition = 0;
    /**
     * Next free slot in arrayRequiredCrnNumbers while the submit payload is built. Only references
     * with a value advance it, so the array has no gaps.
     */
    int ctrIndex = 0;
    int ctrAddCrn = 0;

    JSONObject reasonResult = null;
    /**
     * Held in a field so the OK listener of the login message dialog can still read the response
     * after the runnable that fetched it has finished.
     */
    JSONObject loginResult = null;

    /**
     * Part of the key used to find and save the local draft; read from the intent or preferences
     * in onCreate.
     */
    String freightBillNumber = "";

    /**
     * Current time as MM/dd/yyyy HH:mm when the form was built. isStatusUpdateFieldsChanged treats
     * a date field that differs from it as edited.
     */
    String formattedCurrentDate = null;

    RelativeLayout layoutBackBtn;

    RelativeLayout layoutMenu,parentLayout;
    StatusUpdateDatabaseHelper statusUpdateDatabaseHelper;

    /**
     * Set when the user taps OK on the success dialog. onDestroy and the drawer refresh then mark
     * the saved draft as submitted.
     */
    private boolean isStatusUpdateSubmitted = false;
    /**
     * True when the API supplied the departure time. The field then ignores taps, does not count
     * as edited, and the draft value is not restored over it.
     */
    private boolean hasScheduledDepartureTimestamp = false;
    /**
     * Set by displayValue when the resource name came from the API. Such names are saved to the
     * draft as empty, and a draft name is not restored over them.
     */
    private boolean customerResource1FromApi = false;
    private boolean customerResource2FromApi = false;
    private boolean customerResource3FromApi = false;
    /**
     * Appended to a non-blocking server message, or shown alone when the response has no Message
     * key.
     */
    private String SUCCESS_MESSAGE = "Your status update was successfully submitted.";
    /**
     * Draft rows found for this freight bill, status code and stop sequence; only the first row is
     * read or updated.
     */
    List<StatusUpdateFields> previousStatusUpdates;
    private ImageButton iconRoute;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("Delivery", "Delivery Screen");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delivery_menu);

        parentLayout = (RelativeLayout)findViewById(R.id.delivery_parent_layout);

        /* Fonts */
        fontLight = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Light.ttf");
        fontRegular = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Regular.ttf");
        fontBold = Typeface.createFromAsset(getAssets(),"fonts/Roboto_Bold.ttf");
        // Must exist before initDrawer, the time-zone lookups and the draft lookup below, all of
        // which read it.
        mPreferences = getSharedPreferences(prefData, MODE_PRIVATE);

        initDrawer();
        setStatusBarTranslucent(false);

        statusUpdateDatabaseHelper = new StatusUpdateDatabaseHelper(this);
        // Runs before freightBillNumber is read, so the key carries that field's initial empty
        // value. It still gives previousStatusUpdates a value before the registration branch can
        // finish the activity, and onDestroy reads that list.
        previousStatusUpdates = statusUpdateDatabaseHelper.getStatusUpdateByFreightBill(setStatusUpdateParameters());

        //status update intent parameters
        if(getIntent().getStringExtra("tzMessage") != null){
            tzMessage = getIntent().getStringExtra("tzMessage");
        }else{
            tzMessage = mPreferences.getString("tzMessage","");
        }

        // Both time-zone texts prefer the intent extra and fall back to preferences. They must be
        // set before initObjects, which builds the date labels from tzMessageShort.
        if(getIntent().getStringExtra("tzMessageShort") != null){
            tzMessageShort = getIntent().getStringExtra("tzMessageShort");
        }else{
            tzMessageShort = mPreferences.getString("tzMessageShort","");
        }

        // Binds every view, sets fonts and default dates. It runs in both branches because
        // onResume and onDestroy touch these views even when the activity finishes right away.
        initObjects();
        //bind all buttons and edittext

        //redirect to registration if the device is not registered
        if(!mPreferences.getBoolean("isTerminated", false)){
            // With the isTerminated preference false, which is also its default, the screen hands
            // over to PhoneNumberRegistration, forwarding every extra it received plus
            // isForDeliveryScreen, and finishes.
            Intent phoneNumberRegistration = new Intent(this, PhoneNumberRegistration.class);
            phoneNumberRegistration.putExtra("notificationId", getIntent().getStringExtra("notificationId"));
            phoneNumberRegistration.putExtra("FreightBillFULL",getIntent().getStringExtra("FreightBillFULL"));
            phoneNumberRegistration.putExtra("agentPhoneNumber", getIntent().getStringExtra("agentPhoneNumber"));
            phoneNumberRegistration.putExtra("SelectedLocation",getIntent().getStringExtra("SelectedLocation"));
            phoneNumberRegistration.putExtra("SelectedStatus", getIntent().getStringExtra("SelectedStatus"));
            phoneNumberRegistration.putExtra("CustomerReasonCode", getIntent().getStringExtra("CustomerReasonCode"));
            phoneNumberRegistration.putExtra("stopsList",getIntent().getStringExtra("stopsList"));
            phoneNumberRegistration.putExtra("StatusUpdateDetails", getIntent().getStringExtra("StatusUpdateDetails"));
            phoneNumberRegistration.putExtra("tzMessage",getIntent().getStringExtra("tzMessage"));
            phoneNumberRegistration.putExtra("tzMessageShort",getIntent().getStringExtra("tzMessageShort"));
            phoneNumberRegistration.putExtra("SelectedLocationInfo",getIntent().getStringExtra("SelectedLocationInfo"));
            phoneNumberRegistration.putExtra("FreightBillNumber",getIntent().getStringExtra("FreightBillNumber"));
            phoneNumberRegistration.putExtra("FreightBillData",getIntent().getStringExtra("FreightBillData"));
            phoneNumberRegistration.putExtra("isForDeliveryScreen",true);
            try {
                // Parsed even though the activity finishes right after, because onDestroy checks
                // details through isStatusUpdateFieldsChanged.
                if(getIntent().getStringExtra("StatusUpdateDetails") != null){
                    details = new JSONObject(getIntent().getStringExtra("StatusUpdateDetails"));
                }else{
                    details = new JSONObject(mPreferences.getString("StatusUpdateDetails",""));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            startActivity(phoneNumberRegistration);
            finish();
        }else{
            apiHandler = new APIHandler(this);
            //status update intent parameters
            selectedFb = getIntent().getStringExtra("FreightBillFULL");
            // These extras have no preference fallback; when absent they stay null and the labels
            // below show them as they are.
            agentPhoneNumber = getIntent().getStringExtra("agentPhoneNumber");
            selectedLocation = getIntent().getStringExtra("SelectedLocation");
            selectedStatus = getIntent().getStringExtra("SelectedStatus");
            customerReasonCode = getIntent().getStringExtra("CustomerReasonCode");

            // Stops and freight-bill number fall back to preferences so the form can be rebuilt
            // without the launching intent's data.
            if(getIntent().getStringExtra("stopsList") != null){
                fbInfoStops = getIntent().getStringExtra("stopsList");
            }else{
                fbInfoStops = mPreferences.getString("stopsList","");
            }

            if(getIntent().getStringExtra("FreightBillNumber") != null){
                freightBillNumber = getIntent().getStringExtra("FreightBillNumber");
            }else{
                freightBillNumber = mPreferences.getString("FreightBillNumber","");
            }

            if(getIntent().getStringExtra("FreightBillData") != null){
                // Saved because displayInfo and the submit code read FreightBillData only from
                // preferences, never from the intent.
                SharedPreferences.Editor payload = mPreferences.edit();
                payload.putString("FreightBillData", getIntent().getStringExtra("FreightBillData"));
                payload.commit();
            }

            // Repeats the draft lookup now that freightBillNumber is known, since
            // setStatusUpdateParameters builds its key from that field.
            statusUpdateDatabaseHelper = new StatusUpdateDatabaseHelper(this);
            previousStatusUpdates = statusUpdateDatabaseHelper.getStatusUpdateByFreightBill(setStatusUpdateParameters());


            //display info
            displayInfo();

            titleLabel2.setText(selectedStatus);
            freightBillValue.setText(selectedFb);
            agentValue.setText(apiHandler.formatPhoneNumber(agentPhoneNumber));

            // Rebuilt after displayInfo, which may have replaced selectedLocation with the stop's
            // flowCodeDescription. The span starts after the 10-character 'Location: ' prefix, so
            // start is 10 and only the value turns black.
            SpannableStringBuilder sb = new SpannableStringBuilder();
            sb.append("Location: ");
            int start = sb.length();
            sb.append(selectedLocation);
            int end = sb.length();
            sb.setSpan(new ForegroundColorSpan(Color.BLACK), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            lblLocation.setText(sb);


            // All of these share one listener that switches on the view id. imgEtaLocationIndex
            // has no case there and acts through its touch listener further down.
            btnRefresh.setOnClickListener(onClick);
            btnLogout.setOnClickListener(onClick);
            btnMenu.setOnClickListener(onClick);
            btnLegend.setOnClickListener(onClick);
            layoutBackBtn.setOnClickListener(onClick);
            btnDeliverySubmit.setOnClickListener(onClick);
            btnDeliveryBack.setOnClickListener(onClick);
            linearLayoutShipmentDetail.setOnClickListener(onClick);
            imgAddCrn.setOnClickListener(onClick);
            imgEtaLocationIndex.setOnClickListener(onClick);
            settingsbtn.setOnClickListener(onClick);
            agentValue.setOnClickListener(onClick);
            iconMobile.setOnClickListener(onClick);
            linearLayoutReasonCodeIcon.setOnClickListener(onClick);

            // The date fields take no keyboard input, so lifting a finger opens the picker;
            // returning false leaves the normal touch handling in place. An API-supplied departure
            // blocks the picker.
            scheduledDepartureDate.setOnTouchListener(new View.OnTouchListener(){
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    Log.e("hasScheduledDepartureTimestamp",String.valueOf(hasScheduledDepartureTimestamp));
                    if(motionEvent.getAction() == MotionEvent.ACTION_UP && hasScheduledDepartureTimestamp == false) {
                        openCalendar("scheduled_departure", scheduledDepartureDate.getText().toString());
                    }
                    return false;
                }
            });

            deliveryDate.setOnTouchListener(new View.OnTouchListener(){
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        openCalendar("delivery", deliveryDate.getText().toString());
                    }
                    return false;
                }
            });

            etaDate.setOnTouchListener(new View.OnTouchListener(){
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        openCalendar("eta", etaDate.getText().toString());
                    }
                    return false;
                }
            });

            // The stop box and its icon open the ETA date picker rather than the stop list,
            // because openCalendar shows the stop spinner only after a date is accepted.
            etaLocationIndex.setOnTouchListener(new View.OnTouchListener(){
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        openCalendar("eta", etaDate.getText().toString());
                    }
                    return false;
                }
            });

            imgEtaLocationIndex.setOnTouchListener(new View.OnTouchListener(){
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        openCalendar("eta", etaDate.getText().toString());
                    }
                    return false;
                }
            });

            etaLocationIndexSpinner.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    Log.e("etaLocationIndexSpinner.focus",String.valueOf(b));
                }
            });

            // The stop spinner stays hidden until openCalendar shows and opens it after an ETA
            // date is accepted.
            etaLocationIndexSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                // Counts calls for this listener instance so the first one, which the comment
                // below explains, can be skipped.
                Integer check_spinner = 0;

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    Log.e("etaLocationIndexSpinner", "onItemSelected");

                    // the first call comes from the initial layout, not from the user
                    if(check_spinner > 0){
                        // A real pick swaps the views back: the stop text goes into the read-only
                        // box, the spinner hides, and etaPosition becomes the index that
                        // validation, the draft and the submit read.
                        etaPosition = etaLocationIndexSpinner.getSelectedItemPosition();
                        etaLocationIndex.setVisibility(View.VISIBLE);
                        etaLocationIndex.setText(arrayEtaLocation.get(etaPosition).text);

                        etaLocationIndexSpinner.setVisibility(View.GONE);
                    }

                    check_spinner++;

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    Log.e("etaLocationIndexSpinner", "onNothingSelected");
                    // With nothing selected the box is shown again and etaPosition keeps its
                    // previous value.
                    etaLocationIndex.setVisibility(View.VISIBLE);
                    etaLocationIndexSpinner.setVisibility(View.GONE);
                }

            });

            iconRoute.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Reads SelectedLocationInfo from preferences only. An empty or malformed
                        // value throws JSONException and ends in the error dialog.
                        MapLocation map = new MapLocation(new JSONObject(mPreferences.getString("SelectedLocationInfo", "")));
                        // The map opens when the stop has non-empty, non-zero coordinates or,
                        // failing that, a first address line, city and state. For example,
                        // coordinates of 0 with a full address still open it through the address
                        // test.
                        if((!map.getLatitude().equals("")
                                && !map.getLongitude().equals("")
                                && Float.parseFloat(map.getLatitude()) != 0
                                && Float.parseFloat(map.getLongitude()) != 0)
                                || (!map.getStopAddress1().equals("")
                                    && !map.getStopCity().equals("")
                                    && !map.getStopState().equals("")))
                        {
                            GoToMap gotomap = new GoToMap(Delivery.this, map);
                            gotomap.show();
                        }else{
                            showMapLocationError();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showMapLocationError();
                    }
                }
            });

            // Geofence setup runs only when the form is shown; the submit path later removes all
            // geofences when the server reports global GPS off.
            GeofenceController.getInstance().init(this);
        }
    }

    /**
     * Reuses the connection-error header with the map error body, and shows the dialog at once
     * rather than through mHandler.
     */
    private void showMapLocationError(){
        AlertDialog.Builder builder = new AlertDialog.Builder(Delivery.this);
        initDialog();
        dialogTitle.setText(R.string.internetConnectionErrorHeader);
        dialogMessage.setText(R.string.mapLocationError);
        builder.setView(mView)
                .setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //nothing
                    }
                });
        final AlertDialog mAlertDialogMapError = builder.create();
        mAlertDialogMapError.show();
    }

    /**
     * Binds views, applies fonts, pre-fills the event and ETA dates with the current time, and
     * builds each label in two forms: a plain one and a required one led by a red asterisk, which
     * displayInfo chooses between.
     */
    private void initObjects(){
        btnRefresh                      = (Button)findViewById(R.id.refresh_btn);
        btnLogout                       = (Button)findViewById(R.id.logout_btn);
        btnDeliverySubmit               = (Button)findViewById(R.id.delivery_submit_btn);
        btnDeliveryBack                 = (Button)findViewById(R.id.delivery_back_btn);
        btnMenu                         = (ImageView)findViewById(R.id.menubtn);
        btnLegend                       = (Button)findViewById(R.id.legend_btn);
        imgInfo                         = (ImageView)findViewById(R.id.img_info);
        imgAddCrn                       = (ImageView)findViewById(R.id.img_add_CRN);
        imgEtaLocationIndex             = (LinearLayout)findViewById(R.id.eta_location_index_img);
        settingsbtn                     = (Button)findViewById(R.id.settingsbtn);
        layoutDateTime                  = (LinearLayout)findViewById(R.id.layout_date_time);
        scheduledDepartureLayoutDateTime                  = (LinearLayout)findViewById(R.id.scheduled_departure_layout_date_time);
        etaLayoutDateTime               = (LinearLayout)findViewById(R.id.eta_layout_date_time);
        layoutReason                    = (LinearLayout)findViewById(R.id.layout_reason);
        layoutExceptionCode             = (LinearLayout)findViewById(R.id.layout_exception_code);
        layoutComment                   = (LinearLayout)findViewById(R.id.layout_comment);
        layoutWeightPieces              = (LinearLayout)findViewById(R.id.layout_weight_pieces);
        layoutSignedFor                    = (LinearLayout)findViewById(R.id.layout_signed_for);
        layoutResourceEntry                = (LinearLayout)findViewById(R.id.layout_resource_entry);
        layoutFull                         = (LinearLayout)findViewById(R.id.layout_full);
        layoutCrPieces                     = (LinearLayout)findViewById(R.id.layout_cr_pieces);
        requiredCrnLayout                  = (LinearLayout)findViewById(R.id.required_CRN_layout);
        linearLayoutReasonCodeIcon         = (LinearLayout)findViewById(R.id.linearLayoutReasonCodeIcon);
        layoutBackBtn = (RelativeLayout) findViewById(R.id.layout_back_btn);
        layoutMenu    = (RelativeLayout) findViewById(R.id.layout_menu);

        titleLabel                      = (TextView)findViewById(R.id.title_label);
        titleLabel2                     = (TextView)findViewById(R.id.title_label_2);
        lblBackButton                   = (TextView)findViewById(R.id.lbl_back_button);
        lblFreightBill                  = (TextView)findViewById(R.id.lbl_freight_bill);
        freightBillValue                = (TextView)findViewById(R.id.freight_bill_value);
        agentValue                      = (TextView)findViewById(R.id.agent_value);
        iconMobile                      = (ImageView)findViewById(R.id.icon_mobile);
        lblLocation                     = (TextView)findViewById(R.id.lbl_location);
        locationValue                   = (TextView)findViewById(R.id.location_value);
        mobileTrackingValue             = (TextView)findViewById(R.id.mobile_tracking_value);

        lblDeliveryDate                 = (TextView)findViewById(R.id.lbl_delivery_date);
        lblScheduledDepartureDate       = (TextView)findViewById(R.id.lbl_scheduled_departure_date);

        lblEtaDate                      = (TextView)findViewById(R.id.lbl_eta_date);


        lblDeliverySignedForBy          = (TextView)findViewById(R.id.lbl_delivery_signed_for_by);

        lblDeliveryDateRequired         = (TextView)findViewById(R.id.lbl_delivery_date_required);
        lblScheduledDepartureDateRequired = (TextView)findViewById(R.id.lbl_scheduled_departure_date_required);

        lblEtaDateRequired                = (TextView)findViewById(R.id.lbl_eta_date_required);

        lblLateReasonRequired           = (TextView)findViewById(R.id.lbl_late_reason_requried);
        lblExceptionCodeRequired        = (TextView)findViewById(R.id.lbl_exception_code_required);
        lblCommentRequired              = (TextView)findViewById(R.id.lbl_comment_required);
        lblWeightRequired               = (TextView)findViewById(R.id.lbl_weight_required);
        lblPiecesRequired               = (TextView)findViewById(R.id.lbl_pieces_required);
        lblDeliverySignedForByRequired  = (TextView)findViewById(R.id.lbl_delivery_signed_for_by_required);
        lblResourceEntryRequired        = (TextView)findViewById(R.id.lbl_resource_entry_required);

        lblLateReason                   = (TextView)findViewById(R.id.lbl_late_reason);
        lblExceptionCode                = (TextView)findViewById(R.id.lbl_exception_code);
        lblComment                      = (TextView)findViewById(R.id.lbl_comment);
        lblWeight                       = (TextView)findViewById(R.id.lbl_weight);
        lblPieces                       = (TextView)findViewById(R.id.lbl_pieces);
        lblResourceEntry                = (TextView)findViewById(R.id.lbl_resource_entry);
        lblFull                         = (TextView)findViewById(R.id.lbl_full);
        lblFullRequired                 = (TextView)findViewById(R.id.lbl_full_required);
        lblCrPieces                     = (TextView)findViewById(R.id.lbl_cr_pieces);
        lblCrPiecesRequired             = (TextView)findViewById(R.id.lbl_cr_pieces_required);

        lblRequiredCrn             = (TextView)findViewById(R.id.lbl_required_CRN);


        deliveryDate                    = (EditText)findViewById(R.id.delivery_date);
        scheduledDepartureDate          = (EditText)findViewById(R.id.scheduled_departure_date);
        etaDate                         = (EditText)findViewById(R.id.eta_date);

        deliveryComment                 = (EditText)findViewById(R.id.delivery_comment);
        deliveryWeight                  = (EditText)findViewById(R.id.delivery_weight);
        deliveryPieces                  = (EditText)findViewById(R.id.delivery_pieces);
        deliverySignedFor                  = (EditText)findViewById(R.id.delivery_signedfor);
        deliveryFull1                      = (EditText)findViewById(R.id.delivery_full1);
        deliveryFull2                      = (EditText)findViewById(R.id.delivery_full2);
        deliveryFull3                      = (EditText)findViewById(R.id.delivery_full3);
        full1                              = (EditText)findViewById(R.id.full1);
        full2                              = (EditText)findViewById(R.id.full2);
        full3                              = (EditText)findViewById(R.id.full3);
        crPieces1                          = (EditText)findViewById(R.id.cr_pieces1);
        crPieces2                          = (EditText)findViewById(R.id.cr_pieces2);
        crPieces3                          = (EditText)findViewById(R.id.cr_pieces3);
        etaLocationIndex                   = (EditText)findViewById(R.id.eta_location_index);

        deliverySpinner                 = (Spinner)findViewById(R.id.delivery_spinner);
        exceptionCodeSpinner            = (Spinner)findViewById(R.id.exception_code_spinner);
        etaLocationIndexSpinner         = (Spinner)findViewById(R.id.eta_location_index_spinner);

        scrollView1 = (ScrollView)findViewById(R.id.scrollView1);

        iconRoute = (ImageButton) findViewById(R.id.iconRoute);

        linearLayoutShipmentDetail = (LinearLayout) findViewById(R.id.linearLayoutShipmentDetail);
        textViewShipmentDetail = (TextView)findViewById(R.id.textViewShipmentDetail);
        // The underline flag is OR-ed into the existing paint flags so the other flags survive.
        textViewShipmentDetail.setPaintFlags(textViewShipmentDetail.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        //Set Fonts

        titleLabel.setTypeface(fontBold);
        lblBackButton.setTypeface(fontRegular);
        lblFreightBill.setTypeface(fontRegular);
        freightBillValue.setTypeface(fontRegular);
        agentValue.setTypeface(fontRegular);
        lblLocation.setTypeface(fontRegular);
        locationValue.setTypeface(fontRegular);
        mobileTrackingValue.setTypeface(fontRegular);
        deliveryDate.setTypeface(fontRegular);
        scheduledDepartureDate.setTypeface(fontRegular);
        etaDate.setTypeface(fontRegular);
        deliveryComment.setTypeface(fontRegular);
        deliveryWeight.setTypeface(fontRegular);
        deliveryPieces.setTypeface(fontRegular);
        deliverySignedFor.setTypeface(fontRegular);
        deliveryFull1.setTypeface(fontRegular);
        deliveryFull2.setTypeface(fontRegular);
        deliveryFull3.setTypeface(fontRegular);
        crPieces1.setTypeface(fontRegular);
        crPieces2.setTypeface(fontRegular);
        crPieces3.setTypeface(fontRegular);
        etaLocationIndex.setTypeface(fontRegular);

        //Set Current Date
        Date date = new Date();
        // Same text pattern that inputParser and isStatusUpdateFieldsChanged expect. The scheduled
        // departure is not pre-filled here.
        SimpleDateFormat dateFormat =  new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.getDefault());
        formattedCurrentDate = dateFormat.format(date);

        deliveryDate.setText(formattedCurrentDate);

        // TYPE_NULL keeps the soft keyboard away, so these fields change only through the picker
        // or code.
        deliveryDate.setInputType(InputType.TYPE_NULL);
        scheduledDepartureDate.setInputType(InputType.TYPE_NULL);

        etaDate.setInputType(InputType.TYPE_NULL);
        etaDate.setText(formattedCurrentDate);

        etaLocationIndex.setInputType(InputType.TYPE_NULL);

        // tzMessageShort must already be set, which onCreate does before calling this method.
        String deliveryDateMessage = "* Actual Event Date / Time "+tzMessageShort+":";
        String departureDeparture = "* Scheduled Departure Date / Time "+tzMessageShort+":";
        String etaDateMessage = "* ETA Date / Time to Stop "+tzMessageShort+":";

        // The span covers characters 0 to 1, so only the leading asterisk turns red; the same
        // applies to every label below.
        SpannableString s= new SpannableString(departureDeparture);
        s.setSpan(new ForegroundColorSpan(Color.RED), 0, 1, 0);

        SpannableString asterisk_delivery_date= new SpannableString(deliveryDateMessage);
        asterisk_delivery_date.setSpan(new ForegroundColorSpan(Color.RED), 0, 1, 0);

        SpannableString asterisk_eta_date= new SpannableString(etaDateMessage);
        asterisk_eta_date.setSpan(new ForegroundColorSpan(Color.RED), 0, 1, 0);

        SpannableString asterisk_late_reason= new SpannableString("* Late Reason:");
        asterisk_late_reason.setSpan(new ForegroundColorSpan(Color.RED), 0, 1, 0);

        SpannableString asterisk_customer_exception_code= new SpannableString("* Customer Exception Code:");
        asterisk_customer_exception_code.setSpan(new ForegroundColorSpan(Color.RED), 0, 1, 0);

        SpannableString asterisk_comment= new SpannableString("* Comment:");
        asterisk_comment.setSpan(new ForegroundColorSpan(Color.RED), 0, 1, 0);

        SpannableString asterisk_weight= new SpannableString("* Stop Weight:");
        asterisk_weight.setSpan(new ForegroundColorSpan(Color.RED), 0, 1, 0);

        SpannableString asterisk_pieces= new SpannableString("* Stop Pieces:");
        asterisk_pieces.setSpan(new ForegroundColorSpan(Color.RED), 0, 1, 0);

        SpannableString asterisk_cr_pieces= new SpannableString("* Pieces:");
        asterisk_cr_pieces.setSpan(new ForegroundColorSpan(Color.RED), 0, 1, 0);

        SpannableString asterisk_signed= new SpannableString("* Signed for By:");
        asterisk_signed.setSpan(new ForegroundColorSpan(Color.RED), 0, 1, 0);

        SpannableString asterisk_resource= new SpannableString("* Customer Resource:");
        asterisk_resource.setSpan(new ForegroundColorSpan(Color.RED), 0, 1, 0);

        SpannableString asterisk_full= new SpannableString("* % Full:");
        asterisk_full.setSpan(new ForegroundColorSpan(Color.RED), 0, 1, 0);

        lblScheduledDepartureDateRequired.setText(s);
        lblDeliveryDateRequired.setText(asterisk_delivery_date);
        lblEtaDateRequired.setText(asterisk_eta_date);
        lblLateReasonRequired.setText(asterisk_late_reason);
        lblExceptionCodeRequired.setText(asterisk_customer_exception_code);
        lblCommentRequired.setText(asterisk_comment);
        lblWeightRequired.setText(asterisk_weight);
        lblPiecesRequired.setText(asterisk_pieces);
        lblCrPiecesRequired.setText(asterisk_cr_pieces);
        lblDeliverySignedForByRequired.setText(asterisk_signed);
        lblResourceEntryRequired.setText(asterisk_resource);
        lblFullRequired.setText(asterisk_full);

        // Starts the reference payload empty; validateForm rebuilds arrayRequiredCrnNumbers before
        // each submit.
        etaLocationIndex.setSingleLine(false);
        requiredCRNNumbers = new JSONObject();
        arrayRequiredCrnNumbers = new JSONArray();

        // Plain labels shown when the field is optional. The ETA one lacks the 'to Stop' wording
        // of its required form.
        lblScheduledDepartureDate.setText("Scheduled Departure Date / Time "+tzMessageShort+":");
        lblDeliveryDate.setText("Actual Event Date / Time "+tzMessageShort+":");
        lblEtaDate.setText("ETA Date / Time "+tzMessageShort+":");
    }

    /**
     * Copies details[key] into the field when present and non-empty, disabling the field when
     * readonly is true. A missing key or empty value leaves the field untouched. For the three
     * resource-name keys it also records that the name came from the API, which setFieldValues and
     * setStatusUpdateObject check. Errors are logged and ignored.
     */
    private void displayValue(EditText editTextValue, JSONObject details, String key, boolean readonly){
        try {
            if(details.has(key) && !details.getString(key).equals("")){
                editTextValue.setText(details.getString(key));
                editTextValue.setEnabled(!readonly);

                if(key.equals("customerResource1")){
                    customerResource1FromApi = true;
                }else if(key.equals("customerResource2")){
                    customerResource2FromApi = true;
                }else if(key.equals("customerResource3")){
                    customerResource3FromApi = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drives the form from the status details: allow flags show sections, require flags swap
     * labels, then the lists are filled from FreightBillData, details and the stop list, required
     * references become rows, and the stop summary is drawn. A JSONException from any lookup in
     * the first try block, such as a missing flag, skips everything after it in that block. Ends
     * by posting setFieldValues so a draft is applied after the adapters exist.
     */
    public void displayInfo(){

        // Stored in the shared mProgressDialog field, which later methods reuse and dismiss from
        // posted runnables.
        mProgressDialog = ProgressDialog.show(this, "", "Loading...",true);
        //for debugging
        Log.e("PREF STATUS UPDATE DETAILS",mPreferences.getString("StatusUpdateDetails",""));
        //-> allowDateTimeEntry allow delivery date time
        //=========== START ALLOW / REQUIRE API CHECKINGS =====================//
        try {

            // Intent extra first, saved preference otherwise; the same fallback recurs wherever
            // StatusUpdateDetails is read.
            if(getIntent().getStringExtra("StatusUpdateDetails") != null){
                details = new JSONObject(getIntent().getStringExtra("StatusUpdateDetails"));
            }else{
                details = new JSONObject(mPreferences.getString("StatusUpdateDetails",""));
            }

            if(details.getBoolean("allowScheduledDepartureEntry") == true){
                scheduledDepartureLayoutDateTime.setVisibility(View.VISIBLE);

                // API timestamps arrive as yyyy-MM-dd'T'HH:mm while the form uses MM/dd/yyyy
                // HH:mm. parse(String) stops after the minutes, so extra seconds or zone text in
                // the API value are ignored.
                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.getDefault());
                SimpleDateFormat apiDateTimePicker = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.getDefault());
                if(details.has("scheduledDepartureTimestamp") && !details.getString("scheduledDepartureTimestamp").equals("")){
                    hasScheduledDepartureTimestamp = true;
                    try {
                        // isStatusUpdateFieldsChanged skips scheduledDepartureDate while
                        // hasScheduledDepartureTimestamp is set, so an API-supplied departure does
                        // not count as an edit.
                        String apiScheduledDeparture = sdf.format(apiDateTimePicker.parse(details.getString("scheduledDepartureTimestamp")));
                        // Grey text marks the value as supplied; the flag set above makes the
                        // touch listener ignore taps.
                        scheduledDepartureDate.setTextColor(Color.parseColor("#a6a6a6"));
                        scheduledDepartureDate.setText(apiScheduledDeparture);
                        scheduledDepartureDate.setInputType(InputType.TYPE_NULL);
                    } catch (Exception e) {
                        // A timestamp that fails to parse leaves the field editable by clearing
                        // the flag.
                        e.printStackTrace();
                        hasScheduledDepartureTimestamp = false;
                    }
                }
            }else{
                scheduledDepartureLayoutDateTime.setVisibility(View.GONE);
                scheduledDepartureDate.setText("");
            }

            // allowETAEntry is read twice: here for the date and stop boxes, further down for
            // their container.
            if(details.getBoolean("allowETAEntry") == true){
                etaDate.setVisibility(View.VISIBLE);
                etaLocationIndex.setVisibility(View.VISIBLE);
            }else{
                etaDate.setVisibility(View.GONE);
                etaLocationIndex.setVisibility(View.GONE);
            }

            if(details.getBoolean("allowCommentEntry") == true){
                layoutComment.setVisibility(View.VISIBLE);
            }else{
                layoutComment.setVisibility(View.GONE);
            }

            //allowDateTimeEntry allow delivery date time
            if(details.getBoolean("allowDateTimeEntry") == true){
                layoutDateTime.setVisibility(View.VISIBLE);
            }else{
                layoutDateTime.setVisibility(View.GONE);
            }

            //allowETAEntry allow ETA date time
            if(details.getBoolean("allowETAEntry") == true){
                etaLayoutDateTime.setVisibility(View.VISIBLE);
            }else{
                etaLayoutDateTime.setVisibility(View.GONE);
            }

            //allowLateReasonEntry allow late reason
            if(details.getBoolean("allowLateReasonEntry") == true){
                layoutReason.setVisibility(View.VISIBLE);
            }else{
                layoutReason.setVisibility(View.GONE);
            }

            //allowExceptionEntry allow exception code
            if(details.getBoolean("allowExceptionEntry") == true  && details.has("validExceptions")){
                // Needs both the flag and a validExceptions list, because the exception spinner is
                // filled only from that list.
                layoutExceptionCode.setVisibility(View.VISIBLE);
            }else{
                layoutExceptionCode.setVisibility(View.GONE);
            }

            //allowSignedForEntry allow signed for
            if(details.getBoolean("allowSignedForEntry") == true){
                layoutSignedFor.setVisibility(View.VISIBLE);
            }else{
                layoutSignedFor.setVisibility(View.GONE);
            }

            //allowWeightPiecesEntry allow weight and pieces
            if(details.getBoolean("allowWeightPiecesEntry") == true){
                layoutWeightPieces.setVisibility(View.VISIBLE);
                //for display value of stopPieces
                if(details.getInt("stopPieces") != 0){
                    // A stopPieces of 0 leaves the field empty. getInt throws when the key is
                    // missing, which ends this block.
                    deliveryPieces.setText(details.getInt("stopPieces")+"");
                }
            }else{
                layoutWeightPieces.setVisibility(View.GONE);
            }

            //allowCustomerResourceEntry allow resource entry
            if(details.getBoolean("allowCustomerResourceEntry") == true){
                // Names supplied by the API are shown read-only; percent-full and pieces stay
                // editable.
                layoutResourceEntry.setVisibility(View.VISIBLE);
                layoutFull.setVisibility(View.VISIBLE);
                layoutCrPieces.setVisibility(View.VISIBLE);

                //start displaying of data from api
                displayValue(deliveryFull1,details,"customerResource1",true);
                displayValue(deliveryFull2,details,"customerResource2",true);
                displayValue(deliveryFull3,details,"customerResource3",true);

                displayValue(full1,details,"customerResource1PercentFull",false);
                displayValue(full2,details,"customerResource2PercentFull",false);
                displayValue(full3,details,"customerResource3PercentFull",false);

                displayValue(crPieces1,details,"customerResource1Pieces",false);
                displayValue(crPieces2,details,"customerResource2Pieces",false);
                displayValue(crPieces3,details,"customerResource3Pieces",false);

            }else{
                layoutResourceEntry.setVisibility(View.GONE);
                layoutFull.setVisibility(View.GONE);
                layoutCrPieces.setVisibility(View.GONE);
            }

            //check here if there are some CRN to require to fill up
            if(details.getString("requiredCustRefNumbers").equals("[]") == false){
                // getString on a JSON array returns its JSON text, so an empty array compares
                // equal to '[]'.
                requiredCrnLayout.setVisibility(View.VISIBLE);
            }else{
                requiredCrnLayout.setVisibility(View.GONE);
            }

            //requireScheduledDepartureEntry
            if(details.getBoolean("requireScheduledDepartureEntry") == true){
                // Each require flag swaps the plain label for its asterisk version. The input
                // field itself does not change; validateForm enforces the rule.
                lblScheduledDepartureDate.setVisibility(View.GONE);
                lblScheduledDepartureDateRequired.setVisibility(View.VISIBLE);
            }else{
                lblScheduledDepartureDateRequired.setVisibility(View.GONE);
                lblScheduledDepartureDate.setVisibility(View.VISIBLE);
            }

            //requireDateTimeEntry
            if(details.getBoolean("requireDateTimeEntry") == true){
                lblDeliveryDate.setVisibility(View.GONE);
                lblDeliveryDateRequired.setVisibility(View.VISIBLE);
            }else{
                lblDeliveryDateRequired.setVisibility(View.GONE);
                lblDeliveryDate.setVisibility(View.VISIBLE);
            }

            //requireETAEntry
            if(details.getBoolean("requireETAEntry") == true){
                lblEtaDate.setVisibility(View.GONE);
                lblEtaDateRequired.setVisibility(View.VISIBLE);
            }else{
                lblEtaDateRequired.setVisibility(View.GONE);
                lblEtaDate.setVisibility(View.VISIBLE);
            }

            //requireCommentEntry
            if(details.getBoolean("requireCommentEntry") == true){
                lblComment.setVisibility(View.GONE);
                lblCommentRequired.setVisibility(View.VISIBLE);
            }else{
                lblCommentRequired.setVisibility(View.GONE);
                lblComment.setVisibility(View.VISIBLE);
            }

            //requireLateReasonEntry
            if(details.getBoolean("requireLateReasonEntry") == true){
                lblLateReason.setVisibility(View.GONE);
                lblLateReasonRequired.setVisibility(View.VISIBLE);
            }else{
                lblLateReasonRequired.setVisibility(View.GONE);
                lblLateReason.setVisibility(View.VISIBLE);
            }

            //requireExceptionEntry
            if(details.getBoolean("requireExceptionEntry") == true){
                lblExceptionCode.setVisibility(View.GONE);
                lblExceptionCodeRequired.setVisibility(View.VISIBLE);
            }else{
                lblExceptionCodeRequired.setVisibility(View.GONE);
                lblExceptionCode.setVisibility(View.VISIBLE);
            }

            //requireSignedForEntry
            if(details.getBoolean("requireSignedForEntry") == true){
                lblDeliverySignedForBy.setVisibility(View.GONE);
                lblDeliverySignedForByRequired.setVisibility(View.VISIBLE);
            }else{
                lblDeliverySignedForByRequired.setVisibility(View.GONE);
                lblDeliverySignedForBy.setVisibility(View.VISIBLE);
            }

            //requireWeightPiecesEntry
            if(details.getBoolean("requireWeightPiecesEntry") == true){
                lblWeight.setVisibility(View.GONE);
                lblPieces.setVisibility(View.GONE);
                lblWeightRequired.setVisibility(View.VISIBLE);
                lblPiecesRequired.setVisibility(View.VISIBLE);
            }else{
                lblWeightRequired.setVisibility(View.GONE);
                lblPiecesRequired.setVisibility(View.GONE);
                lblWeight.setVisibility(View.VISIBLE);
                lblPieces.setVisibility(View.VISIBLE);
            }

            //requireCustomerResourceEntry
            if(details.getBoolean("requireCustomerResourceEntry") == true){
                lblResourceEntry.setVisibility(View.GONE);
                lblResourceEntryRequired.setVisibility(View.VISIBLE);
                lblFull.setVisibility(View.GONE);
                lblFullRequired.setVisibility(View.VISIBLE);
            }else{
                lblResourceEntryRequired.setVisibility(View.GONE);
                lblFullRequired.setVisibility(View.GONE);
                lblFull.setVisibility(View.VISIBLE);
                lblResourceEntry.setVisibility(View.VISIBLE);
            }

            //=========== END ALLOW / REQUIRE API CHECKINGS =====================//

            //=========== Filling up of L&H Select Lists ========================//
            //getting LateReasonCode Array
            JSONObject result = new JSONObject(mPreferences.getString("FreightBillData",""));
            // lateReasonCodes is read as text and reparsed, which works whether the stored value
            // is an array or its string form.
            JSONArray arrayReason = new JSONArray(result.getString("lateReasonCodes"));
            for(int i = 0; i < arrayReason.length(); i++){
                JSONObject r = arrayReason.getJSONObject(i);

                reason = new Reasons(r.getString("code"),r.getString("text"));
                arrayReasons.add(reason);
            }
            //end getting LateReasonCode Array
            // sort array
            Collections.sort(arrayReasons, new Comparator<Reasons>(){
                // Sorted by display text. No placeholder is added, so the spinner starts on the
                // first reason after sorting, and a required late reason passes unless that item's
                // code is empty.
                public int compare(Reasons s1,Reasons s2){
                    return s1.text.compareTo(s2.text);
                }
            });
            // end sort array

            // Instantiating an adapter to store each items
            //R.layout.layout_spinner defines the layout of each item

            reasonAdapter = new ArrayAdapter<Reasons>(this, R.layout.layout_spinner,arrayReasons){
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    LayoutInflater inflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View v = inflater.inflate(R.layout.layout_spinner, null);

                    ImageView chevron = (ImageView) v.findViewById(R.id.chevron);
                    chevron.setVisibility(View.GONE);

                    TextView label = (TextView) v.findViewById(R.id.label);
                    label.setText(arrayReasons.get(position).text);
                    label.setSingleLine(false);

                    return v;
                }

                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    final TextView finalLabel  = new TextView(Delivery.this);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.FILL_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    );
                    params.setMargins(10,10,10,10);
                    finalLabel.setLayoutParams(params);
                    finalLabel.setTextColor(Color.BLACK);
                    finalLabel.setPadding(10,15,10,15);
                    finalLabel.setTextSize(18);

                    final TextView FinalLabel = finalLabel;
                    FinalLabel.post(new Runnable() {
                        @Override
                        public void run() {
                            FinalLabel.setSingleLine(false);
                        }
                    });

                    finalLabel.setText(arrayReasons.get(position).text);

                    return finalLabel;
                }

            };

            // Setting adapter to spinner
            deliverySpinner.setAdapter(reasonAdapter);
            //end

            //get exception codes
            if(details.has("validExceptions")){
                // Exceptions come from details rather than FreightBillData. A placeholder with an
                // empty code is put at index 0, so an untouched spinner means no exception.
                JSONArray arrayException = details.getJSONArray("validExceptions");
                for(int i = 0; i < arrayException.length(); i++){
                    JSONObject r = arrayException.getJSONObject(i);

                    exceptionCode = new ExceptionCode(r.getString("code"),r.getString("text"));
                    arrayExceptionCodes.add(exceptionCode);
                }
                // When validExceptions is absent the list stays empty, and submit sends an empty
                // exception code through the guard in validateForm.
                ExceptionCode fixax = new ExceptionCode("","");
                arrayExceptionCodes.add(0,fixax);
            }
            //end

            // Instantiating an adapter to store each items
            //R.layout.layout_spinner defines the layout of each item
            exceptionCodeAdapter = new ArrayAdapter<ExceptionCode>(this, R.layout.layout_spinner,arrayExceptionCodes){
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    LayoutInflater inflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View v = inflater.inflate(R.layout.layout_spinner, null);

                    ImageView chevron = (ImageView) v.findViewById(R.id.chevron);
                    chevron.setVisibility(View.GONE);

                    TextView label = (TextView) v.findViewById(R.id.label);
                    label.setText(arrayExceptionCodes.get(position).text);
                    label.setSingleLine(false);

                    return v;
                }

                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    final TextView finalLabel  = new TextView(Delivery.this);
                    finalLabel.setTextColor(Color.BLACK);
                    finalLabel.setPadding(10,15,10,15);
                    finalLabel.setTextSize(18);

                    finalLabel.setText(arrayExceptionCodes.get(position).text);
                    finalLabel.post(new Runnable() {
                        @Override
                        public void run() {
                            finalLabel.setSingleLine(false);
                        }
                    });

                    return finalLabel;
                }

            };

            // Setting adapter to spinner
            exceptionCodeSpinner.setAdapter(exceptionCodeAdapter);
            //end

            //get stop list
            JSONArray arrayStopList;
            // Same extra-then-preference fallback that onCreate uses for fbInfoStops.
            if(getIntent().getStringExtra("stopsList") != null){
                arrayStopList = new JSONArray(getIntent().getStringExtra("stopsList"));
            }else{
                arrayStopList = new JSONArray(mPreferences.getString("stopsList",""));
            }

            // Stop choices are built only when ETA entry is required; otherwise the list holds
            // just the placeholder added below.
            if (details.getBoolean("requireETAEntry") == true) {
                String estimatedArrivalStopSequenceWhitelist = details.getString("allowedETALocations");
                // The allowed list arrives as array text. Stripping brackets and spaces and
                // splitting on commas turns '[1, 3]' into '1' and '3'. An empty array becomes one
                // empty string, which matches no stop with a non-empty stopIndex.
                estimatedArrivalStopSequenceWhitelist = estimatedArrivalStopSequenceWhitelist.replace("[","").replace("]","").replace(" ","");

                List<String> allowedETAStopSequence = new ArrayList<>(Arrays.asList(estimatedArrivalStopSequenceWhitelist.split(",")));

                for (int i = 0; i < arrayStopList.length(); i++){
                    JSONObject r = arrayStopList.getJSONObject(i);

                    for (String stopSequence : allowedETAStopSequence) {
                        // Stops are matched by stopIndex, but the option's code is the stop's
                        // stopSequence, which is what the submit and the draft carry.
                        if(stopSequence.equals(r.getString("stopIndex"))){
                            etaLocation = new ETALocation(r.getString("stopSequence"), r.getString("flowCodeDescription") + " - " + r.getString("stopCity") + ", " + r.getString("stopState"));
                            arrayEtaLocation.add(etaLocation);
                        }
                    }
                }
            }

            // The placeholder goes in front even when no stops were added, so etaPosition 0 is a
            // valid index.
            ETALocation fix = new ETALocation("","");
            arrayEtaLocation.add(0,fix);

            // Same rendering again, over arrayEtaLocation including the placeholder row.
            etaLocationAdapter = new ArrayAdapter<ETALocation>(this, R.layout.layout_spinner,arrayEtaLocation){
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    LayoutInflater inflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View v = inflater.inflate(R.layout.layout_spinner, null);

                    TextView label = (TextView) v.findViewById(R.id.label);

                    ImageView chevron = (ImageView) v.findViewById(R.id.chevron);
                    chevron.setVisibility(View.GONE);

                    label.setText(arrayEtaLocation.get(position).text);
                    label.setSingleLine(false);

                    return v;
                }

                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    final TextView finalLabel  = new TextView(Delivery.this);
                    finalLabel.setTextColor(Color.BLACK);
                    finalLabel.setPadding(10,15,10,15);
                    finalLabel.setTextSize(18);

                    finalLabel.setText(arrayEtaLocation.get(position).text);
                    finalLabel.post(new Runnable() {
                        @Override
                        public void run() {
                            finalLabel.setSingleLine(false);
                        }
                    });

                    return finalLabel;
                }

            };

            // Setting adapter to spinner
            etaLocationIndexSpinner.setAdapter(etaLocationAdapter);
            //end

            // requiredCustRefTypes
            if(details.getString("requiredCustRefTypes").equals("[]") == false)
                setCustomerReferenceTypes(details.getString("requiredCustRefTypes"),new JSONObject(mPreferences.getString("RCCustRefTypes","")));

            //display required CRN numbers here

            if(!details.getString("requiredCustRefNumbers").equals("[]")){
                // Reference types were loaded just above from the RCCustRefTypes preference when
                // requiredCustRefTypes is not empty, so the labels below can be looked up.
                String requiredCrnNumbers = details.getString("requiredCustRefNumbers");
                requiredCrnNumbers = requiredCrnNumbers.replace("[","").replace("]","").replace(" ","");

                List<String> allCrnNumbers = new ArrayList<>(Arrays.asList(requiredCrnNumbers.split(",")));
                JSONArray requiredCustRefNumbers = null;

                //previously saved references take precedence over the API ones
                if(previousStatusUpdates.isEmpty() == false){
                    // A saved draft with references replaces the API list, so values typed earlier
                    // reappear; a draft with no references falls back to the API list.
                    Log.e("Initial load2",previousStatusUpdates.get(0).toString());
                    StatusUpdateFields fields = previousStatusUpdates.get(0);//should always return 1 object

                    if(fields.getReferences().toArray().length > 0){
                        requiredCustRefNumbers = new JSONArray();
                        JSONObject references = new JSONObject();
                        for(int i = 0;i < fields.getReferences().toArray().length;i++){
                            CustomerReferenceNumber customerReferenceNumber = fields.getReferences().get(i);
                            JSONObject r1 = new JSONObject();
                            r1.put("referenceType",customerReferenceNumber.getReferenceType());
                            r1.put("sequence",customerReferenceNumber.getSequence());
                            r1.put("stopNumber",customerReferenceNumber.getStopNumber());
                            r1.put("value",customerReferenceNumber.getValue());
                            requiredCustRefNumbers.put(r1);
                        }

                    }else{
                        requiredCustRefNumbers = details.getJSONArray("requiredCustRefNumbers");
                    }
                }else{
                    requiredCustRefNumbers = details.getJSONArray("requiredCustRefNumbers");
                }

                Log.e("Crn array",requiredCustRefNumbers.toString());
                // Each reference becomes one row. Its label is the text of the last matching type,
                // or the raw referenceType when no type matches.
                for (int i = 0; i < requiredCustRefNumbers.length(); i++){
                    requiredCRNNumbers = new JSONObject();
                    JSONObject rCrnValue = requiredCustRefNumbers.getJSONObject(i);
                    String CRNNumber = "";
                    String CRNText = "";


                    for (int ctr = 0; ctr < arrayCustomerReferenceTypes.toArray().length; ctr++) {
                        if(arrayCustomerReferenceTypes.get(ctr).getReferenceType().toString().equals(rCrnValue.getString("referenceType"))){
                            CRNText = arrayCustomerReferenceTypes.get(ctr).text;
                        }
                    }

                    //for assigning crn value, some api returns 0 and empty string
                    try{
                        // A value of '0' or '' leaves CRNNumber empty, so addCRNNumber shows the
                        // row as Required. When the value key is missing the exception is
                        // swallowed and the row is still added empty.
                        if(rCrnValue.getString("value").equals("0") == false && rCrnValue.getString("value").equals("") == false){
                            CRNNumber = rCrnValue.getString("value");
                        }
                    }catch (Exception e){

                    }

                    //assign stopNumber value here for saving update purposes
                    crnStopNumber = rCrnValue.getString("stopNumber");

                    //save all required crn numbers to all array
                    //passing sequence here
                    if(CRNText.equals("") == false){
                        // crnStopNumber is reassigned on every pass, so after the loop it holds
                        // the last reference's stop; references added by hand in
                        // openAddCustomerReference use it.
                        addCRNNumber(rCrnValue.getString("referenceType"), CRNText, CRNNumber , rCrnValue.getString("stopNumber"), rCrnValue.getString("sequence"));
                    }else{
                        addCRNNumber(rCrnValue.getString("referenceType"), rCrnValue.getString("referenceType"), CRNNumber , rCrnValue.getString("stopNumber"), rCrnValue.getString("sequence"));
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        //=========== END Filling up of L&H Select Lists ========================//

        //=========== START display static info here =====================//
        try {
            // sdf reads the API's timestamp form and sdf2 writes the display form used across the
            // form.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.getDefault());
            SimpleDateFormat sdf2 = new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.getDefault());
            JSONObject getSelectedCurrentLocation = null;

            // Same intent-then-preference fallback; the summary below needs this stop's name,
            // address, dates and flow code.
            if(getIntent().getStringExtra("SelectedLocationInfo") != null){
                // get location info for current location here
                getSelectedCurrentLocation = new JSONObject(getIntent().getStringExtra("SelectedLocationInfo"));
            }else{
                getSelectedCurrentLocation = new JSONObject(mPreferences.getString("SelectedLocationInfo",""));
            }

            // Name and address lines get a trailing newline only when non-empty, so blank parts
            // leave no empty lines; for example an empty stopAddress2 adds nothing between the
            // first address line and the city.
            String stopNameFixx = getSelectedCurrentLocation.getString("stopName").equals("") ? "" : getSelectedCurrentLocation.getString("stopName") + "\n";
            String stopAddress1Fix = getSelectedCurrentLocation.getString("stopAddress1").equals("") ? "" : getSelectedCurrentLocation.getString("stopAddress1") + "\n";
            String stopAddress2Fix = getSelectedCurrentLocation.getString("stopAddress2").equals("") ? "" : getSelectedCurrentLocation.getString("stopAddress2") + "\n";

            SpannableStringBuilder sb = new SpannableStringBuilder();
            sb.append("Location: ");
            int start = sb.length();
            int end = sb.length();
            sb.append(getSelectedCurrentLocation.getString("flowCodeDescription"));
            // selectedLocation is replaced here, and onCreate rebuilds lblLocation from it right
            // after this method returns.
            selectedLocation = getSelectedCurrentLocation.getString("flowCodeDescription");
            sb.setSpan(new ForegroundColorSpan(Color.BLACK), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            lblLocation.setText(sb);

            SpannableStringBuilder sb2 = new SpannableStringBuilder();

            String tozzle1234 = stopNameFixx
                    + stopAddress1Fix
                    + stopAddress2Fix
                    + getSelectedCurrentLocation.getString("stopCity").trim() + ", "
                    + getSelectedCurrentLocation.getString("stopState") + "\n";

            SpannableString tozzle = new SpannableString(tozzle1234);
            tozzle.setSpan(new ForegroundColorSpan(Color.BLACK), 0, tozzle1234.length(), 0);
            sb2.append(tozzle);

            try {
                // The date part before 'T' is compared with a fixed sentinel; when it matches, the
                // stop has no actual event yet and only the scheduled line is drawn, otherwise
                // both Sch and Act lines appear.
                String stopActualDateRaw = getSelectedCurrentLocation.getString("stopActualDate").split("T")[0];
                final boolean hasStopEventDate = !stopActualDateRaw.equals("0001-01-01");
                if(hasStopEventDate == false){
                    String stopScheduledDate = sdf2.format(sdf.parse(getSelectedCurrentLocation.getString("stopScheduledDate")));
                    SpannableString sbSchedDate = new SpannableString("Sch: ");
                    // The blue span covers five characters, exactly 'Sch: ', and the black date
                    // span stops before the newline.
                    sbSchedDate.setSpan(new ForegroundColorSpan(Color.parseColor("#1466af")), 0, 5, 0);
                    sb2.append(sbSchedDate);

                    SpannableString schedDate = new SpannableString(stopScheduledDate+"\n");
                    schedDate.setSpan(new ForegroundColorSpan(Color.BLACK), 0, stopScheduledDate.length(), 0);
                    sb2.append(schedDate);
                }else{
                    Date stopScheduledDateFormatted = sdf.parse(getSelectedCurrentLocation.getString("stopScheduledDate"));
                    Date stopActualDateFormatted = sdf.parse(getSelectedCurrentLocation.getString("stopActualDate"));

                    String stopScheduledDate = sdf2.format(stopScheduledDateFormatted);
                    String stopActualDate = sdf2.format(stopActualDateFormatted);

                    SpannableString sbSchedDate = new SpannableString("Sch: ");
                    sbSchedDate.setSpan(new ForegroundColorSpan(Color.parseColor("#1466af")), 0, 5, 0);
                    sb2.append(sbSchedDate);
                    SpannableString schedDate = new SpannableString(stopScheduledDate+"\n");
                    schedDate.setSpan(new ForegroundColorSpan(Color.BLACK), 0, stopScheduledDate.length(), 0);
                    sb2.append(schedDate);

                    SpannableString sbActDate = new SpannableString("Act: ");
                    sbActDate.setSpan(new ForegroundColorSpan(Color.parseColor("#1466af")), 0, 5, 0);
                    sb2.append(sbActDate);
                    SpannableString actDate = new SpannableString(stopActualDate+"\n");
                    actDate.setSpan(new ForegroundColorSpan(Color.BLACK), 0, stopActualDate.length(), 0);
                    sb2.append(actDate);
                }
            } catch (ParseException e1) {
                e1.printStackTrace();
            }

            Log.e("test","data: "+sb2);
            // BufferType.SPANNABLE keeps the colour spans on the stop summary.
            locationValue.setText(sb2, TextView.BufferType.SPANNABLE);

            //display GPS info here
            if(mPreferences.getString("GlobalAcceptStatus","false").equals("true") == true &&
                    mPreferences.getBoolean("freightBillGpsTrackingAccepted",false) == true){
                // Enabled needs both the GlobalAcceptStatus string 'true' and the per-bill
                // freightBillGpsTrackingAccepted flag; anything else shows Disabled.
                mobileTrackingValue.setTextColor(Color.rgb(34,139,34));
                mobileTrackingValue.setText("Enabled");
            }else{
                mobileTrackingValue.setTextColor(Color.rgb(237,28,36));
                mobileTrackingValue.setText("Disabled");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        //=========== END display static info here =====================//

        new Thread(new Runnable() {
            // The thread only posts. Dismissal and setFieldValues run on the main thread 100 ms
            // later, after the adapters above are attached, so saved selections can be applied.
            public void run() {
                //on task completed
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        mProgressDialog.dismiss();

                        setFieldValues();
                    }
                }, 100);
            }
        }).start();
    }

    /**
     * Fills arrayCustomerReferenceTypes from the cacheData array of setCustomerReferenceType: with
     * a type list, only entries whose value is contained in a listed type; with '[]', every entry.
     * A response holding Message adds nothing. A network connection is checked first even though
     * the data is local; without one the dialog retries with the same arguments or closes the
     * activity.
     */
    public void setCustomerReferenceTypes(final String type, final JSONObject setCustomerReferenceType){
        Log.e("CustRefTypes",type);
        if(apiHandler.isNetworkConnected(Delivery.this)){

            // A new loading dialog is shown only when one exists and is not showing; when called
            // from displayInfo the existing one is still showing, so it is reused.
            if(this.mProgressDialog != null && !this.mProgressDialog.isShowing()) {
                this.mProgressDialog = ProgressDialog.show(this, "", "Loading...", true);
            }

            //remove brackets

            try{
                if(setCustomerReferenceType.has("Message") == false)
                {
                    if(type.equals("[]") == false)
                    {
                        String CustomerReferenceTypes = type.replace("[", "").replace("]", "").replace(" ", "");
                        List<String> customerReferenceTypesList = new ArrayList<>(Arrays.asList(CustomerReferenceTypes.split(",")));
                        JSONArray laLang = setCustomerReferenceType.getJSONArray("cacheData");
                        for (int i = 0; i < laLang.length(); i++){
                            JSONObject r = laLang.getJSONObject(i);

                            for (String refTypes : customerReferenceTypesList) {
                                // contains rather than equals: a listed type 'ABC' also admits a
                                // cache value 'AB', and a value contained in two listed types is
                                // added twice.
                                if(refTypes.trim().contains(r.getString("value"))){
                                    customerReferenceType = new CustomerReferenceTypes(r.getString("value"), r.getString("text"));
                                    arrayCustomerReferenceTypes.add(customerReferenceType);
                                }
                            }
                        }
                    }
                    else
                    {
                        JSONArray laLang = setCustomerReferenceType.getJSONArray("cacheData");
                        for (int i = 0; i < laLang.length(); i++){
                            JSONObject r = laLang.getJSONObject(i);

                            customerReferenceType = new CustomerReferenceTypes(r.getString("value"), r.getString("text"));
                            arrayCustomerReferenceTypes.add(customerReferenceType);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Dismisses whatever dialog mProgressDialog holds 100 ms later; from displayInfo that
            // is the loading dialog, which displayInfo's own runnable dismisses again.
            new Thread(new Runnable() {
                public void run() {
                    //on task completed
                    mHandler.postDelayed(new Runnable() {
                        public void run() {
                            mProgressDialog.dismiss();
                        }
                    }, 100);
                }
            }).start();

        }else{
            // Retry calls this method again with the same arguments; Cancel closes the activity.
            AlertDialog.Builder builder = new AlertDialog.Builder(Delivery.this);
            initDialog();
            dialogTitle.setText(R.string.internetConnectionErrorHeader);
            dialogMessage.setText(R.string.internetConnectionErrorBody);
            builder.setView(mView)
                    .setPositiveButton(R.string.btnRetry, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            setCustomerReferenceTypes(type, setCustomerReferenceType);
                        }
                    })
                    .setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    });

            final AlertDialog mAlertDialog = builder.create();
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    mAlertDialog.show();
                }
            },100);
        }

    }

    /**
     * Handles the logout button and the drawer's Resume and Suspend items. When isLoggedIn is
     * 'false' in any letter case it logs in with the saved phone number and device id; any other
     * value, including a missing one, opens the Logout screen and finishes.
     */
    public void ifLoggedIn(){
        layoutMenu.setVisibility(View.GONE);
        if(mPreferences.getString("isLoggedIn","").equalsIgnoreCase("false")){
            if(apiHandler.isNetworkConnected(this)){
                // The worker thread only posts; the Login call itself runs in the posted runnable
                // on the main thread 1000 ms later.
                mProgressDialog = ProgressDialog.show(this, "", "Authenticating...",true);
                new Thread(new Runnable() {
                    public void run() {
                        //on task completed
                        mHandler.postDelayed(new Runnable() {
                            public void run() {
                                try {
                                    JSONObject login = apiHandler.Login(mPreferences.getString("PhoneNumber",""),mPreferences.getString("DeviceID",""));
                                    if(login.has("Message")){
                                        AlertDialog.Builder builder2 = new AlertDialog.Builder(Delivery.this);
                                        initDialog();

                                        dialogTitle.setText(login.getString("messageType"));
                                        dialogMessage.setText(login.getString("Message"));

                                        builder2.setView(mView)
                                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        //runs when the user presses ok
                                                    }
                                                });

                                        final AlertDialog mAlertDialog = builder2.create();
                                        mHandler.postDelayed(new Runnable() {
                                            public void run() {
                                                mAlertDialog.show();
                                            }
                                        }, 100);
                                    }else{
                                        // A successful login stores isLoggedIn and the GPS
                                        // acceptance as strings, starts BGService and stops
                                        // CDService.
                                        btnLogout.setBackgroundResource(R.drawable.logout_long_button);
                                        //save preferences
                                        SharedPreferences.Editor payload = mPreferences.edit();
                                        payload.putString("isLoggedIn", "true"); // Saving boolean - true/false
                                        payload.putString("GlobalAcceptStatus", ""+login.getBoolean("globalGPSEnabled")+"");
                                        payload.commit(); // commit changes
                                        //end

                                        //run services

                                        startService(new Intent(Delivery.this, BGService.class));
                                        stopService(new Intent(Delivery.this, CDService.class));

                                        //end run services
                                    }
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                //on completed
                                mProgressDialog.dismiss();
                            }
                        }, 1000);
                    }
                }).start();

            }else{
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                initDialog();
                dialogTitle.setText(R.string.internetConnectionErrorHeader);
                dialogMessage.setText(R.string.internetConnectionErrorBody);
                builder.setView(mView)
                        .setPositiveButton(R.string.btnRetry, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                ifLoggedIn();
                            }
                        })
                        .setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        });

                final AlertDialog mAlertDialog = builder.create();
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        mAlertDialog.show();
                    }
                },100);
            }
        }else{
            startActivity(new Intent(Delivery.this,Logout.class));
            finish();
        }
    }

    /**
     * Hides the soft keyboard of the window holding mEditText; any view in that window works, so
     * callers pass whichever field is at hand.
     */
    public void hideTheKeyboard(Context mContext, EditText mEditText) {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
    }


    //legend
    public void openLegendDialog(){

        // Inflates a fresh legend view into the shared mView field; the dialog's only button
        // closes it.
        inflater = this.getLayoutInflater();
        mView = inflater.inflate(R.layout.legend_dialog_layout, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(Delivery.this);

        builder.setView(mView)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });


        final AlertDialog mAlertDialog = builder.create();

        mHandler.postDelayed(new Runnable() {
            public void run() {
                mAlertDialog.show();
            }
        }, 100);

    }

    /**
     * Builds the add-reference dialog from the current reference types. OK reads the spinner
     * position straight into arrayCustomerReferenceTypes, which backs its adapter.
     */
    public void openAddCustomerReference(){

        AlertDialog.Builder builder = new AlertDialog.Builder(Delivery.this);
        initAddCustomerReferenceDialog();

        builder.setView(mViewAddCustomerReference)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        String CustomerReferenceType = arrayCustomerReferenceTypes.get(referenceTypeTextView.getSelectedItemPosition()).referenceType.toString();
                        String CustomerText = arrayCustomerReferenceTypes.get(referenceTypeTextView.getSelectedItemPosition()).text.toString();

                        String CustomerReferenceNumberValue = String.valueOf(referenceTypeValueEditText.getText());

                        // A value starting with a space is refused with an error and no row is
                        // added; otherwise a row is added, even when empty, with crnStopNumber and
                        // sequence '0'.
                        if(CustomerReferenceNumberValue.length() > 0){
                            if (String.valueOf(CustomerReferenceNumberValue.charAt(0)).equals(" ")) {
                                showErrorDialog(1);
                            }else{
                                addCRNNumber(CustomerReferenceType,CustomerText,CustomerReferenceNumberValue,crnStopNumber,"0");
                            }
                        }else{
                            addCRNNumber(CustomerReferenceType,CustomerText,CustomerReferenceNumberValue,crnStopNumber,"0");
                        }

                        // Focus moves to the newest row; after a refusal that is the row added
                        // before.
                        int lastindex = arrayCustomerReferenceNumber.toArray().length - 1;
                        boolean isFocused = arrayCustomerReferenceNumber.get(lastindex).currentValue.isFocusable();
                        arrayCustomerReferenceNumber.get(lastindex).currentValue.requestFocus();
                        hideTheKeyboard(Delivery.this, referenceTypeValueEditText);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        hideTheKeyboard(Delivery.this, referenceTypeValueEditText);
                    }
                });
        final AlertDialog mAlertDialog = builder.create();

        mHandler.postDelayed(new Runnable() {
            public void run() {
                mAlertDialog.show();
            }
        }, 100);

    }

    /**
     * Adds one reference row to requiredCrnLayout: a status label, a type label and an input box,
     * each copying layout params from a template view so dynamic rows match the layout. An empty
     * value starts as Required, any other as Complete. The row is wrapped in a
     * CustomerReferenceNumber holding the box and status label and appended to
     * arrayCustomerReferenceNumber.
     */
    public void addCRNNumber(String idFromApi, String CharFromApi,String ValueFromApi,final String stopNumber,String sequenceFromJSON){
        //Display Here
        Log.e("sequence: ",sequenceFromJSON);
        TextView referenceType = new TextView(Delivery.this);
        referenceType.setTextColor(Color.parseColor("#1466af"));
        referenceType.setLayoutParams(findViewById(R.id.lbl_required_CRN).getLayoutParams());
        referenceType.setText(CharFromApi+":");

        TextView CRNStatus = new TextView(Delivery.this);
        CRNStatus.setLayoutParams(findViewById(R.id.textViewCRNStatus).getLayoutParams());

        //create linear layout
        LinearLayout crnLayout = new LinearLayout(Delivery.this);
        crnLayout.setLayoutParams(findViewById(R.id.txt_required_crn_layout).getLayoutParams());
        crnLayout.setOrientation(LinearLayout.HORIZONTAL);

        // Whether the row starts filled; passed to the CustomerReferenceNumber constructor below.
        Boolean isCrnFormComplete = true;
        if(ValueFromApi.equals("")){
            CRNStatus.setTextColor(getResources().getColor(R.color.error));
            CRNStatus.setText(R.string.crnStatusRequire);
            ValueFromApi="";
            isCrnFormComplete=false;
        }else{
            CRNStatus.setTextColor(getResources().getColor(R.color.success));
            CRNStatus.setText(R.string.crnStatusComplete);
            isCrnFormComplete=true;
        }

        //add here edittext for crn value
        EditText crnValue = new EditText(Delivery.this);
        // White background, padding and a fixed 10-em width style the box; it takes a single line
        // and starts with the given value.
        crnValue.setBackgroundColor(Color.parseColor("#FFFFFF"));
        crnValue.setCompoundDrawablePadding(5);
        crnValue.setPadding(10, 10, 10, 10);
        crnValue.setLayoutParams(findViewById(R.id.required_CRN).getLayoutParams());
        crnValue.setTypeface(fontRegular);
        crnValue.setEms(10);
        crnValue.setSingleLine(true);
        crnValue.setText(ValueFromApi);

        try{
            customerReferenceNumber = new CustomerReferenceNumber(idFromApi, ValueFromApi, stopNumber,sequenceFromJSON,crnValue,isCrnFormComplete,CRNStatus);
        }catch(Exception e){
            Log.e("Error: No value field",String.valueOf(e));
        }

        arrayCustomerReferenceNumber.add(customerReferenceNumber);

        // lastindex is fixed when the row is added, so this listener keeps addressing its own row;
        // rows in this class are appended and not removed.
        int lastindex = arrayCustomerReferenceNumber.toArray().length - 1;
        arrayCustomerReferenceNumber.get(lastindex).currentValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {


                // On focus loss a non-empty box marks the row Complete, copies the text into value
                // and sets isRequired. Emptying a required row shows an error and restores the
                // last stored value.
                if(!hasFocus) {


                    if (!arrayCustomerReferenceNumber.get(lastindex).currentValue.getText().toString().equals("")) {
                        arrayCustomerReferenceNumber.get(lastindex).statusText.setTextColor(getResources().getColor(R.color.success));
                        arrayCustomerReferenceNumber.get(lastindex).statusText.setText(R.string.crnStatusComplete);
                        arrayCustomerReferenceNumber.get(lastindex).setValue(arrayCustomerReferenceNumber.get(lastindex).currentValue.getText().toString());
                        arrayCustomerReferenceNumber.get(lastindex).setIsRequired(true);

                    } else if(arrayCustomerReferenceNumber.get(lastindex).isRequired && arrayCustomerReferenceNumber.get(lastindex).currentValue.getText().toString().equals("")){
                        showErrorDialog(0);
                        arrayCustomerReferenceNumber.get(lastindex).currentValue.setText(arrayCustomerReferenceNumber.get(lastindex).value.toString());
                    }

                    Log.e("isRequired",String.valueOf(arrayCustomerReferenceNumber.get(lastindex).isRequired));
                    Log.e("currentValue",String.valueOf(arrayCustomerReferenceNumber.get(lastindex).currentValue.getText().toString()));

                }


            }
        });

        // Status goes above the type label, which goes above the horizontal row holding the box.
        requiredCrnLayout.addView(CRNStatus);
        requiredCrnLayout.addView(referenceType);
        requiredCrnLayout.addView(crnLayout);
        crnLayout.addView(crnValue);

        //end display here
    }

    /**
     * Checks the shown rules in details and collects one HTML line per problem; any problem shows
     * them together and stops. Otherwise, with a connection, a worker thread converts the three
     * date fields, builds the reference payload and sends the update, and the response decides
     * between statusUpdateSuccess, an error dialog with optional retry, or GPS service changes.
     * Without a connection a retry dialog calls this method again.
     */
    public void validateForm(){
        try {
            String res = "";
            final String fieldRequiredErrorMessage = getResources().getString(R.string.fieldRequiredErrorMessage);
            final String fieldNoSpaceErrorMessage = getResources().getString(R.string.fieldNoSpaceErrorMessage);
            //requireScheduledDepartureEntry
            if(details.getBoolean("requireScheduledDepartureEntry") == true){
                // Only emptiness is checked for the departure; its text format comes from the
                // picker, the draft or the API.
                if(scheduledDepartureDate.getText().toString().equals("")){
                    res +=  fieldRequiredErrorMessage+" <b>Scheduled Departure Date / Time "+tzMessageShort+"</b>.<br/>";
                }
            }
            //end requireScheduledDepartureEntry

            //start requireCommentEntry
            if(details.getBoolean("requireCommentEntry") == true){
                // Required comment: empty is one error, a leading space or newline another. An
                // optional comment gets only the leading-character check, where the length test
                // guarantees charAt(0) has a character.
                if(deliveryComment.getText().toString().equals("")){
                    res +=  fieldRequiredErrorMessage+" <b>Comment</b>.<br/>";
                }else {
                    if ((String.valueOf(deliveryComment.getText().toString().charAt(0)).equals(" ") || String.valueOf(deliveryComment.getText().toString().charAt(0)).equals("\n")) && !deliveryComment.getText().toString().equals("")) {
                        res +=  fieldNoSpaceErrorMessage+" <b>Comment</b>.<br/>";
                    }
                }
            }else{
                if((String.valueOf(deliveryComment.getText().toString()).length() > 0) && (String.valueOf(deliveryComment.getText().toString().charAt(0)).equals(" ") || String.valueOf(deliveryComment.getText().toString().charAt(0)).equals("\n")) && !deliveryComment.getText().toString().equals("")){
                    res +=  fieldNoSpaceErrorMessage+" <b>Comment</b>.<br/>";
                }
            }
            //end comment

            //start requireETAEntry
            if(details.getBoolean("requireETAEntry") == true){
                // Both a date and a non-placeholder stop are needed; the stop test reads
                // etaPosition, which stays 0 until a stop is picked.
                if(etaDate.getText().toString().equals("") || arrayEtaLocation.get(etaPosition).code.equals("")){
                    res +=  "<b>ETA Date / Time to Stop "+tzMessageShort+"</b> "+"must include both a date and stop location.<br/>";
                }
            }
            //end etaDate

            //start lateReason
            if(details.getBoolean("requireLateReasonEntry") == true){
                // The reason list has no placeholder, so this passes unless the selected reason's
                // own code is empty.
                reasonIndex=deliverySpinner.getSelectedItemPosition();
                if(arrayReasons.get(reasonIndex).code.equals("")){
                    res += fieldRequiredErrorMessage+" <b>Late Reason</b>.<br/>";
                }
            }
            //end lateReason

            //start requireExceptionEntry
            if(details.getBoolean("requireExceptionEntry") == true)
            {
                // Tests the selected item's string form; with the placeholder at index 0, an
                // untouched spinner selects that entry.
                if (exceptionCodeSpinner.getSelectedItem().toString().equals(""))
                {
                    res += fieldRequiredErrorMessage+" <b>Customer Exception Code</b>.<br/>";
                }
            }
            //end requireExceptionEntry

            //start deliverySignedFor
            if(details.getBoolean("requireSignedForEntry") == true){
                // Same pattern as the comment checks, but only a leading space is refused here,
                // not a newline.
                if(deliverySignedFor.getText().toString().equals("")){
                    res +=  fieldRequiredErrorMessage+" <b>Signed for By</b>.<br/>";
                }else {
                    if (String.valueOf(deliverySignedFor.getText().toString().charAt(0)).equals(" ")  && !deliverySignedFor.getText().toString().equals("")) {
                        res +=  fieldNoSpaceErrorMessage+" <b>Signed for By</b>.<br/>";
                    }
                }
            }else{
                if((String.valueOf(deliverySignedFor.getText().toString()).length() > 0) && String.valueOf(deliverySignedFor.getText().toString().charAt(0)).equals(" ") && !deliverySignedFor.getText().toString().equals("")){
                    res +=  fieldNoSpaceErrorMessage+" <b>Signed for By</b>.<br/>";
                }
            }
            //end deliverySignedFor

            //requireWeightPiecesEntry
            if(details.getBoolean("requireWeightPiecesEntry") == true){
                // Weight and pieces are tested separately, so both can be reported at once.
                if(deliveryWeight.getText().toString().equals("")){
                    res +=  fieldRequiredErrorMessage+" <b>Stop Weight</b>.<br/>";
                }

                if(deliveryPieces.getText().toString().equals("")){
                    res +=  fieldRequiredErrorMessage+" <b>Stop Pieces</b>.<br/>";
                }
            }
            //end requireWeightPiecesEntry

            //requireCustomerResourceEntry
            if(details.getBoolean("requireCustomerResourceEntry") == true){
                // At least one resource name is needed. Each non-empty name is then tested for a
                // leading space and needs its percent-full; for example name 1 filled with full1
                // empty gives one %Full error, while empty rows 2 and 3 are skipped. Pieces are
                // not tested.
                if(deliveryFull1.getText().toString().equals("") && deliveryFull2.getText().toString().equals("") && deliveryFull3.getText().toString().equals("")){
                    res +=  "Atleast one row of <b>Customer Resource</b> is required to be filed.<br/>";
                }else{
                    for (int i = 1; i<=3; i++){
                        if(i == 1 && deliveryFull1.getText().toString().equals("") == false){
                            if(deliveryFull1.getText().toString().equals("")){
                                res +=  fieldRequiredErrorMessage+" <b>Customer Resource</b>.<br/>";
                            }else{
                                if(String.valueOf(deliveryFull1.getText().toString().charAt(0)).equals(" ")  && !deliveryFull1.getText().toString().equals("")){
                                    res +=  fieldNoSpaceErrorMessage+" <b>Customer Resource</b>.<br/>";
                                }
                            }

                            if(full1.getText().toString().equals("")){
                                res +=  fieldRequiredErrorMessage+" <b>%Full</b>.<br/>";
                            }
                        }else if(i == 2 && deliveryFull2.getText().toString().equals("") == false){
                            if(deliveryFull2.getText().toString().equals("")){
                                res +=  fieldRequiredErrorMessage+" <b>Customer Resource</b>.<br/>";
                            }else{
                                if(String.valueOf(deliveryFull2.getText().toString().charAt(0)).equals(" ")  && !deliveryFull2.getText().toString().equals("")){
                                    res +=  fieldNoSpaceErrorMessage+" <b>Customer Resource</b>.<br/>";
                                }
                            }

                            if(full2.getText().toString().equals("")){
                                res +=  fieldRequiredErrorMessage+" <b>%Full</b>.<br/>";
                            }

                        }else if(i == 3 && deliveryFull3.getText().toString().equals("") == false){
                            if(deliveryFull3.getText().toString().equals("")){
                                res +=  fieldRequiredErrorMessage+" <b>Customer Resource</b>.<br/>";
                            }else{
                                if(String.valueOf(deliveryFull3.getText().toString().charAt(0)).equals(" ")  && !deliveryFull3.getText().toString().equals("")){
                                    res +=  fieldNoSpaceErrorMessage+" <b>Customer Resource</b>.<br/>";
                                }

                            }

                            if(full3.getText().toString().equals("")){
                                res +=  fieldRequiredErrorMessage+" <b>%Full</b>.<br/>";
                            }
                        }
                    }
                }
            }

            //for crn codes
            if(arrayCustomerReferenceNumber.toArray().length > 0){
                // A leading space is reported before emptiness, so a row gets at most one message;
                // emptiness counts only for rows whose isRequired is set.
                for(int i = 0;i < arrayCustomerReferenceNumber.toArray().length; i++){

                    if ((String.valueOf(arrayCustomerReferenceNumber.get(i).currentValue.getText().toString()).length() > 0) && String.valueOf(arrayCustomerReferenceNumber.get(i).currentValue.getText().toString().charAt(0)).equals(" ")){
                        res +=  fieldNoSpaceErrorMessage+" <b>"+arrayCustomerReferenceNumber.get(i).getReferenceType()+"</b>.<br/>";
                    }else if(arrayCustomerReferenceNumber.get(i).isRequired && arrayCustomerReferenceNumber.get(i).currentValue.getText().toString().equals("")){
                        res += fieldRequiredErrorMessage+" <b>"+arrayCustomerReferenceNumber.get(i).getReferenceType()+"</b>.<br/>";
                    }
                }
            }

            // res is HTML; showErrorDialog renders its <b> and <br/> tags.
            if(!res.equals("")){
                showErrorDialog(res);
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (apiHandler.isNetworkConnected(this)) {
            mProgressDialog = ProgressDialog.show(Delivery.this, "", "Loading...", true);
            // The update is sent from this worker thread; the success path and the failure handler
            // hand their dialog work to mHandler.
            new Thread(new Runnable() {
                public void run() {
                    //on task completed
                    final SimpleDateFormat apiHDataCallFormat = new SimpleDateFormat("E MMM dd HH:mm:ss ZZZZZ yyyy", Locale.US);
                    // Each date goes text, Date via parseDate, Date.toString, Date again via the
                    // Locale.US parser that matches toString's English layout, then
                    // yyyy-MM-dd'T'HH:mm:ss.SSSZ; an entered 14:05 leaves as 14:05:00.000 with the
                    // device's numeric zone offset. Empty or unreadable text becomes the epoch in
                    // parseDate and is still sent.
                    final SimpleDateFormat apiHDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
                    String formattedDeliveryDate = null;
                    String formattedScheduledDepartureDate = null;
                    String formattedEtaDate = null;
                    Log.d("PREF TIME","DeliverySelectedTime: " + mPreferences.getString("DeliverySelectedTime", ""));
                    try {
                        formattedDeliveryDate = apiHDateFormat.format(apiHDataCallFormat.parse(parseDate(deliveryDate.getText().toString()).toString()));
                        formattedScheduledDepartureDate = apiHDateFormat.format(apiHDataCallFormat.parse(parseDate(scheduledDepartureDate.getText().toString()).toString()));
                        formattedEtaDate = apiHDateFormat.format(apiHDataCallFormat.parse(parseDate(etaDate.getText().toString()).toString()));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // Rebuilt on each attempt so a retry does not repeat references; each row's
                    // current text is copied into its value first.
                    arrayRequiredCrnNumbers = new JSONArray();
                    ctrIndex = 0;
                    for (int ctrCrn = 0; ctrCrn < arrayCustomerReferenceNumber.toArray().length; ctrCrn++) {
                        Log.e("EditTextCRNValue: ", arrayCustomerReferenceNumber.get(ctrCrn).currentValue.getText().toString());
                        arrayCustomerReferenceNumber.get(ctrCrn).setValue(arrayCustomerReferenceNumber.get(ctrCrn).currentValue.getText().toString());

                        try {
                            // Rows whose value is empty or '0' are left out of the payload,
                            // matching how displayInfo treats those values as missing.
                            if(!arrayCustomerReferenceNumber.get(ctrCrn).value.equals("") && !arrayCustomerReferenceNumber.get(ctrCrn).value.equals("0")){
                                requiredCRNNumbers = new JSONObject();
                                requiredCRNNumbers.put("referenceType",arrayCustomerReferenceNumber.get(ctrCrn).referenceType);
                                requiredCRNNumbers.put("sequence",arrayCustomerReferenceNumber.get(ctrCrn).sequence);
                                requiredCRNNumbers.put("stopNumber",arrayCustomerReferenceNumber.get(ctrCrn).stopNumber);
                                requiredCRNNumbers.put("value",arrayCustomerReferenceNumber.get(ctrCrn).value);

                                arrayRequiredCrnNumbers.put(ctrIndex,requiredCRNNumbers);
                                ctrIndex++;
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    //for checking purposes
                    Log.e("FORMAT TIME","FORMATTED DELIVERY DATE: " + formattedDeliveryDate);
                    Log.e("FORMAT TIME","FORMATTED SCHEDULED DATE: " + formattedScheduledDepartureDate);
                    Log.e("FORMAT TIME","FORMATTED ETA DATE: " + formattedEtaDate);
                    try {

                        // The header value sent comes from the header object stored inside
                        // FreightBillData, which is held as text and reparsed.
                        JSONObject result = new JSONObject(mPreferences.getString("FreightBillData",""));

                        JSONObject getHeader = new JSONObject(result.getString("header"));

                        if(getIntent().getStringExtra("StatusUpdateDetails") != null){
                            statusUpdatesDetails = new JSONObject(getIntent().getStringExtra("StatusUpdateDetails"));
                        }else{
                            statusUpdatesDetails = new JSONObject(mPreferences.getString("StatusUpdateDetails",""));
                        }

                        JSONObject getSelectedCurrentLocation = null;

                        if(getIntent().getStringExtra("SelectedLocationInfo") != null){
                            getSelectedCurrentLocation = new JSONObject(getIntent().getStringExtra("SelectedLocationInfo"));
                        }else{
                            getSelectedCurrentLocation = new JSONObject(mPreferences.getString("SelectedLocationInfo",""));
                        }

                        // Selections are read again at submit time. exceptionCode falls back to
                        // empty when nothing is selected or the list is empty, so an empty list is
                        // never indexed here.
                        reasonIndex=deliverySpinner.getSelectedItemPosition();
                        exceptionCodeIndex=exceptionCodeSpinner.getSelectedItemPosition();
                        String exceptionCode=(exceptionCodeIndex==-1||arrayExceptionCodes.toArray().length <= 0) ? "" : arrayExceptionCodes.get(exceptionCodeIndex).code;
                        Log.e("reasonIndex",String.valueOf(reasonIndex));
                        Log.e("exceptionCodeIndex",String.valueOf(exceptionCodeIndex));

                        // Argument order must match APIHandler.submitStatusUpdate exactly;
                        // statusUpdateCode appears twice and four positions carry fixed values.
                        JSONObject addStatusUpdatesRes = apiHandler.submitStatusUpdate(
                                details,
                                mPreferences.getString("PhoneNumber", ""),
                                mPreferences.getString("DeviceID", ""),
                                freightBillNumber,
                                formattedDeliveryDate,
                                statusUpdatesDetails.getString("statusUpdateCode"),
                                statusUpdatesDetails.getString("majorLevel"),
                                statusUpdatesDetails.getString("minorLevel"),
                                statusUpdatesDetails.getString("stopSequence"),
                                getHeader.getString("evvelioScac"),
                                deliveryComment.getText().toString(),
                                arrayReasons.get(reasonIndex).code,
                                deliverySignedFor.getText().toString(),
                                getSelectedCurrentLocation.getString("stopIndex"),
                                getSelectedCurrentLocation.getString("stopCity"),
                                statusUpdatesDetails.getString("statusUpdateCode"),
                                "",
                                "",
                                "0",
                                "0",
                                getSelectedCurrentLocation.getString("stopState"),
                                deliveryPieces.getText().toString(),
                                deliveryWeight.getText().toString(),
                                deliveryFull1.getText().toString(),
                                deliveryFull2.getText().toString(),
                                deliveryFull3.getText().toString(),
                                full1.getText().toString(),
                                full2.getText().toString(),
                                full3.getText().toString(),
                                formattedScheduledDepartureDate,
                                formattedEtaDate,
                                arrayEtaLocation.get(etaPosition).code,
                                exceptionCode,
                                crPieces1.getText().toString(),
                                crPieces2.getText().toString(),
                                crPieces3.getText().toString(),
                                arrayRequiredCrnNumbers
                        );

                        if(addStatusUpdatesRes.has("Message")){
                            // Message in the response is not always a failure: error code SUP8000
                            // counts as success with the server text, and severity below 20 counts
                            // as success with the server text followed by SUCCESS_MESSAGE.
                            // Anything else is shown as an error.
                            if(addStatusUpdatesRes.has("errorCode") && addStatusUpdatesRes.getString("errorCode").equals("SUP8000")){
                                statusUpdateSuccess(addStatusUpdatesRes,addStatusUpdatesRes.getString("messageType"),addStatusUpdatesRes.getString("Message"));
                            }else if((addStatusUpdatesRes.has("severity") && (addStatusUpdatesRes.getInt("severity") < 20))){
                                statusUpdateSuccess(addStatusUpdatesRes,addStatusUpdatesRes.getString("messageType"),addStatusUpdatesRes.getString("Message") + " " + SUCCESS_MESSAGE);
                            }else{
                                final AlertDialog.Builder adb = new AlertDialog.Builder(Delivery.this);
                                initDialog();

                                dialogTitle.setText(addStatusUpdatesRes.getString("messageType"));
                                dialogMessage.setText(addStatusUpdatesRes.getString("Message"));

                                //check if equal to internet connection problem
                                if(addStatusUpdatesRes.getString("Message").equals(getResources().getString(R.string.internetConnectionErrorBody))){
                                    // When the message equals the app's own connection-error text,
                                    // the dialog offers Retry, which runs validateForm again.
                                    adb.setView(mView)
                                            .setPositiveButton(R.string.btnRetry, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    validateForm();
                                                }
                                            })
                                            .setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    //runs when user clicks cancel
                                                }
                                            });
                                }else{
                                    adb.setView(mView)
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                }
                                            });
                                }

                                mHandler.postDelayed(new Runnable() {
                                    public void run() {
                                        adb.create().show();
                                    }
                                },100);
                            }
                            mProgressDialog.dismiss();
                        }else{
                            //detect if service is running here

                            Boolean isMyServiceRunning = false;
                            // isMyServiceRunning becomes true when SleepService or CDService is
                            // running; the loop stops at the first of them.
                            ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                                if (SleepService.class.getName().equals(service.service.getClassName()) || CDService.class.getName().equals(service.service.getClassName())) {

                                    if(BGService.class.getName().equals(service.service.getClassName()))
                                        isMyServiceRunning = false;
                                    else
                                        isMyServiceRunning = true;

                                    break;
                                }
                            }

                            // getBoolean throws when globalGPSEnabled is missing, which lands in
                            // the JSONException handler and showSubmitFailed.
                            if(addStatusUpdatesRes.getBoolean("globalGPSEnabled") == false){
                                Log.e("Remove Geofences","Before removing");
                                GeofenceController.getInstance().removeAllGeofences();
                            }

                            // wakeGPS is stored as sent. When it is true and a sleep or countdown
                            // service runs, both are stopped, login() is called and the saved
                            // timers are cleared.
                            if(addStatusUpdatesRes.has("wakeGPS")){
                                SharedPreferences.Editor payload = mPreferences.edit();
                                payload.putBoolean("wakeGPS", addStatusUpdatesRes.getBoolean("wakeGPS"));

                                if(addStatusUpdatesRes.getBoolean("wakeGPS") == true){
                                    if (isMyServiceRunning == true) {
                                        stopService(new Intent(Delivery.this, CDService.class));
                                        stopService(new Intent(Delivery.this, SleepService.class));
                                        login();

                                        //remove
                                        payload.remove("sleepTimeRemaining");
                                        payload.remove("timeRemaining");
                                    }
                                }
                                payload.commit();
                            }

                            final JSONObject finalResultStatusUpdate = addStatusUpdatesRes;

                            // Posted so the success handling and the progress-dialog dismissal run
                            // on the main thread.
                            mHandler.postDelayed(new Runnable() {
                                public void run() {
                                    statusUpdateSuccess(finalResultStatusUpdate,"Status Update",SUCCESS_MESSAGE);

                                    mProgressDialog.dismiss();
                                }
                            }, 100);
                        }
                    } catch (UnsupportedEncodingException e) {
                        // Both failure types go through showSubmitFailed, which posts to the main
                        // thread.
                        e.printStackTrace();
                        showSubmitFailed();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showSubmitFailed();
                    }
                }
            }).start();

        }else{
            AlertDialog.Builder builder = new AlertDialog.Builder(Delivery.this);
            initDialog();
            dialogTitle.setText(R.string.internetConnectionErrorHeader);
            dialogMessage.setText(R.string.internetConnectionErrorBody);
            builder.setView(mView)
                    .setPositiveButton(R.string.btnRetry, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            validateForm();
                        }
                    })
                    .setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            //runs when user clicks cancel
                        }
                    });

            final AlertDialog mAlertDialog = builder.create();
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    mAlertDialog.show();
                }
            },100);
        }

    }

    /**
     * After an accepted update, fetches fresh freight-bill detail, broadcasts it, saves it and the
     * current stop to preferences, and starts or stops BGService from globalGPSEnabled. It then
     * shows the given title and message; closing that dialog in any way finishes the activity, but
     * only its OK button sets isStatusUpdateSubmitted. Without a connection it offers retry with
     * the same arguments or closes the activity.
     */
    public void statusUpdateSuccess(final JSONObject resultFromSuccess,final String errorTitleFromSuccess,final String errorMessageFromSuccess){
        if(apiHandler.isNetworkConnected(Delivery.this)){

            Log.d("Result Status Update:",String.valueOf(resultFromSuccess));

            //save all preference here
            try {

                // Refetched with the same phone number, device id and freight-bill number used for
                // the submit.
                final JSONObject freightBillDetailGPSRes = apiHandler.getFreightBillDetailGPS(mPreferences.getString("PhoneNumber","")
                        ,mPreferences.getString("DeviceID",""),
                        freightBillNumber);

                if(freightBillDetailGPSRes.has("Message")){
                    final AlertDialog.Builder builder2 = new AlertDialog.Builder(Delivery.this);
                    initDialog();

                    dialogTitle.setText(freightBillDetailGPSRes.getString("messageType"));
                    dialogMessage.setText(freightBillDetailGPSRes.getString("Message"));

                    builder2.setView(mView)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });

                    mHandler.postDelayed(new Runnable() {
                        public void run() {
                            builder2.create().show();
                        }
                    },100);

                }else{
                    try{
                        final JSONArray stopListRes = freightBillDetailGPSRes.getJSONArray("stops");
                        // Two broadcasts on the same action: the first carries only
                        // locationMobileTracking, the second carries stopsRefresh with the full
                        // detail JSON.
                        Intent i = new Intent();
                        i.putExtra("action", "locationMobileTracking");
                        i.setAction("com.evvelio.landstarconnect.GlobalGPSBroadcast");
                        sendBroadcast(i);

                        i = new Intent();
                        i.putExtra("action", "stopsRefresh");
                        i.putExtra("FBDetailGPSJSON",freightBillDetailGPSRes.toString());
                        i.setAction("com.evvelio.landstarconnect.GlobalGPSBroadcast");
                        sendBroadcast(i);

                        mPreferences = getSharedPreferences(prefData, MODE_PRIVATE);
                        SharedPreferences.Editor payload = mPreferences.edit();
                        payload.putString("FreightBillData",freightBillDetailGPSRes.toString());
                        // The stop at the saved StopPosition, 0 when unset, becomes the new
                        // SelectedLocationInfo. An index outside the stops array throws, is caught
                        // below, and leaves these preference edits uncommitted.
                        payload.putString("SelectedLocationInfo",stopListRes.get(mPreferences.getInt("StopPosition",0)).toString());

                        if(resultFromSuccess.has("globalGPSEnabled") == true){
                            payload.putString("GlobalAcceptStatus",""+resultFromSuccess.getBoolean("globalGPSEnabled")+"");
                        }

                        Boolean isMyServiceRunning = false;
                        Boolean isBgServiceRunning = false;

                        // This scan does not break, so one pass can see both a sleep or countdown
                        // service and BGService.
                        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                            if (SleepService.class.getName().equals(service.service.getClassName()) || CDService.class.getName().equals(service.service.getClassName())) {

                                if(BGService.class.getName().equals(service.service.getClassName()))
                                    isMyServiceRunning = false;
                                else
                                    isMyServiceRunning = true;
                            }

                            if(BGService.class.getName().equals(service.service.getClassName()))
                                isBgServiceRunning = true;
                        }

                        if(freightBillDetailGPSRes.has("wakeGPS")){
                            payload.putBoolean("wakeGPS", freightBillDetailGPSRes.getBoolean("wakeGPS"));
                            if(freightBillDetailGPSRes.getBoolean("wakeGPS") == true){
                                if (isMyServiceRunning) {
                                    stopService(new Intent(Delivery.this, CDService.class));
                                    stopService(new Intent(Delivery.this, SleepService.class));
                                    login();
                                    //remove
                                    payload.remove("sleepTimeRemaining");
                                    payload.remove("timeRemaining");
                                }
                            }
                        }

                        // BGService starts only when GPS is enabled and neither it nor a sleep or
                        // countdown service runs; it stops when GPS is disabled and it is running.
                        // A missing globalGPSEnabled changes neither.
                        if(resultFromSuccess.has("globalGPSEnabled") == true
                                && isMyServiceRunning == false
                                && isBgServiceRunning == false
                                && resultFromSuccess.getBoolean("globalGPSEnabled") == true){
                            startService(new Intent(Delivery.this, BGService.class));
                        }

                        if(resultFromSuccess.has("globalGPSEnabled") == true
                                && resultFromSuccess.getBoolean("globalGPSEnabled") == false
                                && isBgServiceRunning == true){
                            //stop bg service
                           stopService(new Intent(Delivery.this, BGService.class));
                        }

                        // Every preference change in this branch is written in this one commit.
                        payload.commit();

                        final AlertDialog.Builder builder2 = new AlertDialog.Builder(Delivery.this);
                        initDialog();

                        dialogTitle.setText(errorTitleFromSuccess);
                        dialogMessage.setText(errorMessageFromSuccess);

                        // OK sets the submitted flag before the dialog closes; onDestroy then
                        // marks the draft row as submitted.
                        builder2.setView(mView)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        isStatusUpdateSubmitted = true;
                                    }
                                });

                        mHandler.postDelayed(new Runnable() {
                            public void run() {
                                final AlertDialog mAlertDialog = builder2.create();
                                mAlertDialog.show();
                                // The dismiss listener finishes the activity however the dialog
                                // closes, including a back press, in which case the submitted flag
                                // stays false.
                                mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        finish();
                                    }
                                });
                            }}, 100);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            AlertDialog.Builder builder = new AlertDialog.Builder(Delivery.this);
            initDialog();
            dialogTitle.setText(R.string.internetConnectionErrorHeader);
            dialogMessage.setText(R.string.internetConnectionErrorBody);
            builder.setView(mView)
                    .setPositiveButton(R.string.btnRetry, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            statusUpdateSuccess(resultFromSuccess,errorTitleFromSuccess,errorMessageFromSuccess);
                        }
                    })
                    .setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    });

            final AlertDialog mAlertDialog = builder.create();
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    mAlertDialog.show();
                }
            },100);
        }
    }

    /**
     * True as soon as BGService appears among the running services; getRunningServices is asked
     * for up to Integer.MAX_VALUE entries.
     */
    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (BGService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Records a successful login: login state, GPS not suspended, the server's globalGPSEnabled as
     * the string GlobalAcceptStatus, and the remaining-time entry removed. It logs an analytics
     * event and switches from CDService to BGService. A missing globalGPSEnabled throws before the
     * commit, so nothing is saved or started.
     */
    public void successLogin(final JSONObject loginRes){
        try {

            btnLogout.setBackgroundResource(R.drawable.logout_long_button);
            //save preferences
            SharedPreferences.Editor payload = mPreferences.edit();
            payload.putString("isLoggedIn", "true"); // Saving boolean - true/false
            payload.putString("isSuspendGPS", "false"); // Saving boolean - true/false
            payload.putString("GlobalAcceptStatus", ""+loginRes.getBoolean("globalGPSEnabled")+"");
            payload.remove("timeRemaining");
            payload.commit(); // commit changes

            Bundle params = new Bundle();
            params.putString("enabled", "true");
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            mFirebaseAnalytics.logEvent("location_tracking_status", params);

            //end
            //run services

            startService(new Intent(Delivery.this, BGService.class));
            stopService(new Intent(Delivery.this, CDService.class));

            //end run services
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void login(){
        // Logs in again only when isLoggedIn is 'false' and isSuspendGPS is 'true'; in any other
        // state it just starts BGService.
        if(mPreferences.getString("isLoggedIn","").equalsIgnoreCase("false") && mPreferences.getString("isSuspendGPS","").equalsIgnoreCase("true")){
            if(apiHandler.isNetworkConnected(this)){
                // A new progress dialog is shown only when an older one exists and is not showing.
                if(this.mProgressDialog != null && !this.mProgressDialog.isShowing()) {
                    mProgressDialog = ProgressDialog.show(this, "", "Authenticating...",true);
                }

                new Thread(new Runnable() {
                    public void run() {
                        //on task completed
                        mHandler.postDelayed(new Runnable() {
                            public void run() {
                                try {
                                    // Runs on the main thread inside the posted runnable, 1000 ms
                                    // after the worker thread posts it.
                                    loginResult = apiHandler.Login(mPreferences.getString("PhoneNumber",""),mPreferences.getString("DeviceID",""));
                                    if(loginResult.has("Message")){
                                        AlertDialog.Builder builder2 = new AlertDialog.Builder(Delivery.this);
                                        initDialog();

                                        dialogTitle.setText(loginResult.getString("messageType"));
                                        dialogMessage.setText(loginResult.getString("Message"));

                                        builder2.setView(mView)
                                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        try {
                                                            // A message with severity below 20 still counts as a
                                                            // login once the user taps OK.
                                                            if((loginResult.has("severity")  && (loginResult.getInt("severity") < 20))){
                                                                successLogin(loginResult);
                                                            }
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                });

                                        final AlertDialog mAlertDialog = builder2.create();
                                        mHandler.postDelayed(new Runnable() {
                                            public void run() {
                                                mAlertDialog.show();

                                            }
                                        }, 100);
                                    }else{
                                        successLogin(loginResult);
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
                }).start();
            }else{
                AlertDialog.Builder builder = new AlertDialog.Builder(Delivery.this);
                initDialog();
                dialogTitle.setText(R.string.internetConnectionErrorHeader);
                dialogMessage.setText(R.string.internetConnectionErrorBody);
                builder.setView(mView)
                        .setPositiveButton(R.string.btnRetry, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                login();
                            }
                        })
                        .setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

                final AlertDialog mAlertDialog = builder.create();
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        mAlertDialog.show();
                    }
                },100);
            }
        }else{
            //run bg service
            startService(new Intent(Delivery.this, BGService.class));
        }
    }

    /**
     * Shows HTML text from validateForm under the fixed title 'Status Update'.
     */
    public void showErrorDialog(String Message){
        AlertDialog.Builder builder = new AlertDialog.Builder(Delivery.this);
        initDialog();

        dialogTitle.setText("Status Update");
        dialogMessage.setText(Html.fromHtml(Message));

        builder.setView(mView)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {}
                });

        final AlertDialog mAlertDialog = builder.create();
        mHandler.postDelayed(new Runnable() {
            public void run() {
                mAlertDialog.show();
            }
        },100);
    }

    public void showErrorDialog(int index){

        AlertDialog.Builder builder = new AlertDialog.Builder(Delivery.this);
        String message = null;
        // Index 0 asks for required data and 1 refuses a leading space; any other index leaves
        // message null.
        if(index == 0){
            message = "You must provide data for all required fields.";
        }else if(index == 1){
            message = "First character should not be a space.";
        }
        initDialog();

        dialogTitle.setText("Status Update");
        dialogMessage.setText(message);

        builder.setView(mView)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {}
                });

        final AlertDialog mAlertDialog = builder.create();
        mHandler.postDelayed(new Runnable() {
            public void run() {
                mAlertDialog.show();
            }
        },100);

    }

    //Calendar
    public void openCalendar(final String txtField, final String d){

        // Opens the date-time picker prefilled from d and writes the accepted value into the field
        // named by txtField: 'scheduled_departure', 'delivery' or 'eta'. The positive button is
        // labelled Cancel and the negative one Done.
        AlertDialog.Builder builder = new AlertDialog.Builder(Delivery.this);
        initDateTimeDialog(d);
        calendarTitle.setText("Select Date and Time");
        lblTzMessage.setText(tzMessage);

        builder.setView(mView2)
                .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {}
                })
                .setNegativeButton("Done", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The current time, read when Done is tapped.
                        Calendar c = Calendar.getInstance();

                        String deliveryDateTime = "";

                        //Date
                        deliveryDateTime += (datePicker.getMonth() + 1) + "/";
                        // DatePicker months are 0-based, hence the + 1 above; month and day are
                        // left unpadded, while hour and minute are padded to two digits below.
                        deliveryDateTime += datePicker.getDayOfMonth() + "/";
                        deliveryDateTime += datePicker.getYear() + " ";

                        //Time
                        if(timePicker.getCurrentHour() < 10){
                            // For example hour 9 and minute 5 give '09:05'.
                            deliveryDateTime += "0"+timePicker.getCurrentHour();
                        }else{
                            deliveryDateTime += timePicker.getCurrentHour();
                        }

                        if(timePicker.getCurrentMinute() < 10){
                            deliveryDateTime += ":" + "0"+timePicker.getCurrentMinute();;
                        }else{
                            deliveryDateTime += ":" + timePicker.getCurrentMinute();
                        }

                        int month 	= c.get(Calendar.MONTH);
                        int day 	= c.get(Calendar.DAY_OF_MONTH);
                        int year 	= c.get(Calendar.YEAR);
                        int hour 	= c.get(Calendar.HOUR_OF_DAY);
                        int minute 	= c.get(Calendar.MINUTE);

                        // Both sides are built as unpadded text and parsed by inputParser, so the
                        // comparison is to the minute: picking the current minute gives 0 and is
                        // accepted, one minute earlier gives a negative value and is refused.
                        String compareDateTime1 = (month + 1) + "/" + day + "/" + year + " " + hour + ":" + minute;
                        Date currentDate = parseDate(compareDateTime1);

                        String compareDateTime2 = (datePicker.getMonth() + 1) + "/" + datePicker.getDayOfMonth() + "/" + datePicker.getYear() + " " + timePicker.getCurrentHour() + ":" + timePicker.getCurrentMinute();
                        Date selectedDate = parseDate(compareDateTime2);

                        int compare = selectedDate.compareTo(currentDate);
                        Log.e("CHECK","Current DT: "+currentDate+"\n Selected DT: "+selectedDate);
                        Log.e("CHECK",""+compare);

                        // The selected time is saved as Date.toString text before the check, so a
                        // refused pick is stored too; validateForm only logs this preference.
                        mPreferences = getSharedPreferences(prefData, MODE_PRIVATE);
                        SharedPreferences.Editor deliveryTimePayload = mPreferences.edit();
                        deliveryTimePayload.putString("DeliverySelectedTime", ""+selectedDate+"");
                        deliveryTimePayload.commit();

                        // A past time shows an error whose OK reopens the picker with the original
                        // text d, dropping the refused pick.
                        if( compare < 0 )
                        {
                            //Selected date/time is older than current
                            AlertDialog.Builder builder = new AlertDialog.Builder(Delivery.this);
                            initDialog();
                            dialogTitle.setText("Error");
                            dialogMessage.setText("Invalid date/time.");

                            builder.setView(mView)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            openCalendar(txtField,d);
                                        }
                                    });

                            final AlertDialog mAlertDialog = builder.create();

                            mHandler.postDelayed(new Runnable() {
                                public void run() {
                                    mAlertDialog.show();
                                }
                            }, 100);
                        }else{

                            if(txtField.equals("scheduled_departure")){
                                scheduledDepartureDate.setText(deliveryDateTime);
                            }else if(txtField.equals("delivery")){
                                deliveryDate.setText(deliveryDateTime);
                            }else if(txtField.equals("eta")){
                                etaDate.setText(deliveryDateTime);
                                // For ETA the read-only stop box is swapped for the spinner, which
                                // opens at once so the stop is chosen right after the time.
                                etaLocationIndex.setVisibility(View.GONE);
                                etaLocationIndexSpinner.setVisibility(View.VISIBLE);
                                etaLocationIndexSpinner.performClick();
                            }

                        }
                    }
                });

        final AlertDialog mAlertDialog = builder.create();

        mHandler.postDelayed(new Runnable() {
            public void run() {
                mAlertDialog.show();
            }
        }, 100);
    }
    //END Calendar


    public void initDialog(){
        // Each call inflates a new dialog view and repoints dialogTitle and dialogMessage at it,
        // so callers set the texts after calling this and before building the next dialog.
        inflater = this.getLayoutInflater();
        mView = inflater.inflate(R.layout.dialog_layout, null);
        dialogTitle   = (TextView)mView.findViewById(R.id.dialog_title);
        dialogMessage = (TextView)mView.findViewById(R.id.dialog_message);
        dialogMessage.setMovementMethod(new ScrollingMovementMethod());
        dialogTitle.setTypeface(fontBold);
        dialogMessage.setTypeface(fontRegular);
    }

    /**
     * Expects d as 'MM/dd/yyyy HH:mm' or empty. For example a month part 03, day part 09 and time
     * 14:05 set month index 2, day 9, hour 14 and minute 5; empty text leaves the pickers at their
     * defaults. The calendar grid is hidden so only the spinners show.
     */
    public void initDateTimeDialog(String d){
        inflater2 = this.getLayoutInflater();
        mView2 = inflater2.inflate(R.layout.calendar_dialog_layout, null);
        calendarTitle   	= (TextView)mView2.findViewById(R.id.dialog_title);
        datePicker     		= (DatePicker)mView2.findViewById(R.id.dp_date);
        timePicker			= (TimePicker)mView2.findViewById(R.id.tp_time);
        lblTzMessage   = (TextView)mView2.findViewById(R.id.lbl_tzMessage);


        //Populating pickers with the current field value (MM/dd/yyyy HH:mm)
        if(d.equals("") == false){
            String deliveryD 	= d.split(" ")[0];
            String deliveryT 	= d.split(" ")[1];
            // updateDate takes year, 0-based month and day, hence the minus one on the month part.
            datePicker.updateDate(Integer.parseInt(deliveryD.split("/")[2]),Integer.parseInt(deliveryD.split("/")[0]) - 1,Integer.parseInt(deliveryD.split("/")[1]));

            timePicker.setCurrentHour(Integer.parseInt(deliveryT.split(":")[0]));
            timePicker.setCurrentMinute(Integer.parseInt(deliveryT.split(":")[1]));
        }

        datePicker.setCalendarViewShown(false);
    }

    /**
     * Rebuilds the add-reference view and binds its type spinner to arrayCustomerReferenceTypes
     * with the same row rendering as the other spinners; tapping the image beside it opens the
     * spinner.
     */
    public void initAddCustomerReferenceDialog() {

        inflaterAddCustomerReference = this.getLayoutInflater();
        mViewAddCustomerReference = inflaterAddCustomerReference.inflate(R.layout.add_customer_reference_dialog_layout, null);

        referenceTypeTextView = (Spinner)mViewAddCustomerReference.findViewById(R.id.reference_type);
        ImageView referenceTypeImage = (ImageView)mViewAddCustomerReference.findViewById(R.id.reference_type_image);
        referenceTypeValueEditText = (EditText)mViewAddCustomerReference.findViewById(R.id.reference_number);


        customerReferenceTypeAdapter = new ArrayAdapter<CustomerReferenceTypes>(this, R.layout.layout_spinner,arrayCustomerReferenceTypes){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                LayoutInflater inflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View v = inflater.inflate(R.layout.layout_spinner, null);

                TextView label = (TextView) v.findViewById(R.id.label);

                ImageView chevron = (ImageView) v.findViewById(R.id.chevron);
                chevron.setVisibility(View.GONE);

                label.setText(arrayCustomerReferenceTypes.get(position).text);
                label.setSingleLine(false);

                return v;
            }

            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                final TextView finalLabel  = new TextView(Delivery.this);
                finalLabel.setTextColor(Color.BLACK);
                finalLabel.setPadding(10,15,10,15);
                finalLabel.setTextSize(18);

                finalLabel.setText(arrayCustomerReferenceTypes.get(position).text);
                finalLabel.post(new Runnable() {
                    @Override
                    public void run() {
                        finalLabel.setSingleLine(false);
                    }
                });

                return finalLabel;
            }

        };

        referenceTypeTextView.setAdapter(customerReferenceTypeAdapter);

        referenceTypeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                referenceTypeTextView.performClick();
            }
        });
    }


    /**
     * Returns the epoch instead of null when the text does not parse, so callers compare or format
     * the result without a null check.
     */
    private Date parseDate(String mDate){
        try {
            return inputParser.parse(mDate);
        } catch (java.text.ParseException e) {
            Log.e("ERROR DATE", e.getMessage());
            return new Date(0);
        }
    }

    /**
     * Closes the loading dialog after a submit that ended in an exception and tells the user.
     */
    private void showSubmitFailed(){
        // Posted because it is called from the submit worker thread, while dialogs are handled on
        // the main thread.
        mHandler.post(new Runnable() {
            public void run() {
                mProgressDialog.dismiss();
                showErrorDialog("The status update response could not be processed.");
            }
        });
    }

    /**
     * Decides whether onDestroy and the drawer refresh save a draft. Returns true at the first
     * allowed field that differs from its starting state, and false when none does, when details
     * is null or when any lookup throws.
     */
    private boolean isStatusUpdateFieldsChanged(){
        try {
            if(details != null){
                // The event date counts as changed when it differs from formattedCurrentDate. The
                // departure field starts empty and is compared with that same text, so with
                // departure entry allowed and no API timestamp this branch reports a change. ETA
                // counts when its date changed or a stop was chosen.
                if(details.has("allowDateTimeEntry") && details.getBoolean("allowDateTimeEntry") == true && !deliveryDate.getText().toString().equals(formattedCurrentDate)){
                    Log.e("allowDateTimeEntry",deliveryDate.getText().toString());
                    return true;
                }else if(details.has("allowScheduledDepartureEntry") && details.getBoolean("allowScheduledDepartureEntry") == true && hasScheduledDepartureTimestamp == false && !(scheduledDepartureDate.getText().toString().equals(formattedCurrentDate))){
                    Log.e("allowScheduledDepartureEntry",scheduledDepartureDate.getText().toString());
                    return true;
                }else if(details.has("allowETAEntry") && details.getBoolean("allowETAEntry") == true && (!(etaDate.getText().toString().equals(formattedCurrentDate)) || !(arrayEtaLocation.get(etaPosition).code.equals("")))){
                    Log.e("allowETAEntry",etaDate.getText().toString());
                    return true;
                }
                Log.e("allowCommentEntry",deliveryComment.getText().toString());
                // The remaining groups count when a box is non-empty or a spinner item with a
                // non-empty code is selected; for example one filled crPieces2 box is enough for
                // the resource group.
                if(details.has("allowCommentEntry") && details.getBoolean("allowCommentEntry") == true && !(deliveryComment.getText().toString().equals("")) ){
                    return true;
                }else if(details.has("allowLateReasonEntry") && details.getBoolean("allowLateReasonEntry") == true && !(arrayReasons.get(deliverySpinner.getSelectedItemPosition()).code.equals(""))){
                    Log.e("allowLateReasonEntry",arrayReasons.get(reasonIndex).code);
                    return true;
                }else if(details.has("allowExceptionEntry") && details.getBoolean("allowExceptionEntry") == true && exceptionCodeSpinner.getSelectedItemPosition() > -1 && !(arrayExceptionCodes.get(exceptionCodeSpinner.getSelectedItemPosition()).code.equals(""))){
                    Log.e("allowExceptionEntry",arrayExceptionCodes.get(exceptionCodeIndex).code);
                    return true;
                }else if(details.has("allowSignedForEntry") && details.getBoolean("allowSignedForEntry") == true && !(deliverySignedFor.getText().toString().equals(""))){
                    Log.e("allowSignedForEntry",deliverySignedFor.getText().toString());
                    return true;
                }else if(details.has("allowWeightPiecesEntry") && details.getBoolean("allowWeightPiecesEntry") == true && (!(deliveryWeight.getText().toString().equals("")) || !(deliveryPieces.getText().toString().equals(""))) ){
                    Log.e("allowWeightPiecesEntry",deliveryWeight.getText().toString());
                    return true;
                }else if(details.has("allowCustomerResourceEntry") && details.getBoolean("allowCustomerResourceEntry") == true && (!(deliveryFull1.getText().toString().equals(""))
                        || !(full1.getText().toString().equals(""))
                        || !(crPieces1.getText().toString().equals(""))
                        || !(deliveryFull2.getText().toString().equals(""))
                        || !(full2.getText().toString().equals(""))
                        || !(crPieces2.getText().toString().equals(""))
                        || !(deliveryFull3.getText().toString().equals(""))
                        || !(full3.getText().toString().equals(""))
                        || !(crPieces3.getText().toString().equals("")))
                        ){
                    Log.e("allowCustomerResourceEntry deliveryFull1",deliveryFull1.getText().toString());
                    Log.e("allowCustomerResourceEntry deliveryFull2",deliveryFull2.getText().toString());
                    Log.e("allowCustomerResourceEntry deliveryFull3",deliveryFull3.getText().toString());
                    Log.e("allowCustomerResourceEntry full1",full1.getText().toString());
                    Log.e("allowCustomerResourceEntry full2",full2.getText().toString());
                    Log.e("allowCustomerResourceEntry full3",full3.getText().toString());
                    Log.e("allowCustomerResourceEntry crPieces1",crPieces1.getText().toString());
                    Log.e("allowCustomerResourceEntry crPieces2",crPieces2.getText().toString());
                    Log.e("allowCustomerResourceEntry crPieces3",crPieces3.getText().toString());
                    return true;
                }
                Log.e("requiredCustRefNumbers",String.valueOf(arrayCustomerReferenceNumber.toArray().length));
                // Any reference row counts when the details list required numbers, whether or not
                // its value was edited.
                if(details.has("requiredCustRefNumbers") && details.getString("requiredCustRefNumbers").equals("[]") == false && arrayCustomerReferenceNumber.toArray().length > 0){
                    return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Applies the first saved draft once the adapters exist: text fields are overwritten when the
     * draft value is non-empty, spinners move to the item whose code matches, and API-supplied
     * departure and resource names are kept.
     */
    private void setFieldValues(){

        if(previousStatusUpdates.isEmpty() == false){
            Log.e("Initial load",previousStatusUpdates.get(0).toString());
            StatusUpdateFields fields = previousStatusUpdates.get(0);//should always return 1 object

            //start setting values from the saved status update

            if(!fields.getScheduleDepartureTimestamp().equals("")){
                if(hasScheduledDepartureTimestamp == false)
                   scheduledDepartureDate.setText(fields.getScheduleDepartureTimestamp());
            }

            if(!fields.getEtaStopSequence().equals("")){
                for (int i = 0; i < arrayEtaLocation.toArray().length; i++){
                    ETALocation etaLoc = arrayEtaLocation.get(i);
                    if(etaLoc.code.equals(fields.getEtaStopSequence())){
                        // The stop box and etaPosition are set together with the spinner, so
                        // validation and the next draft see the restored stop.
                        etaLocationIndexSpinner.setSelection(etaLocationAdapter.getPosition(etaLoc));
                        etaLocationIndex.setText(etaLoc.text);
                        etaLocationIndex.setSingleLine(false);
                        etaPosition = etaLocationAdapter.getPosition(etaLoc);
                    }
                }
            }

            if(!fields.getEtaTimestamp().equals("")){

                etaDate.setText(fields.getEtaTimestamp());
            }

            if(fields.getEnteredComment().equals("") == false){
                deliveryComment.setText(fields.getEnteredComment());
            }

            // Reasons match on code; a draft code no longer in the list leaves the spinner where
            // it is.
            if(fields.getLateReasonCode().equals("") == false){
                for (int i = 0; i < arrayReasons.toArray().length; i++){
                    Reasons lang = arrayReasons.get(i);
                    if(lang.code.equals(fields.getLateReasonCode())){
                        deliverySpinner.setSelection(reasonAdapter.getPosition(lang));
                    }
                }
            }

            if(fields.getExceptionCode().equals("") == false){
                for (int i = 0; i < arrayExceptionCodes.toArray().length; i++){
                    ExceptionCode lang = arrayExceptionCodes.get(i);
                    if(lang.code.equals(fields.getExceptionCode())){
                        exceptionCodeSpinner.setSelection(exceptionCodeAdapter.getPosition(lang));
                    }
                }
            }

            if(fields.getSignedFor().equals("") == false){
                deliverySignedFor.setText(fields.getSignedFor());
            }

            if(fields.getStopPieces().equals("") == false){
                deliveryPieces.setText(fields.getStopPieces());
            }

            if(fields.getStopWeight().equals("") == false){
                deliveryWeight.setText(fields.getStopWeight());
            }

            if(fields.getCustomerResource1().equals("") == false && !customerResource1FromApi){
                deliveryFull1.setText(fields.getCustomerResource1());
            }

            if(fields.getCustomerResourcePercentFull1().equals("") == false){
                full1.setText(fields.getCustomerResourcePercentFull1());
            }

            if(fields.getCustomerResourcePieces1().equals("") == false){
                crPieces1.setText(fields.getCustomerResourcePieces1());
            }

            if(fields.getCustomerResource2().equals("") == false && !customerResource2FromApi){
                deliveryFull2.setText(fields.getCustomerResource2());
            }

            if(fields.getCustomerResourcePercentFull2().equals("") == false){
                full2.setText(fields.getCustomerResourcePercentFull2());
            }

            if(fields.getCustomerResourcePieces2().equals("") == false){
                crPieces2.setText(fields.getCustomerResourcePieces2());
            }

            if(fields.getCustomerResource3().equals("") == false && !customerResource3FromApi){
                deliveryFull3.setText(fields.getCustomerResource3());
            }

            if(fields.getCustomerResourcePercentFull3().equals("") == false){
                full3.setText(fields.getCustomerResourcePercentFull3());
            }

            if(fields.getCustomerResourcePieces3().equals("") == false){
                crPieces3.setText(fields.getCustomerResourcePieces3());
            }
        }
    }

    /**
     * Builds only the lookup key: freight-bill number, status code and stop sequence. A parse
     * failure leaves code and sequence unset.
     */
    private StatusUpdateFields setStatusUpdateParameters(){
        StatusUpdateFields fields = new StatusUpdateFields();
        fields.setFreightBillNumber(freightBillNumber);
        try {
            if(getIntent().getStringExtra("StatusUpdateDetails") != null){
                statusUpdatesDetails = new JSONObject(getIntent().getStringExtra("StatusUpdateDetails"));
            }else{
                statusUpdatesDetails = new JSONObject(mPreferences.getString("StatusUpdateDetails",""));
            }
            fields.setStatusUpdateCode(statusUpdatesDetails.getString("statusUpdateCode"));
            fields.setStopSequence(statusUpdatesDetails.getString("stopSequence"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return fields;
    }

    /**
     * Captures the whole form as a draft; reusing the first draft's id makes updateStatusUpdate
     * overwrite that row.
     */
    private StatusUpdateFields setStatusUpdateObject(){
        StatusUpdateFields fields = new StatusUpdateFields();
        List<CustomerReferenceNumber> crnList = new ArrayList<CustomerReferenceNumber>();

        if(previousStatusUpdates.isEmpty() == false){
            fields.setId(previousStatusUpdates.get(0).getId());
        }
        fields.setFreightBillNumber(freightBillNumber);

        try {
            if(getIntent().getStringExtra("StatusUpdateDetails") != null){
                statusUpdatesDetails = new JSONObject(getIntent().getStringExtra("StatusUpdateDetails"));
            }else{
                statusUpdatesDetails = new JSONObject(mPreferences.getString("StatusUpdateDetails",""));
            }

            fields.setStatusUpdateCode(statusUpdatesDetails.getString("statusUpdateCode"));
            fields.setStopSequence(statusUpdatesDetails.getString("stopSequence"));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Dates are saved as the shown text, the same form setFieldValues writes back.
        fields.setScheduleDepartureTimestamp(scheduledDepartureDate.getText().toString());

        // Falls back to an empty code if etaPosition is outside the list.
        try{
            fields.setEtaStopSequence(arrayEtaLocation.get(etaPosition).code);
        }catch (Exception e){
            fields.setEtaStopSequence("");
            e.printStackTrace();
        }

        fields.setEtaTimestamp(etaDate.getText().toString());
        fields.setEnteredComment(deliveryComment.getText().toString());
        fields.setStatusUpdateTimestamp(deliveryDate.getText().toString());
        try{
            fields.setLateReasonCode(arrayReasons.get(deliverySpinner.getSelectedItemPosition()).code);
        }catch(Exception e){
            fields.setLateReasonCode("");
        }
        fields.setSignedFor(deliverySignedFor.getText().toString());
        fields.setStopPieces(deliveryPieces.getText().toString());
        fields.setStopWeight(deliveryWeight.getText().toString());

        // API-supplied names are saved empty, so the API value wins on the next load.
        if(!customerResource1FromApi){
            fields.setCustomerResource1(deliveryFull1.getText().toString());
        }else{
            fields.setCustomerResource1("");
        }

        fields.setCustomerResourcePercentFull1(full1.getText().toString());
        fields.setCustomerResourcePieces1(crPieces1.getText().toString());


        if(!customerResource2FromApi){
        fields.setCustomerResource2(deliveryFull2.getText().toString());
    }else{
        fields.setCustomerResource2("");
    }

        fields.setCustomerResourcePercentFull2(full2.getText().toString());
        fields.setCustomerResourcePieces2(crPieces2.getText().toString());


        if(!customerResource3FromApi){
            fields.setCustomerResource3(deliveryFull3.getText().toString());
        }else{
            fields.setCustomerResource3("");
        }

        fields.setCustomerResourcePercentFull3(full3.getText().toString());
        fields.setCustomerResourcePieces3(crPieces3.getText().toString());

        try{
            fields.setExceptionCode(arrayExceptionCodes.get(exceptionCodeSpinner.getSelectedItemPosition()).code);
        }catch(Exception e){
            fields.setExceptionCode("");
        }

        Log.e("arrayCustomerReferenceNumber",arrayCustomerReferenceNumber.toString());

        // Each reference is copied with the box's current text rather than the stored value, so
        // edits made without leaving the box are kept.
        for(int i = 0;i < arrayCustomerReferenceNumber.toArray().length; i++){
            try{
                CustomerReferenceNumber crn = arrayCustomerReferenceNumber.get(i);

                CustomerReferenceNumber crnForSave = new CustomerReferenceNumber();
                crnForSave.setReferenceType(crn.getReferenceType());
                crnForSave.setSequence(crn.getSequence());
                crnForSave.setStopNumber(crn.getStopNumber());
                crnForSave.setValue(crn.getCurrentValue().getText().toString());

                crnList.add(crnForSave);
            }catch(Exception e){
                e.printStackTrace();
            }

        }
        //save bulk reference number arrays here
        fields.setReferences(crnList);

        // The submitted flag is set only when true, leaving the StatusUpdateFields default
        // otherwise.
        if(isStatusUpdateSubmitted == true)
            fields.setSubmitted(isStatusUpdateSubmitted);
        return fields;
    }

    /**
     * Key plus the submitted flag, the object updateIsSubmittedField receives.
     */
    private StatusUpdateFields setStatusUpdateSubmittedObject(){
        StatusUpdateFields fields = new StatusUpdateFields();
        fields.setFreightBillNumber(freightBillNumber);
        try {
            if(getIntent().getStringExtra("StatusUpdateDetails") != null){
                statusUpdatesDetails = new JSONObject(getIntent().getStringExtra("StatusUpdateDetails"));
            }else{
                statusUpdatesDetails = new JSONObject(mPreferences.getString("StatusUpdateDetails",""));
            }
            fields.setStatusUpdateCode(statusUpdatesDetails.getString("statusUpdateCode"));
            fields.setStopSequence(statusUpdatesDetails.getString("stopSequence"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        fields.setSubmitted(isStatusUpdateSubmitted);

        return fields;
    }

    @Override
    public void onResume(){
        super.onResume();

        // The analytics screen name is the status title shown on this screen.
        FirebaseAnalytics fb = FirebaseAnalytics.getInstance(this);
        fb.setCurrentScreen(this, titleLabel2.getText().toString(), null /* class override */);

        NotificationManager nmc = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        String notificationIdsToDelete;
        try {
            notificationIdsToDelete = mPreferences.getString("notificationToClear",null);
            // notificationToClear holds a JSON array of objects with a notificationId string, and
            // each is cancelled. The preference is removed inside the loop, but the loop runs over
            // the array already parsed, so every listed id is still cancelled.
            if(mPreferences.getString("notificationToClear",null) != null){
                JSONArray arrNotifId = new JSONArray(notificationIdsToDelete);
                for(int i = 0;i < arrNotifId.length(); i++){
                    JSONObject item = new JSONObject(arrNotifId.get(i).toString());

                    int notificationId = Integer.parseInt(item.getString("notificationId"));
                    nmc.cancel(notificationId);
                    SharedPreferences.Editor payload = mPreferences.edit();
                    payload.remove("notificationToClear");
                    payload.apply();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d("CHECK", mPreferences.getString("isLoggedIn", ""));

        // Only the exact string 'true' shows the logout look.
        if(mPreferences.getString("isLoggedIn","").equals("true")){
            btnLogout.setBackgroundResource(R.drawable.logout_btn);
        }else{
            btnLogout.setBackgroundResource(R.drawable.login_normal_button);
        }

        // When permissions are missing, OK opens the system application settings.
        PermissionService permissionService = new PermissionService(Delivery.this);
        if(!permissionService.hasAllPermissions()){
            AlertDialog.Builder builder1 = new AlertDialog.Builder(Delivery.this);
            initDialog();
            dialogTitle.setText(R.string.internetConnectionErrorHeader);
            dialogMessage.setText(R.string.phonePermissionError);
            builder1.setView(mView)
                    .setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            //open permission setting here
                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_SETTINGS);
                            startActivity(intent);
                        }
                    });

           final AlertDialog mAlertDialog = builder1.create();
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    mAlertDialog.show();
                }
            }, 100);
        }
    }

    /**
     * Stops the GCM and GPS helpers, then saves the draft: a changed form with no draft is added,
     * a changed form or an existing draft is updated, and the submitted flag is recorded last. It
     * also runs after the registration hand-off in onCreate.
     */
    @Override
    protected void onDestroy(){
        try{
            android.util.Log.d("Destroy", "Destroy");

            GCMRegistrar.onDestroy(this);
            //removes listener
            if(gps != null){
                gps.stopUsingGPS();
                gps = null;
            }
        }catch (Exception e)
        {
            android.util.Log.e("UnRegister Receiver Error", "> " + e.getMessage());
        }

        //Save status update fields in local database if it has changes
        Log.e("isStatusUpdateFieldsChanged()",String.valueOf(isStatusUpdateFieldsChanged()));

        // With an existing draft the update runs even when nothing changed, rewriting the row from
        // the current fields.
        if(isStatusUpdateFieldsChanged() && previousStatusUpdates.isEmpty()){
            statusUpdateDatabaseHelper.addStatusUpdate(setStatusUpdateObject()); //save
        }else if(isStatusUpdateFieldsChanged() || !(previousStatusUpdates.isEmpty())){
            statusUpdateDatabaseHelper.updateStatusUpdate(setStatusUpdateObject());
        }

        if(isStatusUpdateSubmitted == true){
            statusUpdateDatabaseHelper.updateIsSubmittedField(setStatusUpdateSubmittedObject());
        }

        //For database testing
        Log.e("Status Update details - FB",statusUpdateDatabaseHelper.getStatusUpdateByFreightBill(setStatusUpdateParameters()).toString());
        Log.e("Status Update details all",statusUpdateDatabaseHelper.getAllStatusUpdateFields().toString());

        // Helper dropped last; nothing after this point uses it.
        statusUpdateDatabaseHelper = null;

        super.onDestroy();
    }


    /**
     * Sets the toolbar as action bar with a custom menu icon. The toggle's own indicator is off,
     * so the navigation click listener opens and closes the drawer; opening or closing refreshes
     * the Resume and Suspend items and the linked-account text.
     */
    private void initDrawer() {

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_location_layout);

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(false);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close){
            public void onDrawerClosed(View drawerView)
            {
                super.onDrawerClosed(drawerView);
                resetSeletedMenuItem();
                updateSuspendGPSButton();
                getLoginDetails();
            }

            public void onDrawerOpened(View drawerView)
            {
                hideTheKeyboard(Delivery.this, deliveryComment);
                super.onDrawerOpened(drawerView);
                resetSeletedMenuItem();
                updateSuspendGPSButton();
                getLoginDetails();
            }
        };

        toggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_location_layout);

                if (drawer.isDrawerOpen(Gravity.START)) {
                    drawer.closeDrawer(Gravity.START);
                } else {
                    drawer.openDrawer(Gravity.START);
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

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_location_layout);

        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle view item clicks here.
        int id = item.getItemId();

        if (id == R.id.itmLegend) {
            openLegendDialog();
        } else if (id == R.id.itmExit) {
            Intent i = new Intent(Delivery.this, FreightBillListing.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("appExit", true);
            startActivity(i);
        } else if(id == R.id.itmRefresh) {
            // Same save rules as onDestroy, applied now because this path does not finish the
            // activity.
            if(isStatusUpdateFieldsChanged() && previousStatusUpdates.isEmpty()){
                statusUpdateDatabaseHelper.addStatusUpdate(setStatusUpdateObject()); //save
            }else if(isStatusUpdateFieldsChanged() || !(previousStatusUpdates.isEmpty())){
                statusUpdateDatabaseHelper.updateStatusUpdate(setStatusUpdateObject());
            }

            if(isStatusUpdateSubmitted == true){
                statusUpdateDatabaseHelper.updateIsSubmittedField(setStatusUpdateSubmittedObject());
            }
            SharedPreferences.Editor payload = mPreferences.edit();
            payload.putBoolean("shouldRefreshFbList", true);
            payload.apply();

            Intent intObj = new Intent(this, FreightBillListing.class);
            intObj.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            startActivity(intObj);

        } else if (id == R.id.itmSettings) {
            SharedPreferences.Editor preferencesPayload = mPreferences.edit();
            preferencesPayload.putBoolean("isSettings", true);
            preferencesPayload.apply();
            Intent i = new Intent(Delivery.this,PhoneNumberRegistration.class);
            startActivity(i);
        } else if (id == R.id.itmResume || id == R.id.itmSuspend) {
            ifLoggedIn();
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_location_layout);
        drawer.closeDrawer(Gravity.START);
        return true;
    }

    /**
     * Shows one of a pair of menu items and hides the other.
     */
    private void hideItem(int idToHide, int idToShow)
    {
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        Menu nav_Menu = navigationView.getMenu();
        nav_Menu.findItem(idToHide).setVisible(false);
        nav_Menu.findItem(idToShow).setVisible(true);
    }

    /**
     * Clears every checked mark so no item stays highlighted.
     */
    private void resetSeletedMenuItem()
    {
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        int size = navigationView.getMenu().size();
        for (int i = 0; i < size; i++) {
            navigationView.getMenu().getItem(i).setChecked(false);
        }
    }

    /**
     * The translucent-status flag exists from KitKat on; older versions are left unchanged.
     */
    protected void setStatusBarTranslucent(boolean makeTranslucent){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (makeTranslucent) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
            else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
    }

    /**
     * Fills the drawer header from the last entered user id, MC number, CRC signature and phone
     * number; a user id wins over an MC number.
     */
    private void getLoginDetails(){
        TextView phoneNumber = (TextView)findViewById(R.id.nav_phone_number);
        TextView linkedAs = (TextView)findViewById(R.id.nav_linked_as);
        TextView crc_signature =(TextView)findViewById(R.id.nav_crc_signature);

        phoneNumber.setTypeface(null, Typeface.BOLD);

        String userID = mPreferences.getString("LastEnteredUserID","");
        String MCNumber = mPreferences.getString("LastEnteredMCNumber","");
        String CRCSignature = mPreferences.getString("LastEnteredCRCSignature","");
        // Dashes and spaces are removed, then a leading '639', with or without '+', becomes '9'
        // keeping the '+'; a leading '+1' is then dropped. For example '+1 234-5678' becomes
        // '+12345678' and then '2345678'.
        String phoneNumberValue = mPreferences.getString("LastEnteredPhoneNumber","").replace("-", "").replace(" ", "").replaceFirst("^(\\+?)639","$19");

        if (phoneNumberValue.startsWith("+1"))
            phoneNumberValue = phoneNumberValue.substring(2);

        phoneNumber.setText(apiHandler.formatPhoneNumberWithoutUndeline(phoneNumberValue));

        if(userID.length() > 0){
            SpannableStringBuilder ssb = new SpannableStringBuilder("Linked as ").append(Html.fromHtml("<b>"+userID+"</b>"));
            // The 0.7 size span covers characters 0 to 9, which is 'Linked as' without its
            // trailing space.
            ssb.setSpan(
                    new RelativeSizeSpan(0.7f),
                    0,
                    9,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            linkedAs.setText(ssb);
            crc_signature.setText("");
        }else if(MCNumber.length() > 0){
            //Linked MC#
            SpannableStringBuilder ssb2 = new SpannableStringBuilder("Linked MC: ").append(Html.fromHtml("<b>"+MCNumber+"</b>"));
            // Same 9-character span; here it covers 'Linked MC' and leaves ': ' at full size.
            ssb2.setSpan(
                    new RelativeSizeSpan(0.7f),
                    0,
                    9,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            //CRC
            linkedAs.setText(ssb2);
            SpannableStringBuilder ssb3 = new SpannableStringBuilder("CRC Signature: ").append(Html.fromHtml("<b>"+CRCSignature+"</b>"));
            // This span uses the full prefix length, 15, so the whole 'CRC Signature: ' prefix
            // shrinks.
            ssb3.setSpan(
                    new RelativeSizeSpan(0.7f),
                    0,
                    "CRC Signature: ".length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            crc_signature.setText(ssb3);
        }else{
            linkedAs.setText("");
            crc_signature.setText("");
        }
    }

    public void updateSuspendGPSButton()
    {
        // Suspend shows while logged in and not suspended, and Resume otherwise. A missing
        // isSuspendGPS counts as not suspended, and a missing isLoggedIn as not logged in.
        if(mPreferences.getString("isLoggedIn","").equals("true") && mPreferences.getString("isSuspendGPS","false").equalsIgnoreCase("false")){
            hideItem(R.id.itmResume, R.id.itmSuspend);
        }else{
            hideItem(R.id.itmSuspend, R.id.itmResume);
        }
    }

    /**
     * Single listener for the views wired in onCreate; drawer items go to onNavigationItemSelected
     * instead.
     */
    public View.OnClickListener onClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                // Unlike the drawer Refresh, this one finishes the activity, so the draft is saved
                // by onDestroy.
                case R.id.refresh_btn: {
                    layoutMenu.setVisibility(View.GONE);

                    Intent i = new Intent(Delivery.this, FreightBillListing.class);
                    SharedPreferences.Editor payload = mPreferences.edit();
                    payload.putBoolean("shouldRefreshFbList", true);
                    payload.apply();
                    i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(i);
                    finish();
                    break;
                }
                case R.id.logout_btn:
                    ifLoggedIn();
                    break;
                // The keyboard is hidden through etaDate, which only supplies the window token.
                case R.id.delivery_submit_btn:
                    hideTheKeyboard(Delivery.this, etaDate);
                    validateForm();
                    break;
                case R.id.delivery_back_btn:
                    finish();
                    break;
                case R.id.menubtn:
                    if(layoutMenu.isShown()){
                        layoutMenu.setVisibility(View.GONE);
                    }else{
                        layoutMenu.setVisibility(View.VISIBLE);
                    }
                    break;
                case R.id.legend_btn:
                    layoutMenu.setVisibility(View.GONE);
                    openLegendDialog();
                    break;
                case R.id.layout_back_btn:
                    finish();
                    break;
                // Opens the freight-bill details screen and passes the status title as BackTo.
                case R.id.linearLayoutShipmentDetail:
                    Intent freightBillDetails = new Intent(Delivery.this,FreightBillDetails.class);
                    freightBillDetails.putExtra("BackTo",titleLabel2.getText().toString());
                    startActivity(freightBillDetails);
                    break;
                case R.id.img_add_CRN:
                    openAddCustomerReference();
                    break;
                case R.id.settingsbtn: {
                    layoutMenu.setVisibility(View.GONE);

                    SharedPreferences.Editor payload = mPreferences.edit();
                    payload.putBoolean("isSettings", true);
                    payload.commit(); // commit changes
                    Intent homeIntent = new Intent(Delivery.this, PhoneNumberRegistration.class);
                    startActivity(homeIntent);

                    break;
                }
                // ACTION_DIAL opens the dialer with the number filled in and does not place the
                // call; the shown number is unformatted first.
                case R.id.agent_value:
                case R.id.icon_mobile:
                    if(!agentValue.getText().toString().equals("")) {
                        //for call button
                        FirebaseAnalytics fb = FirebaseAnalytics.getInstance(Delivery.this);
                        fb.logEvent("call_agent",null);
                        //remove white spaces and dashes for call button here
                        Uri uri = Uri.parse("tel:" + apiHandler.unformatPhoneNumber(agentValue.getText().toString()));
                        Intent callAgent = new Intent(Intent.ACTION_DIAL, uri);
                        startActivity(callAgent);
                    }
                    break;
                // Tapping the icon beside the reason opens the reason spinner.
                case R.id.linearLayoutReasonCodeIcon:
                    deliverySpinner.performClick();
                    break;
            }
        }
    };
}
