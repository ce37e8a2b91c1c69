/*
 * Holds the name, address and coordinates of one map stop as strings, built either from explicit
 * values or from a stop JSON object. getLocationLabel joins the address parts into one display
 * line.
 */
package com.evvelio.landstarhqapi;

import org.json.JSONException;
import org.json.JSONObject;

public class MapLocation {

    private String stopName;
    private String stopAddress1;
    private String stopAddress2;
    private String stopCity;
    private String stopState;
    private String latitude;
    private String longitude;
    private String postalCode;

    /**
     * Sets no postal code, so postalCode stays null and getLocationLabel ends in ",null".
     */
    public MapLocation(String pStopName, String pStopAddr1, String pStopAddr2, String pStopCity, String pStopState, String pLatitude, String pLongitude) {
        stopName = pStopName;
        stopAddress1 = pStopAddr1;
        stopAddress2 = pStopAddr2;
        stopCity= pStopCity;
        stopState = pStopState;
        latitude = pLatitude;
        longitude = pLongitude;
    }

    /**
     * Reads each field through getStopObjectValue, so missing keys become "" instead of null; the
     * JSON keys for the coordinates and postal code carry a "stop" prefix.
     */
    public MapLocation(JSONObject jsObj) {
        stopName = getStopObjectValue(jsObj, "stopName");
        stopAddress1 = getStopObjectValue(jsObj, "stopAddress1");
        stopAddress2 = getStopObjectValue(jsObj, "stopAddress2");
        stopCity = getStopObjectValue(jsObj, "stopCity");
        stopState = getStopObjectValue(jsObj, "stopState");
        latitude = getStopObjectValue(jsObj, "stopLatitude");
        longitude = getStopObjectValue(jsObj, "stopLongitude");
        postalCode = getStopObjectValue(jsObj, "stopPostalCode");
    }

    /**
     * Returns "" when the key is absent or its value cannot be read as a string.
     */
    private String getStopObjectValue(JSONObject jsStop, String key) {
        String val = "";

        if (jsStop.has(key)) {
            try {
                val = jsStop.getString(key);
            } catch (JSONException e) {
                val = "";
            }
        }

        return val;
    }

    public String getStopName() {
        return stopName;
    }

    public String getStopAddress1() {
        return stopAddress1;
    }

    public String getStopAddress2() {
        return stopAddress2;
    }

    public String getStopCity() {
        return stopCity;
    }

    public String getStopState() {
        return stopState;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getPostalCode() { return postalCode; }

    public String getLocationLabel() {
        // With stopAddress2 empty the label keeps a double space, e.g. "A1  C, S,P", and no space
        // follows the last comma.
        return stopAddress1 + " " + stopAddress2 + " " + stopCity + ", " + stopState + "," + postalCode;
    }
}
