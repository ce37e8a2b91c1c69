/*
 * Sends a place search to the server's cityLocations endpoint and turns the reply into a flat list
 * of suggestions. autoComplete builds the request body from the search text, coordinates, device
 * ID and phone number, hands it to searchLocation, and maps each entry of the reply's results
 * array to a small object. searchLocation posts the JSON. When the status code or the messages
 * block reports a problem, or the call fails, it swaps the reply for a built object with Message,
 * messageType and an empty results array. The client, the last response and the last raw body sit
 * in fields that each call overwrites.
 */
package com.evvelio.landstarhqapi;

import android.os.StrictMode;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaceAPI {

    HttpClient httpclient;
    HttpResponse response;
    /**
     * Read from the evvelio.server system property, falling back to the built-in host;
     * searchLocation appends /cityLocations to it.
     */
    public String STATUS_UPDATE_URL = System.getProperty("evvelio.server", "https://websphere.freight.example") + "/svc/ui/lookup";
    private static final String TAG = PlaceAPI.class.getSimpleName();

    private String entityShipment;

    /**
     * The client made here is replaced by a fresh one on every searchLocation call.
     */
    public PlaceAPI() {

        httpclient = new DefaultHttpClient();
    }

    /**
     * Empty input returns an empty list with no request, and null input throws. If the reply lacks
     * a results array or a suggestion lacks a data key, the exception is logged and null is
     * returned instead of a list.
     */
    public ArrayList<JSONObject> autoComplete(String input, double latitude, double longitude, String deviceID, String phoneNum) {

        ArrayList<JSONObject> resultList = null;
        JSONObject jsonObj = null;
        if (input.equals("")) {
            resultList = new ArrayList<>(0);
            return resultList;
        }

        try {
            JSONObject latLonObj = new JSONObject();
            latLonObj.put("currentLatitude", latitude);
            latLonObj.put("currentLongitude", longitude);
            latLonObj.put("searchText", input);
            latLonObj.put("deviceID", deviceID);
            latLonObj.put("phoneNumber", phoneNum);

            jsonObj = searchLocation(latLonObj);
            Log.d("Search Result", jsonObj.toString());

            JSONArray predsJsonArray = jsonObj.getJSONArray("results");

            // Only the connection-failure text becomes a suggestion, as a single entry. Other
            // error replies carry an empty results array and so give an empty list.
            if (jsonObj.has("Message") && jsonObj.getString("Message").equals("Connection failed, please retry.")) {
                resultList = new ArrayList<>(1);
                JSONObject jsonResultObj = new JSONObject();
                jsonResultObj.put("text", jsonObj.getString("Message"));

                resultList.add(0, jsonResultObj);
            } else {
                // Each prediction is flattened: data.stateCode becomes state, data.countryCode
                // becomes country, and latitude and longitude stay strings. Three predictions give
                // three objects at indexes 0 to 2, in reply order.
                resultList = new ArrayList<>(predsJsonArray.length());
                for (int i = 0; i < predsJsonArray.length(); i++) {

                    JSONObject jsonResultObj = new JSONObject();
                    jsonResultObj.put("text", predsJsonArray.getJSONObject(i).getString("text"));
                    jsonResultObj.put("city", predsJsonArray.getJSONObject(i).getJSONObject("data").getString("city"));
                    jsonResultObj.put("state", predsJsonArray.getJSONObject(i).getJSONObject("data").getString("stateCode"));
                    jsonResultObj.put("country", predsJsonArray.getJSONObject(i).getJSONObject("data").getString("countryCode"));
                    jsonResultObj.put("county", predsJsonArray.getJSONObject(i).getJSONObject("data").getString("county"));
                    jsonResultObj.put("latitude", predsJsonArray.getJSONObject(i).getJSONObject("data").getString("latitude"));
                    jsonResultObj.put("longitude", predsJsonArray.getJSONObject(i).getJSONObject("data").getString("longitude"));

                    resultList.add(i, jsonResultObj);
                }
            }

        } catch (JSONException e) {
            Log.e(TAG, "Cannot process JSON results", e);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Log.d("result List api", String.valueOf(resultList));
        return resultList;
    }

    /**
     * Every path inside the try returns an object with a results array, except a 200 reply whose
     * messages report hasMessages false, which comes back exactly as parsed. An encoding failure
     * while building the body is thrown to the caller.
     */
    public JSONObject searchLocation(JSONObject json) throws JSONException, UnsupportedEncodingException {
        // Lifts the calling thread's StrictMode limits so this blocking request is not rejected on
        // the main thread; the policy stays in force after the method returns.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // setting the String url
        String url = STATUS_UPDATE_URL + "/cityLocations";
        httpclient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url);

        // setting the headers
        Log.i("URL", url);
        httpPost.setHeader("Accept", "application/json");
        httpPost.setHeader("Content-Type", "application/json");
        Log.i("JSON OBJECTS", "" + json);
        httpPost.setEntity(new StringEntity(json.toString(), "UTF-8"));
        response = null;
        JSONObject jsonObj = null;
        try {
            response = httpclient.execute(httpPost);
            int statusCode = response.getStatusLine().getStatusCode();

            Log.i("STATUS CODE", "" + statusCode);
            entityShipment = EntityUtils.toString(response.getEntity());
            JSONObject jsonObjECL = new JSONObject(entityShipment);
            // Without messages the parsed response is returned as is
            jsonObj = jsonObjECL;
            // A reply without a messages field throws here and ends in the generic error object.
            JSONObject validateMessageECL = new JSONObject(jsonObjECL.getString("messages"));

            boolean hasErrorsECL = validateMessageECL.getBoolean("hasMessages");

            if (statusCode != 200) {
                if (hasErrorsECL) {
                    // Only the first non-property message is used; an empty array also falls
                    // through to the generic error.
                    JSONObject errorMessage = validateMessageECL.getJSONArray("nonPropertyMessages").getJSONObject(0);
                    String erroText = errorMessage.getString("text");
                    String messageType = errorMessage.getString("messageType");
                    String severity = errorMessage.getString("severity");

                    jsonObj = new JSONObject();
                    jsonObj.put("Message", erroText);
                    jsonObj.put("messageType", messageType);
                    jsonObj.put("severity", severity);
                    jsonObj.put("results", new JSONArray());
                } else {
                    jsonObj = new JSONObject();
                    jsonObj.put("messageType", "Error");
                    jsonObj.put("Message", "An error occured while processing your request.");
                    jsonObj.put("results", new JSONArray());
                }
            } else {
                if (hasErrorsECL) {
                    // A 200 reply with messages takes its text from the phoneNumber entry; if that
                    // entry is missing, the generic error is returned.
                    JSONObject validateFields = validateMessageECL.getJSONObject("phoneNumber");
                    String erroText = validateFields.getString("text");
                    String messageType = validateFields.getString("messageType");
                    String severity = validateFields.getString("severity");
                    jsonObj = new JSONObject();
                    jsonObj.put("Message", erroText);
                    jsonObj.put("messageType", messageType);
                    jsonObj.put("severity", severity);
                    jsonObj.put("results", new JSONArray());

                }
            }
            Log.d("Response", "" + entityShipment);
        } catch (HttpHostConnectException ex) {
            ex.printStackTrace();
            jsonObj = new JSONObject();
            jsonObj.put("messageType", "Carrier Connect");
            jsonObj.put("Message", "Connection failed, please retry.");
            jsonObj.put("results", new JSONArray());
            Log.d("Error", "Message: " + ex.getMessage());
        } catch (Exception e) {
            jsonObj = new JSONObject();
            jsonObj.put("messageType", "Error");
            jsonObj.put("Message", "An error occured while processing your request.");
            jsonObj.put("results", new JSONArray());
            Log.d("Error", "Message: " + e.getMessage());
        }

        return jsonObj;

    }

}
