/*
 * Shows an incoming freight-bill status message as a posted notification and, when requested, as a
 * pop-up dialog, both of which lead to the Delivery screen. onCreate reads three JSON strings from
 * the launching intent (bill details, the selected stop and the stop update), builds an activity
 * list with reason codes, and packs the derived values into two Delivery intents. One intent
 * carries the notification id and goes into the notification, the other is started by the dialog's
 * Open button. initDialog must run before the text views are filled, and a parse failure, the
 * Close button, a dismissal, onStop and the no-dialog branch each end by finishing the activity.
 */
package com.evvelio.landstarconnect;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.evvelio.landstarhqapi.Activities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sets no layout of its own; requestWindowFeature drops the title bar so only the AlertDialog
 * built in onCreate is seen.
 */
public class AlertDialogBox extends Activity {
    /**
     * These view fields are set by initDialog from the inflated dialog_layout and stay null until
     * it runs.
     */
    public TextView dialogTitle;
    public TextView dialogMessage;

    public LayoutInflater inflater;
    public View mView;
    /**
     * Created at the end of onCreate, then dismissed by the Close button and in onStop.
     */
    AlertDialog alertDialog;
    /**
     * The notification is posted after every successful parse, before the isShowAlertBox check, so
     * a message with that flag off still appears in the notification shade.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        final AlertDialog.Builder builder = new AlertDialog.Builder(AlertDialogBox.this);

        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Position in activitiesList of the status being updated, read from the stop update's
        // activityIndex.
        int currentactivity = 0;
        String stopUpdate = "";
        String fbStop = "";
        String statusUP= "";
        String fbDetails = "";
        String freightBillFULL="";
        String agentPhoneNumber="";
        String SelectedLocation="";
        String selectLocationInfo="";
        String tzMessage="";
        String tzMessageShort="";
        String freightBillNumber="";
        String driverName="";
        ArrayList<String> all_reason_codes = new ArrayList<>();
        List<Activities> activitiesList = new ArrayList<>();

        // On a JSONException, the activity closes without a dialog or notification.
        try {

            fbDetails = getIntent().getStringExtra("fbDetails");
            JSONObject respFbDetails = new JSONObject (fbDetails);
            JSONObject header = respFbDetails.getJSONObject("header");
            fbStop = getIntent().getStringExtra("fbStop");
            JSONObject respfbStop = new JSONObject (fbStop);
            stopUpdate= getIntent().getStringExtra("stopUpdate");
            JSONObject respStopUPD = new JSONObject (stopUpdate);
            SelectedLocation= respfbStop.getString("flowCodeDescription");
            // Joins the prefix and the numeric bill number with a space, so prefix FB and number
            // 1234 give FB 1234; freightBillNumber below reads the same number as a string.
            freightBillFULL= header.getString("freightBillPrefix") + " " + header.getInt("freightBillNumber");
            agentPhoneNumber = header.getString("agencyPhone");
            currentactivity = respStopUPD.getInt("activityIndex");
            statusUP = respStopUPD.toString();
            selectLocationInfo = respfbStop.toString();
            freightBillNumber =  header.getString("freightBillNumber");
            // Despite its name, this holds the whole bill-details JSON re-serialized, passed on as
            // FreightBillData.
            driverName = respFbDetails.toString();
            // Both time-zone messages are optional and stay empty strings when absent.
            if (respFbDetails.has("tzMessage"))
                tzMessage =  respFbDetails.getString("tzMessage");
            if (respFbDetails.has("tzMessageShort"))
                tzMessageShort =  respFbDetails.getString("tzMessageShort");

            for (int i = 0; i < respFbDetails.getJSONArray("activities").length(); i++) {

                JSONObject reasoncodes = respFbDetails.getJSONArray("activities").getJSONObject(i);

                // Reason codes carry over to following activities that don't list their own
                if (reasoncodes.has("customerReasonCodes"))
                {
                    List<String> reasonList;
                    String all_codes = reasoncodes.getString("customerReasonCodes");
                    // Brackets are stripped and the rest split on commas, so [X,Y] yields X and Y;
                    // a space after a comma stays part of the following code.
                    all_codes = all_codes.replace("[", "").replace("]","");
                    String[] arrSplit = all_codes.split(",");
                    reasonList = Arrays.asList(arrSplit);
                    // A fresh list is built each time, so activities added earlier keep the codes
                    // they were given.
                    all_reason_codes = new ArrayList<>(reasonList);
                }
                int activityIndex = reasoncodes.getInt("activityIndex");
                String statusUpdateCode = reasoncodes.getString("statusUpdateCode");
                String statusUpdateDescription = reasoncodes.getString("statusUpdateDescription");
                activitiesList.add(new Activities(activityIndex, statusUpdateCode, statusUpdateDescription, all_reason_codes));
            }

        } catch (JSONException e) {
            e.printStackTrace();
            finish();
            return;
        }

        initDialog();
        dialogTitle.setText("Evvelio Connect");
        dialogMessage.setText(getIntent().getStringExtra("dialogBody"));
        // Intent for a tap on the notification; unlike the Open-button intent it also carries
        // notificationId.
        final Intent intent2 = new Intent(this, Delivery.class);
        intent2.putExtra("notificationId",getIntent().getStringExtra("notificationId"));
        intent2.putExtra("FreightBillFULL",freightBillFULL);
        intent2.putExtra("agentPhoneNumber",agentPhoneNumber);
        intent2.putExtra("SelectedLocation",SelectedLocation);
        // activityIndex from stopUpdate is used as a list position, not matched against each
        // activity's own index, so activities must arrive ordered from zero.
        intent2.putExtra("SelectedStatus",activitiesList.get(currentactivity).description);
        intent2.putExtra("CustomerReasonCode",activitiesList.get(currentactivity).customer_reason_code.toString());
        intent2.putExtra("stopsList",getIntent().getStringExtra("fbStops"));
        intent2.putExtra("StatusUpdateDetails",statusUP);
        intent2.putExtra("tzMessage",tzMessage);
        intent2.putExtra("tzMessageShort",tzMessageShort);
        intent2.putExtra("SelectedLocationInfo",selectLocationInfo);
        intent2.putExtra("FreightBillNumber",freightBillNumber);
        intent2.putExtra("FreightBillData",driverName);
        // CLEAR_TOP with SINGLE_TOP reuses a Delivery already in the task and removes activities
        // above it, instead of stacking a second copy.
        intent2.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ACTIVITY_NEW_TASK is added alongside the flags added just above.
        intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // notificationId must be an integer string, since it becomes both the notification id and
        // the PendingIntent request code.
        showNotification(getIntent().getStringExtra("notificationId"),getIntent().getStringExtra("dialogBody"), intent2);

        final Intent intent = new Intent(this, Delivery.class);

        intent.putExtra("FreightBillFULL",freightBillFULL);
        intent.putExtra("agentPhoneNumber",agentPhoneNumber);
        intent.putExtra("SelectedLocation",SelectedLocation);
        intent.putExtra("SelectedStatus",activitiesList.get(currentactivity).description);
        intent.putExtra("CustomerReasonCode",activitiesList.get(currentactivity).customer_reason_code.toString());
        intent.putExtra("stopsList",getIntent().getStringExtra("fbStops"));
        intent.putExtra("StatusUpdateDetails",statusUP);
        intent.putExtra("tzMessage",tzMessage);
        intent.putExtra("tzMessageShort",tzMessageShort);
        intent.putExtra("SelectedLocationInfo",selectLocationInfo);
        intent.putExtra("FreightBillNumber",freightBillNumber);
        intent.putExtra("FreightBillData",driverName);

        // mView is available here only because initDialog ran above.
        builder.setView(mView);

        builder.setPositiveButton("Open", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AlertDialogBox.this.finish();
                // Cancels the notification under the same id it was posted with, so it leaves the
                // shade once Delivery is opened from the dialog.
                notificationManager.cancel(Integer.parseInt(getIntent().getStringExtra("notificationId")));
                startActivity(intent);
            }
        });

        // Close leaves the posted notification in place, so it can still open Delivery later.
        builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
                AlertDialogBox.this.finish();
                AlertDialogBox.this.finish();
            }
        });
        // Any dismissal, including one by the back key, finishes the host activity, which has
        // nothing else to show.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                AlertDialogBox.this.finish();
                AlertDialogBox.this.finish();
            }
        });

        alertDialog = builder.create();

        // Only the exact string true shows the dialog; any other value finishes at once, leaving
        // just the notification.
        if((getIntent().getStringExtra("isShowAlertBox")).equals("true")){
            alertDialog.show();
        }else{
            this.finish();
            this.finish();
        }
    }

    private int getNotificationIcon() {
        // Lollipop and later get the transparent launcher icon as the small icon, earlier releases
        // the full launcher icon.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.ic_launcher_transparent : R.drawable.ic_launcher;
    }

    public void showNotification(String notificationId, String message, Intent intent) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code, so a repeated id points at the latest bill data.
        PendingIntent pIntent = PendingIntent.getActivity(this, Integer.parseInt(notificationId), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Auto-cancel clears the notification once tapped; the empty vibration pattern with
        // DEFAULT_SOUND keeps sound while adding no vibration pattern.
        Notification notification = new NotificationCompat.Builder(this)
                .setSmallIcon(getNotificationIcon())
                .setColor(getResources().getColor(R.color.icon_logo))
                .setContentTitle("Evvelio Connect")
                .setContentText(message)
                .setContentIntent(pIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setPriority(Notification.PRIORITY_LOW)
                .setAutoCancel(true)
                .setVibrate(new long[0])
                .setDefaults(Notification.DEFAULT_SOUND)
                .build();

        notificationManager.notify(Integer.parseInt(notificationId), notification);
    }

    public void initDialog() {


        // Both fonts are loaded from the app's assets on every call, and createFromAsset throws if
        // a file is absent.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Regular.ttf");
        Typeface typeface_bold = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Bold.ttf");

        inflater = getLayoutInflater();
        // Inflated with no parent because the AlertDialog becomes its container through setView.
        mView = inflater.inflate(R.layout.dialog_layout, null);

        dialogTitle = (TextView) mView.findViewById(R.id.dialog_title);
        dialogMessage = (TextView) mView.findViewById(R.id.dialog_message);
        // ScrollingMovementMethod lets a long message body scroll inside the text view.
        dialogMessage.setMovementMethod(new ScrollingMovementMethod());
        dialogTitle.setTypeface(typeface_bold);
        dialogMessage.setTypeface(typeface);

    }
    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen dismisses the dialog and ends the activity, so it is not shown again
        // on return.
        alertDialog.dismiss();
        finish();
    }
}
