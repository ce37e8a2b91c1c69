/*
 * Stores location fixes in one SQLite table inside locations.db and returns them either as
 * Locations objects or as a JSON array. addLocation writes one Locations object as a row and
 * stores its hasLocation flag as 1 or 0. getAllLocations reads every row back into objects, and
 * getAllLocationsObject builds its JSON from that list. Rows are pruned either by age or all at
 * once. The table is created on first open and is dropped and rebuilt whenever the stored version
 * differs from DATABASE_VERSION.
 */
package com.evvelio.evvelioDatabase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.evvelio.landstarhqapi.Locations;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * DatabaseHelper Class
 *
 * This helper class is used to manage the locations database.
 *
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    // If you change the database schema, you must increment the database version.
    public static final int DATABASE_VERSION = 3;
    /**
     * File name handed to SQLiteOpenHelper; it holds only the table named by Schema.TABLE_NAME.
     */
    public static final String DATABASE_NAME = "locations.db";

    /**
     * Column names come from Schema, so writes and reads use the same keys. Fix accuracy, latitude
     * and longitude are declared TEXT, and getAllLocations reads them back with getFloat and
     * getDouble, so SQLite converts the stored text to a number. hasLocation is an INTEGER that
     * holds 1 or 0 via parseInteger.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + Schema.TABLE_NAME + " (" +
                    Schema._ID + " INTEGER PRIMARY KEY," +
                    Schema.COLUMN_NAME_EVENT_TIMESTAMP + " TEXT," +
                    Schema.COLUMN_NAME_FIX_ACCURACY + " TEXT," +
                    Schema.COLUMN_NAME_HAS_LOCATION + " INTEGER," +
                    Schema.COLUMN_NAME_FAILURE_REASON + " TEXT," +
                    Schema.COLUMN_NAME_LATITUDE + " TEXT," +
                    Schema.COLUMN_NAME_LONGITUDE + " TEXT," +
                    Schema.COLUMN_NAME_CITY + " TEXT," +
                    Schema.COLUMN_NAME_STATE + " TEXT," +
                    Schema.COLUMN_NAME_COUNTY + " TEXT," +
                    Schema.COLUMN_NAME_POSTAL_CODE + " TEXT," +
                    Schema.COLUMN_NAME_COUNTRY + " TEXT" +
                    " )";

    /**
     * IF EXISTS lets onUpgrade run even when the table was never created.
     */
    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + Schema.TABLE_NAME;

    /**
     * No cursor factory is passed, so default cursors are used. The file is opened lazily on the
     * first getWritableDatabase call, and that is when onCreate or onUpgrade runs.
     */
    public DatabaseHelper(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when locations.db does not exist yet, and again from onUpgrade after the drop.
        db.execSQL(SQL_CREATE_ENTRIES);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The upgrade policy is to simply discard the data and start over
        db.execSQL(SQL_DELETE_ENTRIES);
        // Recreating straight after the drop leaves an empty table with the current columns, so
        // every stored location is lost on a version change.
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Overrides the SQLiteOpenHelper default, which throws on a downgrade. Opening with a
        // lower version therefore also wipes and rebuilds the table instead of failing.
        onUpgrade(db, oldVersion, newVersion);
    }

    public Boolean parseBoolean(int val){
        // Inverse of parseInteger: only a stored 1 yields true, and 0 or any other value yields
        // false.
        return val == 1;
    }

    public int parseInteger(Boolean val){
        // The Boolean is unboxed for the comparison, so a null argument throws
        // NullPointerException; true maps to 1 and false to 0.
        return val == true ? 1 : 0;
    }

    /**
     * Adds the location on the database.
     *
     * @param location           Object
     */
    public void addLocation (Locations location) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        // Each getter value goes under its Schema column. _ID is not supplied, so SQLite assigns
        // the next integer primary key.
        values.put(Schema.COLUMN_NAME_EVENT_TIMESTAMP, location.getEventTimestamp());
        values.put(Schema.COLUMN_NAME_FIX_ACCURACY, location.getFixAccuracy());
        values.put(Schema.COLUMN_NAME_HAS_LOCATION, parseInteger(location.getHasLocation()));
        values.put(Schema.COLUMN_NAME_FAILURE_REASON, location.getFailureReason());
        values.put(Schema.COLUMN_NAME_LATITUDE, location.getLatitude());
        values.put(Schema.COLUMN_NAME_LONGITUDE, location.getLongitude());
        values.put(Schema.COLUMN_NAME_CITY, location.getCity());
        values.put(Schema.COLUMN_NAME_STATE, location.getState());
        values.put(Schema.COLUMN_NAME_COUNTY, location.getCounty());
        values.put(Schema.COLUMN_NAME_POSTAL_CODE, location.getPostalCode());
        values.put(Schema.COLUMN_NAME_COUNTRY, location.getCountry());


        // insert reports failure through its return value (-1) rather than an exception, and
        // addLocation returns nothing to its caller.
        db.insert(Schema.TABLE_NAME, null, values);


        // After this close, the next call reopens the database through getWritableDatabase.
        db.close();
    }

    /**
     * Gets all the location on the database.
     *
     * @return List of Locations
     */
    public List<Locations> getAllLocations () {
        List<Locations> locationsList = new ArrayList<Locations>();

        SQLiteDatabase db = this.getWritableDatabase();

        // No ORDER BY, so the rows come back in whatever order SQLite scans them.
        String selectQuery = "SELECT  * FROM " + Schema.TABLE_NAME;

        Cursor cursor = db.rawQuery(selectQuery, null);

        // moveToFirst is false for an empty table, so the loop is skipped and an empty list is
        // returned.
        if(cursor.moveToFirst()) {
            do
            {
                // Column indexes are looked up by name on every row, so the SELECT column order
                // does not matter, but the argument order must match the Locations constructor.
                Locations locations = new Locations(cursor.getString(cursor.getColumnIndex(Schema.COLUMN_NAME_EVENT_TIMESTAMP)),
                        cursor.getFloat(cursor.getColumnIndex(Schema.COLUMN_NAME_FIX_ACCURACY)),
                        parseBoolean(cursor.getInt(cursor.getColumnIndex(Schema.COLUMN_NAME_HAS_LOCATION))),
                        cursor.getString(cursor.getColumnIndex(Schema.COLUMN_NAME_FAILURE_REASON)),
                        cursor.getDouble(cursor.getColumnIndex(Schema.COLUMN_NAME_LATITUDE)),
                        cursor.getDouble(cursor.getColumnIndex(Schema.COLUMN_NAME_LONGITUDE)),
                        cursor.getString(cursor.getColumnIndex(Schema.COLUMN_NAME_CITY)),
                        cursor.getString(cursor.getColumnIndex(Schema.COLUMN_NAME_STATE)),
                        cursor.getString(cursor.getColumnIndex(Schema.COLUMN_NAME_COUNTY)),
                        cursor.getString(cursor.getColumnIndex(Schema.COLUMN_NAME_POSTAL_CODE)),
                        cursor.getString(cursor.getColumnIndex(Schema.COLUMN_NAME_COUNTRY))
                );
                locationsList.add(locations);

            } while (cursor.moveToNext());
        }

        // Only the cursor is closed here; the database handle opened above is left open.
        cursor.close();

        return locationsList;
    }

    /**
     * Gets all the location on the database then transfer all the variables inside to a JSON
     * object.
     *
     * @return JSON
     */
    public JSONArray getAllLocationsObject () {

        List<Locations> locationList = new ArrayList<Locations>();

        JSONArray parentArray = new JSONArray();

        // Reads the whole table through getAllLocations and replaces the empty list assigned
        // above.
        locationList = this.getAllLocations();

        // Builds one JSON object per row at the same index as in the list. Each row is also logged
        // at error level with its 1-based position, e.g. the first row is logged as "List (1)".
        for(int i = 0; i < locationList.toArray().length; i++){
            Log.e("List (" + String.valueOf(i+1) + ")", String.valueOf(locationList.get(i).toString()));
            JSONObject parentChildObject = new JSONObject();
            try {

                parentChildObject.put("eventTimestamp", locationList.get(i).getEventTimestamp());

                // Rows with a fix carry coordinates, accuracy, non-empty address parts and
                // hasLocation. Rows without one carry hasLocation, the failure reason and whatever
                // coordinates were stored, and have no accuracy or address keys.
                if(locationList.get(i).getHasLocation()) {
                    parentChildObject.put("longitude", locationList.get(i).getLongitude());
                    parentChildObject.put("latitude", locationList.get(i).getLatitude());
                    parentChildObject.put("fixAccuracy", locationList.get(i).getFixAccuracy());
                    // Empty address strings are omitted rather than sent as empty values; e.g. a
                    // row with an empty city and a filled state yields a state key but no city
                    // key.
                    if(!locationList.get(i).getCity().equals("")){
                        parentChildObject.put("city", locationList.get(i).getCity());
                    }
                    if(!locationList.get(i).getCounty().equals("")) {
                        parentChildObject.put("county", locationList.get(i).getCounty());
                    }
                    if(!locationList.get(i).getState().equals("")) {
                        parentChildObject.put("state", locationList.get(i).getState());
                    }
                    if(!locationList.get(i).getPostalCode().equals("")) {
                        parentChildObject.put("postalCode", locationList.get(i).getPostalCode());
                    }
                    if(!locationList.get(i).getCountry().equals("")) {
                        parentChildObject.put("country", locationList.get(i).getCountry());
                    }
                    parentChildObject.put("hasLocation", locationList.get(i).getHasLocation());
                }else{
                    parentChildObject.put("hasLocation", locationList.get(i).getHasLocation());
                    parentChildObject.put("failureReason", locationList.get(i).getFailureReason());
                    parentChildObject.put("longitude", locationList.get(i).getLongitude());
                    parentChildObject.put("latitude", locationList.get(i).getLatitude());
                }
                // Storing at index i keeps each array position aligned with its list position.
                parentArray.put(i, parentChildObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return parentArray;
    }

    /**
     * Deletes all the location on the database that is over 7 days.
     *
     *
     */
    public void deleteLocationsByEventTimestamp() {
        // The pattern includes milliseconds and a numeric zone offset. The cutoff text is compared
        // with the stored eventTimestamp text, so the ordering matches time only for rows stored
        // in this same pattern and offset.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault());
        Date today = new Date();
        Calendar cal = Calendar.getInstance();
        int days = -7;
        // Moves the current time back seven calendar days and keeps the time of day; e.g. a call
        // at 14:00 targets rows stamped before 14:00 seven days earlier.
        cal.add(Calendar.DATE,days);
        Log.e("Date - 7d", simpleDateFormat.format(cal.getTime()));
        SQLiteDatabase db = this.getWritableDatabase();

        Log.d("location.getEventTimestamp()", simpleDateFormat.format(cal.getTime()));
        // SQLite compares the TEXT column with the bound string character by character, not as
        // dates. The comparison is strict, so a row stamped exactly at the cutoff is kept.
        db.delete(Schema.TABLE_NAME, Schema.COLUMN_NAME_EVENT_TIMESTAMP + " < ?", new String[]{simpleDateFormat.format(cal.getTime())});

        db.close();
    }

    /**
     * Deletes all the location on the database.
     *
     *
     */
    public void deleteAllLocations() {

        // The delete below passes a null where clause, which removes every row but keeps the table
        // itself.
        SQLiteDatabase db = this.getWritableDatabase();

        // delete all location
        db.delete(Schema.TABLE_NAME, null, null);

        db.close();
    }
}
