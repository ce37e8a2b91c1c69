/*
 * Tracks the device location for the app by registering itself as a location listener with the
 * system location manager. The constructor starts updates only if the stored "GlobalAcceptStatus"
 * preference is "true" or the caller passes true; otherwise it only marks the tracker as
 * suspended. A fix arrives asynchronously through onLocationChanged into the shared location
 * field, and the latitude, longitude and accuracy getters read from that field. stopUsingGPS
 * unregisters the listener, and showSettingsAlert offers to open the system location settings.
 */
package com.evvelio.landstarhqapi;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.evvelio.landstarconnect.R;

public class GPSTracker extends Service implements LocationListener{

    /**
     * Used for system services, preferences, font assets, the dialog and the settings launch,
     * because the tracker is built directly from a caller's context.
     */
    private final Context mContext;

    // flag for GPS status
    boolean isGPSEnabled          = false;
    /**
     * True when neither the stored consent nor the caller's flag allowed tracking, so no updates
     * were requested; canGetLocationIfGPSSuppend reports it.
     */
    boolean isGPSSuppend          = false;

    // flag for network status
    boolean isNetworkEnabled = false;

    // flag for whether a location can be obtained
    boolean canGetLocation = false;

    /**
     * Set only by onLocationChanged, so it stays null until the first fix is delivered.
     */
    public Location location; // location
    /**
     * Cached copies that getLatitude and getLongitude overwrite on every call and resetLatLong
     * clears.
     */
    double latitude; // latitude
    double longitude; // longitude

    /**
     * Keeps its last value, initially 0, when no fix exists.
     */
    float accuracy;

    // The minimum distance to change Updates in meters
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; // 10 meters

    // The minimum time between updates in milliseconds
    private static final long MIN_TIME_BW_UPDATES = 1000 * 60 * 1; // 1 minute

    // Declaring a Location Manager
    public LocationManager locationManager;

    /**
     * Rebuilt by initDialog each time showSettingsAlert runs.
     */
    public LayoutInflater inflater;
    public View mView;
    public TextView dialog_title;
    public TextView dialog_message;

    CountDownTimer cdt;

    //Font for Material Design Dialog
    Typeface fontLight;
    Typeface fontRegular;
    Typeface fontBold;

    SharedPreferences mPreferences;
    /**
     * Name of the private preferences file that holds the consent flag.
     */
    String pref_data = "LANDSTARHQ_PREFERENCES";

    public GPSTracker(Context context, boolean user_enable_location) {
        this.mContext = context;

        mPreferences = mContext.getSharedPreferences(pref_data, MODE_PRIVATE);
        Log.d("GPSTracker GlobalAcceptStatus", mPreferences.getString("GlobalAcceptStatus","false"));
        // A missing key defaults to "false", and "true" is matched ignoring case; either this flag
        // or the caller's argument is enough to start updates.
        if (mPreferences.getString("GlobalAcceptStatus", "false").equalsIgnoreCase("true") || user_enable_location) {
            isGPSSuppend = false;
            getLocation();
        } else {
            isGPSSuppend = true;
        }
    }

    public Location getLocation() {
        Log.d("Evvelio","I am getting your location!");
        try {
            locationManager = (LocationManager) mContext
                            .getSystemService(LOCATION_SERVICE);

            // getting GPS status
            isGPSEnabled = locationManager
                            .isProviderEnabled(LocationManager.GPS_PROVIDER);

            // getting network status
            isNetworkEnabled = locationManager
                            .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // With both providers off, canGetLocation is left unchanged (false on a new tracker)
            // and the current location, possibly null, is returned.
            if (!isGPSEnabled && !isNetworkEnabled) {
                // no network provider is enabled
                Log.i("GPSTrackier", "No network provider is enabled");
            } else {
                // First request location updates from the Network Provider
                if (isNetworkEnabled) {
                    Log.d("GPSTracker","Network Enabled");
                    this.canGetLocation = true;
                    // The network provider reports at most once a minute, and the distance of 0
                    // lets any movement count once that time has passed.
                    locationManager.requestLocationUpdates(
                                    LocationManager.NETWORK_PROVIDER,
                                    MIN_TIME_BW_UPDATES,
                                    0, this);
                    // Updates arrive asynchronously, so right after the first registration
                    // location is usually still null and this only reads a fix received earlier.
                    if (locationManager != null && location != null) {
                        latitude = location.getLatitude();
                        longitude = location.getLongitude();
                        Log.d("GPSTracker","Network Enabled "+ latitude);
                    }
                    Log.d("Network", "Network" + latitude + " " + longitude);
                }
                // If GPS enabled, get latitude/longitude using GPS Services
                if (isGPSEnabled) {
                    Log.d("GPSTracker", "GPS Enabled");
                    this.canGetLocation = true;
                    // GPS is registered only while no fix exists; if the network listener has
                    // already delivered one, GPS updates are not requested on this call.
                    if (location == null) {
                        // Time and distance of 0 ask GPS for every fix it produces; both providers
                        // call the same onLocationChanged, so whichever reports last sets
                        // location.
                        locationManager.requestLocationUpdates(
                                        LocationManager.GPS_PROVIDER,
                                        0,
                                        0, this);
                        if (locationManager != null && location != null) {
                            latitude = location.getLatitude();
                            longitude = location.getLongitude();
                            Log.d("GPSTracker","GPS Enabled "+ latitude);
                        }

                        Log.d("GPS Enabled", "GPS Enabled" + latitude + " "
                                        + longitude);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, such as a refused location permission, is only logged and the current
            // location is still returned.
            e.printStackTrace();
        }

        return location;
    }


    /**
     * Stop using GPS listener Calling this function will stop using GPS in your
     * app
     * */
    public void stopUsingGPS() {
        Log.d("GPSTracker", "Enter stop using GPS");
        if (locationManager != null) {
            Log.d("GPSTracker", "Stopping Location Manager");
            // Removes this listener from every provider it was registered with; nulling the
            // manager makes a second call do nothing.
            locationManager.removeUpdates(GPSTracker.this);
            locationManager = null;
        }
    }

    @Override
    public void onDestroy() {
        Log.d("GPSTracker", "Destory GPSTracker");
        // Only drops the manager reference; listener registrations are removed by stopUsingGPS,
        // not here.
        locationManager = null;
        super.onDestroy();
    }

    /**
     * Function to get latitude
     * */
    public double getLatitude() {
        Log.d("Location",location+"");
        if (location != null) {
                latitude = location.getLatitude();
        }else{
            // With no fix the result is 0.0, so callers cannot tell "no fix" from a real zero
            // without checking location.
            latitude = 0.0;
        }

        // return latitude
        Log.d("Latitude", latitude+"");
        return latitude;
    }

    /**
     * Function to get longitude
     * */
    public double getLongitude() {
        Log.d("Location(long): ",location+"");
        if (location != null) {
                longitude = location.getLongitude();
        }else{
            longitude = 0.0;
        }

        // return longitude
        Log.d("longitude", longitude+"");
        return longitude;
    }

    /**
     * Returns the accuracy of the current fix, or the last stored value when location is null.
     */
    public float getLocationAccuracy(){
        if(location!=null){
            accuracy=location.getAccuracy();
        }
        return  accuracy;
    }

    /**
     * Function to check GPS/wifi enabled
     *
     * @return boolean
     * */
    public boolean canGetLocation() {
        // True once either provider was enabled during getLocation; it does not mean a fix has
        // arrived.
        return this.canGetLocation;
    }

    public boolean canGetLocationIfGPSSuppend(){
        return this.isGPSSuppend;
    }

    /**
     * Function to show settings alert dialog On pressing Settings button will
     * lauch Settings Options
     * */
    public void showSettingsAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // Must run before the setText calls because it creates the title and message views.
        initDialog();
        dialog_title.setText("Location Service");
        dialog_message.setText("GPS is not enabled. Do you want to go to settings menu?");
        builder.setView(mView);
        // On pressing Settings button
        builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int which) {
                                Intent intent = new Intent(
                                                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                // Only opens the system settings screen; enabling GPS there does
                                // not re-register this tracker, so getLocation has to be called
                                // again.
                                mContext.startActivity(intent);
                            }
                        });

        // on pressing cancel button
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int which) {
                                    //we do nothing
                            }
                        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Stores the fix first so the getter calls in the log line read the new coordinates.
        this.location = location;
        Log.d("GPSTracker", "onLocationChanged " + getLatitude()+ " " + getLongitude());

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    /**
     * Clears only the cached numbers; the next getter call refills them from location when a fix
     * exists.
     */
    public void resetLatLong(){
        latitude = 0.0;
        longitude = 0.0;
        Log.d("GPSTracker", "Reset LatLong "+ latitude + longitude);
    }

    /**
     * Function to check whether the GPS provider is enabled
     * */
    public Boolean isGPSEnabled() {
        // Asks the manager for the live GPS state instead of reading the field set in getLocation.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null means clients cannot bind to this service.
        return null;
    }

    private void initDialog(){
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because the builder attaches the view to the dialog.
        mView = inflater.inflate(R.layout.dialog_layout, null);
        fontLight = Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto_Light.ttf");
        fontRegular = Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto_Regular.ttf");
        fontBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto_Bold.ttf");

        dialog_title = (TextView) mView.findViewById(R.id.dialog_title);
        dialog_message = (TextView) mView.findViewById(R.id.dialog_message);

        dialog_title.setTypeface(fontBold);
        dialog_message.setTypeface(fontRegular);
    }
}
