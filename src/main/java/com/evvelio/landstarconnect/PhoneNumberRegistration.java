/*
 * Registers the device's phone number with a backend through APIHandler and keeps the outcome in
 * the private SharedPreferences file named by preferenceData. onCreate binds the views and
 * restores the two optional links, a portal user id and an MC number with CRC signature, from
 * saved preferences. When a number is already stored, isSettings is false and a location check
 * passes, onCreate re-registers without user input. registerPhoneNumber validates on the UI thread
 * and calls PhoneRegistration on a worker thread; successRegistration may first require terms
 * acceptance, then persists the result and branches on versionStatus. Static fields such as
 * deviceId, devicePushToken and the lsol values carry data between these steps.
 */
package com.evvelio.landstarconnect;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.evvelio.evvelioGeofencing.GeofenceController;
import com.evvelio.landstarhqapi.APIHandler;
import com.evvelio.landstarhqapi.GPSTracker;
import com.evvelio.services.CreateLogService;
import com.evvelio.services.PermissionService;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneNumberRegistration extends AppCompatActivity {

    /**
     * Mirrors switchLinkUserID. makeTextEditable reads it to enable the user id and password
     * fields, registerPhoneNumber sends its negation to the API, and successRegistration saves it
     * as isUserLinkChecked for the next onCreate.
     */
    Boolean isUserChecked = false;
    /**
     * Mirrors switchMCLinkNumber in the same way for the MC number and CRC signature fields, and
     * is saved under the preference key of the same name.
     */
    Boolean isBrokerCarrierCheck = false;
    Typeface fontLight, fontRegular, fontBold;
    /**
     * Name of the preferences file, always opened with MODE_PRIVATE. Several handlers reopen it
     * into mPreferences before editing, which returns the same shared file, so the stored values
     * are unaffected.
     */
    String preferenceData = "LANDSTARHQ_PREFERENCES";
    SharedPreferences mPreferences;

    CreateLogService createLog;
    ImageView menubtn, iconHelp, brokerIconHelp;
    EditText editTextUserID, editTextPassword, editTextCRCSignature, editMCNumber;
    TextView titleLabel, txtTerms, txtVersion,userIdTextViewLabel, passwordTextViewLabel, textViewCRCSignature, textMCNumber;
    AutoCompleteTextView txtPhoneNumber;
    Button submitBtn;
    APIHandler apiHandler;
    /**
     * Phone text with parentheses, dashes and spaces removed, set just before the API call. For
     * example "(555) 123-4567" becomes "5551234567". successRegistration and AcceptTerms reuse it,
     * so it must be set before either runs.
     */
    String trimPhone;

    /**
     * Created as a field, so it binds to the main thread's looper. Every dialog in this class is
     * posted through it with a 100 ms delay, which moves display onto the UI thread even when the
     * builder was filled on the worker thread started by registerPhoneNumber.
     */
    public Handler mHandler = new Handler();
    /**
     * Static tracker created in onCreate only to answer the location checks there, then stopped
     * and set to null a few lines later; later code checks for null before stopping it again.
     */
    public static GPSTracker gps;
    Switch switchLinkUserID, switchMCLinkNumber;
    public static String version;
    PermissionService permissionService;
    LinearLayout passwordParentLayout;

    public TextView dialogTitle;
    public TextView dialogMessage;
    public TextView dialogLink;
    public LayoutInflater inflater;
    public View mView;
    public ProgressDialog mProgressDialog;

    /**
     * Device and session values shared across the class. setDeviceInfo fills the device fields,
     * the Firebase callback and registerPhoneNumber set devicePushToken, and the lsol values come
     * from preferences or the edit fields. An lsolUniqueId of "0" is treated everywhere here as
     * "no linked portal account".
     */
    public static String deviceId, osType, osVersion, carrier, brand, model, myPhoneNumber, devicePushToken, lsolUniqueId, lsolPassword, lsolUserID;
    /**
     * Targets opened with ACTION_VIEW intents from the click listener and from the update and
     * terms dialogs.
     */
    public static String APP_STORE_URL = "https://play.google.com/store/apps/details?id=com.evvelio.landstarconnect";
    public static String HELP_URL = "http://help.example/help/userid.html";
    public static String BROKER_HELP_URL = "http://help.example/help/brokercarrier_options.html";
    public static String TERMS_URL = "http://help.example/TermsAndConditions.html";

    /**
     * Written only by initGPS when the tracker reports that a location is available.
     */
    double latitude;
    double longitude;

    /**
     * Latest PhoneRegistration response. It is a field rather than a local because the OK-button
     * listener built on the worker thread reads it later, when the user taps the button.
     */
    JSONObject result = null;
    /**
     * Latest Login response, kept as a field for the same reason: the dialog button in login reads
     * it after the call returns.
     */
    JSONObject loginResult = null;
    AsyncTask<Void, Void, Void> mRegisterTask;
    String regId;

    /**
     * Broker values restored in onCreate and overwritten from the edit fields on submit.
     * brokerCarrierId is saved as "1" or "0" by successRegistration, and "0" tells onCreate to
     * start with the broker switch off.
     */
    private String mcNumber, crcSignature, brokerCarrierId;

    /**
     * Order matters here. Fonts must exist before initObjects applies them, views must be bound
     * before any text or switch is touched, and the listeners are attached only at the end, so
     * restoring the switch states does not fire switchUserID or switchBrokerCarrier.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_number_registration);
        fontLight = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Light.ttf");
        fontRegular = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Regular.ttf");
        fontBold = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Bold.ttf");
        apiHandler = new APIHandler(this);
        mPreferences = getSharedPreferences(preferenceData, Context.MODE_PRIVATE);
        createLog = new CreateLogService(this);
        // Logs a key this class never writes, so it shows an empty string unless some other code
        // stored it.
        Log.e("From cache", mPreferences.getString("RegistrationId", ""));

        // Asynchronous token fetch. The callback may run after the rest of onCreate, so regId and
        // devicePushToken are unset until it completes.
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(@NonNull Task<InstanceIdResult> task) {
                // On failure a fixed placeholder is stored under RandomRegistrationId.
                // registerPhoneNumber reads its token from that key, so after a failure this
                // placeholder, not null, is what gets sent.
                if (!task.isSuccessful()) {
                    regId = "NO_TOKEN_OBTAINED";
                    SharedPreferences.Editor editor = mPreferences.edit();
                    editor.putString("RandomRegistrationId", regId);
                    editor.apply();
                    devicePushToken = regId;
                } else {
                    // On success the token is kept only in memory (regId and the static
                    // devicePushToken); it is not saved to RandomRegistrationId.
                    String token = task.getResult().getToken();
                    String msg ="---reg phone--> FCM Token: " + token;
                    regId = token;
                    devicePushToken = token;
                    Log.d("Carrier HQ", msg);
                }
            }
        });

        // Must precede the title logic below, which dereferences titleLabel.
        initObjects();
        // A stored PhoneNumber means the device was registered before, so the screen is presented
        // as Settings rather than first-time registration.
        if(!mPreferences.getString("PhoneNumber","").equals("")) {
            titleLabel.setText("Settings");
        }else {
            titleLabel.setText("Phone Number Registration");
        }
        Log.e("GPS", "Start");
        // The second argument is false; the tracker is used only for the canGetLocation checks in
        // this method and is stopped right after them.
        gps = new GPSTracker(this, false);
        // The formatting watcher is added first, so the watcher below sees already-formatted text
        // and strips the punctuation again before comparing.
        txtPhoneNumber.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        txtPhoneNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Example: "(555) 123-4567" becomes "5551234567". Any value different from the
                // stored PhoneNumber turns both links off, clears the portal credentials and sets
                // lsolUniqueId to "0", so a new number is never sent with another number's link.
                // This watcher also fires on the setText calls below, before the switch listeners
                // exist, and the restore steps after them then reload state from preferences.
                String unformattedPhoneNumber = editable.toString().replace("(", "").replace(")", "").replace("-", "").replace(" ", "");
                Log.e("unformattedPhoneNumber", unformattedPhoneNumber);
                Log.e("PhoneNumber", mPreferences.getString("PhoneNumber", ""));
                if (!unformattedPhoneNumber.equals(mPreferences.getString("PhoneNumber", ""))) {
                    switchLinkUserID.setChecked(false);
                    switchMCLinkNumber.setChecked(false);
                    isUserChecked = false;
                    isBrokerCarrierCheck = false;
                    lsolUniqueId = "0";
                    lsolPassword = "";
                    lsolUserID = "";
                    // The password row is shown again because a restored link may have hidden it.
                    passwordParentLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        // With no stored number, the field is prefilled from the static myPhoneNumber that
        // setDeviceInfo fills; while it is null the field stays empty.
        if(mPreferences.getString("PhoneNumber","").equals("")) {
            if(myPhoneNumber != null) {
                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                try {
                    // Parsed with US as the default region, and only the national number is kept.
                    // For example "+15551234567" becomes "5551234567". If parsing fails, the
                    // unparsed string is placed in the field.
                    PhoneNumber phoneNumber = phoneUtil.parse(myPhoneNumber, "US");
                    myPhoneNumber = phoneNumber.getNationalNumber() + "";
                } catch (NumberParseException e) {
                    e.printStackTrace();
                }
                txtPhoneNumber.setText(myPhoneNumber);
            }
        }else {
            // Stored numbers are digits only, so they are reformatted for display.
            txtPhoneNumber.setText(apiHandler.formatPhoneNumberWithoutUndeline(mPreferences.getString("PhoneNumber","")));
        }

        Log.d("PREFERENCES", "isChecked: " + mPreferences.getBoolean("isChecked",false));
        Log.d("PREFERENCES", "isUserLinkChecked: " + mPreferences.getBoolean("isUserLinkChecked",false));
        // lsolUniqueId "0", or no stored number, means unlinked: the switch is off and the user id
        // is cleared. Any other value, including an empty string when the key was never saved,
        // restores the switch, the last credentials, and hides the password row until the user id
        // field gets focus.
        lsolUniqueId = mPreferences.getString("lsolUniqueId","");
        brokerCarrierId = mPreferences.getString("brokerCarrierId", "");
        if(lsolUniqueId.equals("0") || mPreferences.getString("PhoneNumber","").equals("")) {
            switchLinkUserID.setChecked(false);
            isUserChecked = false;
            lsolUserID = "";
        }else {
            switchLinkUserID.setChecked(mPreferences.getBoolean("isUserLinkChecked",false));
            isUserChecked = mPreferences.getBoolean("isUserLinkChecked",false);
            lsolPassword = mPreferences.getString("LastEnteredPassword", "");
            lsolUserID = mPreferences.getString("LastEnteredUserID", "");
            passwordParentLayout.setVisibility(View.GONE);
        }

        // Same rule for the broker link, keyed on brokerCarrierId "0". Otherwise the switch and
        // the last MC number and CRC signature are restored from preferences.
        if(brokerCarrierId.equals("0") || mPreferences.getString("PhoneNumber","").equals("")) {
            switchMCLinkNumber.setChecked(false);
            mcNumber = "";
            crcSignature = "";
        }else {
            switchMCLinkNumber.setChecked(mPreferences.getBoolean("isBrokerCarrierCheck",false));
            isBrokerCarrierCheck = mPreferences.getBoolean("isBrokerCarrierCheck",false);
            mcNumber = mPreferences.getString("LastEnteredMCNumber", "");
            crcSignature = mPreferences.getString("LastEnteredCRCSignature", "");
        }

        // These calls must follow the restore steps because they read isUserChecked,
        // isBrokerCarrierCheck, lsolUserID, mcNumber and crcSignature to decide field state and
        // prefill.
        makeTextEditable();
        makeTextEditableForBroker();

        // Automatic re-registration runs only for an already registered device not opened as
        // settings. It needs either location check to pass; otherwise initGPS prompts the user to
        // enable location services.
        if(!mPreferences.getString("PhoneNumber","").equals("") && !mPreferences.getBoolean("isSettings",false)) {
            Log.d("canGetLocation", String.valueOf(gps.canGetLocation()));
            if(gps.canGetLocation() || gps.canGetLocationIfGPSSuppend()) {
                registerPhoneNumber();
            }else if(gps.canGetLocationIfGPSSuppend()){

            }else {
                initGPS();
            }
        }

        // The tracker is released here, so it only ever served the checks above.
        if(gps != null) {
            gps.stopUsingGPS();
            gps = null;
        }

        // Listeners are attached after the restore steps, so setChecked calls made during
        // restoration do not trigger the mutual-exclusion logic.
        menubtn.setOnClickListener(onclick);
        iconHelp.setOnClickListener(onclick);
        brokerIconHelp.setOnClickListener(onclick);
        submitBtn.setOnClickListener(submitPhoneNumber);
        txtTerms.setOnClickListener(onclick);
        switchLinkUserID.setOnCheckedChangeListener(switchUserID);
        switchMCLinkNumber.setOnCheckedChangeListener(switchBrokerCarrier);
        // Focusing the user id field reveals the password row that a restored link hides.
        editTextUserID.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(b) {
                    passwordParentLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        // Logs are cleared on every creation of this screen, before the geofence controller is
        // initialised.
        createLog.deleteAllLogs();

        //GEOFENCE INIT
        GeofenceController.getInstance().init(this);
        // backgroundMode is reset to false each time this activity is created.
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean("backgroundMode",false);
        editor.apply();
    }

    /**
     * Exact match on API level 28, so any later release returns false.
     */
    private boolean ifDeviceIsPie(){
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.P;
    }

    /**
     * Exact match on API level 26 only.
     */
    private boolean ifDeviceIsOreo(){
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.O;
    }

    /**
     * Exact match on API level 27 (O_MR1) only, despite the name.
     */
    private boolean ifDeviceIsOreoPlus(){
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1;
    }

    /**
     * Returns a uniform double in the range 0 inclusive to 1 exclusive from a new Random on each
     * call.
     */
    public double getRandomNumberToken(){
        Random r = new Random();
        return r.nextDouble();
    }

    /**
     * Binds every view used elsewhere, reads the app version into the static version field, writes
     * it to the status log, and applies the fonts that onCreate created just before this call.
     */
    private void initObjects() {
        submitBtn = (Button)findViewById(R.id.submitBtn);
        txtPhoneNumber = (AutoCompleteTextView)findViewById(R.id.txt_phone_number);
        titleLabel = (TextView)findViewById(R.id.title_label);
        txtTerms = (TextView)findViewById(R.id.txt_terms);
        switchLinkUserID = (Switch)findViewById(R.id.switchLinkUserID);
        switchMCLinkNumber = (Switch)findViewById(R.id.switchMCLinkNumber);
        txtVersion = (TextView)findViewById(R.id.txtVersion);
        editTextUserID = (EditText)findViewById(R.id.editTextUserID);
        editMCNumber = (EditText)findViewById(R.id.editMCNumber);
        editTextPassword = (EditText)findViewById(R.id.editTextPassword);
        editTextCRCSignature = (EditText)findViewById(R.id.editTextCRCSignature);
        userIdTextViewLabel = (TextView)findViewById(R.id.textViewUserID);
        textMCNumber = (TextView)findViewById(R.id.textMCNumber);
        passwordTextViewLabel = (TextView)findViewById(R.id.textViewPassword);
        textViewCRCSignature = (TextView)findViewById(R.id.textViewCRCSignature);
        passwordParentLayout = (LinearLayout)findViewById(R.id.password_parent_layout);

        // If the package lookup fails, version keeps its previous value, which is null on first
        // use, and the label then reads "Version: null".
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        txtVersion.setText("Version: " + version);
        CreateLogService createLogService = new CreateLogService(this);
        createLogService.applicationStatusLogs().writeToLogFile("Version: " + version);
        menubtn = (ImageView)findViewById(R.id.menubtn);
        iconHelp = (ImageView)findViewById(R.id.iconHelp);
        brokerIconHelp = (ImageView)findViewById(R.id.brokerIconHelp);
        editTextUserID.setTypeface(fontLight);
        editMCNumber.setTypeface(fontLight);
        editTextPassword.setTypeface(fontLight);
        editTextCRCSignature.setTypeface(fontLight);
        txtPhoneNumber.setTypeface(fontLight);
        titleLabel.setTypeface(fontBold);
        txtTerms.setTypeface(fontRegular);
        // Html.fromHtml turns the u tag into underlined text, so the label looks like a link;
        // onclick opens TERMS_URL for it.
        txtTerms.setText(Html.fromHtml("<u>Terms and Conditions</u>"));
    }

    /**
     * Fills the static device fields sent with the registration. osType and osVersion are set
     * before the permission check; without READ_PHONE_STATE the method returns early, so deviceId,
     * carrier, brand, model and myPhoneNumber keep whatever values they already had.
     */
    private void setDeviceInfo() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(Activity.TELEPHONY_SERVICE);
        osType = "Android";
        osVersion = android.os.Build.VERSION.RELEASE;
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        deviceId = tm.getDeviceId();

        // If the telephony id is null or equals this literal, Settings.Secure.ANDROID_ID is used
        // instead, so registration and Login have a device id to send.
        if(deviceId == null || deviceId.equals("000000000000000")) {
            deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        carrier = tm.getNetworkOperatorName();
        brand = android.os.Build.MANUFACTURER;
        model = android.os.Build.MODEL;

        // getLine1Number can return null or an empty string depending on the SIM; onCreate only
        // prefills the field when the value is non-null.
        myPhoneNumber = tm.getLine1Number();
        Log.d("MY PNUM", "MyPhoneNumber: " + myPhoneNumber);
    }

    private boolean isNetworkConnected(){
        return apiHandler.isNetworkConnected(this);
    }

    /**
     * Enables or greys out the portal credential fields. Turning the link off clears both fields,
     * so registerPhoneNumber, which reads the field text, sends empty credentials. Turning it on
     * refills only the user id from lsolUserID; the password must be typed again.
     */
    public void makeTextEditable() {
        if(isUserChecked) {
            userIdTextViewLabel.setTextColor(Color.parseColor("#1466af"));
            editTextUserID.setEnabled(true);
            passwordTextViewLabel.setTextColor(Color.parseColor("#1466af"));
            editTextPassword.setEnabled(true);
            if(!lsolUserID.equals(""))
                editTextUserID.setText(lsolUserID);
        }else {
            userIdTextViewLabel.setTextColor(Color.parseColor("#D0D0D0"));
            editTextUserID.setEnabled(false);
            passwordTextViewLabel.setTextColor(Color.parseColor("#D0D0D0"));
            editTextPassword.setEnabled(false);
            editTextUserID.setText("");
            editTextPassword.setText("");
        }
    }

    /**
     * Broker version of makeTextEditable. Unlike the portal link, it refills both the MC number
     * and the CRC signature when the stored values are non-empty, and clears both when the link is
     * off.
     */
    public void makeTextEditableForBroker() {
        if(isBrokerCarrierCheck) {
            textMCNumber.setTextColor(Color.parseColor("#1466af"));
            editMCNumber.setEnabled(true);
            textViewCRCSignature.setTextColor(Color.parseColor("#1466af"));
            editTextCRCSignature.setEnabled(true);
            if(!mcNumber.equals(""))
                editMCNumber.setText(mcNumber);
            if(!crcSignature.equals(""))
                editTextCRCSignature.setText(crcSignature);
        } else {
            textMCNumber.setTextColor(Color.parseColor("#D0D0D0"));
            editMCNumber.setEnabled(false);
            textViewCRCSignature.setTextColor(Color.parseColor("#D0D0D0"));
            editTextCRCSignature.setEnabled(false);
            editMCNumber.setText("");
            editTextCRCSignature.setText("");
        }
    }

    /**
     * One listener for several views, dispatched on view id. It is also attached to dialogLink in
     * initTermsDialog, which is why the dialog_link case exists.
     */
    public View.OnClickListener onclick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch(view.getId()) {
                case R.id.menubtn:
                    Log.e("Last Entered PNUM","===> " + mPreferences.getString("LastEnteredPhoneNumber", ""));
                    if(!mPreferences.getString("LastEnteredPhoneNumber", "").equals("")) {
                        // Restores the last submitted number. Dashes and spaces are removed, and a
                        // leading "639", with an optional plus, becomes the same plus followed by
                        // "9", e.g. "+639171234567" becomes "+9171234567". A "+1" prefix is then
                        // dropped, e.g. "+15551234567" becomes "5551234567".
                        String phn = mPreferences.getString("LastEnteredPhoneNumber", "").replace("-","").replace(" ", "").replaceFirst("^(\\+?)639", "$19");
                        if(phn.startsWith("+1")) {
                            phn = phn.substring(2);
                        }
                        txtPhoneNumber.setText(apiHandler.formatPhoneNumberWithoutUndeline(phn));
                        CreateLogService createLogService = new CreateLogService(PhoneNumberRegistration.this);
                        createLogService.pingLogs().writeToLogFile("Formatted Phone number: " + apiHandler.formatPhoneNumberWithoutUndeline(phn));
                        // Focus moves to the field so the restored number can be edited at once;
                        // the text watcher has already compared it with the stored number.
                        txtPhoneNumber.requestFocus();
                    }else {
                        Toast.makeText(getApplicationContext(), "No previous numbers exist.", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.txt_terms:
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(TERMS_URL));
                    startActivity(intent);
                    break;
                case R.id.editTextUserID:
                    passwordParentLayout.setVisibility(View.VISIBLE);
                    break;
                case R.id.iconHelp:
                    Intent intentHelp = new Intent(Intent.ACTION_VIEW, Uri.parse(HELP_URL));
                    startActivity(intentHelp);
                    break;
                case R.id.brokerIconHelp:
                    Intent brokerHelp = new Intent(Intent.ACTION_VIEW, Uri.parse(BROKER_HELP_URL));
                    startActivity(brokerHelp);
                    break;
                case R.id.dialog_link:
                    Intent intentLink = new Intent(Intent.ACTION_VIEW, Uri.parse(TERMS_URL));
                    startActivity(intentLink);
                    break;
            }
        }
    };

    /**
     * The button uses the same path as automatic re-registration in onCreate, so all validation
     * lives in registerPhoneNumber.
     */
    public View.OnClickListener submitPhoneNumber = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            registerPhoneNumber();
        }
    };

    /**
     * When switched on, fills a dialog from dialog_layout and shows it 100 ms later through
     * mHandler. Both dialog buttons and the switched-off branch write the isChecked preference
     * with commit, which saves synchronously.
     */
    public CompoundButton.OnCheckedChangeListener switchGPS = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            Log.i("isChecked", "" + isChecked);
            if(isChecked) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(PhoneNumberRegistration.this);
                initDialog();
                dialogTitle.setText("Phone Number Registration");
                dialogMessage.setText("Auto-Accept GPS Tracking \n You have elected to auto-accept GPS Tracking for all shipments assigned. Are you sure?");
                builder.setView(mView)
                        .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                mPreferences = getSharedPreferences(preferenceData, Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = mPreferences.edit();
                                editor.putBoolean("isChecked",true);
                                editor.commit();
                            }
                        })
                        .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                mPreferences = getSharedPreferences(preferenceData, Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = mPreferences.edit();
                                editor.putBoolean("isChecked",true);
                                editor.commit();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                            }
                        });
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }, 100L);
            }else {
                mPreferences = getSharedPreferences(preferenceData, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = mPreferences.edit();
                editor.putBoolean("isChecked",true);
                editor.commit();
            }
        }
    };

    /**
     * Keeps the two links mutually exclusive. isUserChecked still holds the old value when tested,
     * so switching this on while the broker link is on turns the broker switch off. That fires
     * switchBrokerCarrier, which clears the broker fields. Its own test then sees isUserChecked
     * still false, so the two listeners do not bounce back and forth.
     */
    public CompoundButton.OnCheckedChangeListener switchUserID = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            if(!isUserChecked && isBrokerCarrierCheck) {
                switchMCLinkNumber.setChecked(false);
            }
            isUserChecked = isChecked;
            makeTextEditable();
        }
    };

    /**
     * Mirror of switchUserID: switching the broker link on while the portal link is on turns the
     * portal switch off, which in turn clears the credential fields through makeTextEditable.
     */
    public CompoundButton.OnCheckedChangeListener switchBrokerCarrier = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            if(!isBrokerCarrierCheck && isUserChecked) {
                switchLinkUserID.setChecked(false);
            }
            isBrokerCarrierCheck = isChecked;
            makeTextEditableForBroker();
        }
    };

    /**
     * Returns true when any service reported by the ActivityManager has the same fully qualified
     * class name as the given class.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Requires gps to be non-null, which holds when onCreate calls it. With a location available,
     * the coordinates are copied; otherwise a dialog is shown whose OK button opens the system
     * location source settings and whose Cancel button does nothing.
     */
    public void initGPS() {
        if(gps.canGetLocation()) {
            latitude = gps.getLatitude();
            longitude = gps.getLongitude();
        }else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(PhoneNumberRegistration.this);
            initDialog();
            dialogTitle.setText("Carrier Mobile Tracking");
            dialogMessage.setText("GPS Locational Service is required for tracking of Freight Bills and is currently turned off. Please click OK to go to settings to turn on GPS Locational Services.");
            builder.setView(mView)
                    .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    })
                    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(intent);
                        }
                    })
            ;
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }, 100L);
        }
    }

    /**
     * Called on the worker thread after a clean PhoneRegistration response, or on the UI thread
     * from the OK button of a low-severity message dialog. When termsRequired is true, nothing is
     * saved until the user accepts; otherwise the result is persisted at once. Both paths then
     * branch on versionStatus: "O", "M", "C" or anything else.
     */
    public void successRegistration(final JSONObject result) {
        try {
            CreateLogService createLog = new CreateLogService(PhoneNumberRegistration.this);
            createLog.pingLogs().writeToLogFile("SuccessRegistration: " + result);
            // Terms are required only when the key exists and is true, so a response without the
            // key goes straight to the save path below.
            if(result.has("termsRequired") && result.getBoolean("termsRequired")) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(PhoneNumberRegistration.this);
                initTermsDialog();
                dialogTitle.setText("Carrier Connect");
                // currentTerms is rendered as HTML inside a scrolling message view, so long terms
                // can be read inside the dialog.
                dialogMessage.setText(Html.fromHtml(result.getString("currentTerms")));
                builder.setView(mView).setPositiveButton("I Reject", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Rejecting closes the screen without writing any preferences.
                        finish();
                    }
                })
                        .setNegativeButton("I Accept", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                                // The pattern ends in Z, so the timestamp carries a numeric zone
                                // offset, e.g. -0500, in the default locale.
                                Date date = new Date();
                                String modifiedDate= new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault()).format(date);

                                try {
                                    JSONObject resu = null;
                                    try {
                                        // Runs on the UI thread inside the click handler and
                                        // passes the phone, device id, the terms version from the
                                        // registration response, and the acceptance time.
                                        resu = apiHandler.AcceptTerms(trimPhone, deviceId, result.getString("currentTermsVersion"), modifiedDate);
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }

                                    // A Message key marks a failed acceptance. Its messageType and
                                    // Message are shown, and nothing is persisted.
                                    if(resu.has("Message")) {
                                        final AlertDialog.Builder builder = new AlertDialog.Builder(PhoneNumberRegistration.this);
                                        initDialog();
                                        dialogTitle.setText(resu.getString("messageType"));
                                        dialogMessage.setText(resu.getString("Message"));
                                        builder.setView(mView).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {

                                            }
                                        });
                                        mHandler.postDelayed(new Runnable() {
                                            public void run() {
                                                AlertDialog alert = builder.create();
                                                alert.show();
                                            }
                                        }, 100L);
                                    }else {
                                        // Accepted terms lead to the same preference writes as the
                                        // no-terms path below, plus the start of CDService when
                                        // GPS is suspended. All writes go into one editor and are
                                        // committed together.
                                        mPreferences = getSharedPreferences(preferenceData, Context.MODE_PRIVATE);
                                        SharedPreferences.Editor editor = mPreferences.edit();
                                        editor.putString("PhoneNumber", trimPhone);
                                        editor.putString("DeviceID", deviceId);
                                        editor.putString("ToggleGPS","true");
                                        editor.putBoolean("isSettings",false);
                                        editor.putBoolean("isAlreadyRegistered",true);
                                        editor.putBoolean("isUserLinkChecked", isUserChecked);
                                        editor.putBoolean("isBrokerCarrierCheck", isBrokerCarrierCheck);
                                        if(result.has("globalGPSEnabled")) {
                                            editor.putString("GlobalAcceptStatus","" + result.getBoolean("globalGPSEnabled"));
                                        }

                                        // Worked cases for the portal link: linked, stored id ""
                                        // and returned id "42" saves the typed credentials and
                                        // "42". Unlinked with returned "0" clears the credentials
                                        // and stores "0". Any other combination, such as linked
                                        // with the same id returned, leaves the stored credentials
                                        // and id unchanged.
                                        if(isUserChecked && !mPreferences.getString("lsolUniqueId","").equals(result.getString("lsolUniqueId")) && !result.getString("lsolUniqueId").equals("0")) {
                                            editor.putString("LastEnteredUserID", lsolUserID);
                                            editor.putString("LastEnteredPassword", lsolPassword);
                                            editor.putString("lsolUniqueId", result.getString("lsolUniqueId"));
                                        } else {
                                            if(!isUserChecked && result.getString("lsolUniqueId").equals("0")) {
                                                editor.putString("LastEnteredUserID", "");
                                                editor.putString("LastEnteredPassword", "");
                                                editor.putString("lsolUniqueId", result.getString("lsolUniqueId"));
                                            }
                                        }

                                        // brokerCarrierId is saved as "1" or "0"; onCreate uses
                                        // "0" to start with the broker switch off and the stored
                                        // MC values ignored.
                                        if(isBrokerCarrierCheck) {
                                            editor.putString("LastEnteredMCNumber", mcNumber);
                                            editor.putString("LastEnteredCRCSignature", crcSignature);
                                            editor.putString("brokerCarrierId", "1");
                                        }else {
                                            editor.putString("LastEnteredMCNumber", "");
                                            editor.putString("LastEnteredCRCSignature", "");
                                            editor.putString("brokerCarrierId", "0");
                                        }

                                        // When isSuspendGPS is "true" (case-insensitive), the
                                        // device stays logged out and CDService starts with a
                                        // Remaining extra. That extra is the stored timeRemaining
                                        // as a string, "0" when the key is missing.
                                        if(mPreferences.getString("isSuspendGPS", "").equalsIgnoreCase("true")) {
                                            editor.putString("isLoggedIn", "false");
                                            Intent intentSleep = new Intent(PhoneNumberRegistration.this, CDService.class);
                                            intentSleep.putExtra("Remaining", String.valueOf(mPreferences.getLong("timeRemaining", 0)));
                                            if(isMyServiceRunning(CDService.class)) {
                                                Log.d("Test", "SERVICE RUNNING");
                                            }
                                            startService(intentSleep);
                                        }else {
                                            editor.putString("isLoggedIn", "true");
                                        }
                                        // The editor has not been committed yet, so this log shows
                                        // the values from before this save.
                                        Log.d("Register", "Accept Terms PhoneRegister " +  mPreferences.getString("isLoggedIn", "") + mPreferences.getString("isSuspendGPS", ""));
                                        editor.commit();

                                        // When globalGPSEnabled is absent or false, a running
                                        // GPSTracker service is stopped through the gps field, and
                                        // every geofence is removed.
                                        if(result.has("globalGPSEnabled") && result.getBoolean("globalGPSEnabled")) {
                                            Log.d("PhoneNumber", "initGPS, True");
                                        }else {
                                            Log.d("PhoneNumber", "do not initGPS, False");
                                            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                                            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                                                if (GPSTracker.class.getName().equals(service.service.getClassName())) {
                                                    Log.d("PhoneNumber", "GPS running, StopUsingGPS");
                                                    gps.stopUsingGPS();
                                                    gps = null;
                                                }
                                            }

                                            //GEOFENCE REMOVE ALL
                                            GeofenceController.getInstance().removeAllGeofences();
                                        }

                                        // Any tracker still referenced is stopped, so none
                                        // outlives this screen's registration flow.
                                        if(gps != null) {
                                            gps.stopUsingGPS();
                                            gps = null;
                                        }

                                        // versionStatus "O" offers an update: OK opens the store
                                        // listing; Cancel stops the background services, clears
                                        // timers, marks isTerminated and moves on to the freight
                                        // bill list. getString throws JSONException when the key
                                        // is missing, which leads to the error dialog in the catch
                                        // below.
                                        if(result.getString("versionStatus").equals("O")) {
                                            final AlertDialog.Builder builder = new AlertDialog.Builder(PhoneNumberRegistration.this);
                                            initDialog();
                                            dialogTitle.setText("Settings");
                                            dialogMessage.setText("The version of Carrier Connect you are using is obsolete. Select OK to be directed to the Play Store to update the application.");
                                            builder.setView(mView).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    Log.d("Carrier", "PhoneRegistration new BGService");
                                                    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                                                    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                                                        if (BGService.class.getName().equals(service.service.getClassName())) {
                                                            Log.d("PhoneNumber", "BGService Running");
                                                            Intent stopIntent = new Intent(PhoneNumberRegistration.this, BGService.class);
                                                            stopService(stopIntent);
                                                        }
                                                    }

                                                    Intent pushNotificationService = new Intent(PhoneNumberRegistration.this, PushNotificationService.class);
                                                    stopService(pushNotificationService);

                                                    Intent sendApplicationStatusService = new Intent(PhoneNumberRegistration.this, SendApplicationStatusService.class);
                                                    stopService(sendApplicationStatusService);

                                                    // clearTimers runs before isTerminated is written.
                                                    // It may call login, which reads the isLoggedIn and
                                                    // isSuspendGPS values committed just above.
                                                    clearTimers();
                                                    SharedPreferences.Editor editor = mPreferences.edit();
                                                    editor.putBoolean("isTerminated", true);
                                                    editor.apply();
                                                    startNewIntent();
                                                }
                                            });
                                            builder.setView(mView).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(APP_STORE_URL));
                                                    startActivity(intent);
                                                }
                                            });
                                            mHandler.postDelayed(new Runnable() {
                                                public void run() {
                                                    AlertDialog alert = builder.create();
                                                    alert.show();
                                                }
                                            }, 100L);
                                        }else if(result.getString("versionStatus").equals("M")) {
                                            // "M" offers only the store link, and the screen stays
                                            // open after the dialog.
                                            final AlertDialog.Builder builder = new AlertDialog.Builder(PhoneNumberRegistration.this);
                                            initDialog();
                                            dialogTitle.setText("Settings");
                                            dialogMessage.setText("The version of the Carrier Connect you are \n using is obsolete.  Select OK to be \n directed to the Play Store to update \n the application.");
                                            builder.setView(mView).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(APP_STORE_URL));
                                                    startActivity(intent);
                                                }
                                            });
                                            mHandler.postDelayed(new Runnable() {
                                                public void run() {
                                                    AlertDialog alert = builder.create();
                                                    alert.show();
                                                }
                                            }, 100L);
                                        }else if(result.getString("versionStatus").equals("C")) {
                                            // "C" performs the same shutdown and navigation as the
                                            // Cancel button of "O", but without asking.
                                            Log.d("Carrier", "PhoneRegistration new BGService");
                                            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                                            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                                                if (BGService.class.getName().equals(service.service.getClassName())) {
                                                    Log.d("PhoneNumber", "BGService Running");
                                                    Intent stopIntent = new Intent(PhoneNumberRegistration.this, BGService.class);
                                                    stopService(stopIntent);
                                                }
                                            }

                                            Intent pushNotificationService = new Intent(PhoneNumberRegistration.this, PushNotificationService.class);
                                            stopService(pushNotificationService);

                                            Intent sendApplicationStatusService = new Intent(PhoneNumberRegistration.this, SendApplicationStatusService.class);
                                            stopService(sendApplicationStatusService);

                                            clearTimers();

                                            SharedPreferences.Editor terminateEditor = mPreferences.edit();
                                            terminateEditor.putBoolean("isTerminated", true);
                                            terminateEditor.apply();

                                            startNewIntent();
                                        }else {
                                            // Any other versionStatus value leaves the preferences
                                            // saved but shows a generic error and stays on this
                                            // screen.
                                            final AlertDialog.Builder builder = new AlertDialog.Builder(PhoneNumberRegistration.this);
                                            initDialog();
                                            dialogTitle.setText("Error");
                                            dialogMessage.setText("An error occured while processing your request.");
                                            builder.setView(mView).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {

                                                }
                                            });
                                            mHandler.postDelayed(new Runnable() {
                                                public void run() {
                                                    AlertDialog alert = builder.create();
                                                    alert.show();
                                                }
                                            }, 100L);
                                        }
                                    }
                                } catch (JSONException e) {
                                    // Any missing or mistyped key in either response lands here.
                                    // Part of the editor may be filled but never committed, so
                                    // nothing from this attempt is saved.
                                    e.printStackTrace();
                                    final AlertDialog.Builder builder = new AlertDialog.Builder(PhoneNumberRegistration.this);
                                    initDialog();
                                    dialogTitle.setText("Error");
                                    dialogMessage.setText("An error occured while processing your request.");
                                    builder.setView(mView).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {

                                        }
                                    });
                                    // This dialog is shown directly rather than through mHandler,
                                    // since the click handler already runs on the UI thread.
                                    builder.create().show();
                                }
                            }
                        });
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }, 100L);

            }else {
                // Save path used when no terms are required. The keys match the terms-accept path,
                // but CDService is not started when GPS is suspended.
                mPreferences = getSharedPreferences(preferenceData, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = mPreferences.edit();
                editor.putString("PhoneNumber", trimPhone);
                editor.putString("DeviceID", deviceId);
                editor.putString("ToggleGPS","true");
                editor.putBoolean("isSettings",false);
                editor.putBoolean("isAlreadyRegistered",true);
                editor.putBoolean("isUserLinkChecked", isUserChecked);
                editor.putBoolean("isBrokerCarrierCheck", isBrokerCarrierCheck);
                if(result.has("globalGPSEnabled")) {
                    editor.putString("GlobalAcceptStatus","" + result.getBoolean("globalGPSEnabled"));
                }

                // Same link rules as the terms path: credentials and id are saved only for a new,
                // non-"0" id while linked, and cleared only when unlinked with "0" returned.
                if(isUserChecked && !mPreferences.getString("lsolUniqueId","").equals(result.getString("lsolUniqueId")) && !result.getString("lsolUniqueId").equals("0")) {
                    editor.putString("LastEnteredUserID", lsolUserID);
                    editor.putString("LastEnteredPassword", lsolPassword);
                    editor.putString("lsolUniqueId", result.getString("lsolUniqueId"));
                } else {
                    if(!isUserChecked && result.getString("lsolUniqueId").equals("0")) {
                        editor.putString("LastEnteredUserID", "");
                        editor.putString("LastEnteredPassword", "");
                        editor.putString("lsolUniqueId", result.getString("lsolUniqueId"));
                    }
                }

                if(isBrokerCarrierCheck) {
                    editor.putString("LastEnteredMCNumber", mcNumber);
                    editor.putString("LastEnteredCRCSignature", crcSignature);
                    editor.putString("brokerCarrierId", "1");
                }else {
                    editor.putString("LastEnteredMCNumber", "");
                    editor.putString("LastEnteredCRCSignature", "");
                    editor.putString("brokerCarrierId", "0");
                }

                if(mPreferences.getString("isSuspendGPS", "").equalsIgnoreCase("true")) {
                    editor.putString("isLoggedIn", "false");
                }else {
                    editor.putString("isLoggedIn", "true");
                }
                editor.commit();
                // Logged after commit, so this line shows the values just written.
                Log.d("Register", "PhoneRegister " + mPreferences.getString("isLoggedIn", "") + mPreferences.getString("isSuspendGPS",""));

                // Here the branches differ from the terms path: a true globalGPSEnabled stops a
                // running GPSTracker service, while false or absent only removes all geofences.
                if(result.has("globalGPSEnabled") && result.getBoolean("globalGPSEnabled")) {
                    Log.d("PhoneNumber", "initGPS, True");
                    Log.d("PhoneNumber", "do not initGPS, False");
                    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                        if (GPSTracker.class.getName().equals(service.service.getClassName())) {
                            Log.d("PhoneNumber", "GPS running, StopUsingGPS");
                            gps.stopUsingGPS();
                            gps = null;
                        }
                    }
                }else {
                    GeofenceController.getInstance().removeAllGeofences();
                }

                Log.e("Turn off gps",gps + "");
                // The same final release of the tracker as on the terms path.
                if(gps != null) {
                    gps.stopUsingGPS();
                    gps = null;
                }

                // The same versionStatus handling as on the terms path: "O" asks, "M" links to the
                // store, "C" shuts down and navigates, and anything else shows an error.
                if(result.getString("versionStatus").equals("O")) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(PhoneNumberRegistration.this);
                    initDialog();
                    dialogTitle.setText("Settings");
                    dialogMessage.setText("The version of Carrier Connect you are using is obsolete. Select OK to be directed to the Play Store to update the application.");
                    builder.setView(mView).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Log.d("Carrier", "PhoneRegistration new BGService2");
                            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                                if (BGService.class.getName().equals(service.service.getClassName())) {
                                    Log.d("PhoneNumber", "BGService Running");
                                    Intent stopIntent = new Intent(PhoneNumberRegistration.this, BGService.class);
                                    stopService(stopIntent);
                                }
                            }

                            Intent pushNotificationService = new Intent(PhoneNumberRegistration.this, PushNotificationService.class);
                            stopService(pushNotificationService);

                            Intent sendApplicationStatusService = new Intent(PhoneNumberRegistration.this, SendApplicationStatusService.class);
                            stopService(sendApplicationStatusService);

                            clearTimers();
                            SharedPreferences.Editor editor = mPreferences.edit();
                            editor.putBoolean("isTerminated", true);
                            editor.apply();
                            startNewIntent();
                        }
                    });
                    builder.setView(mView).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(APP_STORE_URL));
                            startActivity(intent);
                        }
                    });
                    mHandler.postDelayed(new Runnable() {
                        public void run() {
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    }, 100L);
                }else if(result.getString("versionStatus").equals("M")) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(PhoneNumberRegistration.this);
                    initDialog();
                    dialogTitle.setText("Settings");
                    dialogMessage.setText("The version of the Carrier Connect you are \n using is obsolete.  Select OK to be \n directed to the Play Store to update \n the application.");
                    builder.setView(mView).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(APP_STORE_URL));
                            startActivity(intent);
                        }
                    });
                    mHandler.postDelayed(new Runnable() {
                        public void run() {
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    }, 100L);
                }else if(result.getString("versionStatus").equals("C")) {
                    Log.d("Carrier", "PhoneRegistration new BGService2");
                    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                        if (BGService.class.getName().equals(service.service.getClassName())) {
                            Log.d("PhoneNumber", "BGService Running");
                            Intent stopIntent = new Intent(PhoneNumberRegistration.this, BGService.class);
                            stopService(stopIntent);
                        }
                    }

                    Intent pushNotificationService = new Intent(PhoneNumberRegistration.this, PushNotificationService.class);
                    stopService(pushNotificationService);

                    Intent sendApplicationStatusService = new Intent(PhoneNumberRegistration.this, SendApplicationStatusService.class);
                    stopService(sendApplicationStatusService);

                    clearTimers();
                    SharedPreferences.Editor terminateEditor = mPreferences.edit();
                    terminateEditor.putBoolean("isTerminated", true);
                    terminateEditor.apply();

                    startNewIntent();
                }else {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(PhoneNumberRegistration.this);
                    initDialog();
                    dialogTitle.setText("Error");
                    dialogMessage.setText("An error occured while processing your request.");
                    builder.setView(mView).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    });
                    mHandler.postDelayed(new Runnable() {
                        public void run() {
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    }, 100L);
                }
            }

        } catch (JSONException e) {
            // Covers JSONException from any read on result in the no-terms path, including a
            // missing versionStatus or lsolUniqueId.
            e.printStackTrace();
            final AlertDialog.Builder builder = new AlertDialog.Builder(PhoneNumberRegistration.this);
            initDialog();
            dialogTitle.setText("Error");
            dialogMessage.setText("An error occured while processing your request.");
            builder.setView(mView).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            });
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }, 100L);
        }
    }

    /**
     * Entry point for both the submit button and automatic re-registration, and the target of
     * every Retry button. The checks run in order: permissions, network, empty phone, portal
     * credentials, broker fields, push token. Only when all pass is the request sent on a worker
     * thread.
     */
    public void registerPhoneNumber() {
        InputMethodManager imm = (InputMethodManager)   getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(txtPhoneNumber.getWindowToken(), 0);

        // The token is read from RandomRegistrationId, replacing any value the Firebase callback
        // set; it is null when that key was never written.
        devicePushToken = mPreferences.getString("RandomRegistrationId", null);

        Log.d("Carrier HQ", "-----phone reg------}} regid: " + devicePushToken);

        permissionService = new PermissionService(this);
        // setDeviceInfo runs only after the permission check passes, so deviceId and the other
        // device fields are filled before the request is built.
        if(permissionService.hasAllPermissions()) {
            setDeviceInfo();
            if(isNetworkConnected()) {
                // An empty phone field stops the flow with an error before any other validation.
                if(txtPhoneNumber.getText().toString().equals("")){
                    final AlertDialog.Builder builder = new AlertDialog.Builder(PhoneNumberRegistration.this);
                    initDialog();
                    dialogTitle.setText("Error");
                    dialogMessage.setText("Phone number is required.");
                    builder.setView(mView).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    });
                    mHandler.postDelayed(new Runnable() {
                        public void run() {
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    }, 100L);
                } else if(isUserChecked && lsolUniqueId.equals("0")
                        && (editTextUserID.getText().toString().equals("") || editTextPassword.getText().toString().equals(""))
                        || (isUserChecked && !lsolUniqueId.equals("0") && !editTextUserID.getText().toString().equals("") && !editTextUserID.getText().toString().equals(mPreferences.getString("LastEnteredUserID","")) && (editTextPassword.getText().toString().equals("")))
                        || (isUserChecked && !lsolUniqueId.equals("0") && editTextUserID.getText().toString().equals("") && editTextPassword.getText().toString().equals(""))){
                    // Reached in three cases, with && binding tighter than ||. First: linked with
                    // id "0" and either the user id or the password empty. Second: linked with an
                    // existing id, a user id that differs from LastEnteredUserID, and no password.
                    // Third: linked with an existing id and both fields empty. For example, with
                    // stored user "abc", typing "xyz" without a password is blocked, while keeping
                    // "abc" with an empty password passes.
                    final AlertDialog.Builder builder = new AlertDialog.Builder(PhoneNumberRegistration.this);
                    initDialog();
                    dialogTitle.setText("Settings");
                    dialogMessage.setText("You must provide a valid \n userId/ password if you wish to \n link your carrier portal account.");
                    builder.setView(mView).setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            });
                    mHandler.postDelayed(new Runnable() {
                        public void run() {
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    }, 100L);
                } else if (isBrokerCarrierCheck && (editMCNumber.getText().toString().equals("") || editTextCRCSignature.getText().toString().equals(""))){
                        // Reached only when the broker link is on and either field is empty. The
                        // message names whichever of the two is missing, or both.
                        final AlertDialog.Builder builder = new AlertDialog.Builder(PhoneNumberRegistration.this);
                        initDialog();
                        dialogTitle.setText("Settings");
                        if(editMCNumber.getText().toString().equals("") && editTextCRCSignature.getText().toString().equals("")) {
                            dialogMessage.setText("You must provide a valid \n MC number/ CRC Signature if you wish to \n link your Broker Carrier account.");
                        } else if (editMCNumber.getText().toString().equals("")){
                            dialogMessage.setText("You must provide a valid \n MC number if you wish to \n link your Broker Carrier account.");
                        } else if (editTextCRCSignature.getText().toString().equals("")){
                            dialogMessage.setText("A CRC Signature is required to register a MC Number.");
                        }
                        builder.setView(mView).setNegativeButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        });
                        mHandler.postDelayed(new Runnable() {
                            public void run() {
                                AlertDialog alert = builder.create();
                                alert.show();
                            }
                        }, 100L);
                }else if(devicePushToken == null){
                    // A null token means RandomRegistrationId was never stored. Restart opens
                    // SplashScreen and finishes this screen.
                    final AlertDialog.Builder builder = new AlertDialog.Builder(PhoneNumberRegistration.this);
                    initDialog();
                    dialogTitle.setText("Error");
                    dialogMessage.setText(getResources().getString(R.string.app_name) +" failed to generate push token and needs to restart.");
                    builder.setView(mView).setPositiveButton("Restart", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            startActivity(new Intent(PhoneNumberRegistration.this, SplashScreen.class));
                            finish();
                        }
                    });
                    mHandler.postDelayed(new Runnable() {
                        public void run() {
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    }, 100L);
                }
                else {
                    // Snapshots the field values into the shared fields the worker thread reads.
                    // The digits-only phone is committed as LastEnteredPhoneNumber before the
                    // call, so the menu button can restore it even if the request fails.
                    trimPhone = txtPhoneNumber.getText().toString().replace("(", "").replace(")", "").replace("-", "").replace(" ", "");
                    lsolUserID = editTextUserID.getText().toString();
                    lsolPassword = editTextPassword.getText().toString();
                    mcNumber = editMCNumber.getText().toString();
                    crcSignature = editTextCRCSignature.getText().toString();

                    mPreferences = getSharedPreferences(preferenceData, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = mPreferences.edit();
                    editor.putString("LastEnteredPhoneNumber", trimPhone);
                    editor.commit();

                    // Indeterminate and not cancelable by touch; the finally block on the worker
                    // thread dismisses it.
                    mProgressDialog = ProgressDialog.show(this, "", "Processing...", true);

                    // The blocking APIHandler call runs off the UI thread. Its result is handled
                    // on this thread, and dialogs reach the screen through mHandler.
                    final Thread thread = new Thread(new Runnable() {

                        @Override
                        public void run() {

                            Boolean makeAPIcall = false;

                            try {
                                Log.d("PhoneNumberRegistration","REGISTRATION!!!!!");

                                // Both link flags are sent negated: isUserChecked true becomes
                                // "false", and isBrokerCarrierCheck false becomes "true". The
                                // previously saved user id travels alongside the newly typed one.
                                result = apiHandler.PhoneRegistration(osType, osVersion, trimPhone, deviceId, devicePushToken, "true", carrier, brand, model, lsolPassword, String.valueOf(!isUserChecked), lsolUserID, mPreferences.getString("LastEnteredUserID",""), lsolUniqueId, version, String.valueOf(!isBrokerCarrierCheck), mcNumber, crcSignature);

                                CreateLogService createLog = new CreateLogService(PhoneNumberRegistration.this);
                                createLog.pingLogs().writeToLogFile("PhoneRegistration API result: " + result);
                                // A Message key marks a server-reported problem. Otherwise the
                                // response goes straight to successRegistration on this worker
                                // thread.
                                if (result.has("Message")) {
                                    CreateLogService createLog1 = new CreateLogService(PhoneNumberRegistration.this);
                                    createLog1.pingLogs().writeToLogFile("PhoneRegistration API failed result:" + result.has("Message"));

                                    final AlertDialog.Builder builder = new AlertDialog.Builder(PhoneNumberRegistration.this);
                                    initDialog();
                                    dialogTitle.setText(result.getString("messageType"));
                                    dialogMessage.setText(result.getString("Message"));

                                    CreateLogService createLog2 = new CreateLogService(PhoneNumberRegistration.this);
                                    createLog2.pingLogs().writeToLogFile("PhoneRegistration API result: " + "Failed");

                                    // If the message equals the app's internet error text, Retry
                                    // re-enters registerPhoneNumber and all validation runs again.
                                    if (result.getString("Message").equals(getResources().getString(R.string.internetConnectionErrorBody))) {
                                        builder.setView(mView).setPositiveButton(R.string.btnRetry, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                registerPhoneNumber();
                                            }
                                        })
                                                .setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                    }
                                                });
                                    }else {
                                        builder.setView(mView).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                // Worked cases: severity 10 with no versionStatus is
                                                // treated as success; severity 10 with a true
                                                // versionStatus opens the store; severity 20 or more
                                                // does nothing. Without severity, a true
                                                // versionStatus opens the store, and a missing key
                                                // throws JSONException, which is only printed.
                                                try {
                                                    if (result.has("severity")) {
                                                        if (result.getInt("severity") < 20) {
                                                            if (result.has("versionStatus")) {
                                                                if (result.getBoolean("versionStatus")) {
                                                                    CreateLogService createLog = new CreateLogService(PhoneNumberRegistration.this);
                                                                    createLog.pingLogs().writeToLogFile("has versionStatus?:" + result.getBoolean("versionStatus"));
                                                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(APP_STORE_URL));
                                                                    startActivity(intent);
                                                                }
                                                            } else {
                                                                successRegistration(result);
                                                            }
                                                        }
                                                    } else {
                                                        if (result.getBoolean("versionStatus")) {
                                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(APP_STORE_URL));
                                                            startActivity(intent);
                                                        }
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    }
                                    mHandler.postDelayed(new Runnable() {
                                        public void run() {
                                            AlertDialog alert = builder.create();
                                            alert.show();
                                        }
                                    }, 100L);
                                } else {
                                    // Runs on the worker thread; successRegistration posts its
                                    // dialogs through mHandler.
                                    successRegistration(result);
                                }

                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                // Any other failure, such as a null response, is only printed. No
                                // dialog appears, but the finally block still closes the progress
                                // dialog.
                                e.printStackTrace();
                            } finally {
                                mProgressDialog.dismiss();
                            }
                        }
                    });
                    thread.start();
                }
            }else {
                // No network: the dialog offers Retry, which runs the whole of registerPhoneNumber
                // again, or Cancel.
                final AlertDialog.Builder builder = new AlertDialog.Builder(PhoneNumberRegistration.this);
                initDialog();
                dialogTitle.setText(R.string.internetConnectionErrorHeader);
                dialogMessage.setText(R.string.internetConnectionErrorBody);
                builder.setView(mView).setPositiveButton(R.string.btnRetry, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        registerPhoneNumber();
                    }
                })
                        .setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }, 100L);
            }
        }else {
            // Missing permissions: the title reuses the internet error header string, and OK opens
            // the system application settings screen.
            final AlertDialog.Builder builder = new AlertDialog.Builder(PhoneNumberRegistration.this);
            initDialog();
            dialogTitle.setText(R.string.internetConnectionErrorHeader);
            dialogMessage.setText(R.string.phonePermissionError);
            builder.setView(mView).setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    startActivity(new Intent(Settings.ACTION_APPLICATION_SETTINGS));
                }
            });
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }, 100L);
        }
    }

    /**
     * Opens FreightBillListing and finishes this screen. When this activity was launched with
     * isForDeliveryScreen true, the delivery extras are copied through unchanged.
     * shouldRefreshFbList asks the list to reload, and REORDER_TO_FRONT brings an existing list
     * instance forward instead of stacking a new one.
     */
    private void startNewIntent() {
        CreateLogService createLog = new CreateLogService(this);
        createLog.pingLogs().writeToLogFile("GO to Freight Bill List screen and pass data");

        Intent intent = new Intent(this, FreightBillListing.class);
        if(getIntent().getBooleanExtra("isForDeliveryScreen", false)) {
            intent.putExtra("notificationId", getIntent().getStringExtra("notificationId"));
            intent.putExtra("FreightBillFULL", getIntent().getStringExtra("FreightBillFULL"));
            intent.putExtra("agentPhoneNumber", getIntent().getStringExtra("agentPhoneNumber"));
            intent.putExtra("SelectedLocation", getIntent().getStringExtra("SelectedLocation"));
            intent.putExtra("SelectedStatus", getIntent().getStringExtra("SelectedStatus"));
            intent.putExtra("CustomerReasonCode", getIntent().getStringExtra("CustomerReasonCode"));
            intent.putExtra("stopsList", getIntent().getStringExtra("stopsList"));
            intent.putExtra("StatusUpdateDetails", getIntent().getStringExtra("StatusUpdateDetails"));
            intent.putExtra("tzMessage", getIntent().getStringExtra("tzMessage"));
            intent.putExtra("tzMessageShort", getIntent().getStringExtra("tzMessageShort"));
            intent.putExtra("SelectedLocationInfo", getIntent().getStringExtra("SelectedLocationInfo"));
            intent.putExtra("FreightBillNumber", getIntent().getStringExtra("FreightBillNumber"));
            intent.putExtra("FreightBillData", getIntent().getStringExtra("FreightBillData"));
            intent.putExtra("isForDeliveryScreen", true);
        }

        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean("shouldRefreshFbList", true);
        editor.apply();

        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        finish();
    }

    /**
     * Inflates a new dialog view each call and rebinds mView, dialogTitle and dialogMessage to it.
     * Callers must set text and pass mView to the builder right after calling it, before any other
     * call replaces these shared fields.
     */
    public void initDialog() {
        inflater = getLayoutInflater();
        mView = inflater.inflate(R.layout.dialog_layout, null);
        dialogTitle = (TextView)mView.findViewById(R.id.dialog_title);
        dialogMessage = (TextView)mView.findViewById(R.id.dialog_message);
        dialogMessage.setMovementMethod(new ScrollingMovementMethod());
        dialogTitle.setTypeface(fontBold);
        dialogMessage.setTypeface(fontRegular);
    }

    /**
     * Terms variant of initDialog. Its extra link is routed to onclick, where the dialog_link case
     * opens TERMS_URL.
     */
    public void initTermsDialog() {
        inflater = getLayoutInflater();
        mView = inflater.inflate(R.layout.layout_terms_condition_dialog, null);
        dialogTitle = (TextView)mView.findViewById(R.id.dialog_title);
        dialogMessage = (TextView)mView.findViewById(R.id.dialog_message);
        dialogLink = (TextView)mView.findViewById(R.id.dialog_link);
        dialogMessage.setMovementMethod(new ScrollingMovementMethod());
        dialogLink.setText(Html.fromHtml("<u>Terms & Conditions</u>"));
        dialogLink.setOnClickListener(onclick);
        dialogTitle.setTypeface(fontBold);
        dialogMessage.setTypeface(fontRegular);
    }

    /**
     * Stops SleepService, removes sleepTimeRemaining and then calls login, which only acts when
     * the saved state is logged out with GPS suspended. Any exception is printed and swallowed.
     */
    public void clearTimers() {
        try {
            Intent intentSleep = new Intent(this, SleepService.class);
            stopService(intentSleep);

            SharedPreferences.Editor editor = mPreferences.edit();
            editor.remove("sleepTimeRemaining");
            editor.apply();
            login();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the device logged in with GPS not suspended, saves GlobalAcceptStatus, drops
     * timeRemaining, logs an analytics event, then starts BGService and stops CDService. A missing
     * globalGPSEnabled throws before apply, so none of these preferences are saved, and an error
     * dialog is shown.
     */
    public void successLogin(JSONObject result) {
        try {
            CreateLogService createLog = new CreateLogService(this);
            createLog.pingLogs().writeToLogFile("SuccessLogin" + result);
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putString("isLoggedIn","true");
            editor.putString("isSuspendGPS","false");
            editor.putString("GlobalAcceptStatus","" + result.getBoolean("globalGPSEnabled"));
            editor.remove("timeRemaining");
            editor.apply();

            Bundle params = new Bundle();
            params.putString("enabled", "true");
            // Records a location_tracking_status event with enabled set to "true" through Firebase
            // Analytics.
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            mFirebaseAnalytics.logEvent("location_tracking_status", params);

            Intent intent = new Intent(this, BGService.class);
            startService(intent);

            Intent intentSleep = new Intent(this, CDService.class);
            stopService(intentSleep);
        } catch (JSONException e) {
            e.printStackTrace();
            final AlertDialog.Builder builder = new AlertDialog.Builder(PhoneNumberRegistration.this);
            initDialog();
            dialogTitle.setText("Error");
            dialogMessage.setText("An error occured while processing your request.");
            builder.setView(mView).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            });
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }, 100L);
        }
    }

    /**
     * Acts only when isLoggedIn is "false" and isSuspendGPS is "true" (case-insensitive);
     * otherwise it does nothing. It calls Login with the stored PhoneNumber and DeviceID on
     * whichever thread called clearTimers. A Message response leads to successLogin only after OK
     * and only for severity below 20.
     */
    public void login() {
        if(mPreferences.getString("isLoggedIn", "").equalsIgnoreCase("false")) {
            if(mPreferences.getString("isSuspendGPS", "").equalsIgnoreCase("true")) {
                if (apiHandler.isNetworkConnected(PhoneNumberRegistration.this)) {
                    try {
                        loginResult = apiHandler.Login(mPreferences.getString("PhoneNumber", ""), mPreferences.getString("DeviceID", ""));
                        if (loginResult.has("Message")) {
                            final AlertDialog.Builder builder = new AlertDialog.Builder(PhoneNumberRegistration.this);
                            initDialog();
                            dialogTitle.setText(loginResult.getString("messageType"));
                            dialogMessage.setText(loginResult.getString("Message"));
                            builder.setView(mView).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    try {
                                        if (loginResult.has("severity") && loginResult.getInt("severity") < 20) {
                                            successLogin(loginResult);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            mHandler.postDelayed(new Runnable() {
                                public void run() {
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                }
                            }, 100L);
                        } else {
                            // A response without Message counts as a successful login, and
                            // successLogin runs at once.
                            successLogin(loginResult);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // No network: the dialog offers Retry, which re-runs registerPhoneNumber
                    // rather than login.
                    final AlertDialog.Builder builder = new AlertDialog.Builder(PhoneNumberRegistration.this);
                    initDialog();
                    dialogTitle.setText(R.string.internetConnectionErrorHeader);
                    dialogMessage.setText(R.string.internetConnectionErrorBody);
                    builder.setView(mView).setPositiveButton(R.string.btnRetry, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            registerPhoneNumber();
                        }
                    })
                            .setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            });
                    mHandler.postDelayed(new Runnable() {
                        public void run() {
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    }, 100L);
                }
            }
        }
    }
}
