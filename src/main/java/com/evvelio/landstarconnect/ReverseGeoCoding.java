package com.evvelio.landstarconnect;

import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Turns a position into city, county, state, country and postal code through a reverse
 * geocoding web service answering in the Geocoding JSON form (results[].address_components[]
 * with types, long_name and short_name). getAddress blocks on the network, so it is called off the
 * main thread. Every getter gives "" for a part the service did not return.
 */
public class ReverseGeoCoding {

    private static final String TAG = ReverseGeoCoding.class.getSimpleName();

    public String REVERSE_GEOCODING_URL = System.getProperty("evvelio.server", "https://maps.googleapis.com") + "/maps/api/geocode/json";

    private String city = "";
    private String county = "";
    private String state = "";
    private String country = "";
    private String pin = "";
    private boolean hasConnectionError = false;

    public ReverseGeoCoding() {
    }

    /**
     * Looks up the address of the position. Note the argument order: longitude, then latitude.
     * An unreachable service sets isHasConnectionError(); an answer without results leaves every
     * part "".
     */
    public void getAddress(double longitude, double latitude) {
        city = "";
        county = "";
        state = "";
        country = "";
        pin = "";
        hasConnectionError = false;

        String url = REVERSE_GEOCODING_URL + "?latlng=" + latitude + "," + longitude;
        Log.i("URL", url);

        try {
            HttpClient httpclient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(url);
            httpGet.setHeader("Accept", "application/json");

            HttpResponse response = httpclient.execute(httpGet);
            Log.i("STATUS CODE", "" + response.getStatusLine().getStatusCode());
            String entity = EntityUtils.toString(response.getEntity());
            Log.d("Response", entity);

            JSONObject jsonObject = new JSONObject(entity);
            JSONArray results = jsonObject.optJSONArray("results");
            if (results == null) {
                return;
            }

            // The first result that carries a part wins for that part.
            for (int i = 0; i < results.length(); i++) {
                JSONArray components = results.getJSONObject(i).optJSONArray("address_components");
                if (components == null) {
                    continue;
                }

                for (int j = 0; j < components.length(); j++) {
                    JSONObject component = components.getJSONObject(j);
                    JSONArray types = component.optJSONArray("types");
                    if (types == null) {
                        continue;
                    }

                    for (int k = 0; k < types.length(); k++) {
                        String type = types.getString(k);

                        if (type.equals("locality") && city.equals("")) {
                            city = component.optString("long_name", "");
                        } else if (type.equals("administrative_area_level_2") && county.equals("")) {
                            county = component.optString("long_name", "");
                        } else if (type.equals("administrative_area_level_1") && state.equals("")) {
                            state = component.optString("short_name", "");
                        } else if (type.equals("country") && country.equals("")) {
                            country = component.optString("short_name", "");
                        } else if (type.equals("postal_code") && pin.equals("")) {
                            pin = component.optString("long_name", "");
                        }
                    }
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Reverse geocoding service not reached: " + e.getMessage());
            hasConnectionError = true;
        } catch (JSONException e) {
            Log.e(TAG, "Cannot process JSON results", e);
        }
    }

    public String getCity() {
        return city;
    }

    public String getCounty() {
        return county;
    }

    public String getState() {
        return state;
    }

    public String getCountry() {
        return country;
    }

    public String getPIN() {
        return pin;
    }

    public boolean isHasConnectionError() {
        return hasConnectionError;
    }
}
