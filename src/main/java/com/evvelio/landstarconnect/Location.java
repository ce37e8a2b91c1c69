/*
 * Shows one freight bill and its stops, or, when started with for=declined, a form that sends the
 * bill's decline. Every server request goes through callServer, which runs a ServerCall on a new
 * worker thread and posts the answer back through mHandler. There, answers carrying "Message"
 * become dialogs, and all others go to a ServerAnswer such as updateJSONResult. State is handed on
 * to other screens through the shared preferences file: the loaded bill, its stops, the tapped
 * stop and flags such as CRCBackTo and shouldRefreshFbList. onCreate's order matters: fonts and
 * preferences first, then the drawer, the extras and the views, and only then the first requests.
 */
package com.evvelio.landstarconnect;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.evvelio.landstarhqapi.APIHandler;
import com.evvelio.services.PermissionService;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The hub of one freight bill: its number, agent phone, mobile tracking state and stops. A stop
 * opens its status updates; the buttons open the shipment details, the rate confirmation, the trip
 * advance and the customer reference numbers. Started with for=declined it asks for a decline
 * reason and comment instead and sends the decline.
 */
public class Location extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener
{
    /**
     * The live screen, for GlobalGPSBroadcast. Set in onCreate and cleared in onDestroy, so it is
     * null while no Location screen exists.
     */
    private static Location instance;

    /**
     * All six buttons share the onclick listener, which tells them apart by view id; it is
     * attached in onCreate once initObjects has bound them.
     */
    Button btnShipmentDetails, btnRateConfirmation, btnTripAdvance, btnCustomerReferenceNumbers,
            btnSubmitDecline, btnBack;
    /**
     * Bound by initObjects, which also sets their fonts, so fontRegular and fontBold must be
     * loaded first.
     */
    TextView title_label, lbl_freight_bill, freight_bill_value, lbl_agent, agent_value,
            lbl_mobile_tracking, mobile_tracking_value, lbl_stops, lbl_decline_reason, lbl_decline_comment;
    /**
     * Shows one row per stop; updateJSONResult gives it a new adapter on each load.
     */
    ListView location_list;
    /**
     * The declined path hides linearLayoutButtons and shows linearLayoutDecline; any other path
     * leaves the layout as inflated.
     */
    LinearLayout linearLayoutDecline, linearLayoutButtons;
    /**
     * Position i of this spinner's texts pairs with declineReasonCodes.get(i).
     */
    Spinner spinnerDeclineReason;
    /**
     * Its text is sent as the decline comment exactly as typed, empty or not.
     */
    EditText editTextDeclineComment;

    /**
     * Also used by LocationAdapter rows and by every dialog built in initDialog.
     */
    Typeface fontRegular, fontBold;

    /**
     * Shared by displayInfo, submitDecline and ifLoggedIn, and used for the network check and
     * phone formatting.
     */
    APIHandler apiHandler;
    /**
     * Private preferences file named by pref_data; this screen reads login and tracking state from
     * it and writes the bill and the selected stop into it.
     */
    SharedPreferences mPreferences;
    String pref_data = "LANDSTARHQ_PREFERENCES";
    /** Extras: where Back goes, "activate" or "declined", and the bill. */
    String backTo, forAction, freightBillNumber, freightBillPrefix;

    /** The last freight bill detail shown; the buttons read their extras from it. */
    JSONObject freightBillData;
    /**
     * Starts empty, so the list has no rows until the first detail arrives.
     */
    JSONArray stops = new JSONArray();
    /**
     * Holds the same stops as stops, in the same order; the adapter is built on this list, so a
     * row's position indexes straight into it.
     */
    List<JSONObject> list_stops = new ArrayList<JSONObject>();
    /**
     * Replaced, never updated in place, on each updateJSONResult.
     */
    LocationAdapter mAdapter;

    /** Codes of the decline reasons, in the order of the spinner's texts. */
    List<String> declineReasonCodes = new ArrayList<String>();

    /**
     * Reassigned by initDialog and openLegendDialog each time they run.
     */
    public LayoutInflater inflater;
    /**
     * The view of the most recently built dialog; building another dialog replaces it.
     */
    public View mView;
    /**
     * Point into the current mView, so they must be set before the next initDialog replaces it.
     */
    public TextView dialogTitle, dialogMessage;
    /**
     * Only the last progress dialog is tracked; a second callServer with a progress text replaces
     * this reference.
     */
    public ProgressDialog mProgressDialog;
    /** Created on the main thread: the worker threads post their results through it. */
    public Handler mHandler = new Handler();

    /**
     * Null when no Location screen is alive.
     */
    public static Location getInstance()
    {
        return instance;
    }

    /**
     * One listener for all buttons of the screen, dispatched on the clicked view's id.
     */
    public View.OnClickListener onclick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.btnShipmentDetails:
                    // Carries only the back label; the details screen gets nothing else through
                    // this intent.
                    Intent details = new Intent(Location.this, FreightBillDetails.class);
                    // The details screen shows this title as its back label.
                    details.putExtra("BackTo", title_label.getText().toString());
                    startActivity(details);
                    break;

                case R.id.btnRateConfirmation:
                    // CRCBackTo is written before the rate confirmation screen starts, so it is in
                    // place when that screen opens.
                    SharedPreferences.Editor editor = mPreferences.edit();
                    editor.putString("CRCBackTo", "LocationScreen");
                    editor.apply();
                    startActivity(new Intent(Location.this, CarrierRateConfirmationActivity.class));
                    break;

                // Reads its extras from the last loaded detail.
                case R.id.btnTripAdvance:
                    openTripAdvance();
                    break;

                case R.id.btnCustomerReferenceNumbers:
                    // Started with no extras.
                    startActivity(new Intent(Location.this, CustomerReferenceNumbers.class));
                    break;

                // Falls back to a prompt when no decline reasons are loaded.
                case R.id.btnSubmitDecline:
                    submitDecline();
                    break;

                case R.id.btnBack:
                    // Back to the screen named by the backTo extra: the activation screen is still
                    // below this one, the list is brought forward and reloaded.
                    if ("ActivateFreightBillListing".equals(backTo)) {
                        // finish() alone returns to the screen below, with no reload flag written.
                        finish();
                    } else {
                        // A null or any other backTo ends up here, so the list is reloaded.
                        goBackToList();
                    }
                    break;
            }
        }
    };

    /**
     * Order here: layout, fonts, preferences, APIHandler, drawer, extras, views, mode, listeners,
     * instance, and last the tracking label and the requests.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Marks the screen's start in the log.
        Log.d("Location", "Location Screen");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_menu);

        // Must come before initObjects, which applies these fonts to every view it binds.
        fontRegular = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Regular.ttf");
        fontBold = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Bold.ttf");
        // Every later preference read and write in this class goes through this file.
        mPreferences = getSharedPreferences(pref_data, Context.MODE_PRIVATE);

        // Created before any request or drawer refresh, since both use it.
        apiHandler = new APIHandler(this);

        // The drawer header is filled only when the drawer opens or closes, not here.
        initDrawer();
        setStatusBarTranslucent(false);

        // Each extra may be null; for backTo that means Back returns through goBackToList.
        backTo = getIntent().getStringExtra("backTo");
        forAction = getIntent().getStringExtra("for");
        freightBillNumber = getIntent().getStringExtra("FreightBillNumber");
        freightBillPrefix = getIntent().getStringExtra("FreightBillPrefix");

        // The decline path does not pass the prefix; it is then written once the bill is loaded.
        if (freightBillPrefix != null) {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putString("FreightBillPrefix", freightBillPrefix);
            editor.apply();
        }

        // Needs setContentView above, or every findViewById returns null.
        initObjects();

        // The constant comes first in equals, so a null forAction simply takes the else branch.
        if ("declined".equals(forAction)) {
            title_label.setText("Decline Tracking");
            lbl_stops.setVisibility(View.GONE);
            location_list.setVisibility(View.GONE);
            linearLayoutButtons.setVisibility(View.GONE);
            linearLayoutDecline.setVisibility(View.VISIBLE);
        } else {
            title_label.setText(R.string.labelLocations);
        }

        // The decline button and Back are wired in both modes, even where their layout is hidden.
        btnShipmentDetails.setOnClickListener(onclick);
        btnRateConfirmation.setOnClickListener(onclick);
        btnTripAdvance.setOnClickListener(onclick);
        btnCustomerReferenceNumbers.setOnClickListener(onclick);
        btnSubmitDecline.setOnClickListener(onclick);
        btnBack.setOnClickListener(onclick);
        location_list.setOnItemClickListener(on_item_click);

        // Set before the first load starts, so getInstance returns this screen while it loads.
        instance = this;

        // Reads only preferences, so the label is right before the detail arrives.
        updateMobileTracking();
        displayInfo();
        // The reasons are fetched only on the declined path; otherwise declineReasonCodes stays
        // empty.
        if ("declined".equals(forAction)) {
            loadDeclineReasons();
        }
    }

    /**
     * Binds every view once and sets its font; the same fields are then reused for the life of the
     * screen.
     */
    private void initObjects()
    {
        title_label = (TextView) findViewById(R.id.title_label);
        lbl_freight_bill = (TextView) findViewById(R.id.lbl_freight_bill);
        freight_bill_value = (TextView) findViewById(R.id.freight_bill_value);
        lbl_agent = (TextView) findViewById(R.id.lbl_agent);
        agent_value = (TextView) findViewById(R.id.agent_value);
        lbl_mobile_tracking = (TextView) findViewById(R.id.lbl_mobile_tracking);
        mobile_tracking_value = (TextView) findViewById(R.id.mobile_tracking_value);
        lbl_stops = (TextView) findViewById(R.id.lbl_stops);
        location_list = (ListView) findViewById(R.id.location_list);

        linearLayoutButtons = (LinearLayout) findViewById(R.id.linearLayoutButtons);
        btnShipmentDetails = (Button) findViewById(R.id.btnShipmentDetails);
        btnRateConfirmation = (Button) findViewById(R.id.btnRateConfirmation);
        btnTripAdvance = (Button) findViewById(R.id.btnTripAdvance);
        btnCustomerReferenceNumbers = (Button) findViewById(R.id.btnCustomerReferenceNumbers);

        linearLayoutDecline = (LinearLayout) findViewById(R.id.linearLayoutDecline);
        lbl_decline_reason = (TextView) findViewById(R.id.lbl_decline_reason);
        spinnerDeclineReason = (Spinner) findViewById(R.id.spinnerDeclineReason);
        lbl_decline_comment = (TextView) findViewById(R.id.lbl_decline_comment);
        editTextDeclineComment = (EditText) findViewById(R.id.editTextDeclineComment);
        btnSubmitDecline = (Button) findViewById(R.id.btnSubmitDecline);
        btnBack = (Button) findViewById(R.id.btnBack);

        title_label.setTypeface(fontBold);
        lbl_freight_bill.setTypeface(fontRegular);
        freight_bill_value.setTypeface(fontRegular);
        lbl_agent.setTypeface(fontRegular);
        agent_value.setTypeface(fontRegular);
        lbl_mobile_tracking.setTypeface(fontRegular);
        mobile_tracking_value.setTypeface(fontRegular);
        lbl_stops.setTypeface(fontBold);
        btnShipmentDetails.setTypeface(fontRegular);
        btnRateConfirmation.setTypeface(fontRegular);
        btnTripAdvance.setTypeface(fontRegular);
        btnCustomerReferenceNumbers.setTypeface(fontRegular);
        lbl_decline_reason.setTypeface(fontRegular);
        lbl_decline_comment.setTypeface(fontRegular);
        editTextDeclineComment.setTypeface(fontRegular);
        btnSubmitDecline.setTypeface(fontBold);
        btnBack.setTypeface(fontRegular);
    }

    /**
     * Fetches the bill's detail on a worker thread; the answer is stored and drawn on the main
     * thread by updateJSONResult(). A "Message" answer is shown instead, with Retry for the
     * connection error.
     */
    public void displayInfo()
    {
        // The retry is this same method, so Retry repeats the whole load, progress dialog
        // included.
        callServer("Loading...", new Runnable() {
            @Override
            public void run() {
                displayInfo();
            }
        }, new ServerCall() {
            @Override
            public JSONObject call() throws UnsupportedEncodingException, JSONException {
                // A missing PhoneNumber or DeviceID is sent as an empty string.
                return apiHandler.getFreightBillDetailGPS(mPreferences.getString("PhoneNumber", ""),
                        mPreferences.getString("DeviceID", ""), freightBillNumber);
            }
        }, new ServerAnswer() {
            @Override
            public void answer(JSONObject fbDetails) {
                updateJSONResult(fbDetails);
            }
        });
    }

    /**
     * Stores a freight bill detail (FreightBillData, stopsList, tzMessage, tzMessageShort,
     * FreightBillPrefix) and redraws the header, the buttons and the stops from it. Also called by
     * GlobalGPSBroadcast with the refreshed detail after a status update.
     */
    public void updateJSONResult(JSONObject json)
    {
        // A missing key throws JSONException, which is only logged; fields already assigned keep
        // their new values while the views and preferences keep the old ones.
        try {
            // The header arrives as a JSON string inside the detail and is parsed a second time
            // here.
            JSONObject header = new JSONObject(json.getString("header"));
            // The stops array is required; a detail without it stops here.
            stops = json.getJSONArray("stops");
            freightBillData = json;
            // The header's prefix replaces whatever prefix came in the extras.
            freightBillPrefix = header.getString("freightBillPrefix");

            // Written in one apply, so the stored detail, stops and prefix all come from the same
            // answer.
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putString("FreightBillData", json.toString());
            editor.putString("stopsList", stops.toString());
            // An absent message is stored as an empty string, which overwrites any text kept from
            // an earlier bill.
            editor.putString("tzMessage", json.has("tzMessage") ? json.getString("tzMessage") : "");
            editor.putString("tzMessageShort", json.has("tzMessageShort") ? json.getString("tzMessageShort") : "");
            editor.putString("FreightBillPrefix", freightBillPrefix);
            editor.apply();

            // The number is read as an int and joined with one space: prefix "AB" and number 123
            // show as "AB 123".
            freight_bill_value.setText(freightBillPrefix + " " + header.getInt("freightBillNumber"));
            // The agency phone is shown in the format APIHandler produces.
            agent_value.setText(apiHandler.formatPhoneNumber(header.getString("agencyPhone")));

            // The rate confirmation button is offered when the bill has a rate confirmation
            // status, the trip advance button when the bill has an advance limit.
            if (header.has("crcStatus") && !header.getString("crcStatus").equals("")) {
                btnRateConfirmation.setVisibility(View.VISIBLE);
            } else {
                btnRateConfirmation.setVisibility(View.GONE);
            }
            // An advanceLimit of 0 or less hides the button, just as a missing one does.
            if (header.has("advanceLimit") && header.getInt("advanceLimit") > 0) {
                btnTripAdvance.setVisibility(View.VISIBLE);
            } else {
                btnTripAdvance.setVisibility(View.GONE);
            }

            // A new list, so the adapter and on_item_click both index the same stops as this
            // detail.
            list_stops = new ArrayList<JSONObject>();
            for (int i = 0; i < stops.length(); i++) {
                list_stops.add(stops.getJSONObject(i));
            }
            // Each load builds a new adapter, which redraws every row.
            mAdapter = new LocationAdapter(getApplicationContext(), R.layout.location_list_adapter_layout, list_stops);
            location_list.setAdapter(mAdapter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tracking shows Enabled only when GPS is enabled globally ("true" text) and this bill's
     * tracking was accepted; otherwise Disabled.
     */
    public void updateMobileTracking()
    {
        // GlobalAcceptStatus is kept as the text "true" or "false" (ifLoggedIn writes it that
        // way), while freightBillGpsTrackingAccepted is a boolean.
        if (mPreferences.getString("GlobalAcceptStatus", "false").equals("true")
                && mPreferences.getBoolean("freightBillGpsTrackingAccepted", false)) {
            // The Enabled label gets its own color, set through Color.rgb.
            mobile_tracking_value.setTextColor(Color.rgb(34, 139, 34));
            mobile_tracking_value.setText("Enabled");
        } else {
            // Any other state, including missing keys, shows Disabled in a second color.
            mobile_tracking_value.setTextColor(Color.rgb(237, 28, 36));
            mobile_tracking_value.setText("Disabled");
        }
    }

    /**
     * A tapped stop becomes the selected location (its JSON and its position in the stops) for
     * the status update and delivery screens.
     */
    public AdapterView.OnItemClickListener on_item_click = new AdapterView.OnItemClickListener()
    {
        // The list only has rows once a detail has loaded, so freightBillData is set whenever a
        // row can be tapped.
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            try {
                // The header is parsed again from the stored detail, not taken from the row.
                JSONObject header = new JSONObject(freightBillData.getString("header"));
                SharedPreferences.Editor editor = mPreferences.edit();
                // position indexes list_stops because the adapter was built from that list.
                editor.putString("SelectedLocationInfo", list_stops.get(position).toString());
                editor.putInt("StopPosition", position);
                editor.apply();

                Intent intent = new Intent(Location.this, StatusUpdate.class);
                // Uses the same "prefix number" form as the freight bill label.
                intent.putExtra("FreightBillFULL", header.getString("freightBillPrefix") + " " + header.getInt("freightBillNumber"));
                intent.putExtra("agentPhoneNumber", header.getString("agencyPhone"));
                startActivity(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Any missing header field, such as cardValueList, throws; the exception is only logged and
     * the screen does not open.
     */
    private void openTripAdvance()
    {
        try {
            JSONObject header = new JSONObject(freightBillData.getString("header"));
            Intent intent = new Intent(Location.this, TripAdvanceActivity.class);
            // advanceLimit, alreadyAdvanceAmount and freightBillNumber are read as ints.
            intent.putExtra("advanceLimit", header.getInt("advanceLimit"));
            intent.putExtra("alreadyAdvanceAmount", header.getInt("alreadyAdvanceAmount"));
            intent.putExtra("freightBillNumber", header.getInt("freightBillNumber"));
            intent.putExtra("freightBillPrefix", header.getString("freightBillPrefix"));
            // The card list is passed as JSON text, not as a parsed array.
            intent.putExtra("cardValueList", header.getJSONArray("cardValueList").toString());
            startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the decline reason spinner from refreshCache("DeclineReasons"), which answers the
     * stored RCDeclineReasons list when its version is current.
     */
    public void loadDeclineReasons()
    {
        // Sends no progress text, so no progress dialog shows, and the request can run while the
        // detail still loads.
        callServer(null, new Runnable() {
            @Override
            public void run() {
                loadDeclineReasons();
            }
        }, new ServerCall() {
            @Override
            public JSONObject call() throws UnsupportedEncodingException, JSONException {
                // Its own APIHandler: the detail load may still be running on the shared one,
                // and one APIHandler must not run two calls at the same time.
                return new APIHandler(Location.this).refreshCache("DeclineReasons", mPreferences.getString("RCDeclineReasonsVersion", ""));
            }
        }, new ServerAnswer() {
            @Override
            public void answer(JSONObject reasons) {
                try {
                    // texts and declineReasonCodes are filled in the same loop, which keeps
                    // spinner position i paired with code i.
                    List<String> texts = new ArrayList<String>();
                    // A new list, so a reload drops the codes from any earlier answer.
                    declineReasonCodes = new ArrayList<String>();
                    JSONArray cacheData = reasons.getJSONArray("cacheData");
                    for (int i = 0; i < cacheData.length(); i++) {
                        JSONObject r = cacheData.getJSONObject(i);
                        declineReasonCodes.add(r.getString("value"));
                        texts.add(r.getString("text"));
                    }
                    // The spinner shows only the texts; the codes stay in declineReasonCodes.
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(Location.this,
                            android.R.layout.simple_spinner_item, texts);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinnerDeclineReason.setAdapter(adapter);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends the decline ("D") with the chosen reason and the comment, then returns to the freight
     * bill list, marked for reload.
     */
    public void submitDecline()
    {
        // Empty when the reasons were never loaded, failed to load, or the cache answered no
        // entries.
        if (declineReasonCodes.isEmpty()) {
            // The prompt uses the screen's own dialog layout, built by initDialog just below.
            AlertDialog.Builder builder = new AlertDialog.Builder(Location.this);
            initDialog();
            dialogTitle.setText("Decline Tracking");
            dialogMessage.setText("Please select a decline reason.");
            builder.setView(mView).setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
            return;
        }

        // Taken from the spinner's selected position, which lines up with the codes list.
        final String reasonCode = declineReasonCodes.get(spinnerDeclineReason.getSelectedItemPosition());
        final String comment = editTextDeclineComment.getText().toString();
        // The local time, with milliseconds and a numeric zone offset; a Retry runs submitDecline
        // again and so takes a new timestamp.
        final String eventTimestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault()).format(new Date());

        // Retry repeats the whole method, reading the spinner and the comment again.
        callServer("Declining...", new Runnable() {
            @Override
            public void run() {
                submitDecline();
            }
        }, new ServerCall() {
            @Override
            public JSONObject call() throws UnsupportedEncodingException, JSONException {
                // "D" marks this as a decline; the reason code and the comment go with it.
                return apiHandler.submitFreightBillAcceptDeclined(mPreferences.getString("PhoneNumber", ""),
                        mPreferences.getString("DeviceID", ""), freightBillNumber,
                        eventTimestamp, "D", reasonCode, comment);
            }
        }, new ServerAnswer() {
            @Override
            public void answer(JSONObject result) {
                // The answer's content is not read; any answer without a "Message" counts as
                // success.
                goBackToList();
            }
        });
    }

    /**
     * Brings the freight bill list forward, marked for reload, and closes this screen.
     */
    public void goBackToList()
    {
        // The reload flag is stored before the list is started.
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean("shouldRefreshFbList", true);
        editor.apply();
        Intent intent = new Intent(Location.this, FreightBillListing.class);
        // REORDER_TO_FRONT brings an existing list activity forward instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        // Closing this screen keeps Back on the list from reopening it.
        finish();
    }

    /** A request to the server that callServer sends off the main thread. */
    private interface ServerCall {
        /**
         * Runs on the worker thread; the two checked exceptions are caught there and logged.
         */
        JSONObject call() throws UnsupportedEncodingException, JSONException;
    }

    /** What is done on the main thread with an answer that carries no message. */
    private interface ServerAnswer {
        /**
         * Runs on the main thread, so it may touch views.
         */
        void answer(JSONObject result);
    }

    /**
     * Sends call on a worker thread, behind a progress dialog when progress is given, and hands
     * its answer to answer on the main thread. Without a network, or for a "Message" answer, the
     * dialog of that case is shown instead, where Retry runs retry.
     */
    private void callServer(final String progress, final Runnable retry, final ServerCall call, final ServerAnswer answer)
    {
        // Checked on the main thread before any thread starts; with no network nothing is sent.
        if (!apiHandler.isNetworkConnected(Location.this)) {
            showConnectionError(retry);
            return;
        }
        // A null progress text means no dialog and no dismiss later.
        if (progress != null) {
            mProgressDialog = ProgressDialog.show(Location.this, "", progress, true);
        }
        // Each request gets its own thread, and nothing ties it to the screen's life.
        new Thread(new Runnable() {
            public void run() {
                // Stays null if call throws, and the answer step then shows nothing.
                JSONObject response = null;
                try {
                    response = call.call();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Copied into a final local so the posted Runnable can read it.
                final JSONObject result = response;
                // mHandler was created on the main thread, so the Runnable runs there.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog is dismissed before the answer is handled, whatever the
                        // answer.
                        if (progress != null && mProgressDialog != null && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                        // A failed call ends quietly: no dialog and no Retry.
                        if (result == null) {
                            return;
                        }
                        // Any answer with a "Message" key is shown rather than passed on, even if
                        // it also carries data.
                        if (result.has("Message")) {
                            showResultMessage(result, retry);
                        } else {
                            answer.answer(result);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Shows a "Message" answer titled with its messageType. APIHandler's connection error is shown
     * as showConnectionError shows it, with Retry (runs retry) and Cancel; any other message only OK.
     */
    private void showResultMessage(JSONObject result, final Runnable retry)
    {
        // A missing Message or messageType throws JSONException, which is only logged, and no
        // dialog appears.
        try {
            // The connection error is recognised by its exact text, matched against the same
            // string resource.
            if (result.getString("Message").equals(getResources().getString(R.string.internetConnectionErrorBody))) {
                showConnectionError(retry);
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(Location.this);
            initDialog();
            // messageType becomes the dialog's title.
            dialogTitle.setText(result.getString("messageType"));
            dialogMessage.setText(result.getString("Message"));
            builder.setView(mView).setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * No network, before a request or as its answer: Retry runs retry, Cancel leaves the screen
     * as it is.
     */
    private void showConnectionError(final Runnable retry)
    {
        // Uses the shared dialog layout, so initDialog must run before the texts are set.
        AlertDialog.Builder builder = new AlertDialog.Builder(Location.this);
        initDialog();
        dialogTitle.setText(R.string.internetConnectionErrorHeader);
        dialogMessage.setText(R.string.internetConnectionErrorBody);
        builder.setView(mView).setPositiveButton(R.string.btnRetry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Retry calls the original method, which checks the network again before sending.
                retry.run();
            }
        }).setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel closes the dialog without retrying.
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * One row per stop: its flow (pickup/delivery), city and state, the scheduled date or, once
     * the stop happened, the actual date, and Required/Completed for its required updates.
     */
    public class LocationAdapter extends ArrayAdapter<JSONObject> {
        /**
         * The row layout passed in and inflated for each row.
         */
        private int mViewResourceId;
        private LayoutInflater mInflater;
        /**
         * The same list passed to the superclass, so ls.get(position) is the row's stop.
         */
        private List<JSONObject> ls;

        public LocationAdapter(Context ctx, int viewResourceId, List<JSONObject> stopList) {
            super(ctx, viewResourceId, stopList);
            // The inflater comes from the given context, which is the application context here.
            mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ls = stopList;
            mViewResourceId = viewResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on each call; convertView is not reused.
            convertView = mInflater.inflate(mViewResourceId, null);
            TextView locationValue = (TextView) convertView.findViewById(R.id.location_value);
            TextView textViewLocationCompleted = (TextView) convertView.findViewById(R.id.textViewLocationCompleted);

            // Stop dates are parsed with the first pattern and shown with the second; parse reads
            // only the start of the text, so trailing seconds are ignored.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.getDefault());
            SimpleDateFormat sdf2 = new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.getDefault());
            JSONObject stop = ls.get(position);
            try {
                SpannableStringBuilder builder = new SpannableStringBuilder();
                // The flow description comes first, on its own line and without the black span.
                builder.append(stop.getString("flowCodeDescription") + ":\n");
                // Marks where the city begins, so the span below covers only city and state.
                int start = builder.length();
                // Only the city is trimmed; the state is appended as received.
                builder.append(stop.getString("stopCity").trim() + ", " + stop.getString("stopState"));
                builder.setSpan(new ForegroundColorSpan(Color.BLACK), start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // A date that fails to parse is only logged; the row then shows flow and place
                // without a date line.
                try {
                    // An actual date of 0001-01-01 means the stop has not happened yet.
                    if (stop.getString("stopActualDate").split("T")[0].equals("0001-01-01")) {
                        builder.append("\nSch: " + sdf2.format(dateFormat.parse(stop.getString("stopScheduledDate"))));
                    } else {
                        builder.append("\nAct: " + sdf2.format(dateFormat.parse(stop.getString("stopActualDate"))));
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                locationValue.setText(builder);

                // One pass over the updates: any required one that is not completed makes the row
                // pending; two required with one done shows Required, both done shows Completed,
                // none required leaves the label blank.
                boolean hasRequired = false, pending = false;
                // A stop without stopUpdates counts as having nothing required.
                if (stop.has("stopUpdates")) {
                    JSONArray stopUpdates = stop.getJSONArray("stopUpdates");
                    for (int i = 0; i < stopUpdates.length(); i++) {
                        JSONObject su = stopUpdates.getJSONObject(i);
                        if (su.getBoolean("updateRequired")) {
                            hasRequired = true;
                            if (!su.getBoolean("updateCompleted")) {
                                pending = true;
                            }
                        }
                    }
                }
                if (pending) {
                    textViewLocationCompleted.setText(R.string.status_required);
                    // The colors come from the app's error and success color resources.
                    textViewLocationCompleted.setTextColor(getContext().getResources().getColor(R.color.error));
                } else if (hasRequired) {
                    textViewLocationCompleted.setText(R.string.status_completed);
                    textViewLocationCompleted.setTextColor(getContext().getResources().getColor(R.color.success));
                } else {
                    textViewLocationCompleted.setText("");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Only the location text gets the regular font here.
            locationValue.setTypeface(fontRegular);
            return convertView;
        }
    }

    /**
     * Logs in to start tracking when logged out, or opens the logout (suspend) screen.
     */
    public void ifLoggedIn()
    {
        // Only a stored "false", in any case, logs in; a missing or empty value opens the logout
        // screen instead.
        if (mPreferences.getString("isLoggedIn", "").equalsIgnoreCase("false")) {
            // Retry repeats the whole check, so the stored state is read again first.
            callServer("Authenticating...", new Runnable() {
                @Override
                public void run() {
                    ifLoggedIn();
                }
            }, new ServerCall() {
                @Override
                public JSONObject call() throws UnsupportedEncodingException, JSONException {
                    // Logs in with the stored phone number and device id.
                    return apiHandler.Login(mPreferences.getString("PhoneNumber", ""), mPreferences.getString("DeviceID", ""));
                }
            }, new ServerAnswer() {
                @Override
                public void answer(JSONObject resultLogin) {
                    try {
                        // commit writes at once, before the services below are started.
                        SharedPreferences.Editor editor = mPreferences.edit();
                        editor.putString("isLoggedIn", "true");
                        // The boolean is stored as "true" or "false" text, the form
                        // updateMobileTracking compares against.
                        editor.putString("GlobalAcceptStatus", resultLogin.getBoolean("globalGPSEnabled") + "");
                        editor.commit();
                        // Starts BGService and stops CDService, in that order.
                        startService(new Intent(Location.this, BGService.class));
                        stopService(new Intent(Location.this, CDService.class));
                        // Redraws the tracking label from the values just written.
                        updateMobileTracking();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            startActivity(new Intent(this, Logout.class));
        }
    }

    /**
     * Uses mView too, so a later initDialog replaces this dialog's view reference.
     */
    public void openLegendDialog()
    {
        inflater = getLayoutInflater();
        mView = inflater.inflate(R.layout.legend_dialog_layout, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(Location.this);
        // This dialog's OK text is a literal, not the btnOk resource.
        builder.setView(mView).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Builds a new dialog view; set the texts and pass mView to setView() before the next call.
     */
    public void initDialog()
    {
        // Each call inflates a fresh dialog view; dialogs already shown keep their own.
        inflater = getLayoutInflater();
        mView = inflater.inflate(R.layout.dialog_layout, null);
        dialogTitle = (TextView) mView.findViewById(R.id.dialog_title);
        dialogMessage = (TextView) mView.findViewById(R.id.dialog_message);
        // Lets long messages scroll inside the dialog.
        dialogMessage.setMovementMethod(new ScrollingMovementMethod());
        dialogTitle.setTypeface(fontBold);
        dialogMessage.setTypeface(fontRegular);
    }

    @Override
    public void onResume()
    {
        // Runs after onCreate too, so it covers both the first start and every return.
        super.onResume();

        // Tracking may have changed on the screens above (login, suspend, accept).
        updateMobileTracking();
        // Back from the screens above, the bill shown is fetched again as the server has it now
        // (a trip advance, for one, changes its amounts).
        if (freightBillData != null) {
            // freightBillData is still null right after onCreate, so the first resume does not
            // load a second time.
            displayInfo();
        }

        // Checked on every resume, so the prompt comes back until all permissions are granted.
        PermissionService permissionService = new PermissionService(Location.this);
        if (!permissionService.hasAllPermissions()) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(Location.this);
            initDialog();
            // The title reuses the connection error header string.
            dialogTitle.setText(R.string.internetConnectionErrorHeader);
            dialogMessage.setText(R.string.phonePermissionError);
            builder.setView(mView).setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // OK opens the system application settings; the dialog has no other button.
                    startActivity(new Intent(Settings.ACTION_APPLICATION_SETTINGS));
                }
            });
            // The dialog is built now but shown 100 ms later through mHandler.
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
        // Cleared only if this is still the registered screen, since a newer Location may already
        // have replaced it.
        if (instance == this) {
            instance = null;
        }
        // Any failure in GCMRegistrar.onDestroy is logged and does not stop destruction.
        try {
            GCMRegistrar.onDestroy(this);
        } catch (Exception e) {
            Log.e("UnRegister Receiver Error", "> " + e.getMessage());
        }
        // Called last, after the static instance and GCMRegistrar are released.
        super.onDestroy();
    }

    /**
     * Toolbar with the hamburger icon opening the drawer; the drawer header and Suspend/Resume
     * are refreshed each time it opens or closes.
     */
    private void initDrawer()
    {
        // Both views must be in activity_location_menu, or this fails on null.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_location_layout);
        setSupportActionBar(toolbar);
        // The title is hidden; the screen draws its own in title_label.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(false);

        // Both drawer callbacks refresh the same three things, so the drawer is current whether it
        // opens or closes.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Unchecks all items so none stays highlighted after a pick.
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
        // The built-in indicator is turned off below, so this listener opens and closes the drawer
        // itself.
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
        // Disabling the indicator lets the hamburger drawable below stand as the toolbar icon.
        toggle.setDrawerIndicatorEnabled(false);
        toggle.setHomeAsUpIndicator(R.drawable.icon_menu_hamburger);
        // Syncs the toggle with the drawer's current state.
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        // Drawer picks are handled by onNavigationItemSelected.
        navigationView.setNavigationItemSelectedListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated, so the toolbar shows no option items.
        return true;
    }

    /**
     * Back only closes an open drawer; the screen is left through its Back button.
     */
    @Override
    public void onBackPressed() {
        // super is never called, so Back never closes this screen.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_location_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No items of its own; everything goes to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Legend only shows a dialog; the screen stays as it is.
        if (id == R.id.itmLegend) {
            openLegendDialog();
        } else if (id == R.id.itmExit) {
            // CLEAR_TOP removes the screens above the list, and appExit is passed on to it.
            Intent intent = new Intent(Location.this, FreightBillListing.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("appExit", true);
            startActivity(intent);
        } else if (id == R.id.itmRefresh) {
            // Refresh returns to the list with the reload flag set and closes this screen.
            goBackToList();
        } else if (id == R.id.itmSettings) {
            SharedPreferences.Editor edit = mPreferences.edit();
            // The flag is written before the registration screen starts.
            edit.putBoolean("isSettings", true);
            edit.apply();
            startActivity(new Intent(Location.this, PhoneNumberRegistration.class));
        } else if (id == R.id.itmResume || id == R.id.itmSuspend) {
            ifLoggedIn();
        }

        // Closing the drawer here fires onDrawerClosed, which refreshes the header and the
        // Suspend/Resume item.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_location_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Hides one menu item and shows the other, so exactly one of the pair is visible.
     */
    private void hideItem(int hideItemId, int showItemId)
    {
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        Menu nav_Menu = navigationView.getMenu();
        nav_Menu.findItem(hideItemId).setVisible(false);
        nav_Menu.findItem(showItemId).setVisible(true);
    }

    private void resetSeletedMenuItem()
    {
        // Looks the view up each time instead of keeping a field.
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        int size = navigationView.getMenu().size();
        for (int i = 0; i < size; i++) {
            navigationView.getMenu().getItem(i).setChecked(false);
        }
    }

    /**
     * Called with false from onCreate, which clears the translucent status bar.
     */
    protected void setStatusBarTranslucent(boolean makeTranslucent) {
        // The flag exists from KITKAT on; older versions skip both branches.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            if (makeTranslucent) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
    }

    /**
     * Drawer header: the last entered phone number, then the linked user ID, or the MC number
     * with the CRC signature.
     */
    private void getLoginDetails()
    {
        TextView phoneNumberView = (TextView) findViewById(R.id.nav_phone_number);
        TextView linkedAsView = (TextView) findViewById(R.id.nav_linked_as);
        TextView crcSignatureView = (TextView) findViewById(R.id.nav_crc_signature);

        // The phone number is always drawn bold, with no custom font.
        phoneNumberView.setTypeface(null, Typeface.BOLD);

        String strUserID = mPreferences.getString("LastEnteredUserID", "");
        String strMC = mPreferences.getString("LastEnteredMCNumber", "");
        String strCRC = mPreferences.getString("LastEnteredCRCSignature", "");
        // Dashes and spaces are removed before the pattern rewrite and the "+1" check, so spaced
        // or dashed input is matched the same way.
        String strPhone = mPreferences.getString("LastEnteredPhoneNumber", "").replace("-", "").replace(" ", "").replaceFirst("^(\\+?)639", "$19");
        // A leading "+1" is dropped before formatting; other numbers pass unchanged.
        strPhone = strPhone.startsWith("+1") ? strPhone.substring(2) : strPhone;

        phoneNumberView.setText(apiHandler.formatPhoneNumberWithoutUndeline(strPhone));

        // A user ID wins over an MC number; with neither, both lines are cleared.
        if (strUserID.length() > 0) {
            SpannableStringBuilder str = new SpannableStringBuilder("Linked as ").append(Html.fromHtml("<b>" + strUserID + "</b>"));
            // Shrinks the first nine characters, "Linked as", to 70 % size, leaving the bold ID
            // full size.
            str.setSpan(new RelativeSizeSpan(0.7f), 0, 9, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            linkedAsView.setText(str);
            crcSignatureView.setText("");
        } else if (strMC.length() > 0) {
            SpannableStringBuilder str = new SpannableStringBuilder("Linked MC: ").append(Html.fromHtml("<b>" + strMC + "</b>"));
            str.setSpan(new RelativeSizeSpan(0.7f), 0, 9, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            linkedAsView.setText(str);
            SpannableStringBuilder sb = new SpannableStringBuilder("CRC Signature: ").append(Html.fromHtml("<b>" + strCRC + "</b>"));
            // Fifteen characters are exactly "CRC Signature: ", so only the label is shrunk.
            sb.setSpan(new RelativeSizeSpan(0.7f), 0, 15, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            crcSignatureView.setText(sb);
        } else {
            linkedAsView.setText("");
            crcSignatureView.setText("");
        }
    }

    /**
     * Shows Suspend only when logged in and not suspended; in every other case, missing keys
     * included, it shows Resume.
     */
    public void updateSuspendGPSButton()
    {
        if (mPreferences.getString("isLoggedIn", "").equals("true") && mPreferences.getString("isSuspendGPS", "false").equalsIgnoreCase("false")) {
            hideItem(R.id.itmResume, R.id.itmSuspend);
        } else {
            hideItem(R.id.itmSuspend, R.id.itmResume);
        }
    }
}
