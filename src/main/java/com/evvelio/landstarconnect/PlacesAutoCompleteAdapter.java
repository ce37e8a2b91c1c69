package com.evvelio.landstarconnect;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.evvelio.landstarhqapi.PlaceAPI;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Desc :-  creates object for place autocomplete adapter class.
 */
class PlacesAutoCompleteAdapter extends ArrayAdapter <String> implements Filterable {
    /**
     * Null until the first lookup; getCount treats that as zero rows.
     */
    ArrayList <JSONObject> resultList;
    public PlaceAPI mPlaceAPI = new PlaceAPI ();
    String stringSelectedItem = "";
    /**
     * Sent with every lookup, and 0 until setCurrentLatLong is called.
     */
    double currentLatitude = 0 , currentLongitude = 0;
    Context mContext;
    int mResource;
    String mPhoneNumber, mDeviceId;
    AlertDialog mAlertDiaglog;
    RelativeLayout menuLayout;
    AutoCompleteTextView mAutoCompleteTextView;
    ProgressBar mAutoCompleteLoader;
    ImageButton mCurrentLocationButton, mCancelLocationButton;
    /**
     * Must hold the latest typed text. Lookups for any other text are not published.
     */
    public String autoCompleteConstraints;

    /**
     * @Desc :- Constructor of the adapter
     */
    public PlacesAutoCompleteAdapter (Context context , int resource , String phoneNumber , String deviceID ,
                                      AutoCompleteTextView autoCompleteTextView ,
                                      ProgressBar autocompleteLoader , ImageButton currentLocationButton ,
                                      ImageButton cancelLocationButton , RelativeLayout menuLayout ,
                                      AlertDialog mAlertDiaglog) {
        // No backing list is passed; count and items come from resultList instead.
        super (context , resource);
        mContext = context;
        mResource = resource;
        mPhoneNumber = phoneNumber;
        mDeviceId = deviceID;
        this.menuLayout = menuLayout;
        mAutoCompleteTextView = autoCompleteTextView;
        mAutoCompleteLoader = autocompleteLoader;
        mCurrentLocationButton = currentLocationButton;
        mCancelLocationButton = cancelLocationButton;
        autoCompleteConstraints = "";
        this.mAlertDiaglog = mAlertDiaglog;
    }

    /**
     * @param latitude  latitude of the Place
     * @param longitude longitude of the Place
     * @Desc :- Set the current latitude and longitude of the Place
     */
    public void setCurrentLatLong (double latitude , double longitude) {
        currentLatitude = latitude;
        currentLongitude = longitude;
    }

    /**
     * @return count of the total no. of places returned
     * @Desc :- Returns the count of total no. of places available
     */
    @Override
    public int getCount ( ) {
        if ( resultList == null )
            return 0;
        else
            return resultList.size ();
    }

    /**
     * @param position position of the item in the list
     * @return item
     * @Desc :- Returns the item string based on the given position
     */
    @Override
    public String getItem (int position) {
        try
        {
            // Only a missing key is caught and returns "". A bad position or a null resultList
            // still throws.
            return resultList.get (position).getString ("text");
        }
        catch (JSONException e)
        {
            e.printStackTrace ();
        }
        return "";
    }

    /**
     * @param position position of the item in the list
     * @return locationText
     * @Desc :- Returns the location text string based on the given position
     */
    public String getLocationText (int position) {
        try
        {
            return resultList.get (position).getString ("text");
        }
        catch (JSONException e)
        {
            e.printStackTrace ();
        }
        return "";
    }

    /**
     * @param position position of the item in the list
     * @Desc :- Returns the city of the Place at the given position
     */
    public String getLocationCity (int position) {
        try
        {
            return resultList.get (position).getString ("city");
        }
        catch (JSONException e)
        {
            e.printStackTrace ();
        }
        return "";
    }

    /**
     * @param position position of the item in the list
     * @Desc :- Returns the state of the Place at the given position
     */
    public String getLocationState (int position) {
        try
        {
            return resultList.get (position).getString ("state");
        }
        catch (JSONException e)
        {
            e.printStackTrace ();
        }
        return "";
    }

    /**
     * @param position position of the item in the list
     * @Desc :- Returns the country of the Place at the given position
     */
    public String getLocationCountry (int position) {
        try
        {
            return resultList.get (position).getString ("country");
        }
        catch (JSONException e)
        {
            e.printStackTrace ();
        }
        return "";
    }

    /**
     * @param position position of the item in the list
     * @Desc :- Returns the latitude of the Place at the given position
     */
    public String getLocationLatitude (int position) {
        try
        {
            return resultList.get (position).getString ("latitude");
        }
        catch (JSONException e)
        {
            e.printStackTrace ();
        }
        return "";
    }

    /**
     * @param position position of the item in the list
     * @Desc :- Returns the longitude of the Place at the given position
     */
    public String getLocationLongitude (int position) {
        try
        {
            return resultList.get (position).getString ("longitude");
        }
        catch (JSONException e)
        {
            e.printStackTrace ();
        }
        return "";
    }

    /**
     * @param position position of the item in the list
     * @Desc :- Returns the county of the Place at the given position
     */
    public String getLocationCounty (int position) {
        try
        {
            return resultList.get (position).getString ("county");
        }
        catch (JSONException e)
        {
            e.printStackTrace ();
        }
        return "";
    }

    /**
     * @param selectedItem of the Place
     * @Desc :- Hold selected location item
     */
    public void setSelectedItem (String selectedItem) {
        stringSelectedItem = selectedItem;
    }

    /**
     * @return selected item of the Place
     * @Desc :- Returns the held selected location item
     */
    public String getSelectedItem ( ) {
        return stringSelectedItem;
    }

    /**
     * @Desc :- Show cancel location icon
     */
    public void showCancelIcon ( ) {
        // Hides the loader and the current-location button, and shows the cancel button and
        // drawable.
        mAutoCompleteLoader.setVisibility (View.GONE);
        mCurrentLocationButton.setVisibility (View.GONE);
        mCancelLocationButton.setVisibility (View.VISIBLE);
        mAutoCompleteTextView.setCompoundDrawablesWithIntrinsicBounds (R.drawable.ic_search , 0 ,
                R.drawable.icon_search_location_cancel , 0);
    }

    @Override
    public Filter getFilter ( ) {
        Filter filter = new Filter () {
            @Override
            protected FilterResults performFiltering (CharSequence constraint) {
                FilterResults filterResults = new FilterResults ();
                // Runs on the filter's worker thread. Text equal to the held selected item
                // triggers no lookup and yields zero results.
                if ( constraint != null && !stringSelectedItem.equals (constraint.toString ()) )
                {
                    // Retrieve the autocomplete results. resultList itself is replaced only in
                    // publishResults, on the UI thread.
                    ArrayList <JSONObject> places = mPlaceAPI.autoComplete (constraint.toString () , currentLatitude ,
                            currentLongitude , mDeviceId , mPhoneNumber);

                    // Assign the data to the FilterResults. A stale response publishes zero
                    // results and leaves the rows as they are.
                    if ( TextUtils.equals (autoCompleteConstraints , constraint) )
                    {
                        filterResults.values = places;
                        filterResults.count = places.size ();
                    }

                }
                return filterResults;
            }

            @Override
            protected void publishResults (CharSequence constraint , FilterResults results) {
                if ( results != null && results.values != null )
                    resultList = (ArrayList <JSONObject>) results.values;
                if ( results != null && results.count > 0 )
                {
                    try
                    {
                        // The ArrayList's toString renders its JSONObjects as a JSON array, e.g.
                        // [{"text":"A"},{"text":"B"}], so it can be parsed back. count > 0
                        // guarantees element 0 exists.
                        JSONArray resultArray = new JSONArray (results.values.toString ());
                        JSONObject resultObject = new JSONObject (resultArray.get (0).toString ());
                        // A first row with this exact text is treated as a failed connection. The
                        // dialog is shown and the list invalidated, and the method returns before
                        // notifyDataSetChanged.
                        if ( resultObject.getString ("text").equals ("Connection failed, please retry.") )
                        {
                            notifyDataSetInvalidated ();
                            Log.e ("ErrorNoInternet" , "true");
                            mAlertDiaglog.show ();
                            if ( menuLayout.isShown () )
                                menuLayout.setVisibility (View.GONE);
                            showCancelIcon ();
                            return;
                        }
                    }
                    catch (JSONException e)
                    {
                        // A parse failure falls through and the rows are published as normal.
                        e.printStackTrace ();
                    }
                    notifyDataSetChanged ();
                    // The cancel icon appears only when rows exist and they belong to the current
                    // text.
                    if ( getCount () > 0 && TextUtils.equals (autoCompleteConstraints , constraint) )
                    {
                        if ( menuLayout.isShown () )
                            menuLayout.setVisibility (View.GONE);
                        showCancelIcon ();
                    }
                }
                else
                {
                    // Reached for empty results: skipped lookups, stale responses, or zero
                    // matches.
                    notifyDataSetInvalidated ();
                    // Holds only when the constraint equals autoCompleteConstraints. A null
                    // constraint never matches, so constraint.toString below is never called on
                    // null.
                    if ( TextUtils.equals (autoCompleteConstraints , constraint) ||
                            (getCount () <= 0 && TextUtils.equals (autoCompleteConstraints , constraint)) )
                    {
                        // With no selection, or with text equal to the selection, the
                        // current-location button is offered. Otherwise the cancel button stays.
                        if ( stringSelectedItem.equals ("") || stringSelectedItem.equals (constraint.toString ()) )
                        {
                            mAutoCompleteLoader.setVisibility (View.GONE);
                            mCurrentLocationButton.setVisibility (View.VISIBLE);
                            mCancelLocationButton.setVisibility (View.GONE);
                            mAutoCompleteTextView.setCompoundDrawablesWithIntrinsicBounds (R.drawable.ic_search , 0 ,
                                    R.drawable.icon_current_location , 0);
                        }
                        else
                            showCancelIcon ();

                    }
                }
            }
        };
        return filter;
    }
}
