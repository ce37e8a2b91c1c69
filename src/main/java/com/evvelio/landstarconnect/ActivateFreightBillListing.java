/*
 * Shows the details of one saved freight bill and lets the driver either accept mobile tracking
 * for it or decline it. onCreate wires the views, then after a two-second delay on the main-thread
 * handler displayInfo reads the bill number and credentials from shared preferences, fetches the
 * bill, stores the raw response under FreightBillData and fills the header and stop fields.
 * Accepting goes through openDialog to submitAcceptTracking, which posts the acceptance, updates
 * GlobalAcceptStatus and opens the Location screen; declining saves the pickup and destination
 * times found by displayInfo and opens Location directly. Login state lives in the isLoggedIn and
 * isSuspendGPS preference strings, which login, ifLoggedIn, successLogin, onResume and the drawer
 * read or write. Message dialogs share mView, dialogTitle and dialogMessage, which initDialog
 * re-inflates, so initDialog must run just before each dialog's texts are set.
 */
package com.evvelio.landstarconnect;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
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
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.evvelio.evvelioGeofencing.GeofenceController;
import com.evvelio.landstarhqapi.APIHandler;
import com.evvelio.landstarhqapi.GPSTracker;
import com.evvelio.services.CreateLogService;
import com.evvelio.services.PermissionService;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the navigation drawer's item listener itself, so onNavigationItemSelected handles
 * every drawer menu tap once initDrawer registers this activity with the NavigationView.
 */
public class ActivateFreightBillListing extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Reassigned by openDialog, login and ifLoggedIn; submitAcceptTracking and the posted login
     * tasks dismiss whatever dialog it holds at the moment they finish.
     */
    public ProgressDialog mProgressDialog;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted through it
     * from the background threads below still run on the main thread, where the API calls, dialogs
     * and activity starts happen.
     */
    public Handler mHandler = new Handler();
    /**
     * Loaded once in onCreate from the app's assets and reused by initObjects and initDialog.
     */
    Typeface fontLight, fontRegular, fontBold;
    SharedPreferences mPreferences;
    public LayoutInflater inflater;
    /**
     * Name of the private preferences file that every read and write in this class uses.
     */
    String landstarhqPreferences = "LANDSTARHQ_PREFERENCES";
    APIHandler apiHandler;
    public View mView;
    /**
     * dialogTitle and dialogMessage belong to the layout that initDialog inflated last, so a
     * caller must set their text before the next initDialog call replaces them.
     */
    public TextView dialogTitle, dialogMessage;
    TextView agentValue, companyValue, originValue, stopOffPickupValue, stopoffDeliveryValue, destinationValue,
            commodityValue, hazmatValue, tractorValue, trailerValue, contractorValue, operatorValue,
            mobileTrackingValue, freightBillValue;
    TextView lblFbTitle, lblFreightBillTitle, lblBackButton, lblAgent, lblCompany, lblOrigin, lblStopOffDelivery,
            lblDestination, lblCommodity, lblHazmat, lblTractor, lblTrailer, lblContractor, lblOperator, lblMobileTracking,
            lblFreightBill, lblStopOffPickup;
    Button btnActivateFb, btnDeclineFb, btnActivateBack, btnRefresh, btnLegend, btnLogout, btnSettings;
    ImageView btnMenu, btnImageInfo, btnIconMobile;
    /**
     * Pickup and destination timestamps taken by displayInfo from the first and last stops, in the
     * API's text form; the Decline button copies them into preferences, and they stay null until
     * displayInfo has parsed the stops.
     */
    String destinationDate, pickupDate;
    GPSTracker gps;
    RelativeLayout layoutMenu, parentLayout, btnBackLayout;
    /**
     * Kept as a field so that the OK handler of login's message dialog, which runs only when the
     * user taps it, can still read the severity from the same response.
     */
    JSONObject loginResult;
    OnSwipeTouchListener onSwipe;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activate_freight_bill_listing_menu);
        parentLayout = (RelativeLayout) findViewById(R.id.activate_freight_bill_parent_layout);
        Log.d("Evvelio Connect", "ACTIVATE FB Page");
        // Records the screen visit in the ping log before any view work starts.
        new CreateLogService(ActivateFreightBillListing.this)
                .pingLogs()
                .writeToLogFile("Activate FreightBill");
        //Fonts
        fontLight = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Light.ttf");
        fontRegular = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Regular.ttf");
        fontBold = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Bold.ttf");
        mPreferences = this.getSharedPreferences(landstarhqPreferences, Context.MODE_PRIVATE);
        apiHandler = new APIHandler(ActivateFreightBillListing.this);
        // initObjects applies the fonts loaded above, and displayInfo later needs apiHandler and
        // mPreferences, so these assignments must stay ahead of this call.
        initObjects();
        initDrawer();
        // Clears the translucent status-bar flag, so the layout starts below an opaque status bar.
        setStatusBarTranslucent(false);

        //Load the freight bill details after a short delay
        mProgressDialog = ProgressDialog.show(ActivateFreightBillListing.this, "", "Loading...", true);
        // The load runs 2000 ms later on the main thread through mHandler; displayInfo dismisses
        // the Loading dialog shown just above on every path that returns normally, whether the
        // fetch succeeds, returns a message or finds no network.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                displayInfo();
            }
        }, 2000);
        // All clickable views share the single onClick listener, which dispatches on the view id;
        // a view added here needs a matching case there.
        btnActivateFb.setOnClickListener(onClick);
        btnDeclineFb.setOnClickListener(onClick);
        btnActivateBack.setOnClickListener(onClick);
        btnBackLayout.setOnClickListener(onClick);
        btnRefresh.setOnClickListener(onClick);
        btnLegend.setOnClickListener(onClick);
        btnLogout.setOnClickListener(onClick);
        btnMenu.setOnClickListener(onClick);
        btnSettings.setOnClickListener(onClick);
        agentValue.setOnClickListener(onClick);
        btnIconMobile.setOnClickListener(onClick);
        btnImageInfo.setOnClickListener(onClick);
    }

    /**
     * Binds every view from the layout and applies the fonts: bold for the Activate button and the
     * two titles, regular for all the rest. It reads fontBold and fontRegular, so onCreate calls
     * it only after loading them.
     */
    private void initObjects() {
        btnActivateFb = (Button) findViewById(R.id.afbActivateBtn);
        btnDeclineFb = (Button) findViewById(R.id.afbDeclinedBtn);
        btnActivateBack = (Button) findViewById(R.id.afbBackBtn);
        btnRefresh = (Button) findViewById(R.id.refresh_btn);
        btnLegend = (Button) findViewById(R.id.legend_btn);
        btnLogout = (Button) findViewById(R.id.logout_btn);
        btnMenu = (ImageView) findViewById(R.id.menubtn);
        btnImageInfo = (ImageView) findViewById(R.id.img_info);
        btnSettings = (Button) findViewById(R.id.settingsbtn);
        btnIconMobile = (ImageView) findViewById(R.id.icon_mobile);
        btnBackLayout = (RelativeLayout) findViewById(R.id.layout_back_btn);
        layoutMenu = (RelativeLayout) findViewById(R.id.layout_menu);
        lblFbTitle = (TextView) findViewById(R.id.title_label);
        lblFreightBillTitle = (TextView) findViewById(R.id.title_label_2);
        lblBackButton = (TextView) findViewById(R.id.lbl_back_button);
        lblFreightBill = (TextView) findViewById(R.id.lbl_freight_bill);
        freightBillValue = (TextView) findViewById(R.id.freight_bill_value);
        lblAgent = (TextView) findViewById(R.id.lbl_agent);
        agentValue = (TextView) findViewById(R.id.agent_value);
        lblCompany = (TextView) findViewById(R.id.lbl_company);
        companyValue = (TextView) findViewById(R.id.company_value);
        lblOrigin = (TextView) findViewById(R.id.lbl_origin);
        originValue = (TextView) findViewById(R.id.origin_value);
        lblStopOffPickup = (TextView) findViewById(R.id.lbl_stopoff_pickup);
        stopOffPickupValue = (TextView) findViewById(R.id.stopoff_pickup_value);
        lblStopOffDelivery = (TextView) findViewById(R.id.lbl_stopoff_delivery);
        stopoffDeliveryValue = (TextView) findViewById(R.id.stopoff_delivery_value);
        lblDestination = (TextView) findViewById(R.id.lbl_destination);
        destinationValue = (TextView) findViewById(R.id.destination_value);
        lblCommodity = (TextView) findViewById(R.id.lbl_commodity);
        commodityValue = (TextView) findViewById(R.id.commodity_value);
        lblHazmat = (TextView) findViewById(R.id.lbl_hazmat);
        hazmatValue = (TextView) findViewById(R.id.hazmat_value);
        lblTractor = (TextView) findViewById(R.id.lbl_tractor);
        tractorValue = (TextView) findViewById(R.id.tractor_value);
        lblTrailer = (TextView) findViewById(R.id.lbl_trailer);
        trailerValue = (TextView) findViewById(R.id.trailer_value);
        lblContractor = (TextView) findViewById(R.id.lbl_contractor);
        contractorValue = (TextView) findViewById(R.id.contractor_value);
        lblOperator = (TextView) findViewById(R.id.lbl_operator);
        operatorValue = (TextView) findViewById(R.id.operator_value);
        lblMobileTracking = (TextView) findViewById(R.id.lbl_mobile_tracking);
        mobileTrackingValue = (TextView) findViewById(R.id.mobile_tracking_value);

        btnActivateFb.setTypeface(fontBold);
        btnDeclineFb.setTypeface(fontRegular);
        btnActivateBack.setTypeface(fontRegular);
        lblFbTitle.setTypeface(fontBold);
        lblFreightBillTitle.setTypeface(fontBold);
        lblBackButton.setTypeface(fontRegular);
        lblFreightBill.setTypeface(fontRegular);
        freightBillValue.setTypeface(fontRegular);
        lblAgent.setTypeface(fontRegular);
        agentValue.setTypeface(fontRegular);
        lblCompany.setTypeface(fontRegular);
        companyValue.setTypeface(fontRegular);
        lblOrigin.setTypeface(fontRegular);
        originValue.setTypeface(fontRegular);
        lblStopOffPickup.setTypeface(fontRegular);
        stopOffPickupValue.setTypeface(fontRegular);
        lblStopOffDelivery.setTypeface(fontRegular);
        stopoffDeliveryValue.setTypeface(fontRegular);
        lblDestination.setTypeface(fontRegular);
        destinationValue.setTypeface(fontRegular);
        lblCommodity.setTypeface(fontRegular);
        commodityValue.setTypeface(fontRegular);
        lblHazmat.setTypeface(fontRegular);
        hazmatValue.setTypeface(fontRegular);
        lblTractor.setTypeface(fontRegular);
        tractorValue.setTypeface(fontRegular);
        lblTrailer.setTypeface(fontRegular);
        trailerValue.setTypeface(fontRegular);
        lblContractor.setTypeface(fontRegular);
        contractorValue.setTypeface(fontRegular);
        lblOperator.setTypeface(fontRegular);
        operatorValue.setTypeface(fontRegular);
        lblMobileTracking.setTypeface(fontRegular);
        mobileTrackingValue.setTypeface(fontRegular);

    }


    /**
     * Fetches the bill saved under FreightBillNumber and fills the screen. A response with a
     * Message key is shown as a dialog and nothing else changes; otherwise the raw response is
     * stored, sleeping services may be woken, and the header and stops are rendered. Without
     * network a Retry/Cancel dialog offers to call this method again.
     */
    public void displayInfo() {
        // Held in a local because login, called further down, can replace mProgressDialog; the
        // dismiss at the end therefore closes the Loading dialog this call was started with.
        ProgressDialog loadingDialog = mProgressDialog;

        if (apiHandler.isNetworkConnected(ActivateFreightBillListing.this)) {

            try {
                // Reads the same preferences file that onCreate opened.
                mPreferences = this.getSharedPreferences(landstarhqPreferences, Context.MODE_PRIVATE);
                //read the saved freight bill number
                String freightBillNumber = mPreferences.getString("FreightBillNumber", "");
                new CreateLogService(ActivateFreightBillListing.this)
                        .pingLogs()
                        .writeToLogFile("Getting saved Freight Bill no." + freightBillNumber);
                Log.d("ActivateFB", freightBillNumber);


                SimpleDateFormat simpleDateFormat, displayFormat;
                // The parse pattern reads API times down to the minute; any seconds after that are
                // ignored because parse stops once the pattern is matched. The display pattern
                // renders the same instant as month/day/year and 24-hour time.
                simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.getDefault());
                displayFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.getDefault());

                Log.i("Evvelio", "ActivateFB getFreightBillDetailGPS API!");
                // Sends the stored phone number, device id and bill number; a missing preference
                // is sent as an empty string.
                JSONObject fbDetails = apiHandler.getFreightBillDetailGPS(
                        mPreferences.getString("PhoneNumber", ""), mPreferences.getString("DeviceID", ""),
                        mPreferences.getString("FreightBillNumber", ""));

                new CreateLogService(ActivateFreightBillListing.this)
                        .pingLogs()
                        .writeToLogFile("getFreightBillDetailGPS API: " + fbDetails);

                // The API signals an error by including a Message key; its messageType becomes the
                // dialog title and no field on the screen is filled.
                if (fbDetails.has("Message")) {

                    new CreateLogService(ActivateFreightBillListing.this)
                            .pingLogs()
                            .writeToLogFile("getFreightBillDetailGPS API: " + fbDetails.has("Message"));

                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ActivateFreightBillListing.this);
                    initDialog();
                    dialogTitle.setText(fbDetails.getString("messageType"));
                    dialogMessage.setText(fbDetails.getString("Message"));
                    dialogBuilder.setView(mView)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                // OK only closes the dialog.
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            });
                    AlertDialog alertDialog = dialogBuilder.create();
                    alertDialog.show();
                } else {

                    /**
                     * Get objects from key values
                     */
                    JSONObject header = new JSONObject(fbDetails.getString("header"));
                    // header and stops arrive as JSON text inside string fields, so each is parsed
                    // again from its string value; a missing key or malformed text throws
                    // JSONException, which is caught at the end and leaves the remaining fields
                    // unfilled.
                    JSONArray stops = new JSONArray(fbDetails.getString("stops"));
                    /**
                     * If wakeGPS is true and SleepService or CDService is running then stop them and login
                     */
                    new CreateLogService(ActivateFreightBillListing.this)
                            .pingLogs()
                            .writeToLogFile("Object Value: Header =  " + header);
                    new CreateLogService(ActivateFreightBillListing.this)
                            .pingLogs()
                            .writeToLogFile("Object Value: stops =  " + stops);
                    mPreferences = ActivateFreightBillListing.this.getSharedPreferences(landstarhqPreferences, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = mPreferences.edit();
                    // The full response is staged under FreightBillData and written by the commit
                    // below, together with the wakeGPS flag.
                    editor.putString("FreightBillData", fbDetails.toString());
                    Boolean isSleepOrCDRunning = false;
                    ActivityManager manager = (ActivityManager) ActivateFreightBillListing.this.getSystemService(Context.ACTIVITY_SERVICE);

                    // Scans the running services for SleepService or CDService; the flag becomes
                    // true if either one is found.
                    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                        if (SleepService.class.getName().equals(service.service.getClassName()) || CDService.class.getName().equals(service.service.getClassName())) {
                            if (!BGService.class.getName().equals(service.service.getClassName())) {
                                isSleepOrCDRunning = true;
                            }
                        }
                    }
                    // wakeGPS is stored whenever present. When it is true and a sleep or CD
                    // service runs, both services are stopped, login is called, and the stored
                    // countdowns are removed before the single commit below.
                    if (fbDetails.has("wakeGPS")) {
                        editor.putBoolean("wakeGPS", fbDetails.getBoolean("wakeGPS"));
                        if (fbDetails.getBoolean("wakeGPS") && isSleepOrCDRunning) {

                            stopService(new Intent(ActivateFreightBillListing.this, CDService.class));
                            stopService(new Intent(ActivateFreightBillListing.this, SleepService.class));
                            // When login needs the API it posts the call to run later, so the
                            // commit below happens before that login finishes.
                            login();
                            editor.remove("sleepTimeRemaining");
                            editor.remove("timeRemaining");
                        }
                    }
                    // commit writes synchronously, so FreightBillData and wakeGPS are stored
                    // before any view is filled.
                    editor.commit();


                    //displaying of header information
                    freightBillValue.setText(header.getString("freightBillPrefix") + " " + header.getInt("freightBillNumber"));
                    // The formatted agency phone shown here is what onClick later dials, after
                    // unformatting it.
                    agentValue.setText(apiHandler.formatPhoneNumber(header.getString("agencyPhone")));
                    companyValue.setText(header.getString("evvelioScac"));
                    try {

                        displayFormat.format(simpleDateFormat.parse(mPreferences.getString("FreightBillOriginDate", "")));
                        displayFormat.format(simpleDateFormat.parse(mPreferences.getString("FreightBillDestinationDate", "")));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // Declared outside the loop, so a stop whose date fails to parse reuses the
                    // previous stop's formatted date, or null for the first stop.
                    String formattedStopDate = null;
                    // All stops are rendered into one spannable that goes into lblStopOffPickup.
                    SpannableStringBuilder builder = new SpannableStringBuilder();//For the Stops

                    for (int ii = 0; ii < stops.length(); ii++) {
                        JSONObject tempStop = stops.getJSONObject(ii);
                        Date stopscheduleDate = null;
                        String origDate = null;
                        try {
                            String tempstopScheduleDate;
                            // When the date part of stopActualDate equals the fixed placeholder
                            // compared here, the stop has no actual time yet and the scheduled
                            // date is shown; any other actual date takes precedence over the
                            // schedule.
                            if (tempStop.getString("stopActualDate").split("T")[0].equals("0001-01-01")) {
                                tempstopScheduleDate = tempStop.getString("stopScheduledDate");
                                stopscheduleDate = simpleDateFormat.parse(tempStop.getString("stopScheduledDate"));
                            } else {
                                tempstopScheduleDate = tempStop.getString("stopActualDate");
                                stopscheduleDate = simpleDateFormat.parse(tempStop.getString("stopActualDate"));
                            }
                            // The first stop supplies pickupDate and the last supplies
                            // destinationDate; with a single stop only the first branch runs, so
                            // destinationDate keeps its old value.
                            if (ii == 0) {
                                origDate = tempstopScheduleDate;
                                pickupDate = tempstopScheduleDate;

                            } else if (ii == stops.length() - 1) {
                                origDate = tempstopScheduleDate;
                                destinationDate = origDate;
                            }
                            formattedStopDate = displayFormat.format(stopscheduleDate);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        int start;
                        int end;
                        // Each stop label begins on a new line except the first; for two stops the
                        // text reads label one, its indented place line, label two, its indented
                        // place line.
                        if (ii == 0) {
                            builder.append(tempStop.getString("flowCodeDescription") + ":");
                        } else {
                            builder.append("\n" + tempStop.getString("flowCodeDescription") + ":");
                        }
                        // start is taken after the label, so the black colour span covers only the
                        // indented city, state and date line while the label keeps the view's own
                        // colour.
                        start = builder.length();
                        builder.append("\n  " + tempStop.getString("stopCity").trim() + ", "
                                + tempStop.getString("stopState") + " " + formattedStopDate);
                        end = builder.length();
                        builder.setSpan(new ForegroundColorSpan(Color.BLACK), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    }
                    // Every stop, from first to last, goes into this one view.
                    lblStopOffPickup.setText(builder);

                    commodityValue.setText(header.getString("commodityDescription"));


                    //displaying of remaining information
                    if (header.getBoolean("hazMat")) {
                        // hazMat must be a JSON boolean; true shows YES and false shows NO.
                        hazmatValue.setText("YES");
                    } else {
                        hazmatValue.setText("NO");
                    }
                    // Zero means no tractor and is shown as N/A; any other number is shown as
                    // plain digits.
                    if (header.getInt("tractorNumber") == 0) {
                        tractorValue.setText("N/A");
                    } else {
                        tractorValue.setText(header.getInt("tractorNumber") + "");
                    }
                    // Both trailer numbers zero gives N/A; one zero shows only the other as number
                    // plus type; both set joins them with a comma, e.g. trailerNumber1 12 of type
                    // V with trailerNumber2 0 shows "12 V".
                    if (header.getInt("trailerNumber1") == 0 && header.getInt("trailerNumber2") == 0) {
                        trailerValue.setText("N/A");
                    } else if (header.getInt("trailerNumber1") == 0) {
                        trailerValue.setText(header.getInt("trailerNumber2") + " " + header.getString("trailerType2"));
                    } else if (header.getInt("trailerNumber2") == 0) {
                        trailerValue.setText(header.getInt("trailerNumber1") + " " + header.getString("trailerType1"));
                    } else {
                        trailerValue.setText(header.getInt("trailerNumber1") + " " + header.getString("trailerType1") + ", "
                                + header.getInt("trailerNumber2") + " " + header.getString("trailerType2"));
                    }

                    contractorValue.setText(header.getString("contractorName"));

                    // Operator names follow the same pattern, with the empty string as the missing
                    // value: neither gives N/A, one gives that name, both give "name1, name2".
                    if (header.getString("operatorName1").equals("") && header.getString("operatorName2").equals("")) {
                        operatorValue.setText("N/A");
                    } else if (!header.getString("operatorName1").equals("") && header.getString("operatorName2").equals("")) {
                        operatorValue.setText(header.getString("operatorName1"));
                    } else if (header.getString("operatorName1").equals("") && !header.getString("operatorName2").equals("")) {
                        operatorValue.setText(header.getString("operatorName2"));
                    } else {
                        operatorValue.setText(header.getString("operatorName1") + ", " + header.getString("operatorName2"));
                    }
                }

            } catch (java.io.UnsupportedEncodingException e) {
                // Decoding and JSON failures are only printed; fields already filled stay as they
                // are and the Loading dialog is still dismissed below.
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            // No network: Retry calls displayInfo again, Cancel just closes the dialog.
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ActivateFreightBillListing.this);
            initDialog();
            dialogTitle.setText(R.string.internetConnectionErrorHeader);
            dialogMessage.setText(R.string.internetConnectionErrorBody);
            dialogBuilder.setView(mView)
                    .setPositiveButton(R.string.btnRetry, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            displayInfo();
                        }
                    }).setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            AlertDialog alertDialog = dialogBuilder.create();
            alertDialog.show();
        }
        loadingDialog.dismiss();
    }

    /**
     * Asks the driver to confirm mobile tracking. The button labelled OK is registered as the
     * negative button and Cancel as the positive one; only OK acts, showing a progress dialog and
     * calling submitAcceptTracking 2000 ms later.
     */
    public void openDialog() {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ActivateFreightBillListing.this);
        initDialog();
        dialogTitle.setText("Mobile Tracking");
        dialogMessage.setText("Your mobile " + " tracking will now be enabled for the duration of the shipment");

        dialogBuilder.setView(mView)
                .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        mProgressDialog = ProgressDialog.show(ActivateFreightBillListing.this, "", "Enabling mobile tracking...", true);
                        // The thread only posts to mHandler, so submitAcceptTracking runs on the
                        // main thread, where it may show dialogs and start activities.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        submitAcceptTracking();
                                    }
                                }, 2000);
                            }
                        }).start();
                    }
                });
        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Records a successful login: isLoggedIn becomes true, isSuspendGPS false, GlobalAcceptStatus
     * copies globalGPSEnabled, timeRemaining is cleared, an analytics event is logged, BGService
     * starts and CDService stops. If globalGPSEnabled is missing, the JSONException skips the
     * commit, the event and the service changes.
     */
    public void successLogin(JSONObject result) {
        try {
            new CreateLogService(ActivateFreightBillListing.this)
                    .pingLogs()
                    .writeToLogFile("Login Success! " + result);
            btnLogout.setBackgroundResource(R.drawable.logout_long_button);
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putString("isLoggedIn", "true");
            /*
             * If login was successfull it will also enable tracking
             */
            editor.putString("isSuspendGPS", "false");
            // Stored as the text "true" or "false", matching how submitAcceptTracking reads it
            // back with equalsIgnoreCase.
            editor.putString("GlobalAcceptStatus", result.getBoolean("globalGPSEnabled") + "");
            editor.remove("timeRemaining");
            editor.commit();
            Bundle params = new Bundle();
            params.putString("enabled", "true");
            // Obtain the FirebaseAnalytics instance.
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(ActivateFreightBillListing.this);
            mFirebaseAnalytics.logEvent("location_tracking_status", params);
            startService(new Intent(ActivateFreightBillListing.this, BGService.class));
            stopService(new Intent(ActivateFreightBillListing.this, CDService.class));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs in again only when the stored state is logged out with GPS suspended; in every other
     * state it just starts BGService. With network it shows Authenticating and makes the Login
     * call on the main thread 1000 ms later.
     */
    public void login() {

        // Both values are strings; a missing key reads as empty, fails both comparisons and sends
        // control to the BGService branch.
        if (mPreferences.getString("isLoggedIn", "").equalsIgnoreCase("false") &&
                mPreferences.getString("isSuspendGPS", "").equalsIgnoreCase("true")) {
            if (apiHandler.isNetworkConnected(ActivateFreightBillListing.this)) {
                mProgressDialog = ProgressDialog.show(ActivateFreightBillListing.this, "", "Authenticating...", true);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    loginResult = apiHandler.Login(mPreferences.getString("PhoneNumber", ""),
                                            mPreferences.getString("DeviceID", ""));

                                    new CreateLogService(ActivateFreightBillListing.this)
                                            .pingLogs()
                                            .writeToLogFile("Login API result:  =  " + loginResult);
                                    // A Message key means the server sent a notice: it is shown,
                                    // and OK still completes the login when severity is present
                                    // and below 20, e.g. 10 proceeds while 20 or a missing
                                    // severity does not.
                                    if (loginResult.has("Message")) {
                                        new CreateLogService(ActivateFreightBillListing.this)
                                                .pingLogs()
                                                .writeToLogFile("Login API result if has message  =  " + loginResult.has("Message"));
                                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ActivateFreightBillListing.this);
                                        initDialog();
                                        dialogTitle.setText(loginResult.getString("messageType"));
                                        dialogMessage.setText(loginResult.getString("Message"));

                                        dialogBuilder.setView(mView)
                                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                        try {
                                                            if (loginResult.has("severity")) {
                                                                if (loginResult.getInt("severity") < 20) {
                                                                    successLogin(loginResult);
                                                                }
                                                            }
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                });
                                        AlertDialog alertDialog = dialogBuilder.create();
                                        alertDialog.show();
                                    } else {
                                        successLogin(loginResult);
                                    }
                                } catch (java.io.UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // Runs on every path of the posted task, after any dialog has been
                                // shown.
                                mProgressDialog.dismiss();
                            }
                        }, 1000);
                    }
                }).start();
            } else {
                // Retry re-enters login, which checks the stored state again before calling the
                // API.
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ActivateFreightBillListing.this);
                initDialog();
                dialogTitle.setText(R.string.internetConnectionErrorHeader);
                dialogMessage.setText(R.string.internetConnectionErrorBody);
                dialogBuilder.setView(mView)
                        .setPositiveButton(R.string.btnRetry, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                login();
                            }
                        }).setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
                AlertDialog alertDialog = dialogBuilder.create();
                alertDialog.show();
            }

        } else {
            startService(new Intent(ActivateFreightBillListing.this, BGService.class));
        }
    }

    /**
     * To check if the location service is already running in the background
     */
    private boolean isMyServiceRunning() {

        // Compares the class name against every running service the system reports; the first
        // match returns true.
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (BGService.class.getName().equals(
                    service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Posts the acceptance for the saved bill and, on success, updates GlobalAcceptStatus, adjusts
     * geofences and BGService, and opens the Location screen. It dismisses mProgressDialog at the
     * end, so it expects the dialog from openDialog to be showing.
     */
    public void submitAcceptTracking() {
        if (apiHandler.isNetworkConnected(ActivateFreightBillListing.this)) {
            JSONObject result;
            // Current time with milliseconds and a numeric zone offset, so the text ends in a form
            // like ".123-0500".
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault());
            Date myDate = new Date();
            String currentDate = simpleDateFormat.format(myDate);
            try {
                // Sends the literal status code "A" with the submission time and two empty
                // trailing arguments.
                result = apiHandler.submitFreightBillAcceptDeclined(mPreferences.getString("PhoneNumber", ""),
                        mPreferences.getString("DeviceID", ""), mPreferences.getString("FreightBillNumber", ""),
                        currentDate, "A",
                        "",
                        "");
                new CreateLogService(ActivateFreightBillListing.this)
                        .geofenceLogs()
                        .writeToLogFile("submitFreightBillAcceptDeclined API: " + result);

                // A Message key is treated as failure: the message is shown and nothing is stored
                // or started.
                if (result.has("Message")) {

                    new CreateLogService(ActivateFreightBillListing.this)
                            .geofenceLogs()
                            .writeToLogFile("submitFreightBillAcceptDeclined API: Failed " + result.has("Message"));

                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ActivateFreightBillListing.this);
                    initDialog();
                    dialogTitle.setText(result.getString("messageType"));
                    dialogMessage.setText(result.getString("Message"));
                    dialogBuilder.setView(mView)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            });
                    AlertDialog alertDialog = dialogBuilder.create();
                    alertDialog.show();
                } else {
                    // Read before the editor overwrites it, so the check further down uses the
                    // status from before this acceptance; a missing value counts as false.
                    String currentGlobalStatus = mPreferences.getString("GlobalAcceptStatus", "false");
                    new CreateLogService(ActivateFreightBillListing.this)
                            .geofenceLogs()
                            .writeToLogFile("GlobalAcceptStatus " + currentGlobalStatus);
                    SharedPreferences.Editor edit = mPreferences.edit();
                    edit.putString("For", "activate");
                    edit.putString("GlobalAcceptStatus", "" + result.getBoolean("globalGPSEnabled"));
                    edit.commit();
                    /**
                     * GeofenceController call
                     */
                    if (!result.getBoolean("globalGPSEnabled")) {
                        Log.e("Remove Geofences Activate", "Before removing");
                        new CreateLogService(ActivateFreightBillListing.this)
                                .geofenceLogs()
                                .writeToLogFile("globalGPSEnabled - false");
                        GeofenceController.getInstance().removeAllGeofences();
                    }



                    // If tracking was not globally on before this acceptance, BGService is started
                    // so that locations go out for this bill.
                    if (currentGlobalStatus.equalsIgnoreCase("false")) {
                        Log.d("ActivateFB", "Must send location");
                        startService(new Intent(ActivateFreightBillListing.this, BGService.class));
                    }

                    // Location is told where to return and which flow it serves; the preferences
                    // also carry For set to activate from the commit above.
                    Intent location = new Intent(ActivateFreightBillListing.this, Location.class);
                    location.putExtra("backTo", "ActivateFreightBillListing");
                    location.putExtra("for", "activate");
                    location.putExtra("FreightBillNumber", mPreferences.getString("FreightBillNumber", ""));
                    // The same editor is reused after its commit; this second batch, repeating
                    // GlobalAcceptStatus and adding the accepted flag, is written asynchronously
                    // by apply.
                    edit.putString("GlobalAcceptStatus", "" + result.getBoolean("globalGPSEnabled"));
                    edit.putBoolean("freightBillGpsTrackingAccepted", true);
                    edit.apply();
                    startActivity(location);
                    // If BGService is running at this point, including one started just above, it
                    // is stopped and started again.
                    if (isMyServiceRunning()) {
                        stopService(new Intent(ActivateFreightBillListing.this, BGService.class));
                        startService(new Intent(ActivateFreightBillListing.this, BGService.class));
                    }
                }
            } catch (java.io.UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // No network: Retry calls submitAcceptTracking again, Cancel just closes the dialog.
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ActivateFreightBillListing.this);
            initDialog();
            dialogTitle.setText(R.string.internetConnectionErrorHeader);
            dialogMessage.setText(R.string.internetConnectionErrorBody);
            dialogBuilder.setView(mView)
                    .setPositiveButton(R.string.btnRetry, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            submitAcceptTracking();
                        }
                    }).setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            AlertDialog alertDialog = dialogBuilder.create();
            alertDialog.show();
        }
        // Reached on every normal path, including the no-network branch, so the progress dialog
        // from openDialog closes even when nothing was sent.
        mProgressDialog.dismiss();
    }

    /**
     * Serves the login/logout button and the drawer's Suspend and Resume items. Only a stored
     * isLoggedIn of "false" triggers a Login call; any other value, including a missing one, opens
     * the Logout screen.
     */
    public void ifLoggedIn() {
        layoutMenu.setVisibility(View.GONE);
        if (mPreferences.getString("isLoggedIn", "").equalsIgnoreCase("false")) {
            if (apiHandler.isNetworkConnected(ActivateFreightBillListing.this)) {
                mProgressDialog = ProgressDialog.show(ActivateFreightBillListing.this, "", "Authenticating...", true);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONObject result = apiHandler.Login(mPreferences.getString("PhoneNumber", ""),
                                            mPreferences.getString("DeviceID", ""));
                                    new CreateLogService(ActivateFreightBillListing.this)
                                            .pingLogs()
                                            .writeToLogFile("Login API result: " + result);
                                    // A message response is only shown here; unlike login, no
                                    // severity value lets it count as a success.
                                    if (result.has("Message")) {
                                        new CreateLogService(ActivateFreightBillListing.this)
                                                .pingLogs()
                                                .writeToLogFile("Login API result: " + result.has("Message"));
                                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ActivateFreightBillListing.this);
                                        initDialog();
                                        dialogTitle.setText(result.getString("messageType"));
                                        dialogMessage.setText(result.getString("Message"));
                                        dialogBuilder.setView(mView)
                                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                    }
                                                });
                                        AlertDialog alertDialog = dialogBuilder.create();
                                        alertDialog.show();
                                    } else {
                                        // On success the button shows the logged-in image, both
                                        // state strings are committed, BGService starts and
                                        // CDService stops.
                                        btnLogout.setBackgroundResource(R.drawable.logout_long_button);
                                        SharedPreferences.Editor edit = mPreferences.edit();
                                        edit.putString("isLoggedIn", "true");
                                        edit.putString("GlobalAcceptStatus", "" + result.getBoolean("globalGPSEnabled"));
                                        edit.commit();
                                        new CreateLogService(ActivateFreightBillListing.this)
                                                .pingLogs()
                                                .writeToLogFile("Saved to shared: isLoggedIn" + "true");
                                        new CreateLogService(ActivateFreightBillListing.this)
                                                .pingLogs()
                                                .writeToLogFile("Saved to shared: GlobalAcceptStatus" + result.getBoolean("globalGPSEnabled"));
                                        startService(new Intent(ActivateFreightBillListing.this, BGService.class));
                                        stopService(new Intent(ActivateFreightBillListing.this, CDService.class));
                                    }
                                } catch (java.io.UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                mProgressDialog.dismiss();
                            }
                        }, 1000);
                    }
                }).start();
            } else {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ActivateFreightBillListing.this);
                initDialog();
                dialogTitle.setText(R.string.internetConnectionErrorHeader);
                dialogMessage.setText(R.string.internetConnectionErrorBody);
                dialogBuilder.setView(mView)
                        .setPositiveButton(R.string.btnRetry, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                ifLoggedIn();
                            }
                        }).setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
                AlertDialog alertDialog = dialogBuilder.create();
                alertDialog.show();
            }

        } else {
            Intent intent = new Intent(ActivateFreightBillListing.this, Logout.class);
            startActivity(intent);
        }
    }

    /**
     * Single listener for every clickable view registered in onCreate, dispatching on view id;
     * each case needs a constant resource id because the ids are compared in a switch.
     */
    public View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.menubtn:

                    new CreateLogService(ActivateFreightBillListing.this)
                            .pingLogs()
                            .writeToLogFile("Menu Button");
                    // Toggles the overflow menu panel; most other actions hide it again.
                    if (layoutMenu.isShown()) {
                        layoutMenu.setVisibility(View.GONE);
                    } else {
                        layoutMenu.setVisibility(View.VISIBLE);
                    }
                    break;

                case R.id.settingsbtn:

                    new CreateLogService(ActivateFreightBillListing.this)
                            .pingLogs()
                            .writeToLogFile("Settings Button");

                    layoutMenu.setVisibility(View.GONE);
                    SharedPreferences.Editor edit = mPreferences.edit();
                    // Sets isSettings before opening the registration screen, which is reused here
                    // as the settings screen.
                    edit.putBoolean("isSettings", true);
                    edit.commit();
                    Intent settings = new Intent(ActivateFreightBillListing.this, PhoneNumberRegistration.class);
                    startActivity(settings);
                    break;

                case R.id.legend_btn:
                    new CreateLogService(ActivateFreightBillListing.this)
                            .pingLogs()
                            .writeToLogFile("Legend Button");
                    layoutMenu.setVisibility(View.GONE);
                    openLegendDialog();
                    break;

                case R.id.logout_btn:


                    new CreateLogService(ActivateFreightBillListing.this)
                            .pingLogs()
                            .writeToLogFile("Logout Button");

                    ifLoggedIn();

                    break;

                case R.id.refresh_btn:
                    new CreateLogService(ActivateFreightBillListing.this)
                            .pingLogs()
                            .writeToLogFile("refresh Button");
                    // Refresh returns to the list, which goBack flags for reloading.
                    goBack();
                    break;

                case R.id.afbDeclinedBtn:
                    new CreateLogService(ActivateFreightBillListing.this)
                            .pingLogs()
                            .writeToLogFile("Decline Button");
                    // Decline stores For as declined plus the pickup and destination times from
                    // displayInfo, then opens Location with the list as return target; tapped
                    // before displayInfo has run, both times are still null.
                    SharedPreferences.Editor edits = mPreferences.edit();
                    edits.putString("For", "declined");
                    edits.putString("FreightBillOriginDate", pickupDate);
                    edits.putString("FreightBillDestinationDate", destinationDate);
                    edits.commit();
                    Intent intent = new Intent(ActivateFreightBillListing.this, Location.class);
                    intent.putExtra("backTo", "FreightBillListing");
                    intent.putExtra("for", "declined");
                    intent.putExtra("FreightBillNumber", mPreferences.getString("FreightBillNumber", "") + "");
                    startActivity(intent);
                    break;

                case R.id.afbActivateBtn:


                    new CreateLogService(ActivateFreightBillListing.this)
                            .pingLogs()
                            .writeToLogFile("Activate Button");

                    // Activate does not submit directly; openDialog asks for confirmation first.
                    openDialog();

                    break;

                case R.id.afbBackBtn:
                    new CreateLogService(ActivateFreightBillListing.this)
                            .pingLogs()
                            .writeToLogFile("Back Button");
                    goBack();
                    break;
                case R.id.layout_back_btn:
                    goBack();
                    break;
                case R.id.img_info:
                    Intent toFbDetails = new Intent(ActivateFreightBillListing.this, FreightBillDetails.class);
                    // Passes the current title text as the BackTo extra for the details screen.
                    toFbDetails.putExtra("BackTo", lblFreightBillTitle.getText().toString());
                    startActivity(toFbDetails);
                    break;
                // Tapping the agent number or the phone icon opens the dialer with the agent's
                // number; ACTION_DIAL only prefills it and the user still places the call. Nothing
                // happens while the number is empty.
                case R.id.agent_value:

                    if (!agentValue.getText().toString().equals("")) {
                        // Obtain the FirebaseAnalytics instance.
                        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(ActivateFreightBillListing.this);
                        mFirebaseAnalytics.logEvent("call_agent", null);
                        Uri number = Uri.parse("tel:" + apiHandler.unformatPhoneNumber(agentValue.getText().toString()));
                        Intent dial = new Intent(Intent.ACTION_DIAL, number);
                        startActivity(dial);
                    }
                    break;
                case R.id.icon_mobile:

                    if (!agentValue.getText().toString().equals("")) {
                        // Obtain the FirebaseAnalytics instance.
                        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(ActivateFreightBillListing.this);
                        mFirebaseAnalytics.logEvent("call_agent", null);
                        Uri number = Uri.parse("tel:" + apiHandler.unformatPhoneNumber(agentValue.getText().toString()));
                        Intent dial = new Intent(Intent.ACTION_DIAL, number);
                        startActivity(dial);
                    }
                    break;
            }
        }
    };

    /**
     * Shows the legend layout with an OK button. It replaces mView but not dialogTitle or
     * dialogMessage, so those still point at the previous dialog's views.
     */
    public void openLegendDialog() {
        inflater = getLayoutInflater();
        mView = inflater.inflate(R.layout.legend_dialog_layout, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ActivateFreightBillListing.this);
        dialogBuilder.setView(mView)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Returns to the bill list: sets shouldRefreshFbList, brings an existing list activity to the
     * front instead of stacking a new one, and finishes this screen.
     */
    public void goBack() {

        Intent intent = new Intent(ActivateFreightBillListing.this, FreightBillListing.class);
        SharedPreferences.Editor edit = mPreferences.edit();
        edit.putBoolean("shouldRefreshFbList", true);
        edit.apply();
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        finish();

    }

    /**
     * Method to initialize dialog view
     */
    public void initDialog() {
        // Inflates a fresh layout on each call, since one view can belong to only one dialog;
        // callers set texts on dialogTitle and dialogMessage right after and pass mView to
        // setView.
        inflater = getLayoutInflater();
        mView = inflater.inflate(R.layout.dialog_layout, null);
        dialogTitle = (TextView) mView.findViewById(R.id.dialog_title);
        dialogMessage = (TextView) mView.findViewById(R.id.dialog_message);
        // Lets long messages scroll inside the message view.
        dialogMessage.setMovementMethod(new ScrollingMovementMethod());

        dialogTitle.setTypeface(fontBold);
        dialogMessage.setTypeface(fontRegular);
    }


    @Override
    public void onResume() {
        // Refreshes the login button image from isLoggedIn each time the screen returns to the
        // front, then checks permissions.
        super.onResume();
        Log.d("CHECK", mPreferences.getString("isLoggedIn", ""));
        if (mPreferences.getString("isLoggedIn", "").equals("true")) {
            btnLogout.setBackgroundResource(R.drawable.logout_btn);
        } else {
            btnLogout.setBackgroundResource(R.drawable.login_normal_button);
        }

        // If permissions are missing, send the user to the application settings
        PermissionService permissionService = new PermissionService(this);
        // Missing permissions bring up a dialog whose OK opens the system application settings
        // list; the dialog is created 100 ms later through mHandler, after setView has already
        // captured this mView.
        if (!permissionService.hasAllPermissions()) {
            final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ActivateFreightBillListing.this);
            initDialog();
            dialogTitle.setText(R.string.internetConnectionErrorHeader);
            dialogMessage.setText(R.string.phonePermissionError);
            dialogBuilder.setView(mView)
                    .setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            startActivity(new Intent(Settings.ACTION_APPLICATION_SETTINGS));

                        }
                    });
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dialogBuilder.create().show();

                }
            }, 100);

        }
    }

    @Override
    protected void onDestroy() {
        // GCM cleanup and the GPS tracker shutdown share one try block; any exception is logged so
        // that super.onDestroy still runs. The null check lets this pass when no tracker is set.
        try {
            Log.d("Destroy", "Destroy");

            GCMRegistrar.onDestroy(this);

            // Clean up after GPS updates
            if (gps != null) {
                gps.stopUsingGPS();
                gps = null;
            }

        } catch (Exception x) {
            Log.e("UnRegister Receiver Error", "> " + x.getMessage());
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the options menu stays empty.
        return true;
    }

    /**
     * Sets the toolbar as action bar without a title and hooks a drawer toggle that refreshes the
     * drawer header and the Suspend/Resume item on both open and close.
     */
    private void initDrawer() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_location_layout);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(false);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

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
        // The default drawer indicator is disabled below, so taps on the custom hamburger icon
        // arrive here and open or close the drawer by hand.
        toggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_location_layout);
                if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                    mDrawerLayout.closeDrawer(GravityCompat.START);
                } else {
                    mDrawerLayout.openDrawer(GravityCompat.START);
                }
            }
        });
        drawer.addDrawerListener(toggle);

        toggle.setDrawerIndicatorEnabled(false);
        toggle.setHomeAsUpIndicator(R.drawable.icon_menu_hamburger);
        // syncState applies the custom icon set just above to the toolbar.
        toggle.syncState();

        // Drawer item taps arrive at this activity's onNavigationItemSelected.
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back only closes an open drawer and otherwise leaves this screen
        // in place.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_location_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Each drawer item maps to the same action as its button; Suspend and Resume both go
        // through ifLoggedIn. The drawer closes after any item.
        if (id == R.id.itmLegend) {
            openLegendDialog();
        } else if (id == R.id.itmExit) {
            // CLEAR_TOP finishes every activity above an existing list activity, this one
            // included, and the list receives appExit set to true.
            Intent toFbListing = new Intent(ActivateFreightBillListing.this, FreightBillListing.class);
            toFbListing.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            toFbListing.putExtra("appExit", true);
            startActivity(toFbListing);
        } else if (id == R.id.itmRefresh) {
            goBack();
        } else if (id == R.id.itmSettings) {
            SharedPreferences.Editor edit = mPreferences.edit();
            edit.putBoolean("isSettings", true);
            edit.apply();
            Intent settings = new Intent(ActivateFreightBillListing.this, PhoneNumberRegistration.class);
            startActivity(settings);
        } else if (id == R.id.itmSuspend || id == R.id.itmResume) {
            ifLoggedIn();
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_location_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Hides the first menu item and shows the second; both ids must exist in the navigation menu,
     * otherwise findItem returns null.
     */
    private void hideItem(int idTobeHide, int idTobeshow) {
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        Menu nav_Menu = navigationView.getMenu();
        nav_Menu.findItem(idTobeHide).setVisible(false);
        nav_Menu.findItem(idTobeshow).setVisible(true);
    }

    /**
     * Unchecks every item so that no drawer entry looks selected after the drawer opens or closes.
     */
    private void resetSeletedMenuItem() {
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        int countItem = navigationView.getMenu().size();
        for (int i = 0; i < countItem; i++) {
            navigationView.getMenu().getItem(i).setChecked(false);
        }
    }

    protected void setStatusBarTranslucent(boolean makeTranslucent) {
        // FLAG_TRANSLUCENT_STATUS exists from KitKat on, so older releases skip both branches.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            if (makeTranslucent) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            }
        }
    }

    /**
     * Fills the drawer header from the last entered registration values. A user id takes
     * precedence over an MC number; with neither, both lines are blank.
     */
    private void getLoginDetails() {
        TextView phoneNumber = (TextView) findViewById(R.id.nav_phone_number);
        TextView linked = (TextView) findViewById(R.id.nav_linked_as);
        TextView crc_value = (TextView) findViewById(R.id.nav_crc_signature);
        phoneNumber.setTypeface(null, Typeface.BOLD);

        String userID = mPreferences.getString("LastEnteredUserID", "");
        String MCNumber = mPreferences.getString("LastEnteredMCNumber", "");
        String CRCSignature = mPreferences.getString("LastEnteredCRCSignature", "");
        String num = mPreferences.getString("LastEnteredPhoneNumber", "");
        // Removes dashes and spaces, then replaces a leading 639, with or without a plus, by 9
        // while keeping the plus, e.g. "+639 12" becomes "+63912" and then "+912".
        num = num.replace("-", "").replace(" ", "");
        num = num.replaceFirst("^(\\+?)639", "$19");

        //Strip the +1 country code if the number still contains it
        if (num.startsWith("+1")) {
            // E.g. "+1 555-010-2000" reaches here as "+15550102000" and leaves as "5550102000"
            // before formatting.
            num = num.substring(2);
        }
        phoneNumber.setText(apiHandler.formatPhoneNumberWithoutUndeline(num));

        if (userID.length() > 0) {
            SpannableStringBuilder str = new SpannableStringBuilder("Linked as ").append(Html.fromHtml("<b>" + userID + "</b>"));
            // The 0.7 size span covers characters 0 to 9, the words "Linked as" without the
            // trailing space; the bold id keeps full size.
            str.setSpan(new RelativeSizeSpan(0.7f), 0, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            linked.setText(str);
            crc_value.setText("");
        } else if (MCNumber.length() > 0) {
            SpannableStringBuilder str = new SpannableStringBuilder("Linked MC: ").append(Html.fromHtml("<b>" + MCNumber + "</b>"));
            // The same 0 to 9 range covers "Linked MC" and leaves ": " at full size.
            str.setSpan(new RelativeSizeSpan(0.7f), 0, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            linked.setText(str);
            SpannableStringBuilder str2 = new SpannableStringBuilder("CRC Signature: ").append(Html.fromHtml("<b>" + CRCSignature + "</b>"));
            // The range 0 to 15 covers the whole "CRC Signature: " prefix, trailing space
            // included.
            str2.setSpan(new RelativeSizeSpan(0.7f), 0, 15, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            crc_value.setText(str2);
        } else {
            linked.setText("");
            crc_value.setText("");
        }
    }

    /**
     * Shows Suspend when logged in with GPS not suspended, where a missing isSuspendGPS counts as
     * false; in every other state Resume is shown instead.
     */
    public void updateSuspendGPSButton() {
        if (mPreferences.getString("isLoggedIn", "").equals("true") &&
                mPreferences.getString("isSuspendGPS", "false").equalsIgnoreCase("false")) {
            hideItem(R.id.itmResume, R.id.itmSuspend);
        } else {
            hideItem(R.id.itmSuspend, R.id.itmResume);
        }
    }
}
