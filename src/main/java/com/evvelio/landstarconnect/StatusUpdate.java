/*
 * Shows the status updates that can be posted for one stop of a freight bill, and hands the one
 * the user taps on to Delivery. The data comes from shared preferences rather than from the
 * intent. display_info parses the stored freight bill JSON into an activity list and the selected
 * stop's JSON into stop updates, and the list adapter looks up each row's label in that activity
 * list by activityIndex. The same preferences file carries login state, GPS-tracking flags and
 * cached customer reference types between this screen and the screens it starts. Dialogs are built
 * through initDialog, which refills shared view fields that callers set right after; background
 * work posts its dialogs back through mHandler.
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
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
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
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.evvelio.landstarhqapi.APIHandler;
import com.evvelio.landstarhqapi.Activities;
import com.evvelio.landstarhqapi.GPSTracker;
import com.evvelio.landstarhqapi.LocationStops;
import com.evvelio.landstarhqapi.MapLocation;
import com.evvelio.landstarhqapi.StopUpdates;
import com.evvelio.services.GoToMap;
import com.evvelio.services.PermissionService;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that is also the navigation drawer's item listener. onCreate wires the views and loads
 * the data once, and onResume loads it again.
 */
public class StatusUpdate extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener
{
    RelativeLayout parent_layout, layout_menu, layout_back_btn;
    Button refresh_btn, logout_btn, settingsbtn, backButtonBottom, legend_btn;
    ImageView menu_btn, img_info, iconMobile;
    ImageButton iconRoute;
    /**
     * Filled by display_info. agentValue holds the formatted agent phone number and is also a tap
     * target for dialing.
     */
    TextView title_label, title_label_2, lbl_back_button, lbl_freight_bill, freight_bill_value, lbl_location, location_value,
            agentValue, mobile_tracking_value, date_time_value;

    /**
     * Loaded once in onCreate. initObjects, initDialog and the adapter all reuse these instances,
     * so they must be set before any of those run.
     */
    Typeface fontLight, fontRegular, fontBold;

    APIHandler apiHandler;
    Activities activity;
    ListView status_update_list;
    /**
     * Reply from the last setCustomerReferenceTypes run. It stays null until a reply without a
     * Message key arrives, and on_item_click saves it only when it is set.
     */
    JSONObject resultCRNTypes;
    /**
     * Raw JSON array of the selected stop's updates. on_item_click reads it by list position, so
     * its order must match list_stopUpdates.
     */
    JSONArray stopUpdates;
    StopUpdates su;
    StatusUpdateAdapter mAdapter;
    GPSTracker gps;

    List<LocationStops> selected_stop = new ArrayList<LocationStops>();
    SharedPreferences mPreferences;
    /**
     * fb_full and agentPhoneNumber come from the starting intent and fbInfoStops from the
     * stopsList preference; all three are forwarded to Delivery when an update is picked.
     * pref_data names the preferences file used everywhere here.
     */
    String fb_full, pref_data = "LANDSTARHQ_PREFERENCES",
            agentPhoneNumber, fbInfoStops;
    OnSwipeTouchListener onSwipe;
    /**
     * Rebuilt by display_info in the same order as stopUpdates, and backs the list adapter.
     */
    List<StopUpdates> list_stopUpdates = new ArrayList<StopUpdates>();
    /**
     * Filled by display_info() and read by position, where the position is a stop update's
     * activityIndex. It is replaced on each call, so lookups use the latest load.
     */
    List<Activities> activities = new ArrayList<Activities>();
    public LayoutInflater inflater;
    public View mView;
    public ProgressDialog mProgressDialog;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * there; worker code uses it to show dialogs.
     */
    public Handler mHandler = new Handler();
    /**
     * Replaced for each activity. An activity without customerReasonCodes gets an empty list.
     */
    List<String> customer_reason_code = new ArrayList<>();
    /**
     * Point into the layout most recently inflated by initDialog; each initDialog call repoints
     * them.
     */
    public TextView dialogTitle, dialogMessage;

    /**
     * Taken from the stop's flowCodeDescription in display_info and passed to Delivery as
     * SelectedLocation.
     */
    public String selected_location;
    public String selected_status;
    private TextView textViewShipmentDetail;
    private LinearLayout linearLayoutShipmentDetail;


    /**
     * One listener for most controls, told apart by view id; iconRoute and the list rows have
     * their own listeners.
     */
    public View.OnClickListener onclick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.refresh_btn:
                    // Sets shouldRefreshFbList before returning to the listing. REORDER_TO_FRONT
                    // brings an existing listing instance forward instead of stacking a new one.
                    final Intent freightBillFromStatusUpdates = new Intent(StatusUpdate.this, FreightBillListing.class);
                    SharedPreferences.Editor editor = mPreferences.edit();
                    editor.putBoolean("shouldRefreshFbList", true);
                    editor.apply();
                    freightBillFromStatusUpdates.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(freightBillFromStatusUpdates);
                    break;

                case R.id.logout_btn:
                    ifLoggedIn();
                    break;

                case R.id.settingsbtn:
                    layout_menu.setVisibility(View.GONE);
                    // commit writes isSettings synchronously, so it is stored before
                    // PhoneNumberRegistration starts.
                    SharedPreferences.Editor edit = mPreferences.edit();
                    edit.putBoolean("isSettings", true);
                    edit.commit();
                    startActivity(new Intent(StatusUpdate.this, PhoneNumberRegistration.class));
                    break;

                case R.id.menubtn:
                    // Toggles the drop-down menu; the legend and settings cases hide it again
                    // before they act.
                    if (layout_menu.isShown())
                        layout_menu.setVisibility(View.GONE);
                    else
                        layout_menu.setVisibility(View.VISIBLE);
                    break;

                case R.id.legend_btn:
                    layout_menu.setVisibility(View.GONE);
                    openLegendDialog();
                    break;

                // Both back controls only close this screen.
                case R.id.layout_back_btn:
                case R.id.back_button_bottom:
                    finish();
                    break;

                case R.id.agent_value:
                case R.id.icon_mobile:
                    // The field is empty when no agent number was passed, and dialing is skipped
                    // then. The shown text is formatted, so it is unformatted again before it
                    // becomes the tel: URI.
                    if (!agentValue.getText().toString().equals("")) {
                        FirebaseAnalytics.getInstance(StatusUpdate.this).logEvent("call_agent", null);
                        String uri = "tel:" + apiHandler.unformatPhoneNumber(agentValue.getText().toString());
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
                        startActivity(intent);
                    }
                    break;

                case R.id.linearLayoutShipmentDetail:
                    final Intent freightBillDetailI = new Intent(StatusUpdate.this, FreightBillDetails.class);
                    // BackTo carries the second title's text to the details screen.
                    freightBillDetailI.putExtra("BackTo", title_label_2.getText().toString());
                    startActivity(freightBillDetailI);
                    break;
            }
        }
    };

    /**
     * Order matters here. Fonts and preferences are set up before initDrawer and initObjects,
     * intent extras are read before display_info fills the views initObjects found, and listeners
     * are attached last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.d("StatusUpdate", "StatusUpdate Screen");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status_update_menu);

        parent_layout = (RelativeLayout) findViewById(R.id.status_update_parent_layout);

        fontLight = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Light.ttf");
        fontRegular = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Regular.ttf");
        fontBold = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Bold.ttf");
        mPreferences = getSharedPreferences(pref_data, Context.MODE_PRIVATE);

        apiHandler = new APIHandler(this);

        initDrawer();
        setStatusBarTranslucent(false);

        // Read once here; the reloads in onResume reuse these values.
        fb_full = getIntent().getStringExtra("FreightBillFULL");
        agentPhoneNumber = getIntent().getStringExtra("agentPhoneNumber");
        fbInfoStops = mPreferences.getString("stopsList", "");

        initObjects();

        display_info();

        refresh_btn.setOnClickListener(onclick);
        logout_btn.setOnClickListener(onclick);
        menu_btn.setOnClickListener(onclick);
        /** Set onClick Listener of linearLayoutShipmentDetail calling FreightBillDetails Activity **/
        linearLayoutShipmentDetail.setOnClickListener(onclick);
        legend_btn.setOnClickListener(onclick);

        layout_back_btn.setOnClickListener(onclick);
        settingsbtn.setOnClickListener(onclick);
        backButtonBottom.setOnClickListener(onclick);
        agentValue.setOnClickListener(onclick);

        iconMobile.setOnClickListener(onclick);

        iconRoute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MapLocation result2;
                try {
                    // The stop JSON is read again at tap time. An empty or malformed
                    // SelectedLocationInfo throws JSONException, which is handled below with the
                    // same error dialog.
                    result2 = new MapLocation( new JSONObject(mPreferences.getString("SelectedLocationInfo", "")) );
                    // Neither usable coordinates nor a complete address: the map can't be opened
                    if ((result2.getLatitude().equals("") || result2.getLongitude().equals("")
                            || Float.parseFloat(result2.getLatitude()) == 0.0f
                            || Float.parseFloat(result2.getLongitude()) == 0.0f)
                            && (result2.getStopAddress1().equals("") || result2.getStopCity().equals("")
                            || result2.getStopState().equals(""))) {
                        showMapLocationError();
                        return;
                    }
                    // Reached when usable coordinates or a full street, city and state are
                    // present.
                    new GoToMap(StatusUpdate.this, result2).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                    showMapLocationError();
                }
            }
        });
    }

    /**
     * Uses the shared dialog layout; OK only closes the dialog.
     */
    private void showMapLocationError() {
        final AlertDialog.Builder adb_temp = new AlertDialog.Builder(StatusUpdate.this);
        // Must run before the title and message are set, because it replaces the views those
        // fields point to.
        initDialog();
        dialogTitle.setText(R.string.internetConnectionErrorHeader);
        dialogMessage.setText(R.string.mapLocationError);
        adb_temp.setView(mView)
                .setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Nothing
                    }
                });
        AlertDialog dialog = adb_temp.create();
        dialog.show();
    }

    /**
     * Method to initialize objects
     */
    private void initObjects() {
        refresh_btn = (Button) findViewById(R.id.refresh_btn);
        logout_btn = (Button) findViewById(R.id.logout_btn);
        legend_btn = (Button) findViewById(R.id.legend_btn);
        menu_btn = (ImageView) findViewById(R.id.menubtn);
        img_info = (ImageView) findViewById(R.id.img_info);
        settingsbtn = (Button)findViewById(R.id.settingsbtn);
        backButtonBottom = (Button)findViewById(R.id.back_button_bottom);

        layout_back_btn = (RelativeLayout) findViewById(R.id.layout_back_btn);
        layout_menu = (RelativeLayout) findViewById(R.id.layout_menu);

        status_update_list = (ListView) findViewById(R.id.status_update_list);

        title_label = (TextView)findViewById(R.id.title_label);
        title_label_2 = (TextView)findViewById(R.id.title_label_2);
        lbl_back_button = (TextView)findViewById(R.id.lbl_back_button);
        lbl_freight_bill = (TextView)findViewById(R.id.lbl_freight_bill);
        freight_bill_value = (TextView) findViewById(R.id.freight_bill_value);
        lbl_location = (TextView)findViewById(R.id.lbl_location_destination);
        location_value = (TextView)findViewById(R.id.location_value);
        mobile_tracking_value = (TextView)findViewById(R.id.mobile_tracking_value);
        agentValue = (TextView)findViewById(R.id.agent_value);
        iconMobile = (ImageView) findViewById(R.id.icon_mobile);
        iconRoute = (ImageButton) findViewById(R.id.iconRoute);
        textViewShipmentDetail = (TextView) findViewById(R.id.textViewShipmentDetail);
        linearLayoutShipmentDetail = (LinearLayout) findViewById(R.id.linearLayoutShipmentDetail);

        // Typefaces come from onCreate, which loads them before it calls this method.
        title_label.setTypeface(fontBold);
        lbl_back_button.setTypeface(fontRegular);
        lbl_freight_bill.setTypeface(fontRegular);
        freight_bill_value.setTypeface(fontRegular);
        lbl_location.setTypeface(fontRegular);
        location_value.setTypeface(fontRegular);
        mobile_tracking_value.setTypeface(fontRegular);
        agentValue.setTypeface(fontRegular);
        // OR-ing keeps the existing paint flags and adds the underline.
        textViewShipmentDetail.setPaintFlags(textViewShipmentDetail.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    /**
     * Method to download update and get customer reference types
     */
    public void setCustomerReferenceTypes(){
        // Connectivity is checked here on the main thread and again inside the worker, since it
        // may drop in between. The else branch at the bottom handles a failed first check.
        if (apiHandler.isNetworkConnected(StatusUpdate.this)) {
            try {
                // Indeterminate dialog shown before the thread starts. The worker dismisses it at
                // the end, or earlier on its offline path.
                mProgressDialog = ProgressDialog.show(StatusUpdate.this, "", "Loading...", true);
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            if(!apiHandler.isNetworkConnected(StatusUpdate.this)){
                                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                    mProgressDialog.dismiss();
                                    mProgressDialog = null;
                                }
                                final AlertDialog.Builder adb = new AlertDialog.Builder(StatusUpdate.this);
                                initDialog();

                                dialogTitle.setText(R.string.internetConnectionErrorHeader);
                                dialogMessage.setText(R.string.internetConnectionErrorBody);
                                adb.setView(mView)
                                        .setPositiveButton(R.string.btnRetry, new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                setCustomerReferenceTypes();
                                            }
                                        }).setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener()
                                {
                                    // Cancel here leaves the screen open, unlike the offline
                                    // dialog in the else branch, whose Cancel finishes the
                                    // activity.
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {

                                    }
                                });
                                // Posting to mHandler runs show on the main thread, 100 ms later,
                                // after the progress dialog was dismissed above.
                                mHandler.postDelayed(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        adb.create().show();
                                    }
                                }, 100);
                                // Returns before the final dismiss, which has already happened
                                // above.
                                return;
                            }else{
                                // Sends the stored cache version. A reply with a Message key is an
                                // error or notice; any other reply stays in resultCRNTypes for
                                // on_item_click.
                                resultCRNTypes = apiHandler.refreshCache("CustRefTypes", mPreferences.getString("RCCustRefTypesVersion",""));
                                if (resultCRNTypes != null && resultCRNTypes.has("Message")) {
                                    final AlertDialog.Builder adb = new AlertDialog.Builder(StatusUpdate.this);
                                    initDialog();

                                    dialogTitle.setText(resultCRNTypes.getString("messageType"));
                                    dialogMessage.setText(resultCRNTypes.getString("Message"));
                                    // A message equal to the connectivity-error text gets Retry
                                    // and Cancel, where Cancel closes the screen; any other
                                    // message gets only OK.
                                    if (resultCRNTypes.getString("Message").equals(
                                            getResources().getString(R.string.internetConnectionErrorBody))) {
                                        adb.setView(mView).setPositiveButton(R.string.btnRetry, new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                setCustomerReferenceTypes();
                                            }
                                        }).setNegativeButton(R.string.btnCancel,
                                                new DialogInterface.OnClickListener()
                                                {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        finish();
                                                    }
                                                });
                                    } else {
                                        adb.setView(mView).setPositiveButton("OK",
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog,
                                                                        int which) {
                                                        try {
                                                            // Severity 20 or higher closes the screen after OK:
                                                            // 20 or 30 finish, 10 stays. A reply without a
                                                            // severity key also stays.
                                                            if (resultCRNTypes.has("severity") && resultCRNTypes.getInt("severity") >= 20)
                                                                finish();
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                });
                                    }
                                    mHandler.postDelayed(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            adb.create().show();
                                        }
                                    }, 100);
                                }
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                        // Also reached after the caught encoding, JSON and argument errors.
                        mProgressDialog.dismiss();
                    }
                }).start();
            }catch(Exception e){
                e.printStackTrace();
            }
        } else {
            // Offline at the first check: no thread starts, Retry calls this method again and
            // Cancel finishes the activity.
            final AlertDialog.Builder builder = new AlertDialog.Builder(StatusUpdate.this);
            initDialog();

            dialogTitle.setText(R.string.internetConnectionErrorHeader);
            dialogMessage.setText(R.string.internetConnectionErrorBody);
            builder.setView(mView).setPositiveButton(R.string.btnRetry, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    setCustomerReferenceTypes();
                }
            }).setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    finish();
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }
    /**
     * Method to load data and binded to layout
     */
    public void display_info()
    {
        // Both lists are replaced rather than cleared, so the adapter built on the old list keeps
        // its old rows until the new adapter below is set.
        list_stopUpdates = new ArrayList<StopUpdates>();
        activities = new ArrayList<Activities>();

        // Stored timestamps are read as yyyy-MM-dd'T'HH:mm and shown as MM/dd/yyyy HH:mm. parse
        // reads only as much of the text as the pattern needs, so trailing seconds are ignored.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.getDefault());
        SimpleDateFormat sdf2 = new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.getDefault());

        try
        {
            // An empty or missing FreightBillData throws here and skips straight to the outer
            // catch; the adapter is then built on the empty list.
            JSONObject json_result = new JSONObject(mPreferences.getString("FreightBillData", ""));

            /** Get activities for use of its description based on activityIndex(as id) **/
            JSONArray jsonArray = json_result.getJSONArray("activities");
            Log.d("StatusUpdate", "Array Activity " + jsonArray);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);

                customer_reason_code = new ArrayList<>();
                if (obj.has("customerReasonCodes")) {
                    // A value such as "[A1,B2]" becomes A1 and B2. Spaces after commas stay, so
                    // "[A1, B2]" gives " B2". "[]" gives one empty string rather than an empty
                    // list, because splitting "" yields [""].
                    String customer_reason_code_with_square_bracket = obj.getString("customerReasonCodes");
                    String customer_reason_code_without_square_bracket = customer_reason_code_with_square_bracket
                            .replace("[", "")
                            .replace("]", "");

                    customer_reason_code = new ArrayList<>(Arrays.asList(customer_reason_code_without_square_bracket.split(",")));

                    Log.i("CUSTOMER_REASON_CODE", "customer reason code: " + customer_reason_code.toString());
                }

                // Nothing here sorts or checks activityIndex, so an update whose index falls
                // outside 0 to size minus 1 makes the later lookups throw
                // IndexOutOfBoundsException.
                activity = new Activities(
                        obj.getInt("activityIndex"),
                        obj.getString("statusUpdateCode"),
                        obj.getString("statusUpdateDescription"),
                        customer_reason_code
                );
                activities.add(activity);
            }

            // Also throws on an empty preference, which leaves list_stopUpdates empty.
            JSONObject selectedLocationInfo = new JSONObject(mPreferences.getString("SelectedLocationInfo",""));
            // A missing or mistyped field stops the loop at that entry and keeps the entries
            // already parsed. list_stopUpdates is therefore a prefix of stopUpdates, and their
            // positions match.
            try {
                stopUpdates = selectedLocationInfo.getJSONArray("stopUpdates");

                for(int i = 0; i < stopUpdates.length(); i++) {
                    JSONObject obj = stopUpdates.getJSONObject(i);
                    su = new StopUpdates(
                            obj.getInt("activityIndex"),
                            obj.getString("majorLevel"),
                            obj.getString("minorLevel"),
                            obj.getString("statusUpdateCode"),
                            obj.getBoolean("updateRequired"),
                            obj.getBoolean("updateCompleted"),

                            obj.getBoolean("allowCommentEntry"),
                            obj.getBoolean("requireCommentEntry"),
                            obj.getBoolean("allowDateTimeEntry"),
                            obj.getBoolean("requireDateTimeEntry"),
                            obj.getBoolean("allowLateReasonEntry"),
                            obj.getBoolean("requireLateReasonEntry"),
                            obj.getBoolean("allowSignedForEntry"),
                            obj.getBoolean("requireSignedForEntry"),
                            obj.getBoolean("requireCustomerResourceEntry"),
                            obj.getBoolean("allowWeightPiecesEntry"),
                            obj.getBoolean("requireWeightPiecesEntry"),
                            obj.getInt("stopPieces"),
                            obj.getBoolean("allowLockedAssets"),
                            obj.getBoolean("allowCustomerResourceEntry"),
                            obj.getInt("stopSequence")
                    );
                    list_stopUpdates.add(su);
                }
            } catch (Exception e) { e.printStackTrace(); }

            // A stop with no stopUpdates key shows a notice and closes the screen; the fields
            // below are still read and shown behind it.
            if(!selectedLocationInfo.has("stopUpdates")) {
                try
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(StatusUpdate.this);
                    initDialog();

                    dialogTitle.setText("Status Updates");
                    dialogMessage.setText("Status Updates are not required for this Location.");

                    builder.setView(mView);
                    builder.setPositiveButton("OK",
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    ;
                                }
                            }
                    );
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    // Set after show, and any dismissal (OK, back or a touch outside) finishes the
                    // activity.
                    dialog.setOnDismissListener( new DialogInterface.OnDismissListener(){
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    } );
                } catch (Exception e) {e.printStackTrace ();}
            }

            /** Set location dest name **/
            String stopName = "", stopAddress1 = "", stopAddress2 = "";
            // Each non-empty part gets its own newline and empty parts are dropped, so no blank
            // lines appear. For example, name "Dock 4", empty address1 and address2 "Suite 2" give
            // "Dock 4\nSuite 2\n".
            stopName = selectedLocationInfo.getString("stopName").equals("") ? "" : selectedLocationInfo.getString("stopName") + "\n";
            stopAddress1 = selectedLocationInfo.getString("stopAddress1").equals("") ? "" : selectedLocationInfo.getString("stopAddress1") + "\n";
            stopAddress2 = selectedLocationInfo.getString("stopAddress2").equals("") ? "" : selectedLocationInfo.getString("stopAddress2") + "\n";

            // setText shows a null freight bill, from a missing extra, as empty.
            freight_bill_value.setText(fb_full);
            agentValue.setText(apiHandler.formatPhoneNumber(agentPhoneNumber));

            /** Set location **/
            SpannableStringBuilder locationLabelAndValue = new SpannableStringBuilder();

            locationLabelAndValue.append("Location: ");
            // startAddress is the length of "Location: ", which is 10, so for the description
            // "Pickup" the black span covers 10 to 16 and the label keeps its own colour.
            final int startAddress = locationLabelAndValue.length();
            locationLabelAndValue.append(selectedLocationInfo.getString("flowCodeDescription")); // append value
            final int endAddress = locationLabelAndValue.length();
            selected_location = selectedLocationInfo.getString("flowCodeDescription");
            locationLabelAndValue.setSpan(new ForegroundColorSpan(Color.BLACK), startAddress, endAddress, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // applies black color on substring
            lbl_location.setText(locationLabelAndValue);

            SpannableStringBuilder locationDateValue = new SpannableStringBuilder();

            // City is trimmed but state isn't. City "Springfield " and state "IL" end the block
            // with "Springfield, IL\n", and the whole block is black.
            String address = stopName + stopAddress1 + stopAddress2 + selectedLocationInfo.getString("stopCity").trim() + ", " + selectedLocationInfo.getString("stopState") + '\n';
            SpannableString spanString = new SpannableString(address);
            spanString.setSpan(new ForegroundColorSpan(Color.BLACK),0, address.length(),0);
            locationDateValue.append(spanString);

            String actualDate = "";
            String ScheDate = "";

            /** Checks actual date if == 0001-01-01, then display the scheduleStop date **/
            try {
                // A value without T still works, since split then returns the whole string. A
                // ParseException in either branch drops the date lines not yet appended, while the
                // address stays.
                actualDate = selectedLocationInfo.getString("stopActualDate").split("T")[0];
                if (actualDate.equals("0001-01-01")) {
                    ScheDate = selectedLocationInfo.getString("stopScheduledDate");
                    Date date_sche = dateFormat.parse(ScheDate);
                    String formattedDate_sche = sdf2.format(date_sche);

                    SpannableString spanString1 = new SpannableString("Sch: ");
                    // Span 0 to 5 covers all of "Sch: ", including its space; the date span that
                    // follows stops before the newline.
                    spanString1.setSpan(new ForegroundColorSpan(Color.parseColor("#1466af")), 0, 5, 0);
                    locationDateValue.append(spanString1);

                    SpannableString spanString2 = new SpannableString(formattedDate_sche + '\n');
                    spanString2.setSpan(new ForegroundColorSpan(Color.BLACK), 0, formattedDate_sche.length(), 0);
                    locationDateValue.append(spanString2);
                } else {
                    ScheDate = selectedLocationInfo.getString("stopScheduledDate");
                    // Re-read in full because actualDate was cut to its date part above.
                    actualDate = selectedLocationInfo.getString("stopActualDate");
                    Date date_sche = dateFormat.parse(ScheDate);
                    String formattedDate_sche = sdf2.format(date_sche );
                    Date date_act = dateFormat.parse(actualDate);
                    String formattedDate_act = sdf2.format(date_act);

                    SpannableString spanString3 = new SpannableString("Sch: ");
                    spanString3.setSpan(new ForegroundColorSpan(Color.parseColor("#1466af")), 0, 5, 0);
                    locationDateValue.append(spanString3);

                    SpannableString spanString4 = new SpannableString(formattedDate_sche + '\n');
                    spanString4.setSpan(new ForegroundColorSpan(Color.BLACK), 0, formattedDate_sche.length(), 0);
                    locationDateValue.append(spanString4);

                    SpannableString spanString5 = new SpannableString("Act: ");
                    spanString5.setSpan(new ForegroundColorSpan(Color.parseColor("#1466af")), 0, 5, 0);
                    locationDateValue.append(spanString5);

                    SpannableString spanString6 = new SpannableString(formattedDate_act + '\n');
                    spanString6.setSpan(new ForegroundColorSpan(Color.BLACK), 0, formattedDate_act.length(), 0);
                    locationDateValue.append(spanString6);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

            /** Set tracking indicator **/
            if(mPreferences.getString("GlobalAcceptStatus", "false").equals("true")){
                if( mPreferences.getBoolean("freightBillGpsTrackingAccepted", false) == true ){
                    mobile_tracking_value.setTextColor(Color.rgb(34, 139, 34));
                    mobile_tracking_value.setText("Enabled");
                } else {
                    mobile_tracking_value.setTextColor(Color.rgb(237, 28, 36));
                    mobile_tracking_value.setText("Disabled");
                }
            } else {
                mobile_tracking_value.setTextColor(Color.rgb(237, 28, 36));
                mobile_tracking_value.setText("Disabled");
            }

            // Set last. A JSONException earlier in the block skips it and leaves the previous
            // text.
            location_value.setText(locationDateValue, TextView.BufferType.SPANNABLE);

        } catch (JSONException e) { e.printStackTrace(); }
        // Built outside the try, so the list is shown even after a JSON failure, possibly empty.
        // Each call builds a fresh adapter that replaces the old one.
        mAdapter = new StatusUpdateAdapter(getApplicationContext(), R.layout.location_list_adapter_layout, list_stopUpdates);
        status_update_list.setAdapter(mAdapter);

        status_update_list.setOnItemClickListener(on_item_click);
    }

    /**
     * Adapter listing the status updates of the selected location
     */
    public class StatusUpdateAdapter extends ArrayAdapter<StopUpdates> {
        private int mViewResourceId;
        private LayoutInflater mInflater;
        /**
         * Holds the list it was given, which is list_stopUpdates from display_info; a new list
         * comes with a new adapter.
         */
        private List<StopUpdates> lsu;
        /**
         * Overwritten on every getView call, so they only hold the most recent row's views.
         */
        private TextView locationValue;
        private TextView textViewLocationCompleted;

        public StatusUpdateAdapter(Context ctx, int viewResourceId, List<StopUpdates> stopUpdates){
            super(ctx, viewResourceId, stopUpdates);
            mInflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            lsu = stopUpdates;
            mViewResourceId = viewResourceId;
        }

        @Override
        public int getItemViewType(int position) {
            // Every row uses one layout, so there is a single view type.
            return 0;
        }

        @Override
        public int getCount() {
            return lsu.size();
        }

        @Override
        public StopUpdates getItem(int i)
        {
            return lsu.get(i);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call, and convertView is not reused.
            convertView = mInflater.inflate(mViewResourceId, null);

            textViewLocationCompleted = (TextView) convertView.findViewById(R.id.textViewLocationCompleted);
            locationValue = (TextView) convertView.findViewById(R.id.location_value);

            // Required and not done shows the required text in the error colour. Required and done
            // shows completed in the success colour. An optional update shows nothing, whatever
            // updateCompleted holds.
            if( lsu.get(position).updateRequired == true && lsu.get(position).updateCompleted == false ) {
                textViewLocationCompleted.setText(R.string.status_required);
                textViewLocationCompleted.setTextColor(getContext().getResources().getColor(R.color.error));
            } else if( lsu.get(position).updateRequired == true && lsu.get(position).updateCompleted == true ) {
                textViewLocationCompleted.setText(R.string.status_completed);
                textViewLocationCompleted.setTextColor(getContext().getResources().getColor(R.color.success));
            } else {
                textViewLocationCompleted.setText("");
            }

            // The row text is the description at position activityIndex in the outer activities
            // list; activityIndex 2 shows the third activity's description.
            locationValue.setText(activities.get(lsu.get(position).activityIndex).description);
            locationValue.setTypeface(fontRegular);
            return convertView;
        }
    }

    /**
     * Logs in to start tracking, or opens the logout screen when already logged in
     */
    public void ifLoggedIn()
    {
        // Only the text false, in any case, starts a login. A missing isLoggedIn reads as "" and
        // opens Logout, just as "true" does.
        layout_menu.setVisibility(View.GONE);
        if( mPreferences.getString("isLoggedIn", "").equalsIgnoreCase("false") ){
            if (apiHandler.isNetworkConnected(this))
            {
                mProgressDialog = ProgressDialog.show(StatusUpdate.this, "", "Authenticating...", true);
                // The worker thread only schedules work on mHandler; the login call itself runs
                // one second later on the main thread.
                new Thread(new Runnable() {
                    public void run() {
                        mHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                JSONObject resultLogin = null;
                                try {
                                    // Uses the phone number and device id saved earlier. A reply
                                    // with a Message key is shown in a dialog and changes no
                                    // state.
                                    resultLogin = apiHandler.Login(mPreferences.getString("PhoneNumber", ""), mPreferences.getString("DeviceID", ""));
                                    if (resultLogin.has("Message"))
                                    {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(StatusUpdate.this);
                                        initDialog();

                                        dialogTitle.setText(resultLogin.getString("messageType"));
                                        dialogMessage.setText(resultLogin.getString("Message"));

                                        builder.setView(mView).setPositiveButton("OK", new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                ;
                                            }
                                        });
                                        AlertDialog dialog = builder.create();
                                        dialog.show();
                                    } else {
                                        // On success the button, the login flag and the global GPS
                                        // flag change together. commit writes both flags
                                        // synchronously before BGService starts and CDService
                                        // stops.
                                        logout_btn.setBackgroundResource(R.drawable.logout_long_button);
                                        SharedPreferences.Editor editor = mPreferences.edit();
                                        editor.putString("isLoggedIn", "true");
                                        editor.putString("GlobalAcceptStatus", resultLogin.getBoolean("globalGPSEnabled") + "");
                                        editor.commit();
                                        startService(new Intent(StatusUpdate.this, BGService.class));
                                        stopService(new Intent(StatusUpdate.this, CDService.class));
                                    }
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // Dismissed after success, after the error dialog and after caught
                                // exceptions.
                                mProgressDialog.dismiss();
                            }
                        }, 1000);
                    }
                }).start();
            }
            else
            {
                // Offline: Retry runs the whole method again, and Cancel closes this screen.
                AlertDialog.Builder builder = new AlertDialog.Builder(StatusUpdate.this);
                initDialog();

                dialogTitle.setText(R.string.internetConnectionErrorHeader);
                dialogMessage.setText(R.string.internetConnectionErrorBody);

                builder.setView(mView).setPositiveButton(R.string.btnRetry, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                ifLoggedIn();
                            }
                        }
                ).setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                finish();
                            }
                        }
                );
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        } else {
            startActivity(new Intent(this, Logout.class));
        }
    }

    /**
     * Inflates its own legend layout rather than dialog_layout, and leaves mView pointing at it
     * until the next initDialog.
     */
    public void openLegendDialog()
    {
        inflater = getLayoutInflater();
        mView = inflater.inflate( R.layout.legend_dialog_layout, null );
        AlertDialog.Builder builder = new AlertDialog.Builder(StatusUpdate.this);
        builder.setView(mView).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Inflates a fresh dialog_layout and repoints mView, dialogTitle and dialogMessage at it.
     * Callers run this, set the title and message, and then pass mView to a builder. A builder
     * that has already taken mView keeps its old layout after a later call.
     */
    public void initDialog()
    {
        inflater = getLayoutInflater();
        mView = inflater.inflate( R.layout.dialog_layout, null );
        dialogTitle = (TextView) mView.findViewById(R.id.dialog_title);
        dialogMessage = (TextView) mView.findViewById(R.id.dialog_message);
        // Lets long server messages scroll inside the dialog.
        dialogMessage.setMovementMethod(new ScrollingMovementMethod());
        dialogTitle.setTypeface(fontBold);
        dialogMessage.setTypeface(fontRegular);



    }

    /**
     * ListView positions match indices in both stopUpdates and list_stopUpdates, since the adapter
     * shows list_stopUpdates in order.
     */
    public AdapterView.OnItemClickListener on_item_click = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            try {
                SharedPreferences.Editor editor2 = mPreferences.edit();
                // An index missing from stopUpdates throws JSONException, which is caught here.
                // apply updates the in-memory preferences at once, so reads after this already see
                // the new value.
                editor2.putString("StatusUpdateDetails", stopUpdates.get(position).toString());
                // Saved only when setCustomerReferenceTypes has filled resultCRNTypes; otherwise
                // any earlier listOfCustRefs value stays.
                if (resultCRNTypes != null) {
                    editor2.putString("listOfCustRefs", resultCRNTypes.toString());
                }
                editor2.apply();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            /** Sending the selected status and location **/
            Log.i("STATUS UPDATE", "Selected Location: " + selected_status);
            Intent intnet1 = new Intent(StatusUpdate.this, Delivery.class);
            intnet1.putExtra("FreightBillFULL", freight_bill_value.getText().toString());
            intnet1.putExtra("SelectedLocation", selected_location);
            intnet1.putExtra("stopsList", fbInfoStops);
            intnet1.putExtra("SelectedStatus", activities.get(list_stopUpdates.get(position).activityIndex).description);
            // The list's toString gives text such as "[A1, B2]", with the brackets and ", "
            // separators included.
            intnet1.putExtra("CustomerReasonCode", activities.get(list_stopUpdates.get(position).activityIndex).customer_reason_code.toString());
            // Passed unformatted, unlike the formatted text shown in agentValue.
            intnet1.putExtra("agentPhoneNumber", apiHandler.unformatPhoneNumber(agentPhoneNumber));
            startActivity(intnet1);
        }
    };

    /**
     * Also runs right after onCreate, so display_info loads twice on first start. Later runs pick
     * up preference changes made while another screen was in front.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        FirebaseAnalytics.getInstance(this).setCurrentScreen(this, "Status Updates" /* Screen Name */, null /* Class Name if necessary */);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        try {
            // Read as a JSON array of objects, each holding notificationId as text;
            // [{"notificationId":"7"}] cancels notification 7. The key is removed on the first
            // pass, and removing it again on later passes changes nothing.
            String notificationToClear = mPreferences.getString("notificationToClear", null);

            if (mPreferences.getString("notificationToClear", null) != null) {
                JSONArray array = new JSONArray(notificationToClear);

                for (int i = 0; i < array.length(); i++) {
                    notificationManager.cancel(Integer.parseInt(new JSONObject(array.get(i).toString()).getString("notificationId")));

                    SharedPreferences.Editor editor2 = mPreferences.edit();
                    editor2.remove("notificationToClear");
                    editor2.apply();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        /** Checking of logged in **/
        Log.d("CHECK", mPreferences.getString("isLoggedIn", ""));
        // Only the exact string true counts as logged in here.
        if( mPreferences.getString("isLoggedIn", "").equals("true") )
        {
            logout_btn.setBackgroundResource(R.drawable.logout_btn);
        } else {
            logout_btn.setBackgroundResource(R.drawable.login_normal_button);
        }

        display_info();

        //Checking permissions
        PermissionService permissionService = new PermissionService( StatusUpdate.this);

        // Checked on every resume, so the dialog returns until all permissions are granted. It is
        // posted 100 ms later on mHandler, and OK opens the system application settings list.
        if( !permissionService.hasAllPermissions() )
        {
            final AlertDialog.Builder builder = new AlertDialog.Builder(StatusUpdate.this);
            initDialog();

            dialogTitle.setText(R.string.internetConnectionErrorHeader);
            dialogMessage.setText(R.string.phonePermissionError);

            builder.setView(mView).setPositiveButton(R.string.btnOk,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            startActivity(new Intent(Settings.ACTION_APPLICATION_SETTINGS));
                        }
                    });

            mHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }, 100);
        }
    }

    @Override
    protected void onDestroy()
    {
        // Exceptions are only logged, so super.onDestroy still runs; the GPS tracker is stopped
        // only when one was set.
        try
        {
            Log.d("Destroy", "Destroy");
            GCMRegistrar.onDestroy(this);

            if (gps != null)
            {
                gps.stopUsingGPS();
                gps = null;
            }
        } catch (Exception e)
        {
            Log.e("UnRegister Receiver Error", "> " + e.getMessage());
        }

        super.onDestroy();
    }

    /**
     * The toolbar becomes the action bar with its title hidden. A null action bar throws inside
     * the try and is caught.
     */
    private void initDrawer() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_location_layout);
        setSupportActionBar(toolbar);

        try {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Each open and close refreshes the drawer: menu checks are cleared, Suspend and Resume
        // are swapped to match the login state, and the header labels are reloaded from
        // preferences.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this,
                drawer,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        ) {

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

        // With the drawer indicator disabled below, the toggle no longer opens the drawer itself,
        // so this listener opens or closes it from the hamburger icon.
        toggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_location_layout);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so no options items appear.
        return true;
    }

    /**
     * Only closes an open drawer. When the drawer is closed the back key does nothing; the
     * on-screen back buttons call finish instead.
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
     * Every item closes the drawer and is reported as handled. Resume and Suspend both go through
     * ifLoggedIn, which logs in or opens Logout.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        if( id == R.id.itmLegend )
        {
            openLegendDialog();
        }
        else if( id == R.id.itmExit )
        {
            // CLEAR_TOP removes the activities above an existing listing instance in the task, and
            // the appExit extra goes with it.
            Intent intent = new Intent(StatusUpdate.this, FreightBillListing.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("appExit", true);
            startActivity(intent);
        } else if (id == R.id.itmRefresh) {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putBoolean("shouldRefreshFbList", true);
            editor.apply();
            Intent intent = new Intent(StatusUpdate.this, FreightBillListing.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        } else if (id == R.id.itmSettings) {
            SharedPreferences.Editor edit = mPreferences.edit();
            edit.putBoolean("isSettings", true);
            // Same effect as the settings button, but written with apply instead of commit.
            edit.apply();
            startActivity(new Intent(StatusUpdate.this, PhoneNumberRegistration.class));
        }
        else if( id == R.id.itmResume || id == R.id.itmSuspend ){
            ifLoggedIn();
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_location_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Hides one item and shows the other. Both ids must exist in the drawer menu, since findItem
     * returns null for an unknown id.
     */
    private void hideItem(int hideItemId, int showItemId)
    {
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        Menu nav_Menu = navigationView.getMenu();
        nav_Menu.findItem(hideItemId).setVisible(false);
        nav_Menu.findItem(showItemId).setVisible(true);
    }

    /**
     * Unchecks every item so that no entry stays highlighted.
     */
    private void resetSeletedMenuItem(){
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);

        int size = navigationView.getMenu().size();

        for(int i = 0; i< size; i++){
            navigationView.getMenu().getItem(i).setChecked(false);
        }
    }

    protected void setStatusBarTranslucent(boolean makeTranslucent) {
        // FLAG_TRANSLUCENT_STATUS exists from KitKat on, so older versions skip this; onCreate
        // passes false to clear the flag.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            if (makeTranslucent) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
    }


    /**
     * Fills the drawer header from the last-entered values. A user id wins over an MC number, and
     * with neither, both lines are cleared.
     */
    private void getLoginDetails(){

        TextView phoneNumberView = (TextView) findViewById(R.id.nav_phone_number);
        TextView linkedAsView = (TextView) findViewById(R.id.nav_linked_as);
        TextView crcSignatureView = (TextView) findViewById(R.id.nav_crc_signature);

        phoneNumberView.setTypeface(null, Typeface.BOLD);

        String strUserID = mPreferences.getString("LastEnteredUserID", "");
        String strMC = mPreferences.getString("LastEnteredMCNumber", "");
        String strCRC = mPreferences.getString("LastEnteredCRCSignature", "");
        // Dashes and spaces are removed, a leading 639 becomes 9, then a leading +1 is dropped,
        // so "+1 555-123-4567" becomes "5551234567".
        String strPhone = mPreferences.getString("LastEnteredPhoneNumber", "").replace("-", "").replace(" ", "").replaceFirst("^(\\+?)639", "$19");
        // Only a +1 prefix is dropped; a number that starts with 1 but has no plus keeps its 1.
        strPhone = strPhone.startsWith("+1") ? strPhone.substring(2) : strPhone;

        phoneNumberView.setText(apiHandler.formatPhoneNumberWithoutUndeline(strPhone));

        if(strUserID.length() > 0){
            // Span 0 to 9 shrinks "Linked as" to 70% and leaves the space and the bold id at full
            // size.
            SpannableStringBuilder str = new SpannableStringBuilder("Linked as ").append(Html.fromHtml("<b>" + strUserID + "</b>") );
            str.setSpan(new RelativeSizeSpan(0.7f), 0, 9,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            linkedAsView.setText(str);
            crcSignatureView.setText("");
        } else {
            if(strMC.length() > 0){
                SpannableStringBuilder str = new SpannableStringBuilder("Linked MC: ").append(Html.fromHtml("<b>" + strMC + "</b>") );
                // Nine characters here cover only "Linked MC", so ": " stays at full size.
                str.setSpan(new RelativeSizeSpan(0.7f), 0, 9,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                linkedAsView.setText(str);

                SpannableStringBuilder sb = new SpannableStringBuilder("CRC Signature: ").append(Html.fromHtml("<b>" + strCRC + "</b>") );
                // 15 covers all of "CRC Signature: ", trailing space included.
                sb.setSpan(new RelativeSizeSpan(0.7f), 0, 15,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                crcSignatureView.setText(sb);
            } else {
                linkedAsView.setText("");
                crcSignatureView.setText("");
            }
        }
    }

    /**
     * Suspend shows only when logged in and isSuspendGPS is "false", its default when absent;
     * otherwise Resume shows.
     */
    public void updateSuspendGPSButton(){
        if( mPreferences.getString("isLoggedIn", "").equals("true") && mPreferences.getString("isSuspendGPS", "false").equalsIgnoreCase("false") ){
            hideItem(R.id.itmResume, R.id.itmSuspend);
        } else {
            hideItem(R.id.itmSuspend, R.id.itmResume);
        }
    }

}
