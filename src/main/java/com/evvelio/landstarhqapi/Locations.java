/*
 * Value holder for one location report with a timestamp, fix accuracy, success flag or failure
 * reason, coordinates and address parts, exposed through getters and a one-line toString. The
 * short constructor fills only the timestamp, flag, reason and coordinates.
 */
package com.evvelio.landstarhqapi;

public class Locations {
    public String eventTimestamp;
    /**
     * A double here, while GPSTracker reports accuracy as a float.
     */
    public double fixAccuracy;
    public boolean hasLocation;
    public String failureReason;
    public double latitude;
    public double longitude;
    public String city;
    public String state;
    public String county;
    public String postalCode;
    public String country;

    public Locations(String eventTimestamp, double fixAccuracy, boolean hasLocation, String failureReason, double latitude, double longitude, String city, String state, String county, String postalCode, String country) {
        this.eventTimestamp = eventTimestamp;
        this.fixAccuracy = fixAccuracy;
        this.hasLocation = hasLocation;
        this.failureReason = failureReason;
        this.latitude = latitude;
        this.longitude = longitude;
        this.city = city;
        this.state = state;
        this.county = county;
        this.postalCode = postalCode;
        this.country = country;
    }

    /**
     * Leaves fixAccuracy at 0.0 and city, state, county, postalCode and country null.
     */
    public Locations(String eventTimestamp, boolean hasLocation, String failureReason, double latitude, double longitude) {
        this.eventTimestamp = eventTimestamp;
        this.hasLocation = hasLocation;
        this.failureReason = failureReason;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getEventTimestamp(){
        return this.eventTimestamp;
    }
    public double getFixAccuracy(){
        return this.fixAccuracy;
    }
    public boolean getHasLocation(){
        return this.hasLocation;
    }
    public String getFailureReason(){
        return this.failureReason;
    }
    public double getLatitude(){
        return this.latitude;
    }
    public double getLongitude(){
        return this.longitude;
    }
    public String getCity(){
        return this.city;
    }
    public String getState(){
        return this.state;
    }
    public String getCounty(){
        return this.county;
    }
    public String getPostalCode(){
        return this.postalCode;
    }
    public String getCountry(){
        return this.country;
    }

    @Override
    public String toString(){
        // Fields that were never set print as "null", so an object from the short constructor
        // shows "city: null" and similar entries.
        return "EventTimestamp: "+ getEventTimestamp() + ", FixAccuracy: "+ getFixAccuracy() + ", hasLocation: "+ getHasLocation() + ", failureReason: "+ getFailureReason() +
                ", latitude: "+ getLatitude() + ", longitude: "+ getLongitude() + ", city: "+ getCity() + ", state: "+ getState() + ", county: "+ getCounty() +
                ", postalcode: "+ getPostalCode() + ", country: "+ getCountry();
    }
}
