/*
 * Lets the user type a freight bill number and submit it to the server for assignment. The MC
 * number is shown read-only from shared preferences. A submit passes through the trimmed-text
 * check in the text watcher, then validateAssignFB, then a network check, and finally the
 * APIHandler request, posted through mHandler behind a progress dialog. On success the freight
 * bill list is flagged for refresh and brought back to the front. The dialog helpers share the
 * mView, dialogTitle and dialogMessage fields, so initDialog must run before each dialog's text is
 * set. The navigation drawer reloads its menu visibility and login header from preferences every
 * time it opens or closes.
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
import android.text.SpannableStringBuilder;
import android.text.Spanned;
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
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.evvelio.landstarhqapi.APIHandler;
import com.evvelio.landstarhqapi.GPSTracker;
import com.evvelio.services.PermissionService;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssignFreightBill  extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener  {
    private LayoutInflater previousVersionsInflater;
    private View previousVersionsView;
    /**
     * Name of the private preferences file. This class also reads keys from it that it never
     * writes, such as LastEnteredMCNumber, PhoneNumber, DeviceID and isLoggedIn.
     */
    private String LANDSTARHQ_PREFERENCES = "LANDSTARHQ_PREFERENCES";
    private SharedPreferences mPreferences;
    private RelativeLayout layoutBackButton;
    private TextView textViewMCNumberValue;
    private EditText editTextFreightBill;
    private Button buttonAssignBack, buttonAssignSubmit;

    /**
     * These point into the view built by the most recent initDialog call and are rebound on every
     * call, so they must not be set before initDialog runs.
     */
    private TextView dialogTitle, dialogMessage;
    /**
     * Holds the one progress dialog this screen tracks, or null when none is up;
     * showProgressDialog and disMissProgressDialog rely on this null check.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Created during activity construction on the main thread, so the runnables posted to it run
     * on the main thread's looper.
     */
    private Handler mHandler = new Handler();
    private LayoutInflater inflater;
    private View mView;

    private APIHandler apiHandler;
    private Typeface fontLight, fontRegular, fontBold;
    private GPSTracker gps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assign_freight_bill_menu);

        // Must run first, because the drawer, button and field setup below all use the views and
        // the mPreferences it assigns.
        initObjects();
        initDrawer();
        // Passing false clears the translucent status bar flag on KitKat and later.
        setStatusBarTranslucent(false);

        initButtonActions();
        initFieldValues();
    }

    public void hideTheKeyboard(Context context, EditText editText) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    private void initObjects() {
        // initDialog applies these typefaces to every dialog, so they must be loaded before any
        // dialog is built.
        fontLight = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Light.ttf");
        fontRegular = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Regular.ttf");
        fontBold = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Bold.ttf");
        mPreferences = this.getSharedPreferences(LANDSTARHQ_PREFERENCES, Context.MODE_PRIVATE);

        apiHandler = new APIHandler(this);

        layoutBackButton = (RelativeLayout) findViewById(R.id.layoutBackButton);

        textViewMCNumberValue = (TextView) findViewById(R.id.textViewMCNumberValue);
        editTextFreightBill = (EditText) findViewById(R.id.editTextFreightBill);

        buttonAssignBack = (Button) findViewById(R.id.buttonAssignBack);
        buttonAssignSubmit = (Button) findViewById(R.id.buttonAssignSubmit);
    }

    private void initButtonActions() {
        layoutBackButton.setOnClickListener(onClick);
        buttonAssignBack.setOnClickListener(onClick);
        buttonAssignSubmit.setOnClickListener(onClick);
        // The field starts empty, so the button starts disabled; only the text watcher below
        // enables it.
        buttonAssignSubmit.setEnabled(false);

        editTextFreightBill.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The text is trimmed, so whitespace-only input counts as empty. For example, "  "
                // disables the button and " 12 " enables it. The background drawable always
                // changes together with the enabled state.
                if (s.toString().trim().length() == 0) {
                    buttonAssignSubmit.setBackgroundResource(R.drawable.delivery_submit_disabled);
                    buttonAssignSubmit.setEnabled(false);
                } else {
                    buttonAssignSubmit.setBackgroundResource(R.drawable.delivery_submit_btn);
                    buttonAssignSubmit.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void initFieldValues() {
        // The MC number is filled in 100 ms later, behind a progress dialog. If the preference is
        // missing, the text stays "", and validateAssignFB then rejects the submit.
        showProgressDialog("Loading...", new Runnable() {
            @Override
            public void run() {

                String lastEnteredMCNumber = mPreferences.getString("LastEnteredMCNumber", "");

                textViewMCNumberValue.setText(lastEnteredMCNumber);

                disMissProgressDialog();
            }
        }, 100);
    }

    /**
     * An existing dialog is reused rather than stacked, but the runnable is always posted,
     * TIME_OUT milliseconds later, on mHandler.
     */
    private void showProgressDialog(String message, Runnable method, long TIME_OUT) {
        if (mProgressDialog == null) {
            mProgressDialog = ProgressDialog.show(this, "", message, true);
        }
        mHandler.postDelayed(method, TIME_OUT);
    }

    /**
     * The reference is cleared only when the dialog is showing; a null or already hidden dialog is
     * left as it is.
     */
    private void disMissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * The checks compare against "" exactly, without trimming. Whitespace-only freight bills
     * cannot reach this point through the button, because the text watcher keeps it disabled. Each
     * failure appends one HTML line. With both fields empty, the message has two lines, each
     * ending in "<br/>", which openErrorModal renders with Html.fromHtml.
     */
    private boolean validateAssignFB() {

        String textViewMCNumberValue = this.textViewMCNumberValue.getText().toString();
        String editTextFreightBill = this.editTextFreightBill.getText().toString();
        String errorMessage = "";
        String fieldRequiredErrorMessage = getResources().getString(R.string.fieldRequiredErrorMessage);

        if (textViewMCNumberValue.equals("")) {
            errorMessage += fieldRequiredErrorMessage + " <b>MC Number</b>.<br/>";
        }

        if (editTextFreightBill.equals("")) {
            errorMessage += fieldRequiredErrorMessage + " <b>Freight Bill</b>.<br/>";
        }

        if (!errorMessage.equals("")) {

            openErrorModal("Error", errorMessage);
            return false;
        }

        return true;
    }

    /**
     * The order matters. The keyboard is hidden first so the dialogs are not covered, then the
     * fields are validated, then connectivity is checked, and only then is the request made.
     */
    private void submitAssignFB(){

        hideTheKeyboard(this, editTextFreightBill);

        if (!validateAssignFB()) {
            return;
        }

        // This is the only event name gotoEvent recognizes; the Retry button in the connectivity
        // dialog uses it to call this method again.
        final String retryButtonEvent = "SUBMIT_ASSIGN_FB";
        if (!apiHandler.isNetworkConnected(this)) {
            checkNetworkConnectivity(retryButtonEvent);
            return;
        }

        // The request runs inside the runnable posted to mHandler 100 ms later, so the progress
        // dialog is already up when the call starts.
        showProgressDialog("Loading...", new Runnable() {
            @Override
            public void run() {
                try {
                    String phoneNumber = mPreferences.getString("PhoneNumber", "");
                    String deviceID = mPreferences.getString("DeviceID", "");
                    String freightBill = editTextFreightBill.getText().toString();

                    // If the phone number or device ID preference is missing, "" is sent in its
                    // place.
                    JSONObject response = apiHandler.assignFreightBill(phoneNumber, deviceID, freightBill);

                    // A response containing "Message" counts as a server-side error or notice. It
                    // must also carry "messageType", which becomes the dialog title. If that key
                    // is missing, getString throws and the catch below shows an error dialog.
                    if (response.has("Message")) {
                        String messageType = response.getString("messageType");
                        String errorMessage = response.getString("Message");

                        openErrorModal(messageType, errorMessage);
                        disMissProgressDialog();
                    } else {
                        disMissProgressDialog();

                        // The progress dialog is dismissed before leaving the screen. The refresh
                        // flag tells the listing screen to reload. REORDER_TO_FRONT brings an
                        // existing listing instance forward instead of stacking a new one, and
                        // finish removes this screen from the back stack.
                        SharedPreferences.Editor preferencesEditor = mPreferences.edit();
                        preferencesEditor.putBoolean("shouldRefreshFbList", true);
                        preferencesEditor.apply();

                        Intent i = new Intent(AssignFreightBill.this, FreightBillListing.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(i);
                        finish();
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception ends here, including a response that has "Message" but no
                    // "messageType". openErrorModal also dismisses the progress dialog.
                    openErrorModal("Error", "Unable to assign the freight bill. Please try again.");
                }
            }
        }, 100);

    }

    /**
     * Connectivity is checked again here. Retry goes through gotoEvent, which for SUBMIT_ASSIGN_FB
     * calls submitAssignFB again; that repeats the check, so this dialog comes back until the
     * network is available. Cancel closes the whole screen.
     */
    private void checkNetworkConnectivity(final String retryButtonEvent) {
        if (!apiHandler.isNetworkConnected(this)) {
            disMissProgressDialog();

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            initDialog();
            dialogTitle.setText(R.string.internetConnectionErrorHeader);
            dialogMessage.setText(R.string.internetConnectionErrorBody);

            builder.setView(mView)
                    .setPositiveButton(R.string.btnRetry, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            gotoEvent(retryButtonEvent);
                        }
                    })
                    .setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            finish();
                        }
                    });
            builder.create().show();

        }
    }

    /**
     * Dialog with both Retry and Cancel, each routed through gotoEvent. Passing "" for an event
     * makes that button only close the dialog. The message is parsed as HTML.
     */
    private void openErrorModal(String errorTitle, String errorMessage, final String retryButtonEvent, final String cancelButtonEvent) {
        disMissProgressDialog();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        initDialog();
        dialogTitle.setText(errorTitle);
        dialogMessage.setText(Html.fromHtml(errorMessage));

        builder.setView(mView)
                .setPositiveButton(R.string.btnRetry, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        gotoEvent(retryButtonEvent);
                    }
                })
                .setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        gotoEvent(cancelButtonEvent);
                    }
                });
        builder.create().show();
    }

    /**
     * Dialog with a single OK button that only closes it. Any progress dialog is dismissed first
     * so the two never stack.
     */
    private void openErrorModal(String errorTitle, String errorMessage) {
        disMissProgressDialog();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        initDialog();
        dialogTitle.setText(errorTitle);
        dialogMessage.setText(Html.fromHtml(errorMessage));

        builder.setView(mView)
                .setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        builder.create().show();
    }

    /**
     * An empty name and any name other than SUBMIT_ASSIGN_FB are ignored.
     */
    private void gotoEvent(String event) {
        if (event.equals("")) {
            return;
        }

        if (event.equals("SUBMIT_ASSIGN_FB")) {
            submitAssignFB();
        }
    }

    /**
     * The header back layout and the Back button behave the same way. Both flag the list for
     * refresh and reorder the listing to the front, but unlike a successful submit they do not
     * call finish.
     */
    private View.OnClickListener onClick = new View.OnClickListener() {
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.layoutBackButton:
                case R.id.buttonAssignBack:

                    SharedPreferences.Editor preferencesEditorAssign = mPreferences.edit();
                    preferencesEditorAssign.putBoolean("shouldRefreshFbList", true);
                    preferencesEditorAssign.apply();

                    Intent i = new Intent(AssignFreightBill.this, FreightBillListing.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(i);
                    break;

                case R.id.buttonAssignSubmit:
                    submitAssignFB();
                    break;
            }
        }
    };

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.



        int id = item.getItemId();
        if (id == R.id.itmLegend) {
            openLegendDialog();
        } else if (id == R.id.itmExit) {

            // CLEAR_TOP removes every activity above the listing in the task. The listing screen
            // receives the appExit extra set to true.
            Intent i = new Intent(this, FreightBillListing.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("appExit", true);
            startActivity(i);

        } else if (id == R.id.itmRefresh) {
            // Sets the same refresh flag as the back buttons before bringing the listing to the
            // front.
            SharedPreferences.Editor preferencesEditorItemRefresh = mPreferences.edit();
            preferencesEditorItemRefresh.putBoolean("shouldRefreshFbList", true);
            preferencesEditorItemRefresh.apply();

            Intent i = new Intent(AssignFreightBill.this, FreightBillListing.class);
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(i);
        } else if (id == R.id.itmSettings) {
            // The isSettings flag is written before PhoneNumberRegistration is opened, so it is
            // already saved when that screen starts.
            SharedPreferences.Editor preferencesEditorItemSettings = mPreferences.edit();
            preferencesEditorItemSettings.putBoolean("isSettings", true);
            preferencesEditorItemSettings.apply();

            Intent i = new Intent(this, PhoneNumberRegistration.class);
            startActivity(i);

        } else if (id == R.id.itmResume) {
            // Resume and Suspend both call ifLoggedIn. What happens next depends on the stored
            // login state, not on which item was tapped.
            ifLoggedIn();

        } else if (id == R.id.itmSuspend) {
            ifLoggedIn();

        }

        // The drawer is closed for every item, including unknown ones, and true marks the
        // selection as handled.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_location_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Cancels the notifications listed as a JSON array under notificationToClear. Each element
        // is an object whose notificationId string is parsed to an int. For example,
        // [{"notificationId":"7"}] cancels notification 7. The key is removed inside the loop, so
        // an empty array leaves it stored. A JSONException is logged and stops any remaining
        // cancels.
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        try {
            String notificationToClear = mPreferences.getString("notificationToClear", null);
            if (mPreferences.getString("notificationToClear", null) != null) {
                JSONArray notifIds = new JSONArray(notificationToClear);

                for (int j = 0; j < notifIds.length(); j++) {
                    JSONObject notification = new JSONObject(notifIds.get(j).toString());
                    notificationManager.cancel(Integer.parseInt(notification.getString("notificationId")));

                    SharedPreferences.Editor preferencesEditor = mPreferences.edit();
                    preferencesEditor.remove("notificationToClear");
                    preferencesEditor.apply();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Permissions are checked on every resume. OK opens the system application settings. The
        // dialog is shown after a 100 ms delay on mHandler.
        PermissionService permissionService = new PermissionService(this);

        if (!permissionService.hasAllPermissions()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            initDialog();
            dialogTitle.setText(R.string.internetConnectionErrorHeader);
            dialogMessage.setText(R.string.phonePermissionError);

            builder.setView(mView)
                    .setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            startActivity(new Intent(Settings.ACTION_APPLICATION_SETTINGS));
                        }
                    });

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    builder.create().show();
                }
            }, 100);
        }
    }

    @Override
    protected void onDestroy() {
        // Exceptions are caught and logged so that super.onDestroy still runs.
        try {
            Log.d("Destroy", "Destroy");

            GCMRegistrar.onDestroy(this);

            // stop using GPS listener
            if (gps != null) {
                gps.stopUsingGPS();
                gps = null;
            }

        } catch (Exception e) {
            Log.e("UnRegister Receiver Error", "> " + e.getMessage());
        }
        super.onDestroy();
    }

    /**
     * Back only closes an open drawer; super is never called, so with the drawer closed the press
     * does nothing.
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
     * Returns true without adding any items to the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * A stored isLoggedIn of "false", compared ignoring case, starts a login. Any other value,
     * including a missing key read as "", opens the Logout screen instead.
     */
    public void ifLoggedIn() {

        if (mPreferences.getString("isLoggedIn", "").equalsIgnoreCase("false")) {
            if (apiHandler.isNetworkConnected(this)) {
                // Assigned directly rather than through showProgressDialog, so any dialog already
                // held in mProgressDialog is replaced in the field without being dismissed.
                mProgressDialog = ProgressDialog.show(this, "", "Authenticating...", true);

                // The new thread only posts a runnable to mHandler. Login itself runs in that
                // runnable on the handler's looper one second later.
                new Thread(new Runnable() {
                    public void run() {

                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONObject jObj = apiHandler.Login(mPreferences.getString("PhoneNumber", ""), mPreferences.getString("DeviceID", ""));

                                    // A "Message" key means the login failed or returned a notice;
                                    // "messageType" becomes the dialog title.
                                    if (jObj.has("Message")) {

                                        AlertDialog.Builder builder = new AlertDialog.Builder(AssignFreightBill.this);

                                        initDialog();
                                        dialogTitle.setText(jObj.getString("messageType"));
                                        dialogMessage.setText(jObj.getString("Message"));
                                        builder.setView(mView)
                                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                    }
                                                });
                                        builder.create().show();

                                    } else {
                                        // commit writes synchronously, so the login flags are
                                        // saved before BGService is started and CDService is
                                        // stopped.
                                        SharedPreferences.Editor preferencesEditor = mPreferences.edit();
                                        preferencesEditor.putString("isLoggedIn", "true");
                                        preferencesEditor.putString("GlobalAcceptStatus", "true");
                                        preferencesEditor.commit();

                                        startService(new Intent(AssignFreightBill.this, BGService.class));
                                        stopService(new Intent(AssignFreightBill.this, CDService.class));
                                    }
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // Reached after success, after a server message, or after either
                                // caught exception, so the Authenticating dialog is always closed
                                // on those paths.
                                mProgressDialog.dismiss();
                                mProgressDialog = null;
                            }
                        }, 1000);
                    }
                }).start();
            } else {

                // Without a network, Retry calls ifLoggedIn again and Cancel only closes the
                // dialog.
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
                            }
                        });
                builder.create().show();
            }
        } else {

            Intent i = new Intent(this, Logout.class);
            startActivity(i);
        }
    }

    /**
     * Overwrites mView with the legend layout. The dialog fields from earlier initDialog calls
     * keep pointing at the old view.
     */
    public void openLegendDialog() {
        inflater = getLayoutInflater();
        mView = inflater.inflate(R.layout.legend_dialog_layout, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(mView)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        builder.create().show();
    }

    /**
     * A fresh layout is inflated on every call because a view can only have one parent, so each
     * dialog needs its own. The scrolling movement method lets long messages scroll inside the
     * dialog.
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
     * The toolbar becomes the action bar with its title hidden. The home button shows the custom
     * hamburger icon instead of the default up arrow.
     */
    private void initDrawer() {

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_location_layout);

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(false);


        // Both drawer callbacks rebuild the same state: menu checks cleared, Suspend or Resume
        // shown, and the login header reloaded from preferences.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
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

        // A custom click listener is needed because the drawer indicator is disabled below. It
        // toggles the drawer: open when closed, closed when open.
        toggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_location_layout);
                if (drawerLayout.isDrawerOpen(GravityCompat.START)){
                    drawerLayout.closeDrawer(GravityCompat.START);
                } else{
                    drawerLayout.openDrawer(GravityCompat.START);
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

    /*
    Set status bar to translucent
     */
    protected void setStatusBarTranslucent(boolean makeTranslucent) {
        // The translucent status flag only exists from KitKat on; earlier versions leave the
        // window unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (makeTranslucent) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
    }

    /**
     * Both IDs must exist in the navigation menu, because findItem returning null would make
     * setVisible throw.
     */
    private void hideItem(int idToBeHidden, int idToBeShown)
    {
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        Menu nav_Menu = navigationView.getMenu();
        nav_Menu.findItem(idToBeHidden).setVisible(false);
        nav_Menu.findItem(idToBeShown).setVisible(true);
    }

    /**
     * Unchecks every navigation item so that none stays highlighted after a selection.
     */
    private void resetSeletedMenuItem() {
        NavigationView nv = (NavigationView) findViewById(R.id.nav_view);
        int size = nv.getMenu().size();

        for(int i = 0; i < size; i++)
        {
            nv.getMenu().getItem(i).setChecked(false);
        }
    }

    private void getLoginDetails(){

        String phoneNumber;
        String userID;
        String mcNumber;
        String crcSignature;

        TextView navPhoneNumber = (TextView) findViewById(R.id.nav_phone_number);
        TextView navLinkedAs = (TextView) findViewById(R.id.nav_linked_as);
        TextView navCRCSignature = (TextView) findViewById(R.id.nav_crc_signature);

        navPhoneNumber.setTypeface(null, Typeface.BOLD);

        userID = mPreferences.getString("LastEnteredUserID", "");
        mcNumber = mPreferences.getString("LastEnteredMCNumber", "");
        crcSignature = mPreferences.getString("LastEnteredCRCSignature", "");

        phoneNumber = mPreferences.getString("LastEnteredPhoneNumber", "");
        // Dashes and spaces are removed first, then a leading "639" or "+639" becomes "9" or "+9".
        // For example, "+63 917-123-4567" becomes "+639171234567" and then "+9171234567". Numbers
        // without that prefix pass through unchanged.
        phoneNumber = phoneNumber.replace("-", "").replace(" ", "").replaceFirst("^(\\+?)639", "$19");
        // A leading "+1" is dropped, so "+15551234567" becomes "5551234567" before it is
        // formatted.
        if(phoneNumber.startsWith("+1")){
            phoneNumber = phoneNumber.substring(2);
        }

        navPhoneNumber.setText(apiHandler.formatPhoneNumberWithoutUndeline(phoneNumber));

        // A stored user ID takes priority over an MC number. When both are empty, both header
        // lines are cleared.
        if(userID.length() > 0) {
            // The 0.7 span covers characters 0 to 9, which is "Linked as" without its trailing
            // space.
            SpannableStringBuilder linkedAs = new SpannableStringBuilder("Linked as ").append(Html.fromHtml("<b>" + userID + "</b>"));

            // shrink the label prefix
            linkedAs.setSpan(new RelativeSizeSpan(0.7f), 0, 9, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            navLinkedAs.setText(linkedAs);
            navCRCSignature.setText("");
        }else if(mcNumber.length() > 0){
            SpannableStringBuilder linkedAs = new SpannableStringBuilder("Linked MC: ").append(Html.fromHtml("<b>" + mcNumber + "</b>"));
            // The same 0 to 9 range here covers "Linked MC" and leaves ": " at full size.
            linkedAs.setSpan(new RelativeSizeSpan(0.7f), 0, 9, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            navLinkedAs.setText(linkedAs);

            SpannableStringBuilder crcSig = new SpannableStringBuilder("CRC Signature: ").append(Html.fromHtml("<b>" + crcSignature + "</b>"));
            // The 0 to 15 range covers the whole "CRC Signature: " prefix, including its trailing
            // space.
            crcSig.setSpan(new RelativeSizeSpan(0.7f), 0, 15, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            navCRCSignature.setText(crcSig);

        }else{
            navLinkedAs.setText("");
            navCRCSignature.setText("");
        }

    }

    public void updateSuspendGPSButton(){
        // Suspend is shown only when isLoggedIn is exactly "true" and isSuspendGPS, which defaults
        // to "false" when missing, equals "false" ignoring case. Every other combination shows
        // Resume.
        if (mPreferences.getString("isLoggedIn", "").equals("true") &&
                mPreferences.getString("isSuspendGPS", "false").equalsIgnoreCase("false")) {
            hideItem(R.id.itmResume, R.id.itmSuspend);
        } else {
            hideItem(R.id.itmSuspend, R.id.itmResume);
        }
    }

}
