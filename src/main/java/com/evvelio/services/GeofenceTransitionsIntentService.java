/*
 * Handles location geofence transition intents. For each triggered geofence id it finds the
 * matching stored geofence, fetches the freight bill detail from the server and picks the stop
 * update tied to that stop and transition. Depending on the geofence's auto-submit setting and the
 * background-mode preference, it then shows an in-app alert, posts a notification that opens the
 * delivery screen, or builds and submits the status update itself. onHandleIntent loads the
 * preferences and Gson that later methods read, and onEnteredGeofences creates the APIHandler that
 * getFbDetails and login reuse, so these steps must run in that order within one intent. Each
 * handled transition is appended as a JSON report to the geofence preferences, and server replies
 * may wake GPS, stop timer services or remove all geofences.
 */
package com.evvelio.services;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.evvelio.evvelioDatabase.StatusUpdateDatabaseHelper;
import com.evvelio.evvelioGeofencing.Constants;
import com.evvelio.evvelioGeofencing.GeofenceController;
import com.evvelio.evvelioGeofencing.Geofences;
import com.evvelio.landstarconnect.AlertDialogBox;
import com.evvelio.landstarconnect.BGService;
import com.evvelio.landstarconnect.CDService;
import com.evvelio.landstarconnect.Delivery;
import com.evvelio.landstarconnect.FreightBillListing;
import com.evvelio.landstarconnect.R;
import com.evvelio.landstarconnect.SleepService;
import com.evvelio.landstarhqapi.APIHandler;
import com.evvelio.landstarhqapi.Activities;
import com.evvelio.landstarhqapi.CustomerReferenceNumber;
import com.evvelio.landstarhqapi.StatusUpdateFields;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService delivers intents to onHandleIntent one at a time on a single worker thread, so the
 * instance fields below are rewritten for each intent rather than shared between concurrent calls.
 */
public class GeofenceTransitionsIntentService extends IntentService {
   private final String TAG = GeofenceTransitionsIntentService.class.getName();
   /**
    * Geofence preferences file: every entry except the "triggeredGeofence" key holds one Geofences
    * object as Gson JSON, while "triggeredGeofence" holds the running text report of transitions.
    */
   private SharedPreferences prefs;
   private APIHandler apiHandler;
   /**
    * Opened on the "LANDSTARHQ_PREFERENCES" file; it supplies PhoneNumber and DeviceID for every
    * API call and the login flags that login reads.
    */
   private SharedPreferences evvelioPrefs;
   private String EVVELIO_PREFERENCE = "LANDSTARHQ_PREFERENCES";
   /**
    * Saved status update records matching the current bill number, status code and stop sequence;
    * only the first record is copied into an auto-submitted update.
    */
   List<StatusUpdateFields> previousStatusUpdates;
   StatusUpdateDatabaseHelper statusUpdateDatabaseHelper;
   /**
    * Built with this service as its context when the instance is constructed; each geofenceLogs()
    * call writes one line to the geofence log.
    */
   CreateLogService createLog = new CreateLogService(this);
   /**
    * Last freight bill detail reply. It is set to null before each request, so an exception during
    * the request leaves null here rather than the previous bill's data.
    */
   private JSONObject result;
   /**
    * Only created in login, to post a Toast onto the main thread.
    */
   private Handler handler;
   private Gson gson;
   /**
    * Parses the locally saved ETA and scheduled departure text in parseDate; the single "d"
    * accepts both one- and two-digit days when parsing.
    */
   SimpleDateFormat inputParser = new SimpleDateFormat("MM/d/yyyy HH:mm", Locale.getDefault());

   /**
    * The name only labels the worker thread that IntentService creates.
    */
   public GeofenceTransitionsIntentService() {
      super("GeofenceTransitionsIntentService");
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      // Preferences and Gson are loaded here on every intent because the helper methods read these
      // fields and nothing else in this class initialises them.
      this.prefs = this.getApplicationContext().getSharedPreferences(Constants.GeofenceSharedPreferences.Geofences, MODE_PRIVATE);
      this.evvelioPrefs = this.getSharedPreferences(this.EVVELIO_PREFERENCE, MODE_PRIVATE);
      this.gson = new Gson();
      Log.e("Geofence", "enter");
      // When no event can be built from the intent, nothing further happens.
      GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
      if (geofencingEvent != null) {
         if (geofencingEvent.hasError()) {
            // Errors are only logged; no geofence is processed for this intent.
            this.onError(geofencingEvent.getErrorCode());
         } else {
            Log.e("event.getGeofenceTransition()", String.valueOf(geofencingEvent.getGeofenceTransition()));
            int geofenceTransition = geofencingEvent.getGeofenceTransition();
            // Only the Geofence codes for enter (1), exit (2) and dwell (4) continue; any other
            // transition value is dropped.
            if (geofenceTransition == 1 || geofenceTransition == 4 || geofenceTransition == 2) {
               List<String> triggeredGeofences = new ArrayList();
               // Collects the request id of every geofence in this event, in the order the event
               // lists them.
               Iterator geofenceIterator = geofencingEvent.getTriggeringGeofences().iterator();

               while(geofenceIterator.hasNext()) {
                  Geofence geofence = (Geofence)geofenceIterator.next();
                  triggeredGeofences.add(geofence.getRequestId());
               }

               // All three transition kinds, dwell and exit included, go through
               // onEnteredGeofences, which decides per transition what to do.
               if (geofenceTransition == 1 || geofenceTransition == 4 || geofenceTransition == 2) {
                  Log.e("Entered Geofence: ", String.valueOf(geofenceTransition));
                  this.onEnteredGeofences(triggeredGeofences, geofencingEvent);
               }
            }
         }

      }
   }

   /**
    * Handles each triggered id in turn: it resolves the id to a stored Geofences record, logs the
    * event, and, when the network is up and the geofence has an activity for this transition,
    * fetches the bill detail and passes it to getFbDetails. A server message produces a failure
    * notification and moves on to the next id. Having no network produces a similar notification
    * for every transition, dwell included.
    */
   private void onEnteredGeofences(List<String> geofenceRequestIds, GeofencingEvent event) {
      for (String geofenceRequestId : geofenceRequestIds) {
         // The whole preference map is rescanned for every id, so the work grows with the number
         // of stored geofences times the number of triggered ids.
         Iterator entryIterator = this.prefs.getAll().entrySet().iterator();
         Geofences geofence_detail;

         // Look up the stored geofence whose id matches the triggered request id
         while(true) {
            // Running past the last entry leaves geofence_detail null, which is how an unknown id
            // is detected below.
            if (!entryIterator.hasNext()) {
               geofence_detail = null;
               break;
            }

            Map.Entry entry = (Map.Entry)entryIterator.next();
            // This key holds the transition report text, not Geofences JSON, so it must not be
            // parsed.
            if (((String)entry.getKey()).equals("triggeredGeofence")) {
               continue;
            }

            String object_string = this.prefs.getString((String)entry.getKey(), null);
            // Entries are parsed one by one until the id matches. A value that cannot be parsed
            // makes fromJson throw out of this method, and the intent's remaining ids are then not
            // handled.
            geofence_detail = this.gson.fromJson(object_string, Geofences.class);
            if (geofence_detail.id.equals(geofenceRequestId)) {
               break;
            }
         }

         // An unmatched id returns from the whole method, so any ids after it in the list are not
         // processed for this intent.
         if (geofence_detail == null) {
            Log.e("Error", "Geofence is null");
            return;
         }

         this.createLog.geofenceLogs().writeToLogFile("--------------------------------");
         this.createLog.geofenceLogs().writeToLogFile("Enter Geofence");
         this.createLog.geofenceLogs().writeToLogFile("FB # " + geofence_detail.id);
         this.createLog.geofenceLogs().writeToLogFile(event.getGeofenceTransition() + " > 1 = Enter, 2 = Exit");
         this.createLog.geofenceLogs().writeToLogFile("Location -- " + event.getTriggeringLocation());
         // Created once per id; getFbDetails and login rely on this field having been set here
         // first.
         this.apiHandler = new APIHandler(this);
         if (this.apiHandler.isNetworkConnected(this)) {
            this.createLog.geofenceLogs().writeToLogFile("has internet connectivity");
            // Enter requires hasEntranceActivity and exit requires hasExitActivity. Dwell (4)
            // matches neither side, so a dwell event with network is logged but no detail is
            // fetched.
            if (event.getGeofenceTransition() == 1 && geofence_detail.hasEntranceActivity || event.getGeofenceTransition() == 2 && geofence_detail.hasExitActivity) {
               this.createLog.geofenceLogs().writeToLogFile("Before calling getFreightBillDetailGPS");

               try {
                  this.result = null;
                  // The freight bill is looked up by geofence_detail.name, while
                  // geofence_detail.id is only used for logs and notification ids.
                  this.result = this.apiHandler.getFreightBillDetailGPS(this.evvelioPrefs.getString("PhoneNumber", ""), this.evvelioPrefs.getString("DeviceID", ""), geofence_detail.name);
                  // A "Message" key marks an error reply from the server instead of bill detail.
                  if (this.result.has("Message")) {
                     this.createLog.geofenceLogs().writeToLogFile("Get FB Details Error: " + this.result.getString("Message"));
                     String errorMessage = this.result.getString("Message");
                     // The notification id is the geofence id followed by the transition digit.
                     // For example, id "57" on exit gives "572", which showNotification parses as
                     // the integer 572, so geofence ids must be numeric text, and a repeat for the
                     // same geofence and transition replaces the earlier notification.
                     this.showNotification(geofence_detail.id + String.valueOf(event.getGeofenceTransition()), "Failed: Get " + this.getTrasitionText(event.getGeofenceTransition()) + " details for FB# " + geofence_detail.name + ": " + errorMessage + " Cannot proceed to submit status update screen.");
                     continue;
                  }

                  this.createLog.geofenceLogs().writeToLogFile("Get FB Details Success");
                  this.getFbDetails(geofence_detail, event, this.result);
               } catch (Exception e) {
                  this.createLog.geofenceLogs().writeToLogFile("Get FB Details Error");
                  e.printStackTrace();
               }
            }
         } else {
            this.createLog.geofenceLogs().writeToLogFile("Send FbDetail: The application requires internet connection.");
            // Posted whenever the device is offline, whatever the transition type or the
            // configured activities.
            this.showNotification(geofence_detail.id + String.valueOf(event.getGeofenceTransition()), "Failed: Get " + this.getTrasitionText(event.getGeofenceTransition()) + " details for FB# " + geofence_detail.name + ": No Internet Connection. Cannot proceed to submit status update screen.");
         }
      }
   }

   /**
    * Picks the stop update for this geofence and transition from the bill detail, records the
    * transition in preferences, then takes one of three paths. With no activity for the transition
    * it does nothing more. A manual activity prompts the driver through an alert or a
    * notification. An auto-submit activity sends the status update to the server itself. Every
    * exception is caught at the end and only printed, which silently drops that transition.
    */
   private void getFbDetails(Geofences geofence_detail, GeofencingEvent event, JSONObject jsonObject) {
      // Empty defaults: if no stop or stop update matches, the later steps receive these empty
      // objects.
      JSONObject selected_stops = new JSONObject();
      JSONObject stopUpdateDetails = new JSONObject();
      JSONObject enteredStopUpdate = new JSONObject();
      JSONObject exitedStopUpdate = new JSONObject();
      Boolean isAutoSubmit = false;
      Boolean hasTransition = false;

      try {
         JSONArray jsonArrayStops = jsonObject.getJSONArray("stops");
         JSONObject header = jsonObject.getJSONObject("header");
         String enteredMessage = "";
         String exitedMessage = "";

         // Every stop is scanned, and the last one whose stopIndex equals the geofence's wins; the
         // arrive and depart messages and the stop updates come only from that stop.
         for(int i = 0; i < jsonArrayStops.length(); ++i) {
            JSONObject jsonObj = (JSONObject)jsonArrayStops.get(i);
            if (jsonObj.getInt("stopIndex") == geofence_detail.stopIndex) {
               if (geofence_detail.hasEntranceActivity) {
                  // Ends with "for " because header_message is appended to it when the prompt is
                  // built, giving for example "...complete arrive for FB# XY 1001.".
                  enteredMessage = "Additional information required for arrive " + jsonObj.getString("flowCodeDescription").toLowerCase() + ".\u2002Please open Evvelio Connect to complete arrive for ";
                  enteredStopUpdate = this.getStatusUpdateByActivityIndex(jsonObj.getJSONArray("stopUpdates"), String.valueOf(geofence_detail.entranceActivityIndex));
               }

               if (geofence_detail.hasExitActivity) {
                  exitedMessage = "Additional information required for depart " + jsonObj.getString("flowCodeDescription").toLowerCase() + ".\u2002Please open Evvelio Connect to complete depart for ";
                  exitedStopUpdate = this.getStatusUpdateByActivityIndex(jsonObj.getJSONArray("stopUpdates"), String.valueOf(geofence_detail.exitActivityIndex));
               }

               selected_stops = jsonObj;
            }
         }

         // For example, prefix "XY" and name "1001" give "FB# XY 1001.".
         String header_message = "FB# " + header.getString("freightBillPrefix") + " " + geofence_detail.name + ".";
         String raw_triggeredGeofence = this.prefs.getString("triggeredGeofence", "");
         String notificationID = "";
         String message = "";
         JSONObject geofenceReport = new JSONObject();
         JSONObject selected_stopUpdate;
         // Only enter or exit with the matching activity set hasTransition, so only those reach
         // the prompt or submit paths below; in every other case notificationID stays empty and
         // the empty stop update is selected.
         switch(event.getGeofenceTransition()) {
         case 1:
            this.createLog.geofenceLogs().writeToLogFile("Transition Enter");
            geofenceReport.put("transition", "enter");
            if (geofence_detail.hasEntranceActivity) {
               message = ": Arrival status update automatically completed at " + enteredMessage;
               hasTransition = true;
               // The flag is per direction, so the entrance and exit activities on one geofence
               // can differ in whether they auto-submit.
               isAutoSubmit = geofence_detail.entranceAutoSubmit;
               selected_stopUpdate = enteredStopUpdate;
               notificationID = geofence_detail.id + "1";
            } else {
               selected_stopUpdate = stopUpdateDetails;
            }
            break;
         case 2:
            this.createLog.geofenceLogs().writeToLogFile("Transition Exit");
            geofenceReport.put("transition", "exit");
            if (geofence_detail.hasExitActivity) {
               message = ": Departure status update automatically completed at " + exitedMessage;
               // The notification text below is built from enteredMessage
               enteredMessage = exitedMessage;
               hasTransition = true;
               isAutoSubmit = geofence_detail.exitAutoSubmit;
               selected_stopUpdate = exitedStopUpdate;
               notificationID = geofence_detail.id + "2";
            } else {
               selected_stopUpdate = stopUpdateDetails;
            }
            break;
         // Dwell only sets its report label, then falls through to the default, which selects the
         // empty stop update and leaves hasTransition false.
         case 4:
            this.createLog.geofenceLogs().writeToLogFile("Dwell");
            geofenceReport.put("transition", "dwell");
         case 3:
         default:
            selected_stopUpdate = stopUpdateDetails;
         }

         // The report is built even when hasTransition is false, so every transition that reaches
         // this method is recorded.
         geofenceReport.put("geofenceName", geofence_detail.name);
         geofenceReport.put("locations", event.getTriggeringLocation());
         SharedPreferences.Editor editor = this.prefs.edit();
         // Reports are appended, and this class never shortens the string. Each call adds ", "
         // plus the JSON, so the first report turns "" into ", {...}" and the stored text grows
         // with every transition.
         editor.putString("triggeredGeofence", raw_triggeredGeofence + ", " + geofenceReport.toString());
         editor.apply();
         // This intent serves both the manual prompt and the auto-submit failure alerts; the
         // extras set here are shared by both.
         Intent alertDialogBox = new Intent();
         alertDialogBox.setClass(this, AlertDialogBox.class);
         // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
         alertDialogBox.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         alertDialogBox.putExtra("fbDetails", jsonObject.toString());
         alertDialogBox.putExtra("fbStop", selected_stops.toString());
         alertDialogBox.putExtra("fbStops", jsonObject.getJSONArray("stops").toString());
         alertDialogBox.putExtra("stopUpdate", selected_stopUpdate.toString());
         alertDialogBox.putExtra("notificationId", notificationID);
         // This is the same file as evvelioPrefs, opened again by its literal name.
         SharedPreferences global_pref = this.getSharedPreferences("LANDSTARHQ_PREFERENCES", MODE_PRIVATE);
         // Manual path: the activity needs driver input, so nothing is sent to the server. The
         // driver is prompted only when the stop update is not yet completed.
         if (hasTransition && !isAutoSubmit) {
            this.createLog.geofenceLogs().writeToLogFile("AutoSubmit is False");
            String deliver_message = enteredMessage + header_message;
            // getBoolean throws when the stop update has no "updateCompleted", as with the empty
            // object returned when no activityIndex matched; the outer catch then ends the method
            // with no prompt.
            if (!selected_stopUpdate.getBoolean("updateCompleted")) {
               this.createLog.geofenceLogs().writeToLogFile("Submit Status Updated: show notification -- updateCompelted: false");
               // When backgroundMode is false, the alert activity is started directly. Otherwise a
               // notification is posted that opens the Delivery screen with the fields it needs.
               if (!global_pref.getBoolean("backgroundMode", false)) {
                  alertDialogBox.putExtra("dialogBody", deliver_message);
                  alertDialogBox.putExtra("isShowAlertBox", "true");
                  this.startActivity(alertDialogBox);
               } else {
                  JSONObject jsonObjectFreightBillData = new JSONObject(jsonObject.toString());
                  JSONObject jsonObjectHeader = jsonObjectFreightBillData.getJSONObject("header");
                  JSONObject jsonObjectStop = new JSONObject(selected_stops.toString());
                  JSONObject jsonObjectStatusUpdateDetails = new JSONObject(selected_stopUpdate.toString());
                  ArrayList<String> customer_reason_code = new ArrayList();
                  List activitiesList = new ArrayList();
                  // Used below as a position in activitiesList, which is filled in array order.
                  // This relies on each activity's position in the "activities" array equalling
                  // its activityIndex; otherwise another activity's description is shown, or get
                  // throws.
                  int activity_index = selected_stopUpdate.getInt("activityIndex");
                  String tzMessage = "";
                  String tzMessageShort = "";
                  if (jsonObjectFreightBillData.has("tzMessage")) {
                     tzMessage = jsonObjectFreightBillData.getString("tzMessage");
                  }

                  if (jsonObjectFreightBillData.has("tzMessageShort")) {
                     tzMessageShort = jsonObjectFreightBillData.getString("tzMessageShort");
                  }

                  for(int i = 0; i < jsonObjectFreightBillData.getJSONArray("activities").length(); ++i) {
                     JSONObject jsonActivity = jsonObjectFreightBillData.getJSONArray("activities").getJSONObject(i);
                     if (jsonActivity.has("customerReasonCodes")) {
                        String reason_codes = jsonActivity.getString("customerReasonCodes");
                        // Turns a bracketed text list into items: "[A,B]" becomes "A" and "B".
                        // Spaces after commas are kept, so "[A, B]" gives "A" and " B".
                        reason_codes = reason_codes.replace("[", "");
                        reason_codes = reason_codes.replace("]", "");
                        customer_reason_code = new ArrayList(Arrays.asList(reason_codes.split(",")));
                     }

                     activitiesList.add(new Activities(jsonActivity.getInt("activityIndex"), jsonActivity.getString("statusUpdateCode"), jsonActivity.getString("statusUpdateDescription"), customer_reason_code));
                  }

                  String activity_index_description = ((Activities)activitiesList.get(activity_index)).description;
                  // The reason codes go into the intent as the list's toString text, for example
                  // "[A, B]".
                  String activity_index_code = ((Activities)activitiesList.get(activity_index)).customer_reason_code.toString();
                  Intent intent = new Intent(this, Delivery.class);
                  intent.putExtra("notificationId", notificationID);
                  intent.putExtra("FreightBillFULL", jsonObjectHeader.getString("freightBillPrefix") + " " + jsonObjectHeader.getInt("freightBillNumber"));
                  intent.putExtra("agentPhoneNumber", jsonObjectHeader.getString("agencyPhone"));
                  intent.putExtra("SelectedLocation", jsonObjectStop.getString("flowCodeDescription"));
                  intent.putExtra("SelectedStatus", activity_index_description);
                  intent.putExtra("CustomerReasonCode", activity_index_code);
                  intent.putExtra("stopsList", jsonObject.getJSONArray("stops").toString());
                  intent.putExtra("StatusUpdateDetails", jsonObjectStatusUpdateDetails.toString());
                  intent.putExtra("tzMessage", tzMessage);
                  intent.putExtra("tzMessageShort", tzMessageShort);
                  intent.putExtra("SelectedLocationInfo", jsonObjectStop.toString());
                  intent.putExtra("FreightBillNumber", jsonObjectHeader.getString("freightBillNumber"));
                  intent.putExtra("FreightBillData", jsonObjectFreightBillData.toString());
                  // CLEAR_TOP with SINGLE_TOP reuses a Delivery screen already on top instead of
                  // stacking a new one, and NEW_TASK is required to launch it from this service.
                  intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                  intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                  // The three-argument overload gives each notification id its own PendingIntent,
                  // so these Delivery extras are not overwritten by notifications with other ids.
                  this.showNotification(notificationID, deliver_message, intent);
               }
            } else {
               this.createLog.geofenceLogs().writeToLogFile("Submit Status Updated: no notification -- updateCompelted: true");
            }
         } else if (hasTransition && isAutoSubmit) {
            this.createLog.geofenceLogs().writeToLogFile("AutoSubmit is True");
            String autoSubmitMessage = header_message + message;
            if (!selected_stopUpdate.getBoolean("updateCompleted")) {
               JSONObject jsonStatusUpdate = null;
               this.evvelioPrefs = this.getSharedPreferences(this.EVVELIO_PREFERENCE, MODE_PRIVATE);
               this.createLog.geofenceLogs().writeToLogFile("Submit Status Updated: Submitting");
               Log.e("Submit Status Updated", "Submitting");
               // Conversion chain for saved timestamps: parseDate reads the local "MM/d/yyyy
               // HH:mm" text, String.valueOf renders the Date in Date.toString form,
               // apiFormatRegular parses that back, and apiUSPostFormat writes the API form with
               // milliseconds and a numeric zone offset.
               SimpleDateFormat apiFormatRegular = new SimpleDateFormat("E MMM dd HH:mm:ss ZZZZZ yyyy", Locale.US);
               SimpleDateFormat apiFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault());
               SimpleDateFormat apiUSPostFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
               // The submission time is the device clock when this line runs, not the time of the
               // geofence event.
               String statusUpdateTimestamp = apiFormat.format(new Date());
               StatusUpdateFields statusUpdateFields;

               try {
                  this.statusUpdateDatabaseHelper = new StatusUpdateDatabaseHelper(this);
                  // Loads previously saved entries that match this bill number, status code and
                  // stop sequence.
                  this.previousStatusUpdates = this.statusUpdateDatabaseHelper.getStatusUpdateByFreightBill(this.setStatusUpdateParameters(geofence_detail.name, selected_stopUpdate));
                  // The server always receives these fields; optional fields are added below only
                  // when a value is available.
                  jsonStatusUpdate = new JSONObject();
                  jsonStatusUpdate.put("originator", "LGPSAS");
                  jsonStatusUpdate.put("phoneNumber", this.evvelioPrefs.getString("PhoneNumber", ""));
                  jsonStatusUpdate.put("deviceID", this.evvelioPrefs.getString("DeviceID", ""));
                  jsonStatusUpdate.put("freightBillNumber", geofence_detail.name);
                  jsonStatusUpdate.put("statusUpdateCode", selected_stopUpdate.getString("statusUpdateCode"));
                  jsonStatusUpdate.put("majorLevel", selected_stopUpdate.getString("majorLevel"));
                  jsonStatusUpdate.put("minorLevel", selected_stopUpdate.getString("minorLevel"));
                  jsonStatusUpdate.put("stopIndex", selected_stops.getString("stopIndex"));
                  jsonStatusUpdate.put("stopSequence", selected_stops.getString("stopSequence"));
                  jsonStatusUpdate.put("statusUpdateCity", selected_stops.getString("stopCity"));
                  jsonStatusUpdate.put("statusUpdateState", selected_stops.getString("stopState"));
                  jsonStatusUpdate.put("statusUpdateTimestamp", statusUpdateTimestamp);
                  // The coordinates are compared as text, so only a string exactly equal to "0.0"
                  // omits the field; "0" or "0.00" would still be sent.
                  if (!selected_stops.getString("stopLatitude").equals("0.0")) {
                     jsonStatusUpdate.put("statusUpdateLatitude", selected_stops.getString("stopLatitude"));
                  }

                  if (!selected_stops.getString("stopLongitude").equals("0.0")) {
                     jsonStatusUpdate.put("statusUpdateLongitude", selected_stops.getString("stopLongitude"));
                  }

                  Log.e("Geofence Initial load", this.previousStatusUpdates.toString());
                  // Without a saved record, only the required fields are sent.
                  if (!this.previousStatusUpdates.isEmpty()) {
                     statusUpdateFields = this.previousStatusUpdates.get(0);
                     if (selected_stopUpdate.getBoolean("allowScheduledDepartureEntry")) {
                        // The server's own scheduled departure wins; the saved one is used only
                        // when the stop update has none or an empty one.
                        if (selected_stopUpdate.has("scheduledDepartureTimestamp") && !selected_stopUpdate.getString("scheduledDepartureTimestamp").equals("")) {
                           jsonStatusUpdate.put("scheduledDepartureTimestamp", selected_stopUpdate.getString("scheduledDepartureTimestamp"));
                        } else if (!statusUpdateFields.getScheduleDepartureTimestamp().equals("")) {
                           // If the saved text does not match "MM/d/yyyy HH:mm", parseDate yields
                           // the epoch Date, and the field is still sent carrying that instant. A
                           // ParseException from the reparse here is not a JSONException, so it
                           // skips the inner catch and reaches the method's final catch, and
                           // nothing is submitted.
                           jsonStatusUpdate.put("scheduledDepartureTimestamp", apiUSPostFormat.format(apiFormatRegular.parse(String.valueOf(this.parseDate(statusUpdateFields.getScheduleDepartureTimestamp())))));
                        }
                     }

                     // The ETA sequence and the ETA timestamp are checked separately, so either
                     // one can be sent without the other.
                     if (selected_stopUpdate.getBoolean("allowETAEntry") && !statusUpdateFields.getEtaStopSequence().equals("")) {
                        jsonStatusUpdate.put("etaStopSequence", statusUpdateFields.getEtaStopSequence());
                     }

                     if (selected_stopUpdate.getBoolean("allowETAEntry") && !statusUpdateFields.getEtaTimestamp().equals("")) {
                        jsonStatusUpdate.put("etaTimestamp", apiUSPostFormat.format(apiFormatRegular.parse(String.valueOf(this.parseDate(statusUpdateFields.getEtaTimestamp())))));
                     }

                     if (selected_stopUpdate.getBoolean("allowCommentEntry") && !statusUpdateFields.getEnteredComment().equals("")) {
                        jsonStatusUpdate.put("enteredComment", statusUpdateFields.getEnteredComment());
                     }

                     if (selected_stopUpdate.getBoolean("allowLateReasonEntry") && !statusUpdateFields.getLateReasonCode().equals("")) {
                        jsonStatusUpdate.put("lateReasonCode", statusUpdateFields.getLateReasonCode());
                     }

                     if (selected_stopUpdate.getBoolean("allowSignedForEntry") && !statusUpdateFields.getSignedFor().equals("")) {
                        jsonStatusUpdate.put("signedFor", statusUpdateFields.getSignedFor());
                     }

                     if (selected_stopUpdate.getBoolean("allowWeightPiecesEntry") && !statusUpdateFields.getStopPieces().equals("")) {
                        jsonStatusUpdate.put("stopPieces", statusUpdateFields.getStopPieces());
                     }

                     if (selected_stopUpdate.getBoolean("allowWeightPiecesEntry") && !statusUpdateFields.getStopWeight().equals("")) {
                        jsonStatusUpdate.put("stopWeight", statusUpdateFields.getStopWeight());
                     }

                     // One permission flag covers all three resource slots, but each of the nine
                     // values is still sent only when it is non-empty.
                     if (selected_stopUpdate.getBoolean("allowCustomerResourceEntry")) {
                        if (!statusUpdateFields.getCustomerResource1().equals("")) {
                           jsonStatusUpdate.put("customerResource1", statusUpdateFields.getCustomerResource1());
                        }

                        if (!statusUpdateFields.getCustomerResourcePercentFull1().equals("")) {
                           jsonStatusUpdate.put("customerResourcePercentFull1", statusUpdateFields.getCustomerResourcePercentFull1());
                        }

                        if (!statusUpdateFields.getCustomerResourcePieces1().equals("")) {
                           jsonStatusUpdate.put("customerResourcePieces1", statusUpdateFields.getCustomerResourcePieces1());
                        }

                        if (!statusUpdateFields.getCustomerResource2().equals("")) {
                           jsonStatusUpdate.put("customerResource2", statusUpdateFields.getCustomerResource2());
                        }

                        if (!statusUpdateFields.getCustomerResourcePercentFull2().equals("")) {
                           jsonStatusUpdate.put("customerResourcePercentFull2", statusUpdateFields.getCustomerResourcePercentFull2());
                        }

                        if (!statusUpdateFields.getCustomerResourcePieces2().equals("")) {
                           jsonStatusUpdate.put("customerResourcePieces2", statusUpdateFields.getCustomerResourcePieces2());
                        }

                        if (!statusUpdateFields.getCustomerResource3().equals("")) {
                           jsonStatusUpdate.put("customerResource3", statusUpdateFields.getCustomerResource3());
                        }

                        if (!statusUpdateFields.getCustomerResourcePercentFull3().equals("")) {
                           jsonStatusUpdate.put("customerResourcePercentFull3", statusUpdateFields.getCustomerResourcePercentFull3());
                        }

                        if (!statusUpdateFields.getCustomerResourcePieces3().equals("")) {
                           jsonStatusUpdate.put("customerResourcePieces3", statusUpdateFields.getCustomerResourcePieces3());
                        }
                     }

                     // Only references with a non-empty value are sent, and the "references" key
                     // is omitted when none remain.
                     if (statusUpdateFields.getReferences().toArray().length > 0) {
                        JSONArray jsonArrayReferences = new JSONArray();

                        for(int i = 0; i < statusUpdateFields.getReferences().toArray().length; ++i) {
                           CustomerReferenceNumber customerReferences = (CustomerReferenceNumber)statusUpdateFields.getReferences().get(i);
                           if (!customerReferences.getValue().equals("")) {
                              JSONObject jso = new JSONObject();
                              jso.put("referenceType", customerReferences.getReferenceType());
                              jso.put("sequence", customerReferences.getSequence());
                              jso.put("stopNumber", customerReferences.getStopNumber());
                              jso.put("value", customerReferences.getValue());
                              jsonArrayReferences.put(jso);
                           }
                        }

                        if (jsonArrayReferences.length() > 0) {
                           jsonStatusUpdate.put("references", jsonArrayReferences);
                        }
                     }
                  }

                  Log.i("JSON OBJECTS", "" + jsonStatusUpdate);
                  Bundle item = new Bundle();
                  item.putString("geofence", this.getTrasitionText(event.getGeofenceTransition()));
                  // Logged before the network check, so an offline attempt is still counted.
                  FirebaseAnalytics.getInstance(this).logEvent("auto_status_submit", item);
                  if (this.apiHandler.isNetworkConnected(this)) {
                     // The request object is replaced by the server's reply, which is then read
                     // for its error, GPS and geofencing flags.
                     jsonStatusUpdate = this.apiHandler.statusUpdate(jsonStatusUpdate);
                     Log.e("Still there2", jsonStatusUpdate.toString());
                     Boolean isRunning;
                     ActivityManager manager;
                     Iterator serviceIterator;
                     SharedPreferences.Editor editorGlobalPrefs;
                     // A "Message" key marks a rejection. "messageType" must also be present, or
                     // getString throws and the inner catch ends handling with no alert.
                     if (jsonStatusUpdate.has("Message")) {
                        String messageType = jsonStatusUpdate.getString("messageType");
                        String errorMessage = jsonStatusUpdate.getString("Message");
                        isRunning = false;
                        manager = (ActivityManager)this.getSystemService("activity");
                        // Scans every running service the call reports and sets isRunning when the
                        // sleep or countdown timer service is among them.
                        serviceIterator = manager.getRunningServices(Integer.MAX_VALUE).iterator();

                        // GPS is only woken when the sleep or countdown service is running
                        while(serviceIterator.hasNext()) {
                           ActivityManager.RunningServiceInfo running = (ActivityManager.RunningServiceInfo)serviceIterator.next();
                           if ((SleepService.class.getName().equals(running.service.getClassName()) || CDService.class.getName().equals(running.service.getClassName())) && !BGService.class.getName().equals(running.service.getClassName())) {
                              isRunning = true;
                           }
                        }

                        if (jsonStatusUpdate.has("wakeGPS")) {
                           editorGlobalPrefs = this.evvelioPrefs.edit();
                           editorGlobalPrefs.putBoolean("wakeGPS", jsonStatusUpdate.getBoolean("wakeGPS"));
                           // When the server asks to wake GPS and a timer service is running, both
                           // timers are stopped, login restarts tracking, and the stored remaining
                           // times are cleared. The new wakeGPS value is saved either way.
                           if (jsonStatusUpdate.getBoolean("wakeGPS") && isRunning) {
                              this.stopService(new Intent(this, CDService.class));
                              this.stopService(new Intent(this, SleepService.class));
                              this.login();
                              editorGlobalPrefs.remove("sleepTimeRemaining");
                              editorGlobalPrefs.remove("timeRemaining");
                           }

                           // apply writes asynchronously, whereas the success branch below uses
                           // commit.
                           editorGlobalPrefs.apply();
                        }

                        // Checked with has here, so a rejection without that flag leaves the
                        // geofences in place.
                        if (jsonStatusUpdate.has("globalGPSEnabled") && !jsonStatusUpdate.getBoolean("globalGPSEnabled")) {
                           Log.e("Remove Geofences", "Before removing");
                           CreateLogService log = new CreateLogService(this);
                           log.geofenceLogs().writeToLogFile("globalGPSEnabled - false");
                           GeofenceController.getInstance().removeAllGeofences();
                        }

                        this.createLog.geofenceLogs().writeToLogFile("Submit Status Updated: Not submitted -- updateCompleted: false");
                        this.createLog.geofenceLogs().writeToLogFile(messageType + ": " + errorMessage);
                        // Tells the driver to submit manually. Both auto-submit failure alerts
                        // pass isShowAlertBox "false", while the manual prompt passes "true".
                        alertDialogBox.putExtra("dialogBody", "Failed: Auto-submit " + this.getTrasitionText(event.getGeofenceTransition()) + " status update for FB# " + geofence_detail.name + " at " + selected_stops.getString("stopName") + ": " + errorMessage + " Please submit status update manually.");
                        alertDialogBox.putExtra("isShowAlertBox", "false");
                        this.startActivity(alertDialogBox);
                     } else {
                        isRunning = false;
                        manager = (ActivityManager)this.getSystemService("activity");
                        serviceIterator = manager.getRunningServices(Integer.MAX_VALUE).iterator();

                        while(serviceIterator.hasNext()) {
                           ActivityManager.RunningServiceInfo running = (ActivityManager.RunningServiceInfo)serviceIterator.next();
                           if ((SleepService.class.getName().equals(running.service.getClassName()) || CDService.class.getName().equals(running.service.getClassName())) && !BGService.class.getName().equals(running.service.getClassName())) {
                              isRunning = true;
                           }
                        }

                        if (jsonStatusUpdate.has("wakeGPS")) {
                           editorGlobalPrefs = this.evvelioPrefs.edit();
                           editorGlobalPrefs.putBoolean("wakeGPS", jsonStatusUpdate.getBoolean("wakeGPS"));
                           if (jsonStatusUpdate.getBoolean("wakeGPS") && isRunning) {
                              this.stopService(new Intent(this, CDService.class));
                              this.stopService(new Intent(this, SleepService.class));
                              this.login();
                              editorGlobalPrefs.remove("sleepTimeRemaining");
                              editorGlobalPrefs.remove("timeRemaining");
                           }

                           // commit writes synchronously before processing continues.
                           editorGlobalPrefs.commit();
                        }

                        // Unlike the rejection branch, this reads globalGPSEnabled without
                        // checking for it. A reply lacking it throws JSONException into the inner
                        // catch, so GlobalAcceptStatus and the submitted flag below are not
                        // updated.
                        if (!jsonStatusUpdate.getBoolean("globalGPSEnabled")) {
                           Log.e("Remove Geofences", "Before removing");
                           CreateLogService log = new CreateLogService(this);
                           log.geofenceLogs().writeToLogFile("globalGPSEnabled - false");
                           GeofenceController.getInstance().removeAllGeofences();
                        }

                        global_pref = this.getSharedPreferences("LANDSTARHQ_PREFERENCES", MODE_PRIVATE);
                        editorGlobalPrefs = global_pref.edit();
                        // Stored as the text "true" or "false", the same form successLogin writes.
                        editorGlobalPrefs.putString("GlobalAcceptStatus", String.valueOf(jsonStatusUpdate.getBoolean("globalGPSEnabled")));
                        editorGlobalPrefs.apply();
                        Log.e("Submit Status Updated", "Submitted");
                        this.createLog.geofenceLogs().writeToLogFile("Submit Status Updated: Submitted -- updateCompleted: false");
                        this.createLog.geofenceLogs().writeToLogFile("Submit Status Updated: Waiting for push notification.");
                        // Marks the matching saved record as submitted, keyed the same way as the
                        // lookup above; completion itself is not known at this point.
                        this.statusUpdateDatabaseHelper.updateIsSubmittedField(this.setStatusUpdateSubmittedObject(geofence_detail.name, selected_stopUpdate));
                     }
                  } else {
                     // Offline auto-submit only shows this alert; this code does not queue the
                     // update for a later attempt.
                     alertDialogBox.putExtra("dialogBody", "Failed: Auto-submit " + this.getTrasitionText(event.getGeofenceTransition()) + " status update for FB# " + geofence_detail.name + " at " + selected_stops.getString("stopName") + ": The application requires internet connection. Please submit status update manually.");
                     alertDialogBox.putExtra("isShowAlertBox", "false");
                     this.startActivity(alertDialogBox);
                     this.createLog.geofenceLogs().writeToLogFile("Submit Status Updated: No internet access");
                  }
               } catch (JSONException e) {
                  e.printStackTrace();
               }
            } else {
               this.createLog.geofenceLogs().writeToLogFile("Submit Status Updated: Not Submitted -- updateCompleted: true");
               Log.e("Submit Status Updated", "Not Submitted");
            }
         }
      } catch (JSONException e) {
         e.printStackTrace();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Lollipop and later get the transparent icon variant as the small notification icon.
    */
   private int getNotificationIcon() {
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.ic_launcher_transparent : R.drawable.ic_launcher;
   }

   /**
    * Posts a notification that opens the freight bill listing. notificationId must be decimal
    * integer text because it becomes the system notification id, so a repeated id replaces the
    * earlier notification.
    */
   public void showNotification(String notificationId, String text) {
      NotificationManager notificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
      Intent intent = new Intent(this, FreightBillListing.class);
      intent.putExtra("notificationId", notificationId);
      // An existing FreightBillListing is brought forward instead of being stacked again.
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      // Every notification from this overload uses request code 0, so they share one PendingIntent, and each call replaces its extras.
      // Tapping any of them delivers the most recent notificationId.
      PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
      // Low priority with the default sound; auto-cancel removes the notification once it is
      // tapped.
      Notification notification = (new NotificationCompat.Builder(this)).setSmallIcon(this.getNotificationIcon()).setColor(this.getResources().getColor(R.color.icon_logo)).setContentTitle("Evvelio Connect").setContentText(text).setContentIntent(pendingIntent).setStyle((new NotificationCompat.BigTextStyle()).bigText(text)).setPriority(NotificationCompat.PRIORITY_LOW).setAutoCancel(true).setVibrate(new long[0]).setDefaults(Notification.DEFAULT_SOUND).build();
      // A non-numeric id throws NumberFormatException here, after the notification has already
      // been built.
      notificationManager.notify(Integer.parseInt(notificationId), notification);
   }

   /**
    * Like the two-argument form, but it opens the caller's intent, and the notification id also
    * serves as the PendingIntent request code.
    */
   public void showNotification(String notificationId, String text, Intent intent) {
      NotificationManager notificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
      // FLAG_UPDATE_CURRENT means a later notification with the same id swaps in the new intent's
      // extras.
      PendingIntent pendingIntent = PendingIntent.getActivity(this, Integer.parseInt(notificationId), intent, PendingIntent.FLAG_UPDATE_CURRENT);
      Notification notification = (new NotificationCompat.Builder(this)).setSmallIcon(this.getNotificationIcon()).setColor(this.getResources().getColor(R.color.icon_logo)).setContentTitle("Evvelio Connect").setContentText(text).setContentIntent(pendingIntent).setStyle((new NotificationCompat.BigTextStyle()).bigText(text)).setPriority(NotificationCompat.PRIORITY_LOW).setAutoCancel(true).setVibrate(new long[0]).setDefaults(Notification.DEFAULT_SOUND).build();
      notificationManager.notify(Integer.parseInt(notificationId), notification);
   }

   /**
    * Records a successful login in preferences, logs the tracking status, then starts the
    * background tracking service and stops the countdown service.
    */
   public void successLogin(JSONObject response) {
      try {
         SharedPreferences.Editor editor = this.evvelioPrefs.edit();
         editor.putString("isLoggedIn", "true");
         editor.putString("isSuspendGPS", "false");
         // Throws JSONException if the reply lacks globalGPSEnabled; the editor is then not
         // committed and no service is started or stopped.
         editor.putString("GlobalAcceptStatus", "" + response.getBoolean("globalGPSEnabled"));
         editor.remove("timeRemaining");
         // commit writes synchronously, so the login flags are stored before the services change.
         editor.commit();
         Bundle item = new Bundle();
         item.putString("enabled", "true");

         FirebaseAnalytics.getInstance(this).logEvent("location_tracking_status", item);

         Intent intentService = new Intent(this, BGService.class);
         this.startService(intentService);
         Intent serviceStop = new Intent(this, CDService.class);
         this.stopService(serviceStop);
      } catch (JSONException e) {
         e.printStackTrace();
      }

   }

   /**
    * Needs evvelioPrefs and apiHandler to have been set earlier in the same intent. It logs in
    * again only when the preferences show the user logged out with GPS suspended; in every other
    * state it just starts the background service.
    */
   public void login() {
      if (this.evvelioPrefs.getString("isLoggedIn", "").equalsIgnoreCase("false") && this.evvelioPrefs.getString("isSuspendGPS", "").equalsIgnoreCase("true")) {
         if (this.apiHandler.isNetworkConnected(this)) {
            try {
               // A rejected login shows a short Toast; otherwise successLogin stores the reply.
               JSONObject response = this.apiHandler.Login(this.evvelioPrefs.getString("PhoneNumber", ""), this.evvelioPrefs.getString("DeviceID", ""));
               if (response.has("Message")) {
                  final String title = response.getString("messageType");
                  final String message = response.getString("Message");
                  // The Handler binds to the main Looper, which outlives this service, and the
                  // Toast is posted through it.
                  this.handler = new Handler(Looper.getMainLooper());
                  this.handler.post(new Runnable() {
                     @Override
                     public void run() {
                        // A duration of 0 is Toast.LENGTH_SHORT.
                        Toast.makeText(GeofenceTransitionsIntentService.this.getApplicationContext(), title + ": " + message, 0).show();
                     }
                  });
               } else {
                  this.successLogin(response);
               }
            } catch (UnsupportedEncodingException e) {
               e.printStackTrace();
            } catch (JSONException e) {
               e.printStackTrace();
            }
         } else {
            this.createLog.geofenceLogs().writeToLogFile("Login to Evvelio: No internet access");
         }
      } else {
         Intent intentService = new Intent(this, BGService.class);
         this.startService(intentService);
      }

   }

   /**
    * Returns the stop update whose activityIndex text equals the given one, compared as strings,
    * so "3" matches "3" but not "03". The last match wins. With no match it returns the empty
    * object; after a JSON error partway through, it returns whatever had matched so far.
    */
   private JSONObject getStatusUpdateByActivityIndex(JSONArray stopUpdates, String activityIndex) {
      JSONObject selected_stopUpdate = new JSONObject();

      try {
         for(int f = 0; f < stopUpdates.length(); ++f) {
            JSONObject jsonObject = (JSONObject)stopUpdates.get(f);
            if (jsonObject.getString("activityIndex").equals(activityIndex)) {
               selected_stopUpdate = jsonObject;
            }
         }
      } catch (JSONException e) {
         e.printStackTrace();
      }

      return selected_stopUpdate;
   }

   private void onError(int errorCode) {
      Log.e(this.TAG, "Geofencing Error: " + errorCode);
   }

   /**
    * Builds the lookup key for saved status updates from the bill number, status code and stop
    * sequence; a missing field is left unset after the exception is printed.
    */
   private StatusUpdateFields setStatusUpdateParameters(String fbNumber, JSONObject stopUpdate) {
      StatusUpdateFields statusUpdateFields = new StatusUpdateFields();
      statusUpdateFields.setFreightBillNumber(fbNumber);

      try {
         statusUpdateFields.setStatusUpdateCode(stopUpdate.getString("statusUpdateCode"));
         // If statusUpdateCode is missing, getString throws first, and stopSequence is not set
         // either.
         statusUpdateFields.setStopSequence(stopUpdate.getString("stopSequence"));
      } catch (JSONException e) {
         e.printStackTrace();
      }

      return statusUpdateFields;
   }

   /**
    * Uses the same key fields as setStatusUpdateParameters, with submitted set to true for
    * updateIsSubmittedField.
    */
   private StatusUpdateFields setStatusUpdateSubmittedObject(String fbNumber, JSONObject stopUpdate) {
      StatusUpdateFields statusUpdateFields = new StatusUpdateFields();
      statusUpdateFields.setFreightBillNumber(fbNumber);

      try {
         statusUpdateFields.setStatusUpdateCode(stopUpdate.getString("statusUpdateCode"));
         statusUpdateFields.setStopSequence(stopUpdate.getString("stopSequence"));
      } catch (JSONException e) {
         e.printStackTrace();
      }

      statusUpdateFields.setSubmitted(true);
      return statusUpdateFields;
   }

   /**
    * Unparseable text gives the epoch Date rather than null, so callers always get a value to
    * format.
    */
   private Date parseDate(String date) {
      try {
         return this.inputParser.parse(date);
      } catch (ParseException e) {
         Log.e("ERROR DATE", e.getMessage());
         return new Date(0L);
      }
   }

   /**
    * Maps Geofence transition codes to the words used in messages and analytics: 1 gives
    * "arrival", 2 gives "departure", and anything else, dwell included, gives an empty string.
    */
   private String getTrasitionText(int transition) {
      if (transition == 1) {
         return "arrival";
      } else {
         return transition == 2 ? "departure" : "";
      }
   }
}
