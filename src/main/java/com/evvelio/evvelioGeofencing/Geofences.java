/*
 * Describes one circular geofence together with the stop and activity settings tied to it, with
 * public fields that Gson writes and reads in GeofenceController. geofence() turns it into the
 * Play services Geofence that gets registered.
 */
package com.evvelio.evvelioGeofencing;

import android.support.annotation.NonNull;

import com.google.android.gms.location.Geofence;

public class Geofences implements Comparable {
    public String name;
    public String id;
    public double latitude;
    public double longitude;
    public float radius;
    public int entranceActivityIndex;
    public int exitActivityIndex;
    public int stopIndex;
    public Boolean entranceAutoSubmit;
    public Boolean exitAutoSubmit;
    public Boolean hasExitActivity;
    public Boolean hasEntranceActivity;


    /**
     * The id becomes the request id, so transitions report it back. The radius is in metres, and
     * the registration never expires.
     */
    public Geofence geofence() {
        return new Geofence.Builder()
                .setRequestId(id)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .setCircularRegion(latitude, longitude, radius)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .build();
    }

    @Override
    public int compareTo(@NonNull Object o) {
        Geofences geo = (Geofences)o;
        return name.compareTo(geo.name);
    }
}
