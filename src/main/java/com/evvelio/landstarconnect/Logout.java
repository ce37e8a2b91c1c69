/*
 * Lets the user choose when they will be back, either as a duration from now on an hour/minute
 * picker or as a calendar date and time, and then suspends location tracking until that moment.
 * Each accepted pick fills two read-only fields, stores the return moment under LogoutSelectedTime
 * and sets the offset fields that the countdown uses. Submit runs validateForm, which checks the
 * fields, asks for confirmation and starts submitLogout on a worker thread. submitLogout sends the
 * moment through APIHandler.Logout and either shows the server's message or, through mHandler on
 * the UI thread, records the suspension in shared preferences, stops the tracking services and
 * starts CDService with the remaining milliseconds. Dialog bodies are inflated into shared view
 * fields (mView, mView2, timeView), so each init*Dialog call must come before the text that is set
 * on its views.
 */
package com.evvelio.landstarconnect;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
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
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.ScrollingMovementMethod;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.gcm.GCMRegistrar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.evvelio.landstarhqapi.APIHandler;
import com.evvelio.landstarhqapi.GPSTracker;
import com.evvelio.services.PermissionService;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Logout extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Mode codes for openTimepicker, compared there with ==; onCreate passes PICK_DATETIME, and
     * the invalid-date retry passes the same mode back in.
     */
    public static int PICK_TIME = 1000, PICK_DATETIME = 2000;
    /**
     * BUILD_TIME holds the duration text, such as "2:05"; the field BUILD_DATE_TIME is written
     * only by the number-picker path, because the date picker uses a local variable of the same
     * name.
     */
    String BUILD_TIME, BUILD_DATE_TIME;
    public Typeface fontLight, fontRegular, fontBold;
    /**
     * Inflaters kept as fields; each init*Dialog call reads getLayoutInflater into one of them
     * again.
     */
    public LayoutInflater inflater, inflater2, timeInflater;
    /**
     * mView holds the legend, date/time and permission dialog bodies in turn, so it holds
     * whichever layout was inflated last; mView2 backs the message dialogs and timeView the
     * duration picker.
     */
    public View mView, timeView, mView2;
    public Button btnLogoutBack, btnLogoutSubmit, btnSettings, btnRefresh, btnLegend;
    public ImageView btnMenu;
    public DatePicker dpDate;
    public TimePicker tpTime;
    public TextView timeLabel, dateTimeLabel, titleLabel, dialogMessage, dialogTitle;
    public EditText timeValue, dateTimeValue;
    public String TIME, DATE_TIME;
    public RelativeLayout layoutMenu, parentLayout;
    /**
     * Last accepted duration, used to preset the pickers when openNumberPicker reopens; both are 0
     * until a duration is set.
     */
    public int SELECTED_DURATION_HOURS = 0, SELECTED_DURATION_MINUTES = 0;
    SharedPreferences mPreferences;
    ProgressDialog mProgressDialog;
    /**
     * Offsets that submitLogout adds to the submission time. The number picker sets the hour and
     * minutes, and the date picker also sets FOR_REMAINING_DAY.
     */
    public int FOR_REMAINING_TIME_HOUR = 0, FOR_REMAINING_TIME_MINUTES = 0,
            FOR_REMAINING_DAY = 0, FOR_REMAINING_MONTH = 0, FOR_REMAINING_YEAR = 0;
    /**
     * Duration wheels, bound again by every initTimeDialog call and limited to 0-23 hours and 0-59
     * minutes by openNumberPicker.
     */
    public NumberPicker npHour, npMinutes;
    ///////////////////// For Date Picker /////////////////////
    public int SELECTED_DAY = -1, SELECTED_MONTH = -1, SELECTED_YEAR = -1,
            SELECTED_HOUR = -1, SELECTED_MINUTES = -1;
    /**
     * Created while the activity is being constructed on the main thread, so runnables that
     * submitLogout posts from its worker thread run on the UI thread.
     */
    public Handler mHandler = new Handler();
    /**
     * Name of the shared preferences file behind every read and write in this screen.
     */
    String prefData = "LANDSTARHQ_PREFERENCES";
    /**
     * Parser used by parseDate. Callers build text as the 1-based month, the day, the year and
     * then the 24-hour time, e.g. "3 5, <year> 14:07".
     */
    SimpleDateFormat inputParser = new SimpleDateFormat("MM d, yyyy HH:mm", Locale.getDefault());
    SimpleDateFormat inputParser2 = new SimpleDateFormat("MM d, yyyy HH:mm aa", Locale.getDefault());
    /**
     * true after the hour/minute picker's Set is accepted, false after the date picker's; decides
     * how submitLogout computes the countdown.
     */
    boolean USE_NP = false;
    /**
     * Provides the connectivity check and the Logout request; created in onCreate with this
     * activity as its context.
     */
    APIHandler apiHandler;
    OnSwipeTouchListener onSwipe;

    /**
     * Builds the screen and wires input. The fonts must exist before initObjects applies them to
     * the labels and fields, and the listeners are attached only after initObjects has bound the
     * views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logout_menu);
        parentLayout = (RelativeLayout) findViewById(R.id.logout_parent_layout);

        fontLight = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Light.ttf");
        fontRegular = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Regular.ttf");
        fontBold = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Bold.ttf");
        apiHandler = new APIHandler(this);

        initDrawer();
        // false clears the translucent status bar flag on KitKat and later.
        setStatusBarTranslucent(false);
        hideItems();

        initObjects();
        // All six buttons share one listener that switches on the view id.
        btnLogoutSubmit.setOnClickListener(onClick);
        btnLogoutBack.setOnClickListener(onClick);
        btnMenu.setOnClickListener(onClick);
        btnRefresh.setOnClickListener(onClick);
        btnSettings.setOnClickListener(onClick);
        btnLegend.setOnClickListener(onClick);

        // The fields take no typing (TYPE_NULL), so lifting the finger is what opens the picker;
        // returning false still lets the EditText handle the touch itself.
        timeValue.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    openNumberPicker();
                }
                return false;
            }
        });
        dateTimeValue.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Always opened in PICK_DATETIME mode from this field.
                    openTimepicker(PICK_DATETIME);
                }
                return false;
            }
        });


    }

    /**
     * Binds the views and applies the fonts. It also opens the shared preferences that the click
     * handlers, onResume and getLoginDetails read, so it must run before any of them.
     */
    private void initObjects() {
        btnLogoutSubmit = (Button) findViewById(R.id.logout_submit_btn);
        btnLogoutBack = (Button) findViewById(R.id.logout_back_btn);
        btnRefresh = (Button) findViewById(R.id.refresh_btn);
        btnMenu = (ImageView) findViewById(R.id.menubtn);
        btnSettings = (Button) findViewById(R.id.settingsbtn);
        btnLegend = (Button) findViewById(R.id.legend_btn);
        layoutMenu = (RelativeLayout) findViewById(R.id.layout_menu);

        titleLabel = (TextView) findViewById(R.id.title_label);
        timeLabel = (TextView) findViewById(R.id.time_label);
        dateTimeLabel = (TextView) findViewById(R.id.date_time_label);
        timeValue = (EditText) findViewById(R.id.time_value);
        dateTimeValue = (EditText) findViewById(R.id.date_time_value);
        // TYPE_NULL keeps the soft keyboard from editing these fields; only the pickers set their
        // text.
        timeValue.setInputType(InputType.TYPE_NULL);
        dateTimeValue.setInputType(InputType.TYPE_NULL);

        titleLabel.setTypeface(fontBold);
        timeLabel.setTypeface(fontRegular);
        dateTimeLabel.setTypeface(fontRegular);
        timeValue.setTypeface(fontRegular);
        dateTimeValue.setTypeface(fontRegular);

        mPreferences = getSharedPreferences(prefData, MODE_PRIVATE);

    }

    /**
     * Single handler for the screen's buttons, chosen by view id.
     */
    public View.OnClickListener onClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.legend_btn:
                    // Hides the overflow menu before the legend dialog appears over it.
                    layoutMenu.setVisibility(View.GONE);
                    openLegendDialog();
                    break;

                case R.id.logout_back_btn:
                    finish();
                    break;

                case R.id.logout_submit_btn:
                    validateForm();
                    break;

                case R.id.menubtn:
                    // The menu button toggles the overflow menu between shown and gone.
                    if (layoutMenu.isShown()) {
                        layoutMenu.setVisibility(View.GONE);
                    } else {
                        layoutMenu.setVisibility(View.VISIBLE);
                    }
                    break;

                case R.id.refresh_btn:
                    // Flags the listing screen to reload, brings its existing instance forward
                    // with REORDER_TO_FRONT rather than stacking a new one, then closes this
                    // screen.
                    SharedPreferences.Editor editor = mPreferences.edit();
                    editor.putBoolean("shouldRefreshFbList", true);
                    editor.apply();

                    Intent intent = new Intent(Logout.this, FreightBillListing.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                    finish();
                    break;

                case R.id.settingsbtn:
                    layoutMenu.setVisibility(View.GONE);

                    // commit writes the flag synchronously, so it is stored before
                    // PhoneNumberRegistration starts.
                    SharedPreferences.Editor editor1 = mPreferences.edit();
                    editor1.putBoolean("isSettings", true);
                    editor1.commit();

                    startActivity(new Intent(Logout.this, PhoneNumberRegistration.class));
                    break;
            }

        }
    };

    /**
     * Shows the legend layout in a dialog whose OK only closes it; reached from the overflow menu
     * button and from the drawer item.
     */
    public void openLegendDialog() {
        inflater = this.getLayoutInflater();
        mView = inflater.inflate(R.layout.legend_dialog_layout, null);

        AlertDialog.Builder builderTime = new AlertDialog.Builder(this);
        builderTime.setView(mView)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        final AlertDialog alert = builderTime.create();
        alert.show();
    }

    @SuppressLint("SimpleDateFormat")
    public void openNumberPicker() {
        AlertDialog.Builder builderTime = new AlertDialog.Builder(this);
        // Inflates a new picker view on each call, so the ranges and values must be set after it.
        initTimeDialog();

        npHour.setMaxValue(23);
        npHour.setMinValue(0);
        // Presets the wheels with the last accepted duration, or 0:00 the first time.
        npHour.setValue(SELECTED_DURATION_HOURS);

        npMinutes.setMaxValue(59);
        npMinutes.setMinValue(0);
        npMinutes.setValue(SELECTED_DURATION_MINUTES);

        builderTime.setView(timeView)
                .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setNegativeButton("Set", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The error's OK calls openNumberPicker again, which presets the last
                        // accepted duration, not the rejected 0:00.
                        if (npHour.getValue() == 0 && npMinutes.getValue() == 0) {
                            AlertDialog.Builder adb = new AlertDialog.Builder(Logout.this);
                            initMsgDialog();
                            dialogTitle.setText("Error");
                            dialogMessage.setText("Invalid hour and minutes.");
                            adb.setView(mView2)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            openNumberPicker();
                                        }
                                    });

                            final AlertDialog msgAlert = adb.create();
                            msgAlert.show();

                        } else {
                            String minutes;
                            // Return moment = now plus the duration; e.g. 2 h 05 min picked at
                            // 14:20 gives 16:25, and Calendar carries past midnight and month
                            // ends.
                            Calendar calendar = Calendar.getInstance();
                            SimpleDateFormat formatter = new SimpleDateFormat("E MMM dd HH:mm:ss ZZZZZ yyyy", Locale.US);
                            SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy - hh : mm aa");
                            calendar.add(Calendar.HOUR_OF_DAY, npHour.getValue());
                            calendar.add(Calendar.MINUTE, npMinutes.getValue());
                            Date newTime = calendar.getTime();
                            // The Date's text form is parsed with the US pattern and reformatted
                            // as "MMM d, yyyy - hh : mm aa", so 16:25 shows as "04 : 25 PM". If
                            // parsing fails, only the stack trace is printed and BUILD_DATE_TIME
                            // keeps its earlier value.
                            try {
                                BUILD_DATE_TIME = sdf.format(formatter.parse("" + newTime));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }


                            // Only the minutes are zero-padded, so 2 h 5 min is shown as "2:05".
                            if (npMinutes.getValue() < 10) {
                                minutes = "0" + npMinutes.getValue();
                            } else {
                                minutes = npMinutes.getValue() + "";
                            }
                            // Remembered so the next openNumberPicker opens at this duration.
                            SELECTED_DURATION_HOURS = npHour.getValue();
                            SELECTED_DURATION_MINUTES = npMinutes.getValue();

                            // Set only when a duration is accepted, so submitLogout follows the
                            // last picker set.
                            USE_NP = true;
                            // Offsets that submitLogout adds to the submission time while USE_NP
                            // is true.
                            FOR_REMAINING_TIME_HOUR = npHour.getValue();
                            FOR_REMAINING_TIME_MINUTES = npMinutes.getValue();

                            // The computed moment also becomes the date picker's preset through
                            // initDateTimeDialog.
                            SELECTED_YEAR = calendar.get(Calendar.YEAR);
                            SELECTED_MONTH = calendar.get(Calendar.MONTH);
                            SELECTED_DAY = calendar.get(Calendar.DAY_OF_MONTH);
                            SELECTED_HOUR = calendar.get(Calendar.HOUR_OF_DAY);
                            SELECTED_MINUTES = calendar.get(Calendar.MINUTE);

                            Log.d("LOGOUT_TAG", "Year: " + SELECTED_YEAR);
                            Log.d("LOGOUT_TAG", "Month: " + SELECTED_MONTH);
                            Log.d("LOGOUT_TAG", "Day: " + SELECTED_DAY);
                            Log.d("LOGOUT_TAG", "Hour: " + SELECTED_HOUR);
                            Log.d("LOGOUT_TAG", "Minutes: " + SELECTED_MINUTES);

                            // Calendar months are zero-based, hence the +1. parseDate drops the
                            // seconds, so the stored moment is a whole minute; if parsing fails it
                            // is the epoch.
                            Date selectedDateTime = parseDate((SELECTED_MONTH + 1) + " " + SELECTED_DAY
                                    + ", " + SELECTED_YEAR + " " + SELECTED_HOUR + ":" + SELECTED_MINUTES);
                            mPreferences = getSharedPreferences(prefData, MODE_PRIVATE);
                            SharedPreferences.Editor editor = mPreferences.edit();
                            // Stored as the Date's default text; submitLogout parses it with the
                            // same pattern as formatter above.
                            editor.putString("LogoutSelectedTime", "" + selectedDateTime);

                            editor.commit();

                            Log.d("LOGOUT_TAG", "GET SELECTED DATE: " + calendar.getTime());

                            // Hours are not padded, so 9 h 30 min gives "9:30".
                            BUILD_TIME = String.valueOf(npHour.getValue()) + ":" + minutes;
                            timeValue.setText(BUILD_TIME);

                            dateTimeValue.setText(BUILD_DATE_TIME);
                        }
                    }
                });

        final AlertDialog alertTime = builderTime.create();
        alertTime.show();
    }

    /**
     * Gate for Submit. An empty duration field shows an error. When online, it asks the user to
     * confirm the shown return moment and, on OK, runs submitLogout on a new thread behind a
     * progress dialog. When offline, it offers Retry, which runs this method again.
     */
    public void validateForm() {

        // Both pickers fill timeValue when they accept a value, so an empty field means nothing
        // has been set yet.
        if (timeValue.getText().toString().equals("")) {
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            initMsgDialog();
            dialogTitle.setText("Error");
            dialogMessage.setText("Please provide date/time of your return.");
            adb.setView(mView2)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

            final AlertDialog msgAlert = adb.create();
            msgAlert.show();
        } else {
            if (apiHandler.isNetworkConnected(Logout.this)) {
                AlertDialog.Builder adb = new AlertDialog.Builder(this);
                initMsgDialog();
                dialogTitle.setText("Suspend GPS");
                dialogMessage.setText("Please confirm you will be returning by\n" + dateTimeValue.getText().toString() + ".");
                // As in the pickers, the negative slot, labelled OK here, is the one that starts
                // the suspension.
                adb.setView(mView2)
                        .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setNegativeButton("OK", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // submitLogout dismisses this dialog on every path that returns
                                // normally after its own connectivity check.
                                mProgressDialog = ProgressDialog.show(Logout.this, "",
                                        "Suspending GPS...", true);
                                // submitLogout makes a network request, so it runs off the main
                                // thread.
                                Thread thread = new Thread(new Runnable() {

                                    @Override
                                    public void run() {
                                        submitLogout();
                                    }
                                });
                                thread.start();
                            }
                        });

                final AlertDialog msgAlert = adb.create();
                msgAlert.show();
            } else {
                final AlertDialog.Builder adb = new AlertDialog.Builder(this);
                initMsgDialog();
                dialogTitle.setText(R.string.internetConnectionErrorHeader);
                dialogMessage.setText(R.string.internetConnectionErrorBody);
                adb.setView(mView2)
                        .setPositiveButton(R.string.btnRetry,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        validateForm();
                                    }
                                })
                        .setNegativeButton(R.string.btnCancel,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {

                                    }
                                });
                // Shown 100 ms later through mHandler, in the same way as the dialogs that
                // submitLogout shows.
                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        final AlertDialog msgAlert = adb.create();
                        msgAlert.show();
                    }
                }, 100);
            }
        }


    }

    /**
     * Runs on the worker thread started by validateForm. It converts the stored return moment to
     * the "yyyy-MM-dd'T'HH:mm:ss.SSSZ" form and sends it with the saved PhoneNumber and DeviceID.
     * A response with a "Message" key is shown as a dialog; any other response starts the
     * suspension steps on the UI thread.
     */
    public void submitLogout() {
        String sampDate;

        SimpleDateFormat formatter = new SimpleDateFormat("E MMM dd HH:mm:ss ZZZZZ yyyy", Locale.US);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault());

        // If LogoutSelectedTime is missing or cannot be parsed, sampDate is null and the request
        // is still sent with that null.
        try {
            Date d = formatter.parse(mPreferences.getString("LogoutSelectedTime", ""));
            sampDate = sdf.format(d);

        } catch (ParseException e) {
            sampDate = null;
            e.printStackTrace();
        }

        Log.d("FORMAT TIME", String.valueOf(sampDate));

        // Checked again here; the offline branch below shows the same Retry dialog as
        // validateForm.
        if (apiHandler.isNetworkConnected(Logout.this)) {
            try {

                JSONObject data = apiHandler.Logout(mPreferences.getString("PhoneNumber", ""),
                        mPreferences.getString("DeviceID", ""),
                        sampDate);

                // A "Message" key marks a reply to show to the user, with "messageType" as the
                // dialog title.
                if (data.has("Message")) {
                    mProgressDialog.dismiss();
                    final AlertDialog.Builder adb = new AlertDialog.Builder(this);
                    initMsgDialog();
                    dialogTitle.setText(data.getString("messageType"));
                    dialogMessage.setText(data.getString("Message"));

                    // When the server text equals the app's connection-error text, the dialog
                    // offers Retry, which restarts at validateForm and asks for confirmation
                    // again.
                    if (data.getString("Message").equals(getResources().getString(R.string.internetConnectionErrorBody))) {
                        adb.setView(mView2)
                                .setPositiveButton(R.string.btnRetry,
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                validateForm();
                                            }
                                        })
                                .setNegativeButton(R.string.btnCancel,
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                                int which) {

                                            }
                                        });
                    } else {
                        adb.setView(mView2)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                    }

                    // The dialog is created and shown inside a runnable posted to mHandler, so
                    // that this part runs on the UI thread rather than on the worker thread.
                    mHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            final AlertDialog pwMsgAlert = adb.create();
                            pwMsgAlert.show();
                        }
                    }, 100);
                } else {

                    // Success path, run on the UI thread. If "globalGPSEnabled" is missing or is
                    // not a boolean, the JSONException is caught at the end of this runnable and
                    // none of the later steps run, including the commit of the flags.
                    mHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                mPreferences = getSharedPreferences(prefData, MODE_PRIVATE);
                                SharedPreferences.Editor editor = mPreferences.edit();
                                // These flags are stored as the strings "true" and "false", not as
                                // booleans, so they must be read back with getString.
                                editor.putString("isLoggedIn", "false");
                                editor.putString("GlobalAcceptStatus", "" + data.getBoolean("globalGPSEnabled"));
                                editor.putString("isSuspendGPS", "true");
                                editor.commit();

                                // Records in Firebase Analytics that location tracking is now off.
                                Bundle params = new Bundle();
                                params.putString("enabled", "false");
                                FirebaseAnalytics.getInstance(Logout.this).logEvent("location_tracking_status", params);
                                Calendar calendar = Calendar.getInstance();

                                // USE_NP reflects whichever picker was last set successfully.
                                // Either way the offsets are added to the time
                                // of submission, so picking 2 h and submitting 10 minutes later
                                // still gives a 2 h countdown.
                                if (USE_NP) {
                                    Log.d("CHECKER", "USE Number Picker");

                                    calendar.add(Calendar.HOUR_OF_DAY, FOR_REMAINING_TIME_HOUR);
                                    calendar.add(Calendar.MINUTE, FOR_REMAINING_TIME_MINUTES);
                                } else {
                                    Log.d("CHECKER", "USE Date Picker");

                                    calendar.add(Calendar.DAY_OF_YEAR, FOR_REMAINING_DAY);

                                    calendar.add(Calendar.HOUR_OF_DAY, FOR_REMAINING_TIME_HOUR);
                                    calendar.add(Calendar.MINUTE, FOR_REMAINING_TIME_MINUTES);

                                }

                                // Milliseconds until the return moment. For example, a 2 h 05 min
                                // duration gives about 7,500,000, and a date pick of 1 day 3 h 15
                                // min gives about 98,100,000.
                                long remainingTime = calendar.getTimeInMillis() - System.currentTimeMillis();

                                Log.d("LOGOUT SUBMIT", "END: " + calendar.getTimeInMillis() + " Start: " + System.currentTimeMillis());
                                Log.d("LOGOUT SUBMIT", "Remaining: " + remainingTime);

                                SharedPreferences.Editor pEditor = mPreferences.edit();
                                // timeRemaining replaces any leftover sleepTimeRemaining, so only
                                // the new countdown is kept.
                                pEditor.putLong("timeRemaining", remainingTime);
                                pEditor.remove("sleepTimeRemaining");
                                pEditor.commit();

                                new PhoneNumberRegistration();
                                // Clears the static gps reference that PhoneNumberRegistration
                                // holds.
                                PhoneNumberRegistration.gps = null;

                                // SleepService is stopped only when it appears among the running
                                // services.
                                ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                                for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                                    if (SleepService.class.getName().equals(service.service.getClassName())) {
                                        Log.d("Logout", "SleepService Running and stop");
                                        stopService(new Intent(Logout.this, SleepService.class));
                                    }
                                }
                                // The countdown service gets the remaining time as a decimal
                                // string under "Remaining".
                                Intent actIntent = new Intent(Logout.this, CDService.class);
                                actIntent.putExtra("Remaining", String.valueOf(remainingTime));

                                startService(actIntent);

                                // The two tracking services are stopped only after the countdown
                                // service has been started.
                                stopService(new Intent(Logout.this, BGService.class));
                                stopService(new Intent(Logout.this, GPSTracker.class));
                                // Brings the listing screen forward and then opens the home
                                // screen, which leaves the app in the background; this activity
                                // then finishes.
                                Intent intentMain = new Intent(Logout.this,
                                        FreightBillListing.class);
                                intentMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                intentMain.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                startActivity(intentMain);

                                Intent startMain = new Intent(Intent.ACTION_MAIN);
                                startMain.addCategory(Intent.CATEGORY_HOME);
                                startActivity(startMain);

                                finish();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, 100);

                }

            } catch (UnsupportedEncodingException e) {

                e.printStackTrace();

            } catch (JSONException e) {

                e.printStackTrace();

            }
            // Also reached after a caught exception, so the progress dialog closes even when the
            // request failed.
            mProgressDialog.dismiss();
        } else {
            // Offline at send time: the progress dialog is closed and the same Retry dialog as
            // validateForm is posted.
            mProgressDialog.dismiss();
            final AlertDialog.Builder adb = new AlertDialog.Builder(this);
            initMsgDialog();
            dialogTitle.setText(R.string.internetConnectionErrorHeader);
            dialogMessage.setText(R.string.internetConnectionErrorBody);
            adb.setView(mView2)
                    .setPositiveButton(R.string.btnRetry,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    validateForm();
                                }
                            })
                    .setNegativeButton(R.string.btnCancel,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {

                                }
                            });
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    final AlertDialog msgAlert = adb.create();
                    msgAlert.show();
                }
            }, 100);
        }


    }

    /**
     * Shows the date and time picker, preset to the last chosen moment; as elsewhere, the negative
     * slot is Set. On Set it builds Dates for the picked moment and for now, splits their
     * difference into days, hours and minutes, and then either rejects a moment that is not later
     * than now or fills both fields and stores the moment.
     */
    public void openTimepicker(final int PICKER) {
        AlertDialog.Builder builderTime = new AlertDialog.Builder(this);
        initDateTimeDialog();
        dpDate.setVisibility(View.VISIBLE);
        // Only the wheel display is 12-hour; getCurrentHour still returns 0-23.
        tpTime.setIs24HourView(false);
        builderTime.setView(mView)
                .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setNegativeButton("Set", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Date currDate, selectedDate;
                        Calendar cCurrCal = Calendar.getInstance();
                        String minutes;
                        String hours;
                        String period;
                        String date;
                        String hourSelected;
                        String timeSelected;
                        // Indexed by the zero-based month from DatePicker.getMonth.
                        String[] month = new String[]{"Jan", "Feb", "Mar", "Apr",
                                "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

                        // 12-hour clock value shown in the return date text
                        int cHour;
                        // Converts 0-23 to a 12-hour clock: 0 becomes 12 AM, 12 becomes 12 PM and
                        // 15 becomes 3 PM.
                        if (tpTime.getCurrentHour().intValue() >= 12) {
                            cHour = tpTime.getCurrentHour().intValue() - 12;
                            period = "PM";
                        } else {
                            cHour = tpTime.getCurrentHour();
                            period = "AM";
                        }
                        if (cHour == 0) {
                            cHour = 12;
                        }

                        int cHour24, cMonth, cDay, cYear, cMinutes;

                        // The current moment is read from the calendar and then built as text, so
                        // parseDate drops its seconds.
                        cMonth = cCurrCal.get(Calendar.MONTH);
                        cDay = cCurrCal.get(Calendar.DAY_OF_MONTH);
                        cYear = cCurrCal.get(Calendar.YEAR);

                        cHour24 = cCurrCal.get(Calendar.HOUR_OF_DAY);
                        cMinutes = cCurrCal.get(Calendar.MINUTE);

                        Log.e("LOGOUT_TAG", "Hour: " + cHour24);
                        Log.e("LOGOUT_TAG", "Minutes: " + cMinutes);
                        Log.e("LOGOUT_TAG", "CURR DATE: " + (cMonth + 1) + " " + cDay + ", " + cYear + " " + cHour24 + ":" + cMinutes);
                        Log.e("LOGOUT_TAG", "DATE: " + (dpDate.getMonth() + 1) + " " + dpDate.getDayOfMonth() + ", " + dpDate.getYear()
                                + " " + tpTime.getCurrentHour() + ":" + tpTime.getCurrentMinute());

                        if (PICKER == PICK_TIME) {
                            currDate = parseDate((cMonth + 1) + " " + cDay + ", " + cYear + " " + cHour24 + ":" + cMinutes);
                            selectedDate = parseDate((dpDate.getMonth() + 1) + " " + dpDate.getDayOfMonth() + ", " + dpDate.getYear()
                                    + " " + (tpTime.getCurrentHour() + 12) + ":" + tpTime.getCurrentMinute());
                        } else {
                            // Both moments go through parseDate, so they are compared at
                            // whole-minute precision.
                            currDate = parseDate((cMonth + 1) + " " + cDay + ", " + cYear + " " + cHour24 + ":" + cMinutes);
                            selectedDate = parseDate((dpDate.getMonth() + 1) + " " + dpDate.getDayOfMonth() + ", " + dpDate.getYear()
                                    + " " + tpTime.getCurrentHour() + ":" + tpTime.getCurrentMinute());
                        }

                        // Splits the gap into parts; e.g. 98,100,000 ms gives 1635 total minutes %
                        // 60 = 15 min, 27 total hours % 24 = 3 h, and 1 day.
                        long difference = selectedDate.getTime() - currDate.getTime();
                        Log.e("CHECK DATE", "SELECTED: " + selectedDate.getTime() + " \nCURRENT: " + currDate.getTime());
                        Log.e("CHECK DIFFERENCE", "= " + difference);
                        long minute = (difference / (60 * 1000) % 60);
                        long hour = (difference / (60 * 60 * 1000) % 24);
                        long day = (difference / (24 * 60 * 60 * 1000));


                        Log.e("Days", "" + day + " days");
                        Log.e("Days", "" + hour + " hours");
                        Log.e("Days", "" + minute + " minutes");
                        // Offsets that submitLogout uses when USE_NP is false.
                        FOR_REMAINING_DAY = (int) day;
                        FOR_REMAINING_TIME_HOUR = (int) hour;
                        FOR_REMAINING_TIME_MINUTES = (int) minute;

                        // Below zero means the pick is in the past and zero means it is the
                        // current minute; both show the same error, whose OK reopens the picker in
                        // the same mode.
                        int ifGreaterThan = selectedDate.compareTo(currDate);
                        Log.d("CHECKING...", ifGreaterThan + "");
                        if (ifGreaterThan < 0) {
                            AlertDialog.Builder adb = new AlertDialog.Builder(Logout.this);
                            initMsgDialog();
                            dialogTitle.setText("Error");
                            dialogMessage.setText("Invalid date/time.");
                            adb.setView(mView2)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            openTimepicker(PICKER);
                                        }
                                    });

                            final AlertDialog msgAlert = adb.create();
                            msgAlert.show();
                        } else if (ifGreaterThan == 0) {
                            AlertDialog.Builder adb = new AlertDialog.Builder(Logout.this);
                            initMsgDialog();
                            dialogTitle.setText("Error");
                            dialogMessage.setText("Invalid date/time.");
                            adb.setView(mView2)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            openTimepicker(PICKER);
                                        }
                                    });

                            final AlertDialog msgAlert = adb.create();
                            msgAlert.show();
                        } else {
                            // Two-digit padding for the countdown text and for the 12-hour clock
                            // text.
                            if (minute < 10) {
                                minutes = "0" + minute;
                            } else {
                                minutes = minute + "";
                            }
                            if (hour < 10) {
                                hours = "0" + hour;
                            } else {
                                hours = hour + "";
                            }
                            if (cHour < 10) {
                                hourSelected = "0" + cHour;
                            } else {
                                hourSelected = cHour + "";
                            }
                            if (tpTime.getCurrentMinute() < 10) {
                                timeSelected = "0" + tpTime.getCurrentMinute();
                            } else {
                                timeSelected = tpTime.getCurrentMinute() + "";
                            }
                            // Countdown text, e.g. "03 : 15".
                            date = hours + " : " + minutes;
                            // Shadows the BUILD_DATE_TIME field. Example for 15:05: "Mar 5, <year>
                            // - 03:05 PM", with no spaces around the colon, unlike the
                            // number-picker form.
                            String BUILD_DATE_TIME = month[(dpDate.getMonth())] + " " + dpDate.getDayOfMonth() + ", " + dpDate.getYear() + " - " + hourSelected + ":" + timeSelected + " " + period;
                            mPreferences = getSharedPreferences(prefData, MODE_PRIVATE);
                            SharedPreferences.Editor editor = mPreferences.edit();
                            // Stored in the same form as the number picker uses, so submitLogout
                            // can read either one.
                            editor.putString("LogoutSelectedTime", "" + selectedDate);
                            editor.commit();
                            USE_NP = false;

                            // A day or more adds a prefix, e.g. "1D  03 : 15"; otherwise only
                            // hours and minutes are shown.
                            if (day >= 1) {
                                timeValue.setText(day + "D  " + date);
                            } else if (day <= 0) {
                                timeValue.setText(date + "");
                            }

                            // Remembered so initDateTimeDialog reopens the picker at this moment.
                            SELECTED_YEAR = dpDate.getYear();
                            SELECTED_MONTH = dpDate.getMonth();
                            SELECTED_DAY = dpDate.getDayOfMonth();
                            SELECTED_HOUR = tpTime.getCurrentHour();
                            SELECTED_MINUTES = tpTime.getCurrentMinute();
                            Log.d("Logout", "SELECTED_YEAR: " + SELECTED_YEAR);
                            Log.d("Logout", "SELECTED_MONTH: " + SELECTED_MONTH);
                            Log.d("Logout", "SELECTED_DAY" + SELECTED_DAY);
                            Log.d("Logout", "SELECTED_HOUR: " + SELECTED_HOUR);
                            Log.d("Logout", "SELECTED_MINUTES: " + SELECTED_MINUTES);
                            dateTimeValue.setText(BUILD_DATE_TIME);

                        }
                    }
                });

        final AlertDialog alertTime = builderTime.create();
        alertTime.show();
    }

    /**
     * Parses text in the form "M d, yyyy H:mm" with inputParser in the default locale. On failure
     * it prints the trace and returns the epoch (new Date(0)) instead of null, so callers always
     * get a Date.
     */
    private Date parseDate(String date) {
        try {
            return inputParser.parse(date);
        } catch (java.text.ParseException e) {
            e.printStackTrace();
            return new Date(0);
        }
    }

    /**
     * Inflates a new calendar_dialog_layout into mView and binds the two pickers. While the -1
     * sentinels remain, the pickers open at their defaults; after any accepted pick, from either
     * picker, they reopen at that moment.
     */
    public void initDateTimeDialog() {
        inflater = this.getLayoutInflater();
        mView = inflater.inflate(R.layout.calendar_dialog_layout, null);
        dpDate = (DatePicker) mView.findViewById(R.id.dp_date);
        tpTime = (TimePicker) mView.findViewById(R.id.tp_time);

        // Date selection uses the spinners only, without the calendar grid.
        dpDate.setCalendarViewShown(false);


        if (SELECTED_YEAR != -1 && SELECTED_MONTH != -1 && SELECTED_DAY != -1) {
            Log.e("LOGOUT_TAG", "CHECK YMD " + SELECTED_YEAR + ", " + SELECTED_MONTH + ", " + SELECTED_DAY);
            dpDate.updateDate(SELECTED_YEAR, SELECTED_MONTH, SELECTED_DAY);
            tpTime.setCurrentHour(SELECTED_HOUR);
            tpTime.setCurrentMinute(SELECTED_MINUTES);
        }
    }

    /**
     * Inflates a new duration picker view; callers set its ranges and values afterwards.
     */
    public void initTimeDialog() {
        timeInflater = getLayoutInflater();
        timeView = timeInflater.inflate(R.layout.number_picker_dialog_layout, null);

        npHour = (NumberPicker) timeView.findViewById(R.id.np_hour);
        npMinutes = (NumberPicker) timeView.findViewById(R.id.np_minutes);
    }

    /**
     * Builds the message dialog body in mView2 and binds dialogTitle and dialogMessage to it, so
     * callers must set the texts after this call.
     */
    public void initMsgDialog() {
        inflater2 = this.getLayoutInflater();
        mView2 = inflater2.inflate(R.layout.dialog_layout, null);

        dialogTitle = (TextView) mView2.findViewById(R.id.dialog_title);
        dialogMessage = (TextView) mView2.findViewById(R.id.dialog_message);
        // Long messages scroll inside the dialog.
        dialogMessage.setMovementMethod(new ScrollingMovementMethod());

        dialogTitle.setTypeface(fontBold);
        dialogMessage.setTypeface(fontRegular);
    }

    /**
     * Cancels notifications listed under "notificationToClear" and warns when permissions are
     * missing.
     */
    @Override
    protected void onResume() {
        super.onResume();
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            // The value is a JSON array of objects whose "notificationId" is a numeric string;
            // each id is cancelled and the key is removed, so the list is processed once.
            String cancelId = mPreferences.getString("notificationToClear", null);
            if (mPreferences.getString("notificationToClear", null) != null) {
                JSONArray myJsonArray = new JSONArray(cancelId);

                for (int c = 0; c < myJsonArray.length(); c++) {
                    JSONObject jsonObject = new JSONObject(myJsonArray.get(c).toString());
                    mNotificationManager.cancel(Integer.parseInt(jsonObject.getString("notificationId")));
                    SharedPreferences.Editor mEditor = mPreferences.edit();
                    mEditor.remove("notificationToClear");
                    mEditor.apply();
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i("Evvelio Logout", "Logout Here!");


        // When any permission is missing, the dialog's OK opens the system application settings
        // list.
        PermissionService permissionService = new PermissionService(this);
        if (!permissionService.hasAllPermissions()) {
            final AlertDialog.Builder adb = new AlertDialog.Builder(this);
            // initDialog fills mView, the same field that the date picker and the legend use.
            initDialog();
            dialogTitle.setText(R.string.internetConnectionErrorHeader);
            dialogMessage.setText(R.string.phonePermissionError);

            adb.setView(mView)
                    .setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_SETTINGS));
                        }
                    });

            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    final AlertDialog msgAlert = adb.create();
                    msgAlert.show();
                }
            }, 100);
        }
    }

    /**
     * Lets GCMRegistrar release what it holds for this context; any exception is logged so that
     * super.onDestroy still runs.
     */
    @Override
    protected void onDestroy() {
        try {
            Log.d("Destroy", "Destroy");
            GCMRegistrar.onDestroy(this);
        } catch (Exception e) {
            Log.e("UnRegister Receiver Error", "> " + e.getMessage());
        }
        super.onDestroy();
    }

    /**
     * Same as initMsgDialog but builds into mView; used by onResume's permission dialog.
     */
    public void initDialog() {
        inflater = this.getLayoutInflater();
        mView = inflater.inflate(R.layout.dialog_layout, null);
        dialogTitle = (TextView) mView.findViewById(R.id.dialog_title);
        dialogMessage = (TextView) mView.findViewById(R.id.dialog_message);
        dialogMessage.setMovementMethod(new ScrollingMovementMethod());

        dialogTitle.setTypeface(fontBold);
        dialogMessage.setTypeface(fontRegular);
    }

    /**
     * Sets the toolbar as the action bar and attaches a drawer toggle that shows the hamburger
     * drawable instead of the animated indicator, so a custom click listener opens and closes the
     * drawer. Each time the drawer opens or closes, all items are unchecked and the header is
     * refreshed from the saved login details.
     */
    private void initDrawer() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        DrawerLayout drawerLayout = findViewById(R.id.drawer_location_layout);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(false);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                resetSeletedMenuItem();
                getLoginDetails();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                resetSeletedMenuItem();
                getLoginDetails();
            }
        };

        toggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DrawerLayout l = findViewById(R.id.drawer_location_layout);
                if (l.isDrawerOpen(Gravity.START)) {
                    l.closeDrawer(Gravity.START);
                } else {
                    l.openDrawer(Gravity.START);
                }

            }
        });

        drawerLayout.addDrawerListener(toggle);
        // With the indicator disabled, the toggle shows the home-as-up icon and sends its clicks
        // to the listener above.
        toggle.setDrawerIndicatorEnabled(false);
        toggle.setHomeAsUpIndicator(R.drawable.icon_menu_hamburger);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
    }

    /**
     * super is not called, so Back only closes an open drawer and otherwise does nothing; the
     * screen is left through its buttons or the drawer.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_location_layout);

        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        }
    }

    /**
     * Returns true without inflating anything, so the options menu stays empty.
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
     * Drawer items: legend; exit, which clears the stack above the listing screen and passes
     * appExit; refresh, which sets the same flag as the refresh button but keeps this screen; and
     * settings, which writes with apply rather than commit. The drawer closes after any item.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.itmLegend) {

            openLegendDialog();

        } else if (id == R.id.itmExit) {

            Intent intent = new Intent(Logout.this, FreightBillListing.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("appExit", true);
            startActivity(intent);

        } else if (id == R.id.itmRefresh) {

            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putBoolean("shouldRefreshFbList", true);
            editor.apply();


            Intent intent = new Intent(Logout.this, FreightBillListing.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);

        } else if (id == R.id.itmSettings) {

            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putBoolean("isSettings", true);
            editor.apply();

            startActivity(new Intent(Logout.this, PhoneNumberRegistration.class));

        }

        DrawerLayout drawer = findViewById(R.id.drawer_location_layout);
        drawer.closeDrawer(Gravity.START);
        return true;
    }

    /**
     * The resume and suspend entries are hidden on this screen.
     */
    private void hideItems() {
        NavigationView navigationView = findViewById(R.id.nav_view);
        Menu nav_Menu = navigationView.getMenu();

        nav_Menu.findItem(R.id.itmResume).setVisible(false);
        nav_Menu.findItem(R.id.itmSuspend).setVisible(false);
    }

    /**
     * Unchecks every drawer item so that none stays highlighted.
     */
    private void resetSeletedMenuItem() {
        NavigationView navigationView = findViewById(R.id.nav_view);
        int size = navigationView.getMenu().size();
        for (int i = 0; i < size; i++) {
            navigationView.getMenu().getItem(i).setChecked(false);
        }
    }

    /**
     * Method is used to add the translucent color to status bar
     * If yu do not want to change color,pass false
     *
     * @param on: boolean value
     */
    protected void setStatusBarTranslucent(boolean on) {
        // Below KitKat the window flags are left as they are.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (on) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
    }

    /**
     * Fills the drawer header from the saved login values. A user id takes precedence; otherwise
     * an MC number is shown together with the CRC signature; with neither, both lines are cleared.
     */
    private void getLoginDetails() {
        TextView tvNumber = findViewById(R.id.nav_phone_number);
        TextView tvLinkedAs = findViewById(R.id.nav_linked_as);
        TextView tvCrcSignature = findViewById(R.id.nav_crc_signature);

        tvNumber.setTypeface(null, Typeface.BOLD);

        String userId = mPreferences.getString("LastEnteredUserID", "");
        String mcNumber = mPreferences.getString("LastEnteredMCNumber", "");
        String crcSignature = mPreferences.getString("LastEnteredCRCSignature", "");
        String number = mPreferences.getString("LastEnteredPhoneNumber", "");
        // Only a leading "639" becomes "9"; e.g. "+1 555-123-4567" becomes "5551234567".
        number = number.replace("-", "").replace(" ", "").replaceFirst("^(\\+?)639", "$19");
        number = number.startsWith("+1") ? number.substring(2) : number;

        tvNumber.setText(apiHandler.formatPhoneNumberWithoutUndeline(number));

        if (userId.length() > 0) {
            SpannableStringBuilder str = new SpannableStringBuilder("Linked as ").append(
                    Html.fromHtml("<b>" + userId + "</b>"));
            // The span 0-9 shrinks "Linked as" to 70%, while the bold id keeps its full size.
            str.setSpan(new RelativeSizeSpan(0.7f), 0, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvLinkedAs.setText(str);
            tvCrcSignature.setText("");

        } else if (mcNumber.length() > 0) {
            SpannableStringBuilder str = new SpannableStringBuilder("Linked MC: ").append(
                    Html.fromHtml("<b>" + mcNumber + "</b>"));
            // The same 0-9 range covers "Linked MC", which leaves the colon at full size.
            str.setSpan(new RelativeSizeSpan(0.7f), 0, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvLinkedAs.setText(str);

            str = new SpannableStringBuilder("CRC Signature: ").append(
                    Html.fromHtml("<b>" + crcSignature + "</b>"));
            // Here the span covers the whole "CRC Signature: " prefix.
            str.setSpan(new RelativeSizeSpan(0.7f), 0, "CRC Signature: ".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvCrcSignature.setText(str);
        } else {
            tvLinkedAs.setText("");
            tvCrcSignature.setText("");
        }
    }
}
