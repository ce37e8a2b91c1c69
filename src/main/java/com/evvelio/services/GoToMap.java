package com.evvelio.services;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.evvelio.landstarhqapi.MapLocation;

/**
 * GoToMap class is created to make google maps feature easier to implement.
 * it only needs a context and MapLocation to show up a list of available maps.
 */
public class GoToMap {
    private Context context;
    // the geolocation is uses the location name or latitude and longitude to locate the instance of the location in the map
    private Uri geoLocation;

    /**
     * The constructor of GoToMap.
     * @param maps_context if this is an activity make sure to call (this)
     * @param map_location takes the MapLocation with its latitude, longitude and location label
     */
    public GoToMap(Context maps_context, MapLocation map_location) {
        // Built before the empty check, giving for example "41.2,-87.6".
        String combineLATandLONG = map_location.getLatitude() + "," + map_location.getLongitude();
        this.context = maps_context;

        // Coordinates are used only when both strings are non-empty. Non-empty values must parse
        // as floats, or the constructor throws NumberFormatException.
        if(!map_location.getLatitude().equals("") && !map_location.getLongitude().equals("")) {

            // a 0,0 position falls back to searching by the location label
            if(Float.parseFloat(map_location.getLatitude()) == 0 && Float.parseFloat(map_location.getLongitude()) == 0) {
                this.geoLocation = Uri.parse("geo:0,0?q=" + Uri.encode(map_location.getLocationLabel()));
            } else{
                // The coordinates go into the q= query with a 0,0 anchor, for example
                // "geo:0,0?q=41.2,-87.6".
                this.geoLocation = Uri.parse("geo:0,0?q=" + combineLATandLONG);
            }
        } else {
            this.geoLocation = Uri.parse("geo:0,0?q=" + Uri.encode(map_location.getLocationLabel()));
        }
    }

    /**
     * Pretty much all that you need to call to show your google maps. It will show a list of available maps or
     * just run a google maps based on what you search to the constructor earlier.
     */
    public void show() {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        // The event is logged before the handler check, so it counts even when no map app opens.
        mFirebaseAnalytics.logEvent("open_map", null);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(this.geoLocation);
        // With no app handling geo: URIs, nothing opens and no error is shown.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }

}
