/*
 * Plain data holder whose constructor copies its fourteen arguments, in declaration order, into
 * the same-named public fields. Only isCompletedFirstRecord has a getter and setter, so that flag
 * can be changed after the row is built; every other field is read or written directly.
 */
package com.evvelio.landstarhqapi;

/**
 * One row of the driver's freight bill list, all in public fields. isCompletedFirstRecord marks
 * the first completed bill, where the list's completed section begins.
 */
public class FreightBillList {

    public String freightBillPrefix;
    /**
     * Kept as an int apart from the prefix, so code that finds a row by bill compares this number
     * alone.
     */
    public int freightBillNumber;
    /**
     * The Boolean fields are wrappers and can hold null as well as true or false; unboxing a null
     * one into a boolean throws NullPointerException.
     */
    public Boolean requiredUpdates;
    public Boolean requiredUpdatesCompleted;
    public String originCity;
    public String originState;
    /**
     * The timestamps are stored as the strings passed in; nothing here parses or checks them.
     */
    public String pickupTimestamp;
    public String destinationCity;
    public String destinationState;
    public String deliveryTimestamp;
    public Boolean gpsTrackingAccepted;
    public Boolean gpsTrackingCompleted;
    public Boolean isCompletedFirstRecord;
    public String crcStatus;


    /**
     * The parameters follow the field order, and several neighbours share a type (the city and
     * state strings, the Boolean pairs), so swapping two of them still compiles and silently fills
     * the wrong fields.
     */
    public FreightBillList(String freightBillPrefix,
                           int freightBillNumber,
                           Boolean requiredUpdates,
                           Boolean requiredUpdatesCompleted,
                           String originCity,
                           String originState,
                           String pickupTimestamp,
                           String destinationCity,
                           String destinationState,
                           String deliveryTimestamp,
                           Boolean gpsTrackingAccepted,
                           Boolean gpsTrackingCompleted,
                           Boolean isCompletedFirstRecord,
                           String crcStatus) {

        this.freightBillPrefix = freightBillPrefix;
        this.freightBillNumber = freightBillNumber;
        this.requiredUpdates = requiredUpdates;
        this.requiredUpdatesCompleted = requiredUpdatesCompleted;
        this.originCity = originCity;
        this.originState = originState;
        this.pickupTimestamp = pickupTimestamp;
        this.destinationCity = destinationCity;
        this.destinationState = destinationState;
        this.deliveryTimestamp = deliveryTimestamp;
        this.gpsTrackingAccepted = gpsTrackingAccepted;
        this.gpsTrackingCompleted = gpsTrackingCompleted;
        this.isCompletedFirstRecord = isCompletedFirstRecord;
        this.crcStatus = crcStatus;
    }

    public Boolean getIsCompletedFirstRecord() {
        return isCompletedFirstRecord;
    }

    /**
     * Lets the flag be set after construction, for example on a row that turns out to be the first
     * completed one.
     */
    public void setIsCompletedFirstRecord(Boolean isCompletedFirstRecord) {
        this.isCompletedFirstRecord = isCompletedFirstRecord;
    }
}
