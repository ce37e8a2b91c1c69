/*
 * Groups static bounds for geofence coordinates and radius, plus the SharedPreferences file name
 * that GeofenceController opens to keep its geofences.
 */
package com.evvelio.evvelioGeofencing;

public class Constants {
    public static class Geometry {
        public static double MinLatitude = -90.0;
        public static double MinLongitude = -180.0;
        public static double MaxLatitude = 90.0;
        public static double MaxLongitude = 180.0;

        public static double MinRadius = 0.01;
        public static double MaxRadius = 20.0;
    }

    public static class GeofenceSharedPreferences {
        public static String Geofences = "LANDSTARHQ_GEOFENCE_PREF_KEY";
    }
}
