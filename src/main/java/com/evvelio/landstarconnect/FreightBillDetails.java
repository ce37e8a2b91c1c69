/*
 * Shows the details of one freight bill in a screen with a navigation drawer, and wires up its
 * menu, refresh, call and login/logout actions. onCreate binds views and fonts, shows a progress
 * dialog and, two seconds later, runs displayInfo. displayInfo fetches the bill through
 * APIHandler, caches the JSON in shared preferences, fills each static row and hides the parent
 * row of any key that is absent. Repeating sections (commodities, references, stops, accessorials)
 * get one view per array element from helper methods, which append it to a container layout. Every
 * message dialog shares the mView, dialogTitle and dialogMessage fields, so initDialog must run
 * before a dialog's texts are set. Login state kept in shared preferences drives both ifLoggedIn
 * and the drawer's Suspend/Resume items.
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
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.evvelio.landstarhqapi.APIHandler;
import com.evvelio.landstarhqapi.GPSTracker;
import com.evvelio.landstarhqapi.MapLocation;
import com.evvelio.services.GoToMap;
import com.evvelio.services.PermissionService;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for the bill detail screen. It also receives taps on drawer items through
 * onNavigationItemSelected, registered in initDrawer.
 */
public class FreightBillDetails extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Preferences file named by landstarhqPreferences. It holds the login flags, the phone number
     * and device ID sent to the API, the selected FreightBillNumber and the cached FreightBillData
     * JSON.
     */
    SharedPreferences mPreferences;
    RelativeLayout parentLayout, btnBackButtonLayout;
    public LayoutInflater inflater;


    /**
     * Root of the most recently inflated dialog layout. initDialog and openLegendDialog both
     * replace it, so a builder must receive mView right after the inflate that belongs to its own
     * dialog.
     */
    public View mView;
    /**
     * Progress dialog shown while loading or authenticating. displayInfo and the login runnable
     * each dismiss whatever instance this field holds when they finish.
     */
    public ProgressDialog mProgressDialog;
    GPSTracker gps;
    OnSwipeTouchListener onSwipe;
    /**
     * Default back-button label. onCreate overwrites it with the BackTo extra of the launching
     * intent.
     */
    String backTo = "Freight Bill";

    String landstarhqPreferences = "LANDSTARHQ_PREFERENCES";
    /**
     * Created while the activity is constructed on the main thread, so every runnable posted here,
     * including the delayed displayInfo and login work, runs on the main thread.
     */
    public Handler mHandler = new Handler();

    //Fonts
    Typeface fontLight;
    Typeface fontRegular;
    Typeface fontBold;

    //Main Button
    ImageView iconMobile, btnMenu;
    Button btnSettings, btnLogout, btnLegend, btnBackButton, btnRefresh;

    //Label
    TextView freightBillDetailLabel, titleLabel, backButtonLabel, freightBillLabel, freightBillValue,
            agentLabel, agentValue, companyLabel, companyValue,
            originLabel, originValue, stopOffPickupLabel, stopOffPickupValue, stopOffDeliveryLabel, stopOffDeliveryValue,
            destinationLabel, destinationValue, commodityLabel, commodityValue, mobileTrackingLabel, mobileTrackingValue,
            hazmatLabel, hazmatValue, trailerLabel, trailerValue, lblComments;

    TextView billOfLadingValue, textViewLineHaulValue, textViewMilesValue, textViewAgentValue, textViewContactValue,
            textViewFaxValue, textViewRateDetail, textViewExecutionLoadValue, textViewEquipmentTypeValue,
            textViewEquipmentNumberValue, textViewHighRiskValue, textViewTarpValue;

    /**
     * Caveat lines are appended to whatever text this view already holds, one per line.
     */
    private TextView textViewCaveatsValue;
    TextView txtComments;

    //Linear Layout for entire screen
    private LinearLayout linearLayoutExecutionLoad, linearLayoutEquipmentType, linearLayoutEquipmentNumber,
            linearLayoutHighRisk, linearLayoutTarp, linearLayoutCaveats, linearLayoutRateDetails,
            linearLayoutLineHauls, linearLayoutMiles;

    RelativeLayout menuLayout;

    //Carrier Reference
    public LayoutInflater carrierReferencesInflater;
    /**
     * Shared by displayAccessorials and displayReferences. Each call overwrites it with a freshly
     * inflated row just before adding that row to its own container.
     */
    public View carrierRefencesView;

    //Commodities
    public LayoutInflater commoditiesInflater;
    public View commoditiesView;

    //TextView - Accessorials
    private TextView textViewAccessorials;

    //Dialog box components
    public TextView dialogTitle, dialogMessage;
    /**
     * Helper created in onCreate. Used for connectivity checks, the login and bill-detail
     * requests, and phone-number formatting and unformatting.
     */
    APIHandler apiHandler;


    /**
     * Steps run in a fixed order. The fonts must exist before initObjects applies them,
     * preferences and apiHandler before any click, and initObjects before backButtonLabel is used.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_freight_bill_details_menu);


        parentLayout = (RelativeLayout) findViewById(R.id.freight_bill_details_parent_layout);
        fontLight = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Light.ttf");
        fontRegular = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Regular.ttf");
        fontBold = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Bold.ttf");

        // MODE_PRIVATE limits the file to this app. displayInfo reopens the same name before
        // writing the cached bill.
        mPreferences = this.getSharedPreferences(landstarhqPreferences, Context.MODE_PRIVATE);

        apiHandler = new APIHandler(this);

        initDrawer();
        setStatusBarTranslucent(false);

        // The launching intent must carry a BackTo extra. Two known values get a line break so the
        // label wraps over two lines, and any other value is shown unchanged.
        backTo = getIntent().getStringExtra("BackTo");
        initObjects();

        if (backTo.equals("Activate Freight Bill")) {
            backButtonLabel.setText("Activate\nFreight Bill");
        } else if (backTo.equals("Decline Tracking")) {
            backButtonLabel.setText("Decline\nTracking");
        } else {
            backButtonLabel.setText(backTo);
        }

        // The loading dialog is shown first, and displayInfo runs two seconds later on the main
        // thread through mHandler. displayInfo dismisses this dialog on each of its paths.
        mProgressDialog = ProgressDialog.show(FreightBillDetails.this, "", "Loading...", true);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                displayInfo();

            }
        }, 2000);


        // Every clickable control shares the single onClick listener, which branches on the view
        // id.
        btnBackButton.setOnClickListener(onClick);
        btnBackButtonLayout.setOnClickListener(onClick);
        btnRefresh.setOnClickListener(onClick);
        btnLegend.setOnClickListener(onClick);
        btnLogout.setOnClickListener(onClick);
        btnMenu.setOnClickListener(onClick);
        btnSettings.setOnClickListener(onClick);
        agentValue.setOnClickListener(onClick);
        iconMobile.setOnClickListener(onClick);

    }

    /**
     * Scales by the horizontal physical dpi over the 160 dpi baseline rather than by the logical
     * density. For example, on a screen with an xdpi of 320, 10 dp becomes round(10 * 2.0) = 20
     * px.
     */
    public int convertDpToPx(int dp) {
        return Math.round(dp * (getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Binds every field to its view in the content layout and applies the Roboto typefaces. It
     * must run after onCreate creates the fonts, or the views get no custom typeface.
     */
    private void initObjects() {
        btnBackButton = (Button) findViewById(R.id.afd_back_btn);
        btnRefresh = (Button) findViewById(R.id.refresh_btn);
        btnLogout = (Button) findViewById(R.id.logout_btn);
        btnMenu = (ImageView) findViewById(R.id.menubtn);
        btnLegend = (Button) findViewById(R.id.legend_btn);
        btnSettings = (Button) findViewById(R.id.settingsbtn);
        iconMobile = (ImageView) findViewById(R.id.icon_mobile);
        btnBackButtonLayout = (RelativeLayout) findViewById(R.id.layout_back_btn);
        menuLayout = (RelativeLayout) findViewById(R.id.layout_menu);

        titleLabel = (TextView) findViewById(R.id.title_label);
        freightBillDetailLabel = (TextView) findViewById(R.id.title_label_2);
        backButtonLabel = (TextView) findViewById(R.id.lbl_back_button);
        freightBillLabel = (TextView) findViewById(R.id.lbl_freight_bill);
        freightBillValue = (TextView) findViewById(R.id.freight_bill_value);
        agentLabel = (TextView) findViewById(R.id.lbl_agent);
        agentValue = (TextView) findViewById(R.id.agent_value);
        companyLabel = (TextView) findViewById(R.id.lbl_company);
        companyValue = (TextView) findViewById(R.id.company_value);
        originLabel = (TextView) findViewById(R.id.lbl_origin);
        originValue = (TextView) findViewById(R.id.origin_value);
        stopOffPickupLabel = (TextView) findViewById(R.id.lbl_stopoff_pickup);
        stopOffPickupValue = (TextView) findViewById(R.id.stopoff_pickup_value);
        stopOffDeliveryLabel = (TextView) findViewById(R.id.lbl_stopoff_delivery);
        stopOffDeliveryValue = (TextView) findViewById(R.id.stopoff_delivery_value);
        destinationLabel = (TextView) findViewById(R.id.lbl_destination);
        destinationValue = (TextView) findViewById(R.id.destination_value);
        commodityLabel = (TextView) findViewById(R.id.lbl_commodity);
        commodityValue = (TextView) findViewById(R.id.commodity_value);
        hazmatLabel = (TextView) findViewById(R.id.lbl_hazmat);
        hazmatValue = (TextView) findViewById(R.id.hazmat_value);
        trailerLabel = (TextView) findViewById(R.id.lbl_trailer);
        trailerValue = (TextView) findViewById(R.id.trailer_value);
        mobileTrackingLabel = (TextView) findViewById(R.id.lbl_mobile_tracking);
        mobileTrackingValue = (TextView) findViewById(R.id.mobile_tracking_value);
        lblComments = (TextView) findViewById(R.id.lblComments);
        txtComments = (TextView) findViewById(R.id.txtComments);

        //New Textviews
        billOfLadingValue = (TextView) findViewById(R.id.textViewBOLValue);
        textViewLineHaulValue = (TextView) findViewById(R.id.textViewLineHaulValue);
        textViewMilesValue = (TextView) findViewById(R.id.textViewMilesValue);
        textViewAgentValue = (TextView) findViewById(R.id.textViewAgentValue);
        textViewContactValue = (TextView) findViewById(R.id.textViewContactValue);
        textViewFaxValue = (TextView) findViewById(R.id.textViewFaxValue);
        textViewRateDetail = (TextView) findViewById(R.id.textViewRateDetail);
        textViewExecutionLoadValue = (TextView) findViewById(R.id.textViewExecutionLoadValue);
        textViewEquipmentTypeValue = (TextView) findViewById(R.id.textViewEquipmentTypeValue);
        textViewEquipmentNumberValue = (TextView) findViewById(R.id.textViewEquipmentNumberValue);
        textViewHighRiskValue = (TextView) findViewById(R.id.textViewHighRiskValue);
        textViewTarpValue = (TextView) findViewById(R.id.textViewTarpValue);


        //Linear Layouts
        linearLayoutLineHauls = (LinearLayout) findViewById(R.id.linearLayoutLineHauls);
        linearLayoutMiles = (LinearLayout) findViewById(R.id.linearLayoutMiles);
        linearLayoutExecutionLoad = (LinearLayout) findViewById(R.id.linearLayoutExecutionLoad);
        linearLayoutEquipmentType = (LinearLayout) findViewById(R.id.linearLayoutEquipmentType);
        linearLayoutEquipmentNumber = (LinearLayout) findViewById(R.id.linearLayoutEquipmentNumber);
        linearLayoutHighRisk = (LinearLayout) findViewById(R.id.linearLayoutHighRisk);
        linearLayoutTarp = (LinearLayout) findViewById(R.id.linearLayoutTarp);


        //TextView - Accessorials
        textViewAccessorials = (TextView) findViewById(R.id.textViewAccesssorialsLabel);

        //LinearLayout - Caveats
        linearLayoutCaveats = (LinearLayout) findViewById(R.id.linearLayoutCaveats);
        textViewCaveatsValue = (TextView) findViewById(R.id.textViewCaveatsValue);

        //Rate Details
        linearLayoutRateDetails = (LinearLayout) findViewById(R.id.linearLayoutRateDetails);

        // Both titles use the bold face. Every other label and value, including the comments, uses
        // the regular face.
        titleLabel.setTypeface(fontBold);
        freightBillDetailLabel.setTypeface(fontBold);
        backButtonLabel.setTypeface(fontRegular);
        freightBillLabel.setTypeface(fontRegular);
        freightBillValue.setTypeface(fontRegular);
        agentLabel.setTypeface(fontRegular);
        agentValue.setTypeface(fontRegular);

        textViewAgentValue.setTypeface(fontRegular);
        textViewFaxValue.setTypeface(fontRegular);
        textViewContactValue.setTypeface(fontRegular);

        companyLabel.setTypeface(fontRegular);
        companyValue.setTypeface(fontRegular);
        billOfLadingValue.setTypeface(fontRegular);
        textViewLineHaulValue.setTypeface(fontRegular);
        textViewMilesValue.setTypeface(fontRegular);
        textViewExecutionLoadValue.setTypeface(fontRegular);
        textViewEquipmentTypeValue.setTypeface(fontRegular);
        textViewEquipmentNumberValue.setTypeface(fontRegular);
        textViewHighRiskValue.setTypeface(fontRegular);
        textViewTarpValue.setTypeface(fontRegular);
        originLabel.setTypeface(fontRegular);
        originValue.setTypeface(fontRegular);
        stopOffPickupLabel.setTypeface(fontRegular);
        stopOffPickupValue.setTypeface(fontRegular);
        stopOffDeliveryLabel.setTypeface(fontRegular);
        stopOffDeliveryValue.setTypeface(fontRegular);
        destinationLabel.setTypeface(fontRegular);
        destinationValue.setTypeface(fontRegular);
        commodityLabel.setTypeface(fontRegular);
        commodityValue.setTypeface(fontRegular);
        hazmatLabel.setTypeface(fontRegular);
        hazmatValue.setTypeface(fontRegular);
        trailerLabel.setTypeface(fontRegular);
        trailerValue.setTypeface(fontRegular);
        mobileTrackingLabel.setTypeface(fontRegular);
        mobileTrackingValue.setTypeface(fontRegular);
        lblComments.setTypeface(fontRegular);
        txtComments.setTypeface(fontRegular);

    }

    /**
     * Works as a login/logout toggle. When isLoggedIn is the string false, in any case, it logs in
     * through the API. Otherwise, including when the key is missing and reads as empty, it opens
     * the Logout activity. The menu overlay is hidden first either way.
     */
    public void ifLoggedIn() {
        menuLayout.setVisibility(View.GONE);
        if (mPreferences.getString("isLoggedIn", "").
                equalsIgnoreCase("false")) {
            // Connectivity is checked before the Authenticating dialog is shown, so that dialog
            // appears only when a request will actually be made.
            if (apiHandler.isNetworkConnected(FreightBillDetails.this)) {
                mProgressDialog = ProgressDialog.show(FreightBillDetails.this, "", "Authenticating...", true);
                // The background thread only posts to mHandler. The Login call and every UI update
                // below therefore run on the main thread, one second after the post.
                new Thread(new Runnable() {
                    public void run() {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                JSONObject mJsonObject = null;
                                try {
                                    mJsonObject = apiHandler.Login(mPreferences.getString("PhoneNumber", ""),
                                            mPreferences.getString("DeviceID", ""));

                                    // A Message key in the response marks a failure. The dialog
                                    // title and body come from messageType and Message, and OK
                                    // only closes the dialog, leaving the login flags untouched.
                                    if (mJsonObject.has("Message")) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(FreightBillDetails.this);
                                        initDialog();

                                        dialogTitle.setText(mJsonObject.getString("messageType"));
                                        dialogMessage.setText(mJsonObject.getString("Message"));

                                        builder.setView(mView)
                                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {

                                                    }
                                                });
                                        builder.create().show();
                                    } else {
                                        // After a successful login the logout button switches to
                                        // its long background drawable.
                                        btnLogout.setBackgroundResource(R.drawable.logout_long_button);

                                        // The flags are written with commit, so they are persisted
                                        // before the services change. BGService is then started
                                        // and CDService stopped.
                                        SharedPreferences.Editor editor = mPreferences.edit();
                                        editor.putString("isLoggedIn", "true");
                                        editor.putString("GlobalAcceptStatus", "true");
                                        editor.commit();

                                        startService(new Intent(FreightBillDetails.this, BGService.class));
                                        stopService(new Intent(FreightBillDetails.this, CDService.class));
                                    }
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // Reached after success, after a failure message or after a caught
                                // exception, so the Authenticating dialog is dismissed in each of
                                // those cases.
                                mProgressDialog.dismiss();
                            }
                        }, 1000);
                    }
                }).start();

            } else {
                // With no network, Retry calls ifLoggedIn again, which repeats the connectivity
                // check. Cancel only closes the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(FreightBillDetails.this);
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

                            }
                        });
                builder.create().show();
            }
        } else {
            startActivity(new Intent(FreightBillDetails.this, Logout.class));
        }
    }

    /**
     * Inflates the legend layout into mView and shows it with a single OK button. It does not call
     * initDialog, so dialogTitle and dialogMessage keep pointing at the previous message dialog.
     */
    public void openLegendDialog() {
        inflater = getLayoutInflater();
        mView = inflater.inflate(R.layout.legend_dialog_layout, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(FreightBillDetails.this);
        builder.setView(mView)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        builder.create().show();
    }

    /**
     * Each time the screen returns to the foreground, it reports the screen name to Firebase
     * Analytics, cancels queued notifications and checks permissions.
     */
    @Override
    protected void onResume() {
        super.onResume();

        FirebaseAnalytics mFirebaseAnalytics;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(FreightBillDetails.this);
        mFirebaseAnalytics.setCurrentScreen(this, "Shipment Details", null /* class override */);

        // Clear the pre-existing notifications on user response
        NotificationManager manager = ((NotificationManager) getSystemService(NOTIFICATION_SERVICE));

        String notifications, notification;
        JSONArray jsonArrayNotifications;

        try {
            // notificationToClear holds a JSON array of objects. Each object's notificationId
            // string is parsed to the int id passed to cancel. A missing key skips the block, and
            // malformed JSON is caught and only printed.
            notifications = mPreferences.getString("notificationToClear", null);

            if (mPreferences.getString("notificationToClear", null) != null) {
                jsonArrayNotifications = new JSONArray(notifications);

                for (int i = 0; i < jsonArrayNotifications.length(); i++) {
                    notification = jsonArrayNotifications.get(i).toString();

                    JSONObject jsonObjectNotification = new JSONObject(notification);

                    manager.cancel(Integer.parseInt(jsonObjectNotification.getString("notificationId")));

                    // Removing the stored key means the same ids are not cancelled again on the
                    // next resume.
                    SharedPreferences.Editor editor = mPreferences.edit();
                    editor.remove("notificationToClear");
                    editor.apply();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Check for the required permissions
        PermissionService permissionService = new PermissionService(this);
        if (!permissionService.hasAllPermissions()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(FreightBillDetails.this);
            initDialog();

            dialogTitle.setText(R.string.internetConnectionErrorHeader);
            dialogMessage.setText(R.string.phonePermissionError);

            builder.setView(mView)
                    .setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_SETTINGS));
                        }
                    });
            // The dialog is not shown at once but posted to mHandler to appear 100 ms later.
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    builder.create().show();
                }
            }, 100);
        }
    }


    /**
     * Fetches the bill named by the FreightBillNumber preference and renders it. On success, each
     * section whose key exists is filled and the row of a missing key is hidden. It runs on the
     * caller's thread, which is the main thread both when posted from onCreate and from a dialog
     * button. The loading dialog is dismissed on every path, either before the early return or at
     * the end.
     */
    public void displayInfo() {
        if (apiHandler.isNetworkConnected(FreightBillDetails.this)) {
            try {
                // Dates arrive as yyyy-MM-dd'T'HH:mm and are shown as MM/dd/yyyy HH:mm. parse
                // ignores text after the minutes, such as seconds, so longer timestamps still
                // convert.
                SimpleDateFormat prev = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.getDefault());
                SimpleDateFormat next = new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.getDefault());

                JSONObject mJsonObject = apiHandler.getFreightBillDetailGPS(mPreferences.getString("PhoneNumber", ""),
                        mPreferences.getString("DeviceID", ""),
                        mPreferences.getString("FreightBillNumber", ""));

                // A Message key means the API returned an error instead of bill data. If the
                // message equals the connection-error string, the dialog offers Retry, which calls
                // displayInfo again, or Cancel. For any other message, OK closes this screen.
                if (mJsonObject.has("Message")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(FreightBillDetails.this);
                    initDialog();

                    dialogTitle.setText(mJsonObject.getString("messageType"));
                    dialogMessage.setText(mJsonObject.getString("Message"));

                    if (mJsonObject.getString("Message").equals(getResources().getString(R.string.internetConnectionErrorBody))) {
                        builder.setView(mView)
                                .setPositiveButton(R.string.btnRetry, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        displayInfo();
                                    }
                                })
                                .setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        FreightBillDetails.this.finish();
                                    }
                                });
                    } else {
                        builder.setView(mView)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        FreightBillDetails.this.finish();
                                    }
                                });
                    }
                    builder.create().show();
                    mProgressDialog.dismiss();
                    return;

                } else {
                    // The header arrives as a string field and is parsed a second time. References
                    // and stops, by contrast, are read from the top-level response.
                    JSONObject mJsonObjectFreightBillDataHeader = new JSONObject(mJsonObject.getString("header"));

                    // The whole response is cached under FreightBillData, replacing any bill
                    // stored before. apply writes it asynchronously.
                    mPreferences = getSharedPreferences(landstarhqPreferences, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = mPreferences.edit();
                    editor.putString("FreightBillData", mJsonObject.toString());
                    editor.apply();

                    // The number is read with getInt, so prefix XY and number 123 show as "XY
                    // 123". If either key is absent, the whole parent row is hidden.
                    if (mJsonObjectFreightBillDataHeader.has("freightBillPrefix"
                    ) && mJsonObjectFreightBillDataHeader.has
                                    ("freightBillNumber")) {
                        freightBillValue.setText(mJsonObjectFreightBillDataHeader.
                                getString("freightBillPrefix") + " " + mJsonObjectFreightBillDataHeader.getInt("freightBillNumber"));
                    } else {
                        LinearLayout parent = (LinearLayout) freightBillValue.getParent();
                        parent.setVisibility(View.GONE);
                    }
                    // Execution load, bill of lading and miles follow the same rule: the value is
                    // shown as text when the key exists, and its row is hidden otherwise.
                    if (mJsonObjectFreightBillDataHeader.has("executionLoadNumber")) {
                        textViewExecutionLoadValue.setText(mJsonObjectFreightBillDataHeader.
                                getString("executionLoadNumber"));
                    } else {
                        linearLayoutExecutionLoad.setVisibility(View.GONE);
                    }

                    if (mJsonObjectFreightBillDataHeader.has("billOfLading")) {
                        billOfLadingValue.setText(mJsonObjectFreightBillDataHeader.
                                getString("billOfLading"));
                    } else {
                        LinearLayout parent = (LinearLayout) billOfLadingValue.getParent();
                        parent.setVisibility(View.GONE);
                    }

                    if (mJsonObjectFreightBillDataHeader.has("miles")) {
                        textViewMilesValue.setText(mJsonObjectFreightBillDataHeader.
                                getString("miles"));
                    } else
                        linearLayoutMiles.setVisibility(View.GONE);

                    // Tracking shows as Enabled only when the global accept flag is the string
                    // true and the per-bill boolean is true. Any other combination, including
                    // missing keys, shows Disabled in a different color.
                    if ((mPreferences.getString("GlobalAcceptStatus", "false").equals("true")) &&
                            (mPreferences.getBoolean("freightBillGpsTrackingAccepted", false))) {
                        mobileTrackingValue.setTextColor(Color.rgb(34, 139, 34));
                        mobileTrackingValue.setText("Enabled");
                    } else {
                        mobileTrackingValue.setTextColor(Color.rgb(237, 28, 36));
                        mobileTrackingValue.setText("Disabled");
                    }

                    if (mJsonObjectFreightBillDataHeader.has("trailerTypeDesc1")) {
                        textViewEquipmentTypeValue.setText(mJsonObjectFreightBillDataHeader.
                                getString("trailerTypeDesc1"));
                    } else
                        linearLayoutEquipmentType.setVisibility(View.GONE);

                    // A container number takes precedence over a trailer number. A key holding an
                    // empty string counts as missing, so the row is hidden only when neither key
                    // gives text.
                    if (mJsonObjectFreightBillDataHeader.has("containerNumber") &&
                            !mJsonObjectFreightBillDataHeader.getString("containerNumber").equals("")) {
                        textViewEquipmentNumberValue.setText(mJsonObjectFreightBillDataHeader.
                                getString("containerNumber"));
                    } else if (mJsonObjectFreightBillDataHeader.has("trailerNumber") &&
                            !mJsonObjectFreightBillDataHeader.getString("trailerNumber").equals("")) {
                        textViewEquipmentNumberValue.setText(mJsonObjectFreightBillDataHeader.
                                getString("trailerNumber"));
                    } else
                        linearLayoutEquipmentNumber.setVisibility(View.GONE);


                    if (mJsonObjectFreightBillDataHeader.has("highRisk"
                    )) {
                        textViewHighRiskValue.setText(mJsonObjectFreightBillDataHeader.
                                getString("highRisk"));
                    } else
                        linearLayoutHighRisk.setVisibility(View.GONE);

                    if (mJsonObjectFreightBillDataHeader.has("needsTarp"
                    )) {
                        textViewTarpValue.setText(mJsonObjectFreightBillDataHeader.
                                getString("needsTarp"));
                    } else
                        linearLayoutTarp.setVisibility(View.GONE);

                    //Loop through the commodities
                    if (mJsonObjectFreightBillDataHeader.has("commodities")) {
                        // Each element becomes one inflated commodity block. addLine is true for
                        // all but the last element, so three commodities get separators under the
                        // first two only. Only displayCommodities makes the section visible, so it
                        // turns visible only when at least one element exists.
                        JSONArray jsonArrayCommodities = new JSONArray(mJsonObjectFreightBillDataHeader.getString("commodities"));
                        for (int i = 0; i < jsonArrayCommodities.length(); i++) {
                            JSONObject jsonObjectCommodity = new JSONObject(jsonArrayCommodities.get(i).toString());
                            boolean addLine;

                            if (i + 1 < jsonArrayCommodities.length())
                                addLine = true;
                            else
                                addLine = false;

                            displayCommodities(jsonObjectCommodity, addLine);
                        }
                    }

                    // agentInfo joins whichever of the three keys exist. ABCD, XY and Agent A give
                    // "ABCD - XY", with Agent A on the next line. With only agentName, the text
                    // starts with a line break. The row is hidden only when the result is empty.
                    String agentInfo = "";
                    if (mJsonObjectFreightBillDataHeader.has("evvelioScac")) {
                        agentInfo = agentInfo + mJsonObjectFreightBillDataHeader.getString("evvelioScac");
                    }
                    if (mJsonObjectFreightBillDataHeader.has("freightBillPrefix")) {
                        agentInfo = agentInfo + " - " + mJsonObjectFreightBillDataHeader.getString("freightBillPrefix");
                    }
                    if (mJsonObjectFreightBillDataHeader.has("agentName")) {
                        agentInfo = agentInfo + "\n" + mJsonObjectFreightBillDataHeader.getString("agentName");
                    }

                    if (!agentInfo.equals("")) {
                        textViewAgentValue.setText(agentInfo);
                    } else {
                        LinearLayout parent = (LinearLayout) textViewAgentValue.getParent();
                        parent.setVisibility(View.GONE);
                    }

                    // Contact, phone and fax each hide their parent row when their key is missing.
                    if (mJsonObjectFreightBillDataHeader.has("agencyContact"
                    )) {
                        textViewContactValue.setText(mJsonObjectFreightBillDataHeader.
                                getString("agencyContact"));
                    } else {
                        LinearLayout parent = (LinearLayout) textViewContactValue.getParent();
                        parent.setVisibility(View.GONE);
                    }

                    if (mJsonObjectFreightBillDataHeader.has("agencyPhone"
                    )) {
                        // Phone and fax go through apiHandler.formatPhoneNumber. The onClick
                        // handler reverses this with unformatPhoneNumber before dialing
                        // agentValue's text, so the two helpers must stay compatible.
                        agentValue.setText(apiHandler.formatPhoneNumber(mJsonObjectFreightBillDataHeader.
                                getString("agencyPhone")));
                    } else {
                        LinearLayout parent = (LinearLayout) agentValue.getParent();
                        parent.setVisibility(View.GONE);
                    }

                    if (mJsonObjectFreightBillDataHeader.has("agencyFax"
                    )) {
                        textViewFaxValue.setText(apiHandler.formatPhoneNumber
                                (mJsonObjectFreightBillDataHeader.
                                        getString("agencyFax")));
                    } else {
                        LinearLayout parent = (LinearLayout) textViewFaxValue.getParent();
                        parent.setVisibility(View.GONE);
                    }

                    // The company row shows the same evvelioScac value that starts the agent text.
                    if (mJsonObjectFreightBillDataHeader.has("evvelioScac")) {
                        companyValue.setText(mJsonObjectFreightBillDataHeader.getString("evvelioScac"));
                    } else
                        {
                        LinearLayout parent = (LinearLayout) companyValue.getParent();
                        parent.setVisibility(View.GONE);
                    }

                    // Each reference becomes a row through displayReferences, with a separator
                    // under all but the last. Without a references key, the whole references
                    // section is hidden.
                    if (mJsonObject.has("references")) {
                        JSONArray jsonArrayReferences = new JSONArray(mJsonObject.getString("references"));
                        for (int i = 0; i < jsonArrayReferences.length(); i++) {
                            JSONObject jsonObjectReference = new JSONObject(jsonArrayReferences.get(i).toString());
                            boolean addLine;

                            if (i + 1 < jsonArrayReferences.length())
                                addLine = true;
                            else
                                addLine = false;

                            displayReferences(jsonObjectReference, addLine);
                        }
                    } else {
                        findViewById(R.id.linearLayoutReferences).setVisibility(View.GONE);
                    }

                    //Stops
                    if (mJsonObject.has("stops")) {
                        // These three builders are replaced at the start of every iteration, so
                        // each stop's text starts empty.
                        SpannableStringBuilder spannedLocation = new SpannableStringBuilder();
                        SpannableStringBuilder spannedFlow = new SpannableStringBuilder();
                        SpannableStringBuilder spannedContact = new SpannableStringBuilder();

                        String stopName, stopAddress1, stopAddress2,
                                stopCity, stopState, stopPostalCode,
                                flowCodeDescription, stopContact, stopLoadUnloadComments,
                                stopScheduledDate, stopActualDate,
                                stopPhone;
                        // Each stop becomes one block, appended to the location list in array
                        // order. A stop yields three texts: the flow label, the address and a part
                        // holding contact, dates and directions.
                        JSONArray jsonArrayStops = new JSONArray(mJsonObject.getString("stops"));
                        for (int i = 0; i < jsonArrayStops.length(); i++) {

                            spannedLocation = new SpannableStringBuilder();
                            spannedFlow = new SpannableStringBuilder();
                            spannedContact = new SpannableStringBuilder();

                            JSONObject jsonObjectStop = jsonArrayStops.getJSONObject(i);

                            // Every field is reset per stop, so no value from a previous stop can
                            // carry over into the next one.
                            stopName =  "";
                            stopAddress1 = "";
                            stopAddress2 = "";
                            stopState = "";
                            stopPostalCode = "";
                            flowCodeDescription = "";
                            stopContact = "";
                            stopLoadUnloadComments = "";
                            stopScheduledDate = "";
                            stopActualDate = "";
                            stopPhone = "";
                            stopCity = "";

                            // stopName, stopAddress1 and stopAddress2 are read without has(). A
                            // stop lacking one of them throws JSONException, which jumps to the
                            // outer catch and leaves every later section unrendered. Each
                            // non-empty line gets a newline plus a space, so the next line starts
                            // one space in.
                            if (!jsonObjectStop.getString("stopName").equals(""))
                                stopName = jsonObjectStop.getString("stopName") + "\n ";
                            if (!jsonObjectStop.getString("stopAddress1").equals(""))
                                stopAddress1 = jsonObjectStop.getString("stopAddress1") + "\n ";
                            if (!jsonObjectStop.getString("stopAddress2").equals(""))
                                stopAddress2 = jsonObjectStop.getString("stopAddress2") + "\n ";
                            // City, state and postal code share one line. City C, state S and code
                            // P give "C, S P".
                            if (jsonObjectStop.has("stopCity"))
                                stopCity = jsonObjectStop.getString("stopCity") + ", ";

                            if (jsonObjectStop.has("stopState"))
                                stopState = jsonObjectStop.getString("stopState") + " ";
                            if (jsonObjectStop.has("stopPostalCode"))
                                stopPostalCode = jsonObjectStop.getString("stopPostalCode");

                            // The flow description gets a trailing colon and the label color.
                            // createLocationDetailsView places it beside the address on the same
                            // row.
                            if (jsonObjectStop.has("flowCodeDescription")) {
                                flowCodeDescription = jsonObjectStop.getString("flowCodeDescription") + ": ";
                                SpannableString spannableStringFlowCodeDescription = new SpannableString(flowCodeDescription);
                                spannableStringFlowCodeDescription.setSpan(new ForegroundColorSpan(Color.parseColor("#1466af")), 0, flowCodeDescription.length(), 0);
                                spannedFlow.append(spannableStringFlowCodeDescription);
                            }

                            // The address is joined and colored black as a single span covering
                            // its full length.
                            String spannedLocationToDisplay = stopName +  stopAddress1 + stopAddress2  +
                                    stopCity  + stopState + stopPostalCode;
                            SpannableString spannableStringToDisplayLocation = new SpannableString(spannedLocationToDisplay);
                            spannableStringToDisplayLocation.setSpan(new ForegroundColorSpan(Color.BLACK), 0, spannedLocationToDisplay.length(), 0);
                            spannedLocation.append(spannableStringToDisplayLocation);

                            // The contact and phone labels use the label color, and their values
                            // use black. The phone label starts with a newline even when no
                            // contact line comes before it.
                            if (jsonObjectStop.has("stopContact")) {

                                SpannableString spannableStringStopContact = new SpannableString("Contact: ");
                                spannableStringStopContact.setSpan(new ForegroundColorSpan(Color.parseColor("#1466af")), 0, "Contact: ".length(), 0);
                                spannedContact.append(spannableStringStopContact);

                                stopContact = jsonObjectStop.getString("stopContact");


                                SpannableString spannableStringToDisplayContact = new SpannableString(stopContact);
                                spannableStringToDisplayContact.setSpan(new ForegroundColorSpan(Color.BLACK), 0, stopContact.length(), 0);
                                spannedContact.append(spannableStringToDisplayContact);
                            }
                            if (jsonObjectStop.has("stopPhone")) {
                                SpannableString spannableStringStopPhone = new SpannableString("\nPhone: ");
                                spannableStringStopPhone.setSpan(new ForegroundColorSpan(Color.parseColor("#1466af")), 0, "\nPhone: ".length(), 0);
                                spannedContact.append(spannableStringStopPhone);

                                // The phone is formatted with the same helper used for the agency
                                // numbers.
                                stopPhone = "" + apiHandler.formatPhoneNumber(jsonObjectStop.getString("stopPhone"));

                                SpannableString spannableStringToDisplayPhone = new SpannableString(stopPhone);
                                spannableStringToDisplayPhone.setSpan(new ForegroundColorSpan(Color.BLACK), 0, stopPhone.length(), 0);
                                spannedContact.append(spannableStringToDisplayPhone);
                            }

                            // When stopActualDate is missing, or its day part is anything but the
                            // literal compared below, the scheduled and actual lines are each
                            // added if present. When the day part equals that literal, only the
                            // scheduled line is shown. A ParseException stops any further date
                            // lines for this stop, but the stop is still rendered.
                            try {
                                if (jsonObjectStop.has("stopActualDate")) {
                                    // Splitting on T keeps only the day part for the comparison.
                                    if (jsonObjectStop.getString("stopActualDate").
                                            split("T")[0].equals("0001-01-01")) {
                                        if (jsonObjectStop.has("stopScheduledDate")) {
                                            prev.parse(jsonObjectStop.getString("stopScheduledDate"));
                                            stopScheduledDate = next.format(prev.parse(jsonObjectStop.getString("stopScheduledDate")));

                                            SpannableString spannableStringStopSchStart = new SpannableString("\nSch: ");
                                            spannableStringStopSchStart.setSpan(new ForegroundColorSpan(Color.parseColor("#1466af")), 0, "\nSch: ".length(), 0);
                                            spannedContact.append(spannableStringStopSchStart);

                                            SpannableString spannableStringToDisplayScheduledDate = new SpannableString(stopScheduledDate);
                                            spannableStringToDisplayScheduledDate.setSpan(new ForegroundColorSpan(Color.BLACK), 0, stopScheduledDate.length(), 0);
                                            spannedContact.append(spannableStringToDisplayScheduledDate);
                                        }
                                    } else {
                                        if (jsonObjectStop.has("stopScheduledDate")) {
                                            stopScheduledDate = next.format(prev.parse(jsonObjectStop.getString("stopScheduledDate")));

                                            SpannableString spannableStringStopSchStart = new SpannableString("\nSch: ");
                                            spannableStringStopSchStart.setSpan(new ForegroundColorSpan(Color.parseColor("#1466af")), 0, "\nSch: ".length(), 0);
                                            spannedContact.append(spannableStringStopSchStart);

                                            SpannableString spannableStringToDisplayScheduledDate = new SpannableString(stopScheduledDate);
                                            spannableStringToDisplayScheduledDate.setSpan(new ForegroundColorSpan(Color.BLACK), 0, stopScheduledDate.length(), 0);
                                            spannedContact.append(spannableStringToDisplayScheduledDate);
                                        }
                                        if (jsonObjectStop.has("stopActualDate")) {
                                            stopActualDate = next.format(prev.parse(jsonObjectStop.getString("stopActualDate")));

                                            SpannableString spannableStringStopActStart = new SpannableString("\nAct: ");
                                            spannableStringStopActStart.setSpan(new ForegroundColorSpan(Color.parseColor("#1466af")), 0, "\nAct: ".length(), 0);
                                            spannedContact.append(spannableStringStopActStart);

                                            SpannableString spannableStringToDisplayActualDate = new SpannableString(stopActualDate);
                                            spannableStringToDisplayActualDate.setSpan(new ForegroundColorSpan(Color.BLACK), 0, stopActualDate.length(), 0);
                                            spannedContact.append(spannableStringToDisplayActualDate);
                                        }
                                    }
                                } else {
                                    if (jsonObjectStop.has("stopScheduledDate")) {
                                        stopScheduledDate = next.format(prev.parse(jsonObjectStop.getString("stopScheduledDate")));

                                        SpannableString spannableStringStopSchStart = new SpannableString("\nSch: ");
                                        spannableStringStopSchStart.setSpan(new ForegroundColorSpan(Color.parseColor("#1466af")), 0, "\nSch: ".length(), 0);
                                        spannedContact.append(spannableStringStopSchStart);

                                        SpannableString spannableStringToDisplayScheduledDate = new SpannableString(stopScheduledDate);
                                        spannableStringToDisplayScheduledDate.setSpan(new ForegroundColorSpan(Color.BLACK), 0, stopScheduledDate.length(), 0);
                                        spannedContact.append(spannableStringToDisplayScheduledDate);

                                    }
                                    if (jsonObjectStop.has("stopActualDate")) {
                                        stopActualDate = next.format(prev.parse(jsonObjectStop.getString("stopActualDate")));

                                        SpannableString spannableStringStopActStart = new SpannableString("\nAct: ");
                                        spannableStringStopActStart.setSpan(new ForegroundColorSpan(Color.parseColor("#1466af")), 0, "\nAct: ".length(), 0);
                                        spannedContact.append(spannableStringStopActStart);

                                        SpannableString spannableStringToDisplayActualDate = new SpannableString(stopActualDate);
                                        spannableStringToDisplayActualDate.setSpan(new ForegroundColorSpan(Color.BLACK), 0, stopActualDate.length(), 0);
                                        spannedContact.append(spannableStringToDisplayActualDate);
                                    }
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            // Load/unload comments come last, under a Stop Directions heading that
                            // sits on its own line.
                            if (jsonObjectStop.has("stopLoadUnloadComments")) {
                                SpannableString spannableStringStopDir = new SpannableString("\nStop Directions: \n");
                                spannableStringStopDir.setSpan(new ForegroundColorSpan(Color.parseColor("#1466af")), 0, "\nStop Directions: \n".length(), 0);
                                spannedContact.append(spannableStringStopDir);

                                stopLoadUnloadComments = jsonObjectStop.getString("stopLoadUnloadComments");
                                SpannableString spannableStringToDisplayDirections = new SpannableString(stopLoadUnloadComments);
                                spannableStringToDisplayDirections.setSpan(new ForegroundColorSpan(Color.BLACK), 0, stopLoadUnloadComments.length(), 0);
                                spannedContact.append(spannableStringToDisplayDirections);
                            }

                            // The MapLocation is built from the raw stop JSON and drives this
                            // stop's route button.
                            createLocationDetailsView(spannedFlow, spannedLocation, new MapLocation(jsonObjectStop), spannedContact);
                        }
                    }

                    //Accessorials
                    if (mJsonObjectFreightBillDataHeader.has("accessorials"
                    )) {
                        // Accessorial rows are added through displayAccessorials. Without the key,
                        // only the accessorials heading is hidden. The whole rate-details block is
                        // hidden below only when lineHaul is also absent.
                        JSONArray jsonArrayAccessorials = new JSONArray(mJsonObjectFreightBillDataHeader.
                                getString("accessorials"));
                        for (int i = 0; i < jsonArrayAccessorials.length(); i++) {
                            JSONObject jsonObjectAccessorial = new JSONObject(jsonArrayAccessorials.get(i).toString());
                            boolean addLine;

                            if (i + 1 < jsonArrayAccessorials.length())
                                addLine = true;
                            else
                                addLine = false;

                            displayAccessorials(jsonObjectAccessorial, addLine);
                        }
                    } else
                        textViewAccessorials.setVisibility(View.GONE);

                    if (!mJsonObjectFreightBillDataHeader.has("accessorials") &&
                            !mJsonObjectFreightBillDataHeader.has("lineHaul")) {
                        linearLayoutRateDetails.setVisibility(View.GONE);
                    }

                    if (mJsonObjectFreightBillDataHeader.has("lineHaul"
                    )) {
                        // The line haul is formatted with two decimals and a dollar sign, so
                        // 1234.5 becomes "$1234.50". The decimal separator follows the default
                        // locale.
                        textViewLineHaulValue.setText(String.format("$%.2f", mJsonObjectFreightBillDataHeader.
                                getDouble("lineHaul")));
                    } else
                        linearLayoutLineHauls.setVisibility(View.GONE);

                    if (mJsonObjectFreightBillDataHeader.has("commodityDescription"
                    )) {
                        commodityValue.setText(mJsonObjectFreightBillDataHeader.
                                getString("commodityDescription"));
                    } else {
                        LinearLayout parent = (LinearLayout) commodityValue.getParent();
                        parent.setVisibility(View.GONE);
                    }

                    // hazMat is read as a boolean and shown as YES or NO. When the key is absent,
                    // the row keeps its laid-out state.
                    if (mJsonObjectFreightBillDataHeader.has("hazMat"
                    )) {
                        if (mJsonObjectFreightBillDataHeader.getBoolean("hazMat")) {
                            hazmatValue.setText("YES");
                        } else {
                            hazmatValue.setText("NO");
                        }
                    }

                    // Missing trailer numbers default to 0, and missing types to empty. Both 0
                    // shows N/A. Only 0 and 48 with type X shows "48 X". With 53/Y and 48/X it
                    // shows "53 Y, 48 X". The row is hidden only when neither trailerNumber key
                    // exists.
                    if (mJsonObjectFreightBillDataHeader.has("trailerNumber1") || mJsonObjectFreightBillDataHeader.has("trailerNumber2")) {
                        int trailerNumber1 = 0, trailerNumber2 = 0;
                        String trailerType1 = "", trailerType2 = "";
                        if (mJsonObjectFreightBillDataHeader.has("trailerNumber1")) {
                            trailerNumber1 = mJsonObjectFreightBillDataHeader.getInt("trailerNumber1");
                        }

                        if (mJsonObjectFreightBillDataHeader.has("trailerNumber2")) {
                            trailerNumber2 = mJsonObjectFreightBillDataHeader.getInt("trailerNumber2");
                        }

                        if (mJsonObjectFreightBillDataHeader.has("trailerType1")) {
                            trailerType1 = mJsonObjectFreightBillDataHeader.getString("trailerType1");
                        }

                        if (mJsonObjectFreightBillDataHeader.has("trailerType2")) {
                            trailerType2 = mJsonObjectFreightBillDataHeader.getString("trailerType2");
                        }

                        if (trailerNumber1 == 0 && trailerNumber2 == 0) {
                            trailerValue.setText("N/A");
                        } else if (trailerNumber1 == 0 && trailerNumber2 != 0){
                            trailerValue.setText(trailerNumber2 + " " + trailerType2);
                        } else if (trailerNumber1 != 0 && trailerNumber2 == 0) {
                            trailerValue.setText(trailerNumber1 + " " + trailerType1);
                        } else {
                            trailerValue.setText(trailerNumber1 + " " + trailerType1 + ", " +
                                    trailerNumber2 + " " + trailerType2);
                        }
                    } else {
                        LinearLayout parent = (LinearLayout) trailerValue.getParent();
                        parent.setVisibility(View.GONE);
                    }

                    // The instructions fill the comments area, and its row is hidden without the
                    // key.
                    if (mJsonObjectFreightBillDataHeader.has("instructions"
                    )) {
                        txtComments.setText(mJsonObjectFreightBillDataHeader.
                                getString("instructions"));
                    } else {
                        LinearLayout parent = (LinearLayout) txtComments.getParent();
                        parent.setVisibility(View.GONE);
                    }

                    // caveats is itself a JSON object whose own caveats key holds the array. Each
                    // entry is appended to the view with a trailing newline.
                    if (mJsonObjectFreightBillDataHeader.has("caveats"
                    )) {
                        JSONObject jsonObjectCaveats = new JSONObject(mJsonObjectFreightBillDataHeader.
                                getString("caveats"));
                        JSONArray jsonArrayCaveats = new JSONArray(jsonObjectCaveats.getString("caveats"));

                        for (int i = 0; i < jsonArrayCaveats.length(); i++) {
                            textViewCaveatsValue.setText(textViewCaveatsValue.
                                    getText().toString() + jsonArrayCaveats.get(i).toString() + "\n");
                        }
                    } else {
                        LinearLayout parent = (LinearLayout) textViewCaveatsValue.getParent();
                        parent.setVisibility(View.GONE);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // With no network, Retry calls displayInfo again and Cancel closes this screen.
            AlertDialog.Builder builder = new AlertDialog.Builder(FreightBillDetails.this);
            initDialog();

            dialogTitle.setText(R.string.internetConnectionErrorHeader);
            dialogMessage.setText(R.string.internetConnectionErrorBody);

            builder.setView(mView)
                    .setPositiveButton(R.string.btnRetry, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            displayInfo();
                        }
                    })
                    .setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            FreightBillDetails.this.finish();
                        }
                    });
            builder.create().show();

        }

        // This also runs after the no-network dialog is shown, so the loading dialog closes while
        // the user chooses.
        mProgressDialog.dismiss();
    }

    /**
     * Inflates one accessorial row and appends it to the accessorial section, but only if the row
     * has a description or a value. The value is read as a double and formatted like the line
     * haul, so 75 becomes "$75.00". addLine toggles the separator at the bottom of the row.
     */
    private void displayAccessorials(JSONObject jsonObjectAccessorial, boolean addLine) {
        carrierReferencesInflater = getLayoutInflater();
        carrierRefencesView = carrierReferencesInflater.inflate(R.layout.
                accessorial_layout, null);

        TextView textViewDescription = (TextView) carrierRefencesView.findViewById(R.id.textViewDescription);
        TextView textViewValue = (TextView) carrierRefencesView.findViewById(R.id.textViewValue);

        LinearLayout linearLayoutLine = (LinearLayout) carrierRefencesView.findViewById(R.id.linearLayoutLine);

        // isAdd ends true if either field produced text. A value that fails to parse as a number
        // throws and is caught, and isAdd keeps whatever the description check set.
        boolean isAdd = false;
        try {
            if (jsonObjectAccessorial.has("description")
                    && !jsonObjectAccessorial.getString("description").equals("")) {
                textViewDescription.setText(jsonObjectAccessorial.getString("description"));
                isAdd = true;
            } else {
                isAdd = false;
            }

            if (jsonObjectAccessorial.has("value")) {
                if (!jsonObjectAccessorial.getString("value").equals("")) {
                    textViewValue.setText(String.format("$%.2f", jsonObjectAccessorial.getDouble("value")));
                    isAdd = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A row with neither field is dropped without being added.
        if (!isAdd) return;

        if (addLine)
            linearLayoutLine.setVisibility(View.VISIBLE);
        else
            linearLayoutLine.setVisibility(View.GONE);

        LinearLayout linearLayoutAccessorialSection = (LinearLayout) findViewById(R.id.
                linearLayoutAccessorialSection);
        linearLayoutAccessorialSection.addView(carrierRefencesView);
    }

    /**
     * Same flow as displayAccessorials, using the carrier references layout and the references
     * container. The value is shown as plain text with no currency formatting.
     */
    private void displayReferences(JSONObject jsonObjectDocument, boolean addLine) {
        carrierReferencesInflater = getLayoutInflater();
        carrierRefencesView = carrierReferencesInflater.inflate(R.layout.
                carrier_references_layout, null);

        TextView textViewDescription = (TextView) carrierRefencesView.findViewById(R.id.textViewDescription);
        TextView textViewValue = (TextView) carrierRefencesView.findViewById(R.id.textViewValue);

        LinearLayout linearLayoutLine = (LinearLayout) carrierRefencesView.findViewById(R.id.linearLayoutLine);

        boolean isAdd = false;
        try {
            if (jsonObjectDocument.has("description")
                    && !jsonObjectDocument.getString("description").equals("")) {
                textViewDescription.setText(jsonObjectDocument.getString("description"));
                isAdd = true;
            } else {
                isAdd = false;
            }

            if (jsonObjectDocument.has("value")) {
                if (!jsonObjectDocument.
                        getString("value").equals("")) {
                    textViewValue.setText(jsonObjectDocument.getString("value"));
                    isAdd = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!isAdd) return;

        if (addLine)
            linearLayoutLine.setVisibility(View.VISIBLE);
        else
            linearLayoutLine.setVisibility(View.GONE);

        LinearLayout linearLayoutReferences = (LinearLayout) findViewById(R.id.
                linearLayoutReferences);
        linearLayoutReferences.addView(carrierRefencesView);
    }

    /**
     * Inflates one commodity block and fills its eight fields through hideFieldIfNull, so any
     * absent or empty field hides its row. It then sets the separator, makes the commodities
     * section visible and appends the block. Unlike the other row builders, it always appends,
     * even when every field ends up hidden.
     */
    private void displayCommodities(JSONObject jsonObjectCommodity, boolean addLine) {
        commoditiesInflater = getLayoutInflater();
        commoditiesView = commoditiesInflater.inflate(R.layout.
                commodities_layout, null);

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

        try {
            hideFieldIfNull(jsonObjectCommodity, "description", textViewCommodityValue, linearLayoutCommodity, true);
            hideFieldIfNull(jsonObjectCommodity, "code", textViewItemCodeValue, linearLayoutItemCode, true);
            hideFieldIfNull(jsonObjectCommodity, "hazmat", textViewHazmatValue, linearLayoutHazmat, true);
            hideFieldIfNull(jsonObjectCommodity, "dimensionsStr", textViewDimensionValue, linearLayoutDimension, true);
            hideFieldIfNull(jsonObjectCommodity, "weight", textViewWeightValue, linearLayoutWeight, true);
            hideFieldIfNull(jsonObjectCommodity, "pieces", textViewPiecesValue, linearLayoutPieces, true);
            hideFieldIfNull(jsonObjectCommodity, "freightClass", textViewClassValue, linearLayoutClass, true);
            hideFieldIfNull(jsonObjectCommodity, "nmfCode", textViewNMFCValue, linearLayoutNMFC, true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (addLine)
            linearLayoutLine.setVisibility(View.VISIBLE);
        else
            linearLayoutLine.setVisibility(View.GONE);

        LinearLayout linearLayoutCommoditiesSection = (LinearLayout) findViewById(R.id.
                linearLayoutCommoditiesSection);
        // Set visible on every call, so the section shows as soon as the first commodity is added.
        linearLayoutCommoditiesSection.setVisibility(View.VISIBLE);
        linearLayoutCommoditiesSection.addView(commoditiesView);
    }

    /**
     * Shows the value of key in textView, or hides linearLayout when the key is missing or holds
     * an empty string and shouldHide is true. Any exception while reading hides the row whatever
     * shouldHide says. Non-string values are shown through getString, so a weight of 120 shows as
     * 120.
     */
    public void hideFieldIfNull(JSONObject jsonObject, String key, TextView textView, LinearLayout linearLayout, boolean shouldHide) {
        try {
            if (jsonObject.has(key) && !jsonObject.getString(key).equals("")) {
                textView.setText(jsonObject.getString(key));
            } else if (shouldHide) {
                linearLayout.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
            linearLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Inflates a fresh dialog layout into mView and rebinds dialogTitle and dialogMessage to it.
     * Callers set the texts afterwards and pass mView to their builder. The scrolling movement
     * method lets a long message scroll inside its view.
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

    /**
     * One listener for every clickable view on the screen, dispatched by view id. Ids not listed
     * fall through to the default case and do nothing.
     */
    public View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {

                // Refresh sets the shouldRefreshFbList flag and brings an existing listing
                // activity to the front rather than creating a new one. It then closes this
                // screen.
                case R.id.refresh_btn:
                    SharedPreferences.Editor mEditor = mPreferences.edit();
                    mEditor.putBoolean("shouldRefreshFbList", true);
                    mEditor.apply();

                    Intent intentBackButton = new Intent(FreightBillDetails.this, FreightBillListing.class);
                    intentBackButton.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intentBackButton);
                    finish();
                    break;
                // Logout goes through ifLoggedIn, which logs in or opens the Logout activity
                // depending on the stored flag.
                case R.id.logout_btn:
                    ifLoggedIn();
                    break;
                case R.id.legend_btn:
                    menuLayout.setVisibility(View.GONE);
                    openLegendDialog();
                    break;
                // isSettings is committed synchronously before PhoneNumberRegistration starts, and
                // the menu overlay is hidden first.
                case R.id.settingsbtn:
                    menuLayout.setVisibility(View.GONE);
                    SharedPreferences.Editor mEditors = mPreferences.edit();
                    mEditors.putBoolean("isSettings", true);
                    mEditors.commit();
                    startActivity(new Intent(FreightBillDetails.this, PhoneNumberRegistration.class));
                    break;
                // The menu overlay toggles between visible and gone.
                case R.id.menubtn:
                    if (menuLayout.isShown()) {
                        menuLayout.setVisibility(View.GONE);
                    } else {
                        menuLayout.setVisibility(View.VISIBLE);
                    }
                    break;
                case R.id.layout_back_btn:
                    finish();
                    break;
                // Tapping the agency phone or its icon opens the dialer with the unformatted
                // number, and nothing happens while the field is empty. ACTION_DIAL only prefills
                // the number and does not place the call.
                case R.id.agent_value:
                case R.id.icon_mobile:
                    if(!agentValue.getText().toString().equalsIgnoreCase("")) {
                        FirebaseAnalytics mFirebaseAnalytics;
                        mFirebaseAnalytics = FirebaseAnalytics.getInstance(FreightBillDetails.this);

                        mFirebaseAnalytics.logEvent("call_agent", null);
                        Uri number = Uri.parse("tel:" + apiHandler.unformatPhoneNumber(agentValue.getText().toString()));
                        Intent callIntent = new Intent(Intent.ACTION_DIAL, number);
                        startActivity(callIntent);
                    }
                    break;
                case R.id.afd_back_btn:
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Errors during cleanup are swallowed, so super.onDestroy always runs. The GPS tracker is
     * stopped and released only when one is held.
     */
    @Override
    protected void onDestroy() {
        try {
            Log.d("Destroy", "Destroy");
            GCMRegistrar.onDestroy(this);

            if (gps != null) {
                gps.stopUsingGPS();
                gps = null;
            }
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    //Start Layout
    private void initDrawer() {
        // Sets the toolbar as the action bar without a title and attaches a drawer toggle. Opening
        // or closing the drawer unchecks every item, swaps the Suspend/Resume items and refreshes
        // the login details in the drawer header.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_location_layout);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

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

        // The drawer indicator is disabled below, so this listener opens or closes the start
        // drawer itself when the custom hamburger icon is tapped.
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

        // Disabling the indicator makes the toggle show the custom home icon and route taps to the
        // navigation click listener above.
        toggle.setDrawerIndicatorEnabled(false);
        toggle.setHomeAsUpIndicator(R.drawable.icon_menu_hamburger);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
    }

    /**
     * Builds one stop's block in code rather than by inflation. A separator line comes first, then
     * a horizontal row holding the details column and the route button. The details column stacks
     * the row of flow label and address above the contact text. Layout params are borrowed from
     * template views in the content layout, so those ids must exist there.
     */
    private void createLocationDetailsView(SpannableStringBuilder spannableStringBuilderFlow, SpannableStringBuilder spannableStringBuilderLocation,
                                           MapLocation mapLocation, SpannableStringBuilder spannableStringBuilderScheduledDate) {

        LinearLayout linearLayout = new LinearLayout(getApplicationContext());
        LinearLayout linearLayoutLocationDetails = (LinearLayout) findViewById(R.id.linearLayoutLocationDetailsDisplay);
        LinearLayout linearLayoutDetails = createLinearLayoutElement(R.id.linearLayoutLocationDetails);
        LinearLayout linearLayoutRoute = createLinearLayoutElement(R.id.linearLayoutLocationRoute);
        TextView textViewLocationCode = createTextViewElement(R.id.textViewLocationCode, spannableStringBuilderFlow);
        TextView textViewStopName = createTextViewElement(R.id.lbl_stopoff_pickup, spannableStringBuilderLocation);
        TextView textViewLocationContact = createTextViewElement(R.id.textViewLocationContact, spannableStringBuilderScheduledDate);
        ImageButton imageButtonRoute = createImageButtonElement(R.id.iconRoute, mapLocation);
        LinearLayout linearLayoutLine = createLineElement();
        LinearLayout linearLayoutVertical = createLinearLayoutElement(R.id.linearLayoutLocationDetailsVertical);
        LinearLayout linearLayoutHorizontal = createLinearLayoutElement(R.id.linearLayoutLocationDetailsHorizontal);

        linearLayoutVertical.setOrientation(LinearLayout.VERTICAL);
        linearLayoutHorizontal.setOrientation(LinearLayout.HORIZONTAL);

        linearLayoutHorizontal.addView(textViewLocationCode);
        linearLayoutHorizontal.addView(textViewStopName);
        linearLayoutVertical.addView(linearLayoutHorizontal);
        linearLayoutVertical.addView(textViewLocationContact);


        linearLayoutDetails.addView(linearLayoutVertical);
        linearLayoutRoute.addView(imageButtonRoute);
        linearLayout.addView(linearLayoutDetails);
        linearLayout.addView(linearLayoutRoute);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);

        linearLayoutLocationDetails.addView(linearLayoutLine);
        linearLayoutLocationDetails.addView(linearLayout);
    }

    /**
     * Creates an empty LinearLayout that reuses the LayoutParams object of the view with the given
     * id. The id must name a view in the current content layout.
     */
    private LinearLayout createLinearLayoutElement(int id) {
        LinearLayout linearLayout = new LinearLayout(getApplicationContext());
        linearLayout.setLayoutParams(findViewById(id).getLayoutParams());

        return linearLayout;
    }

    /**
     * Creates a TextView that keeps the builder's color spans and borrows the layout params of the
     * view with the given id.
     */
    private TextView createTextViewElement(int id, SpannableStringBuilder spannableStringBuilder) {
        TextView textView = new TextView(getApplicationContext());
        textView.setText(spannableStringBuilder);
        textView.setLayoutParams(findViewById(id).getLayoutParams());

        return textView;
    }

    /**
     * The separator spans the full display width in pixels and is 3 px tall. On a display 1080 px
     * wide it measures 1080 by 3.
     */
    private LinearLayout createLineElement() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;

        LinearLayout linearLayout = new LinearLayout(getApplicationContext());
        linearLayout.setBackgroundColor(getResources().getColor(R.color.lineColor));
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(width, 3));

        return linearLayout;
    }

    /**
     * Creates a route button for one stop. Clearing the background leaves only the route icon
     * visible.
     */
    private ImageButton createImageButtonElement(int id, final MapLocation mapLocation) {
        ImageButton imageButtonRoute = new ImageButton(getApplicationContext());
        imageButtonRoute.setLayoutParams(findViewById(id).getLayoutParams());
        imageButtonRoute.setImageResource(R.drawable.icon_route);
        imageButtonRoute.setBackground(null);
        imageButtonRoute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((!mapLocation.getLatitude().equals("") && !mapLocation.getLongitude().equals("") &&
                        Float.parseFloat(mapLocation.getLatitude()) != 0.0f && Float.parseFloat(mapLocation.getLongitude()) != 0.0f) ||
                        (!mapLocation.getStopAddress1().equals("") && !mapLocation.getStopCity().equals("") && !mapLocation.getStopState().equals(""))) {
                    GoToMap goToMap = new GoToMap(FreightBillDetails.this, mapLocation);
                    goToMap.show();
                } else {
                    showMapLocationError();
                }
            }
        });

        return imageButtonRoute;
    }

    /**
     * Shows the map-location error text with a single OK button that only closes the dialog.
     */
    private void showMapLocationError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(FreightBillDetails.this);
        initDialog();

        dialogTitle.setText(R.string.internetConnectionErrorHeader);
        dialogMessage.setText(R.string.mapLocationError);

        builder.setView(mView)
                .setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        builder.create().show();
    }

    /**
     * Back only closes an open drawer. super is not called, so Back never leaves this screen, and
     * the on-screen back controls are the way out.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_location_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }
    }

    /**
     * Returns true without inflating a menu, so the toolbar shows no options items.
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
     * Handles drawer taps, then always closes the drawer and reports the tap as handled. Exit
     * clears the activities above FreightBillListing and passes appExit. Refresh flags the listing
     * and reorders it to the front but, unlike the refresh button, keeps this screen. Resume and
     * Suspend both go through ifLoggedIn.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.itmLegend) {
            openLegendDialog();
        }
        else if (id == R.id.itmExit) {
            Intent intent = new Intent(FreightBillDetails.this, FreightBillListing.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("appExit", true);
            startActivity(intent);
        }
        else if (id == R.id.itmRefresh) {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putBoolean("shouldRefreshFbList", true);
            editor.apply();

            Intent intent = new Intent(FreightBillDetails.this, FreightBillListing.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }
        else if (id == R.id.itmSettings) {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putBoolean("isSettings", true);
            editor.apply();
            startActivity(new Intent(FreightBillDetails.this, PhoneNumberRegistration.class));
        }
        else if (id == R.id.itmResume || id == R.id.itmSuspend) {
            ifLoggedIn();
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_location_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Hides the drawer item with id hide and shows the one with id show. Both ids must exist in
     * the navigation menu.
     */
    private void hideItem(int hide, int show)
    {
        NavigationView view = (NavigationView)findViewById(R.id.nav_view);
        Menu nav_menu = (Menu) view.getMenu();
        nav_menu.findItem(hide).setVisible(false);
        nav_menu.findItem(show).setVisible(true);
    }

    /**
     * Unchecks every drawer item so no entry stays highlighted after the drawer opens or closes.
     * The item count is read once before the loop.
     */
    private void resetSeletedMenuItem() {
        NavigationView view = (NavigationView)findViewById(R.id.nav_view);

        for (int i = 0, count = view.getMenu().size(); i < count; i++) {
            view.getMenu().getItem(i).setChecked(false);
        }
    }

    /**
     * Adds or clears the translucent status-bar flag only on KitKat and later, and does nothing on
     * older versions. onCreate passes false.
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
     * Fills the drawer header from the last-entered values in preferences. A user ID takes
     * priority over an MC number. With a user ID, only the Linked as line is shown and the
     * signature is cleared. With only an MC number, both the MC line and the CRC signature line
     * are shown. With neither, both lines are empty.
     */
    private void getLoginDetails() {
        TextView phoneNumber = (TextView) findViewById(R.id.nav_phone_number);
        TextView linkedAs = (TextView) findViewById(R.id.nav_linked_as);
        TextView crcSignature = (TextView) findViewById(R.id.nav_crc_signature);

        phoneNumber.setTypeface(null, Typeface.BOLD);

        String userType = mPreferences.getString("LastEnteredUserID", "");
        String mcNumber = mPreferences.getString("LastEnteredMCNumber", "");
        String signature = mPreferences.getString("LastEnteredCRCSignature", "");
        // A leading "639" becomes "9", and a leading "+1" is then dropped. For example,
        // "+1 639-12" becomes "63912".
        String phone = mPreferences.getString("LastEnteredPhoneNumber", "").replace("-", "").replace(" ", "").replaceFirst("^(\\+?)639", "$19");
        if (phone.startsWith("+1"))
            phone = phone.substring(2);

        SpannableStringBuilder spannableStringBuilderLinkedAs;
        SpannableStringBuilder spannableStringBuilderSignature;

        // The phone number shown in the header is set in bold.
        phoneNumber.setText(apiHandler.formatPhoneNumberWithoutUndeline(phone));

        if (userType.length() > 0) {
            // The label prefix is shrunk to 70 percent, and the value is bolded through
            // Html.fromHtml. The span covers "Linked as" without the trailing space.
            spannableStringBuilderLinkedAs = new SpannableStringBuilder("Linked as ").append(Html.fromHtml("<b>" + userType + "</b>"));
            spannableStringBuilderLinkedAs.setSpan(new RelativeSizeSpan(0.7f), 0, "Linked as".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            linkedAs.setText(spannableStringBuilderLinkedAs);

            crcSignature.setText("");
        }
        else if (mcNumber.length() > 0) {
            spannableStringBuilderLinkedAs = new SpannableStringBuilder("Linked MC: ").append(Html.fromHtml("<b>" + mcNumber + "</b>"));
            // Here the span covers "Linked MC" without the colon and space.
            spannableStringBuilderLinkedAs.setSpan(new RelativeSizeSpan(0.7f), 0, "Linked MC".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            linkedAs.setText(spannableStringBuilderLinkedAs);

            spannableStringBuilderSignature = new SpannableStringBuilder("CRC Signature: ").append(Html.fromHtml("<b>" + signature + "</b>"));
            // This span covers the whole "CRC Signature: " prefix, including its trailing space.
            spannableStringBuilderSignature.setSpan(new RelativeSizeSpan(0.7f), 0, "CRC Signature: ".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            crcSignature.setText(spannableStringBuilderSignature);
        } else {
            linkedAs.setText("");
            crcSignature.setText("");
        }
    }

    /**
     * Shows Suspend when isLoggedIn is exactly the string true and isSuspendGPS is false in any
     * case, where a missing key counts as false. Otherwise it shows Resume. Both items lead to
     * ifLoggedIn, which logs in only when isLoggedIn is false and opens Logout otherwise.
     */
    public void updateSuspendGPSButton() {
        if (mPreferences.getString("isLoggedIn", "").equals("true") && mPreferences.getString("isSuspendGPS", "false").equalsIgnoreCase("false")) {
            hideItem(R.id.itmResume, R.id.itmSuspend);
        } else {
            hideItem(R.id.itmSuspend, R.id.itmResume);
        }
    }
}
