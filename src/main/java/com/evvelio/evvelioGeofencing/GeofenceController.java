/*
 * Keeps one process-wide registry of circular geofences, registering them through Google Play
 * services' GeofencingApi and mirroring each registered one as Gson JSON in a private
 * SharedPreferences file keyed by geofence id. init must run first: it creates the PendingIntent
 * aimed at GeofenceTransitionsIntentService, opens the preferences and rebuilds namedGeofences
 * from them. Every add or remove builds a fresh GoogleApiClient through connectWithCallbacks, and
 * the shared lists carry each request to the connection listener. Storage changes only once the
 * platform answers. addGeofences turns any difference into a full replace: it removes everything
 * stored, then posts the addAfterRemove runnable to mHandler to register the whole new list.
 */
package com.evvelio.evvelioGeofencing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.evvelio.services.CreateLogService;
import com.evvelio.services.GeofenceTransitionsIntentService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GeofenceController {


    /**
     * onError is raised through sendError when a connection fails or is suspended, or when the
     * platform rejects a request.
     */
    public interface GeofenceControllerListener {
        void onGeofencesUpdated();
        void onError();
    }

    private final String TAG = GeofenceController.class.getName();
    private GeofenceControllerListener listener;
    private GoogleApiClient googleApiClient;
    private Context context;
    /**
     * new Handler() binds to the Looper of the thread that first calls getInstance, so the add
     * queued after a removal runs on that thread. Building the controller on a thread without a
     * Looper throws.
     */
    public Handler mHandler = new Handler();

    /**
     * These are the platform Geofence objects for the next add request. objectGeofencesToAdd holds
     * the matching Geofences in the same order, so saveGeofence can store them once the add
     * succeeds.
     */
    private List<Geofence> geofencesToAdd;
    /**
     * These are the entries the next removal connection will unregister and delete. The list is
     * replaced as a whole before each removal connection.
     */
    private List<Geofences> geofencesToRemove;
    private List<Geofences> objectGeofencesToAdd;

    /**
     * In-memory copy of the stored geofences. It is sorted by name when loaded, and later
     * additions are appended without sorting.
     */
    private List<Geofences> namedGeofences;
    private PendingIntent pendingIntent;
    private SharedPreferences prefs;
    private Gson gson;

    private List<Geofences> tempGeofences;

    /**
     * Pending continuation set by addGeofences. runAddAfterRemove consumes it at most once.
     */
    private Runnable addAfterRemove;

    private static GeofenceController INSTANCE;

    // Get Shared instance.
    public static GeofenceController getInstance() {
        // The instance is created lazily. init must be called on it before any other method, since
        // prefs, gson, context and the lists are only created there.
        if (INSTANCE == null) {
            INSTANCE = new GeofenceController();
        }
        return INSTANCE;
    }

    public List<Geofences>getNamedGeofences() {
        return namedGeofences;
    }

    // init
    public void init(Context context) {
        this.context = context;
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on each init, so
        // geofences registered earlier keep delivering to GeofenceTransitionsIntentService.
        pendingIntent = PendingIntent.getService(context, 0, new Intent(context, GeofenceTransitionsIntentService.class), PendingIntent.FLAG_UPDATE_CURRENT);


        Log.e("context geofence init", String.valueOf(this.context.getApplicationContext()));

        gson = new Gson();

        // init replaces these lists, so a second init drops the in-memory state and reloads it
        // from storage.
        namedGeofences = new ArrayList<>();
        geofencesToAdd = new ArrayList<>();
        objectGeofencesToAdd = new ArrayList<>();
        geofencesToRemove = new ArrayList<>();
        tempGeofences = new ArrayList<>();

        // Every key in this file except "triggeredGeofence" is parsed as geofence JSON, so no
        // other key may be written here.
        prefs = this.context.getApplicationContext().getSharedPreferences(Constants.GeofenceSharedPreferences.Geofences, Context.MODE_PRIVATE);
        Log.e("context geofence init", prefs.getString("triggeredGeofence","None."));

        loadGeofences();
    }

    // Add a geofence.
    public void addGeofence(Geofences namedGeofence) {
        // Clearing first means only this one geofence is registered and saved. The lists are read
        // again when the connection and the result arrive, so a new add should wait until the
        // previous one has answered.
        objectGeofencesToAdd.clear();
        geofencesToAdd.clear();

        objectGeofencesToAdd.add(namedGeofence);
        geofencesToAdd.add(namedGeofence.geofence());

        // A new GoogleApiClient is built on each call and disconnected once its request has
        // answered.
        connectWithCallbacks(connectionAddListener);
    }

    // Add geofence list
    public void addGeofences(final List<Geofences> namedGeofences) {
        List<Geofences>arr = new ArrayList<>();
        // This only checks whether anything is new or changed. If something is, the whole given
        // list is registered again, not just the differences.
        List<Geofences> nonExistingGeofences = getNonExistingGeofences(namedGeofences);

        tempGeofences = namedGeofences;

        // Example: with stored ids A and B, incoming A (unchanged) and C gives [C], so every
        // stored geofence is removed and then A and C are registered. Incoming A and B, both
        // unchanged, gives [] and no connection is made.
        if (nonExistingGeofences.toArray().length > 0) {
            Log.d("Geofences", "Add add add.");
            new CreateLogService(context).geofenceLogs().writeToLogFile("Replace Geofences.");
            // The Runnable is stored before removeAllGeofences starts its connection, so whichever
            // removal answer arrives finds it.
            new Thread(new Runnable() {
                public void run() {
                    // The add runs once the removal has answered.
                    getInstance().addAfterRemove = new Runnable() {
                        public void run() {
                            getInstance().objectGeofencesToAdd.clear();
                            getInstance().geofencesToAdd.clear();

                            // namedGeofences here is the parameter, not the field. The field is
                            // updated by the removal and then by saveGeofence.
                            for(Geofences geo:namedGeofences) {
                                getInstance().objectGeofencesToAdd.add(geo);
                                getInstance().geofencesToAdd.add(geo.geofence());
                            }

                            connectWithCallbacks(connectionAddListener);
                        }
                    };
                    getInstance().removeAllGeofences();
                }
            }).start();
        } else {
            Log.d("Geofences", "Nothing to add.");
            new CreateLogService(context).geofenceLogs().writeToLogFile("Geofences: Nothing to update.");
        }
    }

    // Remove geofences
    public void removeGeofences(List<Geofences> currentGeofences) {
        // Stored geofences whose name matches one in currentGeofences are kept, and the rest are
        // unregistered. Matching is by name, not id.
        List<Geofences> existingGeofences = getExistingGeofences();
        List<Geofences> deleteArray = new ArrayList<>();

        geofencesToRemove = new ArrayList<>();

        for(Geofences geofence:existingGeofences) {
            Boolean deleteFlag = false;

            for(Geofences tempGeofence:currentGeofences) {
                // deleteFlag being true means a match, which means keep. Example: stored names X
                // and Y with current [Y] removes only X.
                if(tempGeofence.name.equals(geofence.name)) {
                    deleteFlag = true;
                }
            }

            if (!deleteFlag) {
                Log.e("Geofence delete", geofence.name + " will delete.");
                deleteArray.add(geofence);
            }
        }

        geofencesToRemove = deleteArray;
        // No addAfterRemove is set here, but if one is pending from addGeofences, this removal's
        // answer will run it.
        connectWithCallbacks(connectionRemoveListener);
    }

    // Remove all geofences
    public void removeAllGeofences() {
        new CreateLogService(context).geofenceLogs().writeToLogFile("Removing geofences");

        // Every stored entry is listed, including ones the caller is about to add again, because
        // addGeofences relies on starting empty.
        geofencesToRemove = new ArrayList<>();

        for (Geofences geo:getExistingGeofences()) {
            geofencesToRemove.add(geo);
        }

        Log.e("Geofences to delete", String.valueOf(geofencesToRemove));
        connectWithCallbacks(connectionRemoveListener);
    }


    public List<Geofences> getExistingGeofences() {
        List<Geofences> arr = new ArrayList<>();
        // Any key other than "triggeredGeofence" must hold a String of Geofences JSON, because
        // getString throws ClassCastException on a non-String value. The order follows
        // prefs.getAll() and is not sorted.
        for (Map.Entry<String,?> entry : prefs.getAll().entrySet()) {
            if(!entry.getKey().equals("triggeredGeofence")) {
                String json = prefs.getString(entry.getKey(), null);
                Geofences namedGeofence = gson.fromJson(json, Geofences.class);
                Log.e("Existing Geofences >>", "Key: " + entry.getKey() + ">>>>" + namedGeofence + ", " + json);
                arr.add(namedGeofence);
            }
        }
        return arr;
    }

    /**
     * Returns the members of currentGeofence that are new by id, or whose stored copy differs in
     * position, radius, stop or activity settings. The name is not compared. Example: stored id
     * "A" with radius 100 and incoming "A" with radius 150 gives a result that includes "A".
     */
    public List<Geofences>getNonExistingGeofences(List<Geofences> currentGeofence) {
        List<Geofences> nonExistingGeofences = new ArrayList<>();
        List<Geofences> existingGeofences = getExistingGeofences();

        for(Geofences geo:currentGeofence) {
            Boolean sameGeofence = false;
            Boolean infoChanged = false;

            for(Geofences namedGeofence:existingGeofences) {
                Log.e("Geofences",namedGeofence.id + " ----");

                if(geo.id.equals(namedGeofence.id)) {
                    Log.e("Geofences", namedGeofence.id + " exist");
                    sameGeofence = true;

                    if((geo.latitude != namedGeofence.latitude
                            || geo.longitude != namedGeofence.longitude
                            || geo.radius != namedGeofence.radius
                            || geo.stopIndex != namedGeofence.stopIndex
                            || geo.entranceActivityIndex != namedGeofence.entranceActivityIndex
                            || geo.exitActivityIndex != namedGeofence.exitActivityIndex
                            || geo.entranceAutoSubmit != namedGeofence.entranceAutoSubmit
                            || geo.exitAutoSubmit != namedGeofence.exitAutoSubmit
                            || geo.hasExitActivity != namedGeofence.hasExitActivity
                            || geo.hasEntranceActivity != namedGeofence.hasEntranceActivity
                    )) {
                        infoChanged = true;
                        Log.e("Geofences", namedGeofence.id + " Changed.");
                    }
                }
            }

            if (!sameGeofence || infoChanged) {
                nonExistingGeofences.add(geo);
            }
        }
        return nonExistingGeofences;
    }

    // Load Geofences
    public void loadGeofences() {
        // Appends to namedGeofences, so it expects init to have just created an empty list.
        // Calling it again adds duplicate entries.
        Map<String, ?> draftMap = prefs.getAll();
        String s = "";

        for(Map.Entry<String, ?> entry : draftMap.entrySet()) {
            if(!entry.getKey().equals("triggeredGeofence")) {
                String json = prefs.getString(entry.getKey(), null);
                Geofences geofence = gson.fromJson(json, Geofences.class);
                Log.e("triggered geofence", geofence.name + " - id:" + geofence.id + "> radius:" + String.valueOf(geofence.radius));
                namedGeofences.add(geofence);
                s = s + entry.getKey() + ", ";
            }
        }

        Log.e("All Geofences", s);
        new CreateLogService(context).geofenceLogs().writeToLogFile("All Geofences" + s);
        // Sorting uses Geofences.compareTo, so every stored entry needs a non-null name.
        Collections.sort(namedGeofences);
    }

    private void connectWithCallbacks(final GoogleApiClient.ConnectionCallbacks connectionCallbacks) {
        // Init GoogleApiClient
        final GoogleApiClient[] client = new GoogleApiClient[1];
        client[0] = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(@Nullable Bundle bundle) {
                        googleApiClient = client[0];
                        connectionCallbacks.onConnected(bundle);
                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                        connectionCallbacks.onConnectionSuspended(i);
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                        connectionFailedListener.onConnectionFailed(connectionResult);
                        // This is an identity check: when a removal could not even connect, the
                        // pending add still goes ahead. A failed add connection is only reported,
                        // with no retry.
                        if (connectionCallbacks == connectionRemoveListener) {
                            runAddAfterRemove();
                        }
                    }
                })
                .build();
        client[0].connect();
    }

    private GeofencingRequest getAddGeofencingRequest() {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // INITIAL_TRIGGER_ENTER makes the platform report an enter at once for any geofence the
        // device is already inside when it is registered.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofences(geofencesToAdd);
        return builder.build();
    }


    /**
     * Runs only after the platform accepted the registration. Writing under the id overwrites any
     * earlier entry with that id. namedGeofences replaces any entry with that id, without re-sorting.
     */
    private void saveGeofence() {
        // save to shared preferences, keyed by geofence id
        SharedPreferences.Editor editor = prefs.edit();

        for (Geofences geo:objectGeofencesToAdd) {
            removeNamedGeofence(geo.id);
            namedGeofences.add(geo);
            String json = gson.toJson(geo);
             editor.putString(geo.id, json);
        }
        editor.apply();
        new CreateLogService(context).geofenceLogs().writeToLogFile("Geofences: Successfully added.");
    }

    /**
     * Deletes the stored entries and their namedGeofences entries by id.
     */
    private void removeSavedGeofences(List<Geofences> geofences) {
        SharedPreferences.Editor editor = prefs.edit();
        Log.d("geofencesToRemove2", geofences.toString());

        for(Geofences geo:geofences) {
            Log.e("Geofence to remove", geo.id.toString());
            removeNamedGeofence(geo.id);
            editor.remove(geo.id);
            // apply inside the loop writes each removal as it goes. An empty list leaves storage
            // untouched.
            editor.apply();
        }
    }

    /**
     * Callers need not check for a listener: nothing happens when none is set.
     */
    private void sendError() {
        if(listener != null) {
            listener.onError();
        }
    }

    private void removeNamedGeofence(String id) {
        // Removes every entry with this id, not only the first.
        for (Iterator<Geofences> it = namedGeofences.iterator(); it.hasNext();) {
            if (id.equals(it.next().id)) {
                it.remove();
            }
        }
    }

    private void runAddAfterRemove() {
        // Clearing the field before posting means a continuation runs at most once, even if
        // several answer paths reach here.
        Runnable next = addAfterRemove;
        addAfterRemove = null;
        if (next != null) {
            // The continuation is posted rather than run directly, so the add starts on mHandler's
            // thread instead of inside the result callback.
            mHandler.post(next);
        }
    }

    // GoogleApiClient Callback
    private GoogleApiClient.ConnectionCallbacks connectionAddListener = new GoogleApiClient.ConnectionCallbacks() {
        @Override
        public void onConnected(@Nullable Bundle bundle) {

            Log.e("context geofence", String.valueOf(context.getApplicationContext()));
            // The client is captured locally so this request disconnects its own client, even if
            // another connection replaces googleApiClient before the result arrives.
            final GoogleApiClient client = googleApiClient;

            LocationServices.GeofencingApi.addGeofences(
                    client,
                    getAddGeofencingRequest(),
                    pendingIntent
            ).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(@NonNull Status status) {
                    client.disconnect();
                    if (status.isSuccess()) {
                        try {
                            // A rejected add writes nothing. After a replace whose removal already
                            // cleared storage, the stored set then stays empty, and the next
                            // addGeofences sees every geofence as new.
                            saveGeofence();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        String errorMessage = status.getStatusMessage();
                        Log.e(TAG, "Registering geofence failed: " + errorMessage + " : " + status.getStatusCode());
                        sendError();
                    }
                }
            });
        }

        @Override
        public void onConnectionSuspended(int i) {
            Log.e(TAG, "Connecting to GoogleApiClient suspended.");
            sendError();
        }
    };

    private GoogleApiClient.ConnectionCallbacks connectionRemoveListener = new GoogleApiClient.ConnectionCallbacks() {
        @Override
        public void onConnected(@Nullable Bundle bundle) {
            // Snapshotted at connect time, so the result handler deletes exactly the ids this
            // request asked the platform to remove.
            final List<Geofences> removeGeofenceList = geofencesToRemove;
            final GoogleApiClient client = googleApiClient;
            List<String> removeGeofencesIdList = new ArrayList<>();

            for(Geofences geofence:removeGeofenceList) {
                removeGeofencesIdList.add(geofence.id);
            }

            if (removeGeofencesIdList.size() > 0) {
                Log.e("Remove Ids", String.valueOf(removeGeofencesIdList));

                try {
                    LocationServices.GeofencingApi.removeGeofences(client, removeGeofencesIdList).setResultCallback(new ResultCallback<Status>() {
                        public void onResult(@NonNull Status status) {
                            client.disconnect();
                            if (status.isSuccess()) {
                                // Successfully removed
                                Log.d("Remove Geofences", "Success");
                                removeSavedGeofences(removeGeofenceList);
                            } else {
                                // Failed to remove
                                String errorMessage = status.getStatusMessage();
                                Log.e(TAG, "Removing geofence failed: " + errorMessage);
                                sendError();
                                // Stored entries are deleted on failure as well as on success, so
                                // storage is cleared even when the platform refused the removal.
                                removeSavedGeofences(removeGeofenceList);
                            }
                            // This runs after storage is updated, so the add's saveGeofence writes
                            // into the cleared file.
                            runAddAfterRemove();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    client.disconnect();
                    removeSavedGeofences(removeGeofenceList);
                    runAddAfterRemove();
                }
            } else {
                // Even with nothing to remove, any pending add still continues.
                Log.e("Remove Geofences", "None");
                client.disconnect();
                runAddAfterRemove();
            }
        }

        @Override
        public void onConnectionSuspended(int i) {
            Log.e(TAG, "Connecting to GoogleApiClient suspended.");
            sendError();
        }
    };

    /**
     * One listener is shared by every connection. The continuation that is specific to removals is
     * handled in connectWithCallbacks.
     */
    private GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
            Log.e(TAG, "Connecting to GoogleApiClient failed.");
            sendError();
        }
    };

}
