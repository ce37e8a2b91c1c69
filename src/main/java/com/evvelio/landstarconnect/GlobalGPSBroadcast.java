/*
 * Receives broadcasts and routes them by the "action" extra, compared without regard to case, to
 * the Location singleton in this package. "locationMobileTracking" triggers updateMobileTracking.
 * "stopsRefresh" parses the "FBDetailGPSJSON" extra and passes the object to updateJSONResult. Any
 * other action is ignored.
 */
package com.evvelio.landstarconnect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class GlobalGPSBroadcast extends BroadcastReceiver {

	@Override
    public void onReceive(final Context context, Intent intent) {
    	Log.d("GlobalGPSBroadcast", "Broadcast Received!... ");
    	
    	Bundle bundle = intent.getExtras();
    	String action = bundle.getString("action");
    	
    	
    	// Any failure, such as missing extras or a missing action, is caught here and only
    	// printed.
    	try {

    	    if (action.equalsIgnoreCase("locationMobileTracking")) {
    	    	Log.d("BroadcastReceiver","broadcast locationMobileTracking");
    	    	Location.getInstance().updateMobileTracking();
    	    } else if (action.equalsIgnoreCase("stopsRefresh")) {
    	    	Log.d("BroadcastReceiver","broadcast stopsRefresh");
    	    	try {
        	    	// If parsing fails, the inner catch prints the error and Location is not
        	    	// updated.
        	    	JSONObject fbDetailGPSJSON = new JSONObject(bundle.getString("FBDetailGPSJSON"));
        			Log.d("BroadcastReceiver","FBDetailGPS from BroadcasatReceiver " + fbDetailGPSJSON.toString());
        			
        			Location.getInstance().updateJSONResult(fbDetailGPSJSON);
                    
    	    	} catch (JSONException e) {
    	    		e.printStackTrace();
    	    	}
    	    	
    	    }
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }

}
