/*
 * Screen where the user requests a cash advance against one freight bill and chooses the card it
 * goes to. The limit, the amount already advanced, the bill number and the card list arrive as
 * Intent extras, and the available amount derived from them is kept only as "$"-prefixed view
 * text, which later checks parse back. A valid amount enables Submit; Submit either rejects an
 * amount above the available figure or shows a confirmation, and confirming calls
 * APIHandler.submitTripAdvance under a progress dialog, then closes the screen on success or shows
 * an error with OK or Retry. Each dialog reuses the shared fields mProgressDialog, mView,
 * dialogTitle and dialogMessage, so most paths dismiss the old progress first and rebuild the view
 * through initDialog before setting text. A navigation drawer adds legend, exit, refresh, settings
 * and GPS suspend/resume actions, the last one going through a login check.
 */
package com.evvelio.landstarconnect;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.text.style.RelativeSizeSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.evvelio.landstarhqapi.APIHandler;
import com.evvelio.landstarhqapi.GPSTracker;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the drawer item listener itself; initDrawer registers this activity with the
 * NavigationView.
 */
public class TripAdvanceActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Created in onCreate before anything else uses it; every server call, the connectivity check
     * and phone formatting on this screen go through it.
     */
    private APIHandler apiHandler;
    private GPSTracker gps;
    /**
     * Private preferences that supply the phone number and device ID for requests, the login and
     * GPS flags for the menu, and the last-entered identity for the drawer header.
     */
    private SharedPreferences mPreferences;
    private String LANDSTARHQ_PREFERENCES = "LANDSTARHQ_PREFERENCES";
    private Typeface fontLight, fontRegular, fontBold;
    private Button buttonBack, buttonSubmit;
    private LinearLayout linearLayoutClickToEnter, linearLayoutClickToEnterSpecificAmount, linearLayoutTripAdvanceParent;
    private String isEmpty = "";
    private RelativeLayout layoutBackButton;
    private Spinner spCards;
    /**
     * cardNumberValue holds the full spinner label shown in the confirmation; cardSelectedValue
     * holds the second space-separated word of that label, which is the value sent to the server.
     */
    private String cardValue, cardNumberValue, cardSelectedValue;
    /**
     * Read from the "freightBillNumber" extra, 0 when absent; it is sent as a string with each
     * request.
     */
    private int freightBillNumber;
    private LayoutInflater inflater;
    private EditText textViewRequestAmountValue;
    /**
     * btnOk, btnCancel, tvCardNumber and tvAdvanceMoney are rebound to a fresh view by each
     * confirmation dialog, and dialogTitle and dialogMessage by each initDialog call.
     */
    private TextView btnOk, btnCancel, tvCardNumber, tvAdvanceMoney, textViewFreightBillNumberValue, textViewAdvanceLimitValue, textViewAmountAlreadyAdvancedValue, textViewAmountAvailableValue, dialogTitle, dialogMessage;
    /**
     * Holds the progress dialog currently tracked; most code dismisses and nulls the old one
     * before showing a new one, so only one is referenced at a time.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Created with the activity, so it is bound to the looper of the thread that constructs it,
     * and every delayed step on this screen runs there.
     */
    private Handler mHandler = new Handler();
    /**
     * Last inflated dialog content, replaced by both initDialog and openLegendDialog, so it must
     * be rebuilt right before each use.
     */
    private View mView;
    /**
     * Order matters here: mPreferences and apiHandler must exist before reloadFreightBill uses
     * them, and initObjects must bind the views before initValues and initSelectedCards fill them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_advance_menu);
        fontLight = Typeface.createFromAsset(getAssets(),"fonts/Roboto_Light.ttf");
        fontRegular = Typeface.createFromAsset(getAssets(),"fonts/Roboto_Regular.ttf");
        fontBold = Typeface.createFromAsset(getAssets(),"fonts/Roboto_Bold.ttf");

        mPreferences = getSharedPreferences(LANDSTARHQ_PREFERENCES, Context.MODE_PRIVATE);
        apiHandler = new APIHandler(this);
        reloadFreightBill();

        initDrawer();
        setStatusBarTranslucent(false);
        initObjects();
        initValues(getIntent());
        initSelectedCards(getIntent());

        // The startup progress dialog is dismissed 100 ms later by loadTripAdvance through
        // mHandler.
        mProgressDialog = ProgressDialog.show(TripAdvanceActivity.this, "", "Loading...", true);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadTripAdvance();
            }
        }, 100);

    }

    /**
     * Binds the layout views, routes both back controls to the shared onClick listener and leaves
     * Submit disabled until enabledSubmitButton sees a positive amount.
     */
    private void initObjects() {
        buttonBack = this.findViewById(R.id.buttonBack);
        layoutBackButton = findViewById(R.id.layoutBackButton);
        buttonSubmit = findViewById(R.id.buttonSubmit);
        spCards = findViewById(R.id.spCards);

        textViewFreightBillNumberValue = findViewById(R.id.textViewFreightBillNumberValue);
        textViewAdvanceLimitValue = findViewById(R.id.textViewAdvanceLimitValue);
        textViewAmountAlreadyAdvancedValue = findViewById(R.id.textViewAmountAlreadyAdvancedValue);
        textViewAmountAvailableValue = findViewById(R.id.textViewAmountAvailableValue);
        linearLayoutClickToEnter = findViewById(R.id.linearLayoutClickToEnter);
        linearLayoutClickToEnterSpecificAmount = findViewById(R.id.linearLayoutClickToEnterSpecificAmount);
        textViewRequestAmountValue = findViewById(R.id.textViewRequestAmountValue);
        linearLayoutTripAdvanceParent = findViewById(R.id.linearLayoutTripAdvanceParent);
        layoutBackButton.setOnClickListener(onClick);
        buttonBack.setOnClickListener(onClick);
        // hideSoftKeyboard uses the amount field's window token, so this call must come after that
        // field is bound above.
        hideSoftKeyboard(TripAdvanceActivity.this);

        buttonSubmit.setEnabled(false);
    }

    /**
     * Builds the card spinner from the "cardValueList" extra, a JSON array of objects with "code"
     * and "text"; entries with an empty code or text are skipped. If any entry lacks either key,
     * getString throws, the JSONException is caught and logged, and the spinner gets no adapter at
     * all.
     */
    private void initSelectedCards(Intent intent){
        try {
            String cardsList = intent.getStringExtra("cardValueList");
            JSONArray cardsArr = new JSONArray(cardsList);
            List<String> lables = new ArrayList<>();

            for(int i =0; i < cardsArr.length(); i++){

                if (cardsArr.getJSONObject(i).getString("code") !=null &&
                        !cardsArr.getJSONObject(i).getString("code").isEmpty() &&
                        cardsArr.getJSONObject(i).getString("text") !=null &&
                        !cardsArr.getJSONObject(i).getString("text").isEmpty()) {
                    // Each label is code, a space, then text; for code "07" and text "1234" the
                    // label is "07 1234".
                    lables.add(cardsArr.getJSONObject(i).getString("code") + " " + cardsArr.getJSONObject(i).getString("text"));
                }
            }

            ArrayAdapter<String> cardSpinAdapter = new ArrayAdapter<String>(TripAdvanceActivity.this, R.layout.custom_spinner_item, lables);
            cardSpinAdapter.setDropDownViewResource(R.layout.custom_spinner_item);
            spCards.setAdapter(cardSpinAdapter);
            // Tints the spinner's background so its arrow matches the navBody color.
            spCards.getBackground().setColorFilter(getResources().getColor(R.color.navBody), PorterDuff.Mode.SRC_ATOP);

            cardValue = spCards.getSelectedItem() != null ? spCards.getSelectedItem().toString() : "";
            spCards.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // The whole label, for example "07 1234", becomes the card text shown in the
                    // confirmation dialog.
                    String selectedItemText = adapterView.getItemAtPosition(i).toString();
                    cardNumberValue = selectedItemText;
                    // Splitting "07 1234" on spaces gives ["07", "1234"], so "1234" is sent as the
                    // card; when the text itself has spaces, only its first word is kept.
                    String strArr[] = selectedItemText.split(" ");
                    cardSelectedValue = strArr[1];
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the summary from the extras and wires the amount field; the int extras default to 0
     * when absent.
     */
    private void initValues(Intent extras){
        int advanceLimit = extras.getIntExtra("advanceLimit", 0);
        int alreadyAdvanceAmount = extras.getIntExtra("alreadyAdvanceAmount", 0);
        String freightBillPrefix = extras.getStringExtra("freightBillPrefix");
        freightBillNumber = extras.getIntExtra("freightBillNumber", 0);
        // Derived once and captured by the "click to enter" listener; with a limit of 500 and 200
        // already advanced it is 300, shown as "$300".
        final int availableAmount = advanceLimit - alreadyAdvanceAmount;

        textViewFreightBillNumberValue.setText(freightBillPrefix+" "+freightBillNumber);
        textViewAdvanceLimitValue.setText("$"+advanceLimit);
        textViewAmountAlreadyAdvancedValue.setText("$"+alreadyAdvanceAmount);
        textViewAmountAvailableValue.setText("$"+availableAmount);

        linearLayoutClickToEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fills the field with the full available amount and moves the cursor to its end.
                textViewRequestAmountValue.setText(""+availableAmount);

                textViewRequestAmountValue.setSelection(textViewRequestAmountValue.length());
                // The available text with "$" stripped decides the button, so "$0" becomes "0" and
                // keeps Submit disabled.
                enabledSubmitButton(textViewAmountAvailableValue.getText().toString().replace("$", ""));
            }
        });

        linearLayoutClickToEnterSpecificAmount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Moves focus to the amount field and opens the keyboard so the user can type a
                // specific amount.
                textViewRequestAmountValue.requestFocus();
                showKeyboardToFocus(textViewRequestAmountValue);
                textViewRequestAmountValue.append("");
            }
        });

        // Tapping the background of the form hides the keyboard.
        linearLayoutTripAdvanceParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSoftKeyboard(TripAdvanceActivity.this);
            }
        });

        textViewRequestAmountValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focused) {
                // On gaining focus the cursor goes to the end and the hint is cleared; on losing
                // focus the keyboard is hidden.
                String currentValue = textViewRequestAmountValue.getText().toString();

                if(focused) {
                    textViewRequestAmountValue.setSelection(currentValue.length());
                    textViewRequestAmountValue.setHint("");
                } else {
                    hideSoftKeyboard(TripAdvanceActivity.this);
                }
            }
        });

        textViewRequestAmountValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit re-evaluates Submit with any "$" removed, so "$150" is checked as
                // "150".
                String enteredAmount = editable.toString().replace("$", "");
                enabledSubmitButton(enteredAmount);
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }
        });

        textViewRequestAmountValue.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // The "enter" key closes the keyboard
                if ((keyCode == 66)) {
                    hideSoftKeyboard(TripAdvanceActivity.this);
                    // Returning true consumes the key for both its down and up events.
                    return true;
                }
                return false;
            }
        });

        buttonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Hides the keyboard, then checks the amount against the available figure before
                // anything is sent.
                hideSoftKeyboard(TripAdvanceActivity.this);
                checkIfExceedAmountValue();
            }
        });
    }

    /**
     * Both values are parsed from view text after stripping "$"; if either fails to parse, the
     * exception is only logged and no dialog appears. With 300 available, a request of 350 shows
     * the error dialog and a request of 300 opens the confirmation.
     */
    private void checkIfExceedAmountValue() {
        try {
            long availableAmount = Long.parseLong(textViewAmountAvailableValue.getText().toString().replace("$", ""));
            long requestValue = Long.parseLong(textViewRequestAmountValue.getText().toString().replace("$", ""));

            if (requestValue > availableAmount){
                // Any progress dialog still tracked is closed so it does not sit above the error.
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                initDialog();

                dialogTitle.setText(R.string.tripAdvanceErrorHeader);
                dialogMessage.setText(R.string.tripAdvanceErrorBody);
                // The OK button only closes the dialog; the entered amount stays so the user can
                // correct it.
                dialogBuilder.setView(mView)
                        .setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });
                AlertDialog alert11 = dialogBuilder.create();

                alert11.show();
            }else if(requestValue <= availableAmount){
                confirmationSubmission();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the card and amount for a final check; OK sends the request and Cancel only closes the
     * dialog.
     */
    private void confirmationSubmission(){
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);

        inflater = LayoutInflater.from(this);
        View popupInputDialogView = inflater.inflate(R.layout.custom_confirmation_advance_trip, null);
        final android.support.v7.app.AlertDialog alertDialog = dialogBuilder.create();

        // Rebinds the shared dialog fields to this newly inflated view; this must happen before
        // their text and listeners are set below.
        initializeDialogElements(popupInputDialogView);

        tvCardNumber.setText(cardNumberValue);
        // "$" is added only when the text does not already start with it, so "250" is shown as
        // "$250" and "$250" is shown unchanged.
        if (!Pattern.compile("^\\$").matcher(textViewRequestAmountValue.getText().toString()).find()) {
            tvAdvanceMoney.setText("$"+textViewRequestAmountValue.getText().toString());
        } else {
            tvAdvanceMoney.setText(textViewRequestAmountValue.getText().toString());
        }

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // submitTripAdvance only schedules the request 500 ms ahead, so this dialog is
                // dismissed before the call runs.
                submitTripAdvance("");
                alertDialog.dismiss();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        alertDialog.setView(popupInputDialogView);
        // Touching outside the dialog does not close it, so the choice must be made with OK or
        // Cancel.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();

    }

    /**
     * Looks up the confirmation controls in the given view; it must be called for each new dialog
     * view before use.
     */
    private void initializeDialogElements(View dialogView){
        btnOk = dialogView.findViewById(R.id.btnOk);
        btnCancel = dialogView.findViewById(R.id.btnCancel);
        tvCardNumber = dialogView.findViewById(R.id.tvCardNumber);
        tvAdvanceMoney = dialogView.findViewById(R.id.tvAdvanceMoney);
    }

    /**
     * Closes the startup progress dialog shown in onCreate and does nothing else.
     */
    private void loadTripAdvance(){
        mProgressDialog.dismiss();
    }

    /**
     * Shared listener for the back controls; any click first hides the keyboard, and both the back
     * button and its surrounding layout close the screen.
     */
    private View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            hideSoftKeyboard(TripAdvanceActivity.this);
            int id = view.getId();
            switch (id) {
                case R.id.buttonBack:
                case R.id.layoutBackButton:
                    TripAdvanceActivity.this.finish();
                    break;
            }
        }
    };

    private void appendCurrency(boolean append) {

        String currentValue = "$" + textViewRequestAmountValue.getText().toString().replace("$", "");

        if (!currentValue.equals("$")) {

            if (append)
                textViewRequestAmountValue.setText(currentValue);
        }

        textViewRequestAmountValue.setSelection(textViewRequestAmountValue.getText().toString().length());
    }

    /**
     * Enables Submit only for a positive whole number and swaps the background drawable to match:
     * "" and "0" are disabled, "150" is enabled, and "00" parses to 0 and stays disabled.
     */
    private void enabledSubmitButton(String currentValue) {
        String cleansedValue = String.valueOf(currentValue);
        if (cleansedValue.equals("") || cleansedValue.equals("0")) {
            buttonSubmit.setBackgroundResource(R.drawable.delivery_submit_disabled);
            buttonSubmit.setEnabled(false);
        } else {
            if (Long.parseLong(cleansedValue) > 0) {
                buttonSubmit.setBackgroundResource(R.drawable.delivery_submit_btn);
                buttonSubmit.setEnabled(true);
            } else {
                buttonSubmit.setBackgroundResource(R.drawable.delivery_submit_disabled);
                buttonSubmit.setEnabled(false);
            }
        }
    }

    /**
     * Asks apiHandler to refresh the "DeclineReasons" cache with the version stored in
     * preferences; any exception is only logged and the screen continues.
     */
    private void reloadFreightBill(){
        try {
            apiHandler.refreshCache("DeclineReasons", mPreferences.getString("RCDeclineReasonsVersion", ""));

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the available and requested amounts back from the views and logs an analytics event,
     * then sends the request under a progress dialog if the device is online.
     */
    private void submitTripAdvance(String retryButtonEvent){
        long availableAmount = Long.parseLong(textViewAmountAvailableValue.getText().toString().replace("$", ""));
        final long requestValue = Long.parseLong(textViewRequestAmountValue.getText().toString().replace("$", ""));
        // The amount label is only for analytics: requesting 300 when 300 is available logs "max",
        // and requesting 150 logs "specific".
        String selectedAmount = (requestValue == availableAmount) ? "max" : "specific";

        Bundle bundleAmount = new Bundle();
        bundleAmount.putString("amount", selectedAmount);
        // The event is logged before the connectivity check, so it is recorded even when the
        // request is never sent.
        FirebaseAnalytics.getInstance(TripAdvanceActivity.this).logEvent("submit_trip_advance", bundleAmount);

        // When offline, checkNetworkConnectivity has already shown a retry dialog and nothing more
        // happens here.
        if (checkNetworkConnectivity("SUBMIT_ADVANCE")) {

            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

            mProgressDialog = ProgressDialog.show(TripAdvanceActivity.this, "", "Loading...", true);
            // The request runs 500 ms later through mHandler, after the new progress dialog is on
            // screen.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Sends the stored phone number and device ID, the bill number as text,
                        // the whole-dollar amount and the card value taken from the spinner label.
                        JSONObject driverDetails = apiHandler.submitTripAdvance(
                                mPreferences.getString("PhoneNumber", ""),
                                mPreferences.getString("DeviceID", ""),
                                String.valueOf(freightBillNumber),
                                requestValue,
                                cardSelectedValue
                        );
                        // A response carrying "Message" is treated as an error. It must also carry
                        // "messageType" and "severity", or getString throws and the catch below
                        // shows a generic error instead.
                        if(driverDetails.has("Message")) {
                            // The severity value from the response decides in openErrorModal
                            // whether the user gets OK or Retry.
                            openErrorModal(driverDetails.getString("messageType"), driverDetails.getString("Message"), driverDetails.getString("severity"), "SUBMIT_ADVANCE");
                        } else {
                            // On success the progress stays visible for another second, then the
                            // screen closes and returns to the previous one.
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                        mProgressDialog.dismiss();
                                        mProgressDialog = null;
                                    }
                                    finish();
                                }
                            }, 1000);
                        }
                    } catch (Exception e) {
                        // Any exception in the block, including one thrown from openErrorModal,
                        // ends with the progress closed and a generic error dialog whose OK button
                        // only closes it.
                        e.printStackTrace();
                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                            mProgressDialog = null;
                        }
                        initDialog();
                        dialogTitle.setText("Error");
                        dialogMessage.setText("The trip advance request could not be completed. Please try again.");
                        new AlertDialog.Builder(TripAdvanceActivity.this).setView(mView)
                                .setPositiveButton(R.string.btnOk, null).create().show();
                    }
                }
            }, 500);
        }
    }

    /**
     * Shows a server-reported error with the server's message type as title and its text as body,
     * choosing the buttons by severity.
     */
    private void openErrorModal(String type, String desc, String severity, final String retryButtonEvent) {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        initDialog();
        dialogTitle.setText(type);
        dialogMessage.setText(desc);

        // Severity is parsed as an integer: "10" gives a single OK button, while "20" or higher,
        // such as "30", gives Retry and Cancel.
        if (Integer.valueOf(severity) < 20) {
            dialogBuilder.setView(mView)
                    .setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            try{
                                // OK refetches the freight bill details and then closes the
                                // screen; if the fetch throws, the exception is logged and the
                                // screen stays open.
                                apiHandler.getFreightBillDetailGPS(
                                        mPreferences.getString("PhoneNumber", ""),
                                        mPreferences.getString("DeviceID", ""),
                                        String.valueOf(freightBillNumber)
                                );

                                finish();


                            }catch (Exception ex){
                                ex.printStackTrace();
                            }

                        }
                    });
        } else {
            dialogBuilder.setView(mView)
                    .setPositiveButton(R.string.btnRetry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Retry re-runs the step named by retryButtonEvent, which re-reads the
                            // amount from the field.
                            gotoEvent(retryButtonEvent);
                        }
                    }).setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
                // Cancel only closes the dialog and leaves the form as it was.
                @Override
                public void onClick(DialogInterface dialog, int id) {

                }
            });
        }
        AlertDialog alert11 = dialogBuilder.create();

        alert11.show();

    }

    /**
     * Returns true when online; otherwise it closes any progress, shows a Retry/Cancel dialog and
     * returns false, so the caller must stop.
     */
    private boolean checkNetworkConnectivity(final String retryButtonEvent) {
        if (!apiHandler.isNetworkConnected(this)) {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

            initDialog();
            dialogTitle.setText(R.string.internetConnectionErrorHeader);
            dialogMessage.setText(R.string.internetConnectionErrorBody);

            dialogBuilder.setView(mView)
                    .setPositiveButton(R.string.btnRetry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Retry goes back through gotoEvent into submitTripAdvance, which
                            // checks connectivity again, so repeated retries while offline keep
                            // showing this dialog.
                            gotoEvent(retryButtonEvent);
                        }
                    }).setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {

                }
            });
            AlertDialog alert11 = dialogBuilder.create();

            alert11.show();

            return false;
        }
        return true;
    }

    /**
     * Shows a progress dialog and replays the named step; "SUBMIT_ADVANCE" is the only name
     * handled, and it resubmits after 500 ms.
     */
    private void gotoEvent(String event) {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        mProgressDialog = ProgressDialog.show(TripAdvanceActivity.this, "", "Loading...", true);

        if (event.equals("SUBMIT_ADVANCE")) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    submitTripAdvance("");
                }
            }, 500);
        }

    }

    /**
     * The window token always comes from the amount field; the activity argument is used only to
     * get the input method service.
     */
    public void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(textViewRequestAmountValue.getWindowToken(), 0);
    }

    private void showKeyboardToFocus(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // SHOW_FORCED opens the keyboard even though the focus came from code rather than a touch
        // on the field.
        imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
    }

    /**
     * Sets the toolbar as the action bar with its title hidden and a hamburger icon in place of
     * the drawer indicator, and registers this activity for drawer item clicks.
     */
    @SuppressLint("RestrictedApi")
    private void initDrawer(){
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_location_layout);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(false);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View view) {
                // when the drawer is closed, we will just uncheck the checkedItem (So that when the user opens the drawer again, all menus will be unselected)
                super.onDrawerClosed(view);
                resetSeletedMenuItem();
                // Menu visibility and header text are recomputed from preferences, so changes made
                // elsewhere show up the next time the drawer opens or closes.
                updateSuspendGPSButton();
                getLoginDetails();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // when the drawer is open, we will just uncheck the checkedItem (So that when the user opens the drawer again, all menus will be unselected)
                super.onDrawerOpened(drawerView);
                resetSeletedMenuItem();
                updateSuspendGPSButton();
                getLoginDetails();

            }
        };

        // With the drawer indicator disabled below, the toggle no longer opens the drawer itself,
        // so this listener opens or closes it from the toolbar icon.
        toggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DrawerLayout drawer = findViewById(R.id.drawer_location_layout);
                if (drawer.isDrawerOpen(GravityCompat.START)) {
                    drawer.closeDrawer(GravityCompat.START);
                } else {
                    drawer.openDrawer(GravityCompat.START);
                }
            }
        });

        drawer.addDrawerListener(toggle);

        // Disabling the indicator lets the custom hamburger drawable be shown as the home icon;
        // syncState then applies it.
        toggle.setDrawerIndicatorEnabled(false);
        toggle.setHomeAsUpIndicator(R.drawable.icon_menu_hamburger);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(TripAdvanceActivity.this);
    }

    /**
     * Adds or clears the translucent status bar flag on KitKat and later; on older versions it
     * does nothing.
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
     * Hides the item with the first id and shows the one with the second; both ids must exist in
     * the drawer menu.
     */
    private void hideItem(int hide_id, int show_id)
    {
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        Menu nav_Menu = navigationView.getMenu();
        nav_Menu.findItem(hide_id).setVisible(false);
        nav_Menu.findItem(show_id).setVisible(true);
    }

    private void resetSeletedMenuItem() {
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        // set all items in nav Menu to unchecked
        int size = navigationView.getMenu().size();
        for (int i = 0; i < size; i++) {
            navigationView.getMenu().getItem(i).setChecked(false);
        }
    }

    /**
     * Fills the drawer header from the last-entered values: a user ID takes priority over an MC
     * number, and when both are empty the link lines are blank.
     */
    private void getLoginDetails() {
        TextView phoneNumber = (TextView) findViewById(R.id.nav_phone_number);
        TextView linkedAs = (TextView) findViewById(R.id.nav_linked_as);
        TextView crcSignature = (TextView) findViewById(R.id.nav_crc_signature);

        phoneNumber.setTypeface(null, Typeface.BOLD);
        String userID = mPreferences.getString("LastEnteredUserID", "");
        String MCNumber = mPreferences.getString("LastEnteredMCNumber", "");
        String CRCSignature = mPreferences.getString("LastEnteredCRCSignature", "");
        String PhoneNumber = mPreferences.getString("LastEnteredPhoneNumber", "");
        // Dashes and spaces are removed first, so "+1 555-123-4567" becomes "+15551234567".
        PhoneNumber = PhoneNumber.replace("-", "");
        PhoneNumber = PhoneNumber.replace(" ", "");
        // "$1" keeps an optional leading "+", so "+639..." becomes "+9..." and "639..." becomes
        // "9...".
        PhoneNumber = PhoneNumber.replaceFirst("^(\\+?)639", "$19");

        // A leading "+1" is dropped, turning "+15551234567" into "5551234567" before formatting.
        if (PhoneNumber.startsWith("+1")) {
            PhoneNumber = PhoneNumber.substring(2);
        }

        PhoneNumber = apiHandler.formatPhoneNumberWithoutUndeline(PhoneNumber);
        phoneNumber.setText(PhoneNumber);

        if (userID.length() > 0) {
            SpannableStringBuilder ssb = new SpannableStringBuilder("Linked as ").append(Html.fromHtml("<b>" + userID + "</b>"));
            // The span covers characters 0 to 9, "Linked as", at 70% size, leaving the trailing
            // space and the bold ID at full size.
            ssb.setSpan(new RelativeSizeSpan(0.7f),0,9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            linkedAs.setText(ssb);
            crcSignature.setText("");
        } else if (MCNumber.length() > 0) {
            SpannableStringBuilder ssb = new SpannableStringBuilder("Linked MC: ").append(Html.fromHtml("<b>" + MCNumber + "</b>"));
            // The same 0 to 9 span shrinks "Linked MC", leaving ": " and the bold number at full
            // size.
            ssb.setSpan(new RelativeSizeSpan(0.7f),0,9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            linkedAs.setText(ssb);

            SpannableStringBuilder ssbCRC = new SpannableStringBuilder("CRC Signature: ").append(Html.fromHtml("<b>" + CRCSignature + "</b>"));
            // The 0 to 15 span covers all of "CRC Signature: ", so only the bold signature stays
            // at full size.
            ssbCRC.setSpan(new RelativeSizeSpan(0.7f),0,15, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            crcSignature.setText(ssbCRC);
        } else {
            linkedAs.setText("");
            crcSignature.setText("");
        }
    }

    /**
     * Shows Suspend only when "isLoggedIn" is exactly "true" and "isSuspendGPS" is "false" in any
     * case; every other combination, including logged out, shows Resume.
     */
    public void updateSuspendGPSButton() {
        if (mPreferences.getString("isLoggedIn","").equals("true")) {
            if (mPreferences.getString("isSuspendGPS","false").equalsIgnoreCase("false")) {
                hideItem(R.id.itmResume, R.id.itmSuspend);
            } else {
                hideItem(R.id.itmSuspend, R.id.itmResume);
            }
        } else {
            hideItem(R.id.itmSuspend, R.id.itmResume);
        }
    }

    /**
     * Replaces mView with the legend layout, so any later dialog must call initDialog again before
     * using mView.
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
        AlertDialog alert11 = builder.create();
        alert11.show();
    }

    /**
     * Inflates a new dialog view each time and rebinds dialogTitle and dialogMessage to it;
     * callers set the text afterwards and pass mView to their builder.
     */
    public void initDialog() {
        inflater = getLayoutInflater();
        mView = inflater.inflate(R.layout.dialog_layout, null);

        dialogTitle = (TextView) mView.findViewById(R.id.dialog_title);
        dialogMessage = (TextView) mView.findViewById(R.id.dialog_message);

        // The movement method lets long messages scroll inside the dialog.
        dialogMessage.setMovementMethod(new ScrollingMovementMethod());

        dialogTitle.setTypeface(fontBold);
        dialogMessage.setTypeface(fontRegular);
    }

    /**
     * Only a stored "isLoggedIn" of "false", in any case, starts a login; an absent or any other
     * value opens the Logout screen instead.
     */
    public void ifLoggedIn() {
        if (mPreferences.getString("isLoggedIn","").equalsIgnoreCase("false")) {
            if (apiHandler.isNetworkConnected(TripAdvanceActivity.this)) {
                mProgressDialog = ProgressDialog.show(TripAdvanceActivity.this, "", "Authenticating...", true);
                // The new thread only schedules work on mHandler; the login call itself runs on
                // mHandler's thread after one second.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONObject driverDetails = apiHandler.Login(
                                            mPreferences.getString("PhoneNumber", ""),
                                            mPreferences.getString("DeviceID", "")
                                    );

                                    // A "Message" in the response is shown as an error, and the
                                    // stored login flag stays unchanged.
                                    if(driverDetails.has("Message")) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(TripAdvanceActivity.this);
                                        initDialog();
                                        dialogTitle.setText(driverDetails.getString("messageType"));
                                        dialogMessage.setText(driverDetails.getString("Message"));
                                        builder.setView(mView)
                                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int id) {

                                                    }
                                                });
                                        AlertDialog alert11 = builder.create();
                                        alert11.show();
                                    } else {
                                        // commit writes synchronously, so the flags are saved
                                        // before the services are started and stopped.
                                        SharedPreferences.Editor shareMe = mPreferences.edit();
                                        shareMe.putString("isLoggedIn","true");
                                        shareMe.putString("GlobalAcceptStatus", "true");
                                        shareMe.commit();

                                        startService(new Intent(TripAdvanceActivity.this, BGService.class));
                                        stopService(new Intent(TripAdvanceActivity.this, CDService.class));
                                    }
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // Reached after success and after either caught exception, so the
                                // "Authenticating..." dialog is closed on those paths.
                                mProgressDialog.dismiss();
                            }
                        }, 1000);
                    }
                });
                thread.start();
            } else {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

                initDialog();
                dialogTitle.setText(R.string.internetConnectionErrorHeader);
                dialogMessage.setText(R.string.internetConnectionErrorBody);

                dialogBuilder.setView(mView)
                        .setPositiveButton(R.string.btnRetry, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Retry repeats the whole check, including reading the login flag
                                // again.
                                ifLoggedIn();
                            }
                        }).setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
                AlertDialog alert11 = dialogBuilder.create();
                alert11.show();
            }
        } else {
            startActivity(new Intent(TripAdvanceActivity.this, Logout.class));
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handles each drawer action, then closes the drawer for any item.
        int id = item.getItemId();

        if (id == R.id.itmLegend) {
            openLegendDialog();
        } else if (id == R.id.itmExit) {
            Intent i = new Intent(this, FreightBillListing.class);
            // CLEAR_TOP removes the activities above the listing screen, and the "appExit" extra
            // is passed to that screen.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("appExit", true);
            startActivity(i);
        } else if (id == R.id.itmRefresh) {
            SharedPreferences.Editor shareMe = mPreferences.edit();
            // The refresh flag is saved before the listing is brought to the front, so it can be
            // read when that screen resumes.
            shareMe.putBoolean("shouldRefreshFbList", true);
            shareMe.apply();
            Intent i = new Intent(this, FreightBillListing.class);
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(i);
        } else if (id == R.id.itmSettings) {
            SharedPreferences.Editor shareMe = mPreferences.edit();
            // The "isSettings" flag is saved before the registration screen opens.
            shareMe.putBoolean("isSettings",true);
            shareMe.apply();
            startActivity(new Intent(TripAdvanceActivity.this, PhoneNumberRegistration.class));
        } else if (id == R.id.itmResume || id == R.id.itmSuspend) {
            // Both Resume and Suspend go through the same login check.
            ifLoggedIn();
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_location_layout);
        drawer.closeDrawer(GravityCompat.START);

        // Returning true marks the selected item as handled.
        return true;
    }
}
