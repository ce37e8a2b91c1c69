package com.evvelio.evvelioDatabase;

import android.provider.BaseColumns;

/**
 * Schema class for the locations.db Database.
 *
 */
public abstract class Schema implements BaseColumns {
    public static final String TABLE_NAME = "locations";

    /**
     * This is the event_timestamp in which that signifies the time it was taken.
     */
    public static final String COLUMN_NAME_EVENT_TIMESTAMP = "eventTimestamp";
    /**
     * This is the fix accuracy value of the location.
     */
    public static final String COLUMN_NAME_FIX_ACCURACY = "fixAccuracy";
    /**
     * This is the value that signifies if the location was found.
     */
    public static final String COLUMN_NAME_HAS_LOCATION = "hasLocation";
    /**
     * The value of field failure reason is given when no location was found.
     */
    public static final String COLUMN_NAME_FAILURE_REASON = "failureReason";
    /**
     * Latitude coordinates of the location.
     */
    public static final String COLUMN_NAME_LATITUDE = "latitude";
    /**
     * longitude coordinates of the location.
     */
    public static final String COLUMN_NAME_LONGITUDE = "longitude";
    /**
     * City of the location.
     */
    public static final String COLUMN_NAME_CITY = "city";
    /**
     * State of the location.
     */
    public static final String COLUMN_NAME_STATE = "state";
    /**
     * County of the location.
     */
    public static final String COLUMN_NAME_COUNTY = "county";
    /**
     * Postal code of the location.
     */
    public static final String COLUMN_NAME_POSTAL_CODE = "postalCode";
    /**
     * Country of the location.
     */
    public static final String COLUMN_NAME_COUNTRY = "country";
}
