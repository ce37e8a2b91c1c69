/*
 * Holds the values of one status update in a mutable bean, with a setter and a getter for each
 * field and no validation or conversion. Apart from the id, the two indexes, the submitted flag
 * and the reference list, every value is a String stored exactly as given. Timestamps,
 * coordinates, weights and counts are therefore formatted and parsed by callers. Unset strings
 * stay null, the ints stay 0 and the flag stays false, while the reference list starts empty.
 * toString prints only some of the fields, for logging.
 */
package com.evvelio.landstarhqapi;

import java.util.ArrayList;
import java.util.List;

public class StatusUpdateFields {

    /**
     * Stays 0 until setId is called; nothing here assigns it or checks it for uniqueness.
     */
    private int id;

    /**
     * Starts false and changes only through setSubmitted.
     */
    private boolean isSubmitted;

    /**
     * Kept verbatim, with no trimming, null check or format check.
     */
    private String freightBillNumber;
    private String statusUpdateCode;

    /**
     * Level, stop and place values, including latitude and longitude, are text, so a coordinate
     * keeps whatever digits and format it was set with.
     */
    private String majorLevel;
    private String minorLevel;
    private String stopSequence;
    private String statusUpdateCity;
    private String statusUpdateCountry;
    private String statusUpdateCounty;
    private String latitude;
    private String longitude;
    private String statusUpdateState;
    private String stopWeight;



    /**
     * Timing, comment and code fields follow the same rule: any timestamp or code format is the
     * caller's to enforce.
     */
    private String scheduleDepartureTimestamp;
    private String etaStopSequence;
    private String etaTimestamp;
    private String enteredComment;
    private String statusUpdateTimestamp;
    private String lateReasonCode;
    private String exceptionCode;
    private String signedFor;
    private String stopPieces;
    /**
     * Three numbered slots, each a trio of resource, percent-full and pieces with its own setters;
     * a slot never set leaves all three null.
     */
    private String customerResource1;
    private String customerResourcePercentFull1;
    private String customerResourcePieces1;
    private String customerResource2;
    private String customerResourcePercentFull2;
    private String customerResourcePieces2;
    private String customerResource3;
    private String customerResourcePercentFull3;
    private String customerResourcePieces3;
    /**
     * Starting as an empty list means getReferences returns non-null unless setReferences is
     * passed null.
     */
    private List<CustomerReferenceNumber> references = new ArrayList<>(0);
    /**
     * Both indexes default to 0 until set.
     */
    private int stopIndex;
    private int activityIndex;


    /**
     * SETTERS NEEDED TO UPDATE THE CLASS
     */

    public void setFreightBillNumber(String freightBillNumber) {
        this.freightBillNumber = freightBillNumber;
    }

    public void setStatusUpdateCode(String statusUpdateCode) {
        this.statusUpdateCode = statusUpdateCode;
    }

    public void setMajorLevel(String majorLevel) {
        this.majorLevel = majorLevel;
    }

    public void setMinorLevel(String minorLevel) {
        this.minorLevel = minorLevel;
    }

    public void setStopSequence(String stopSequence) {
        this.stopSequence = stopSequence;
    }

    public void setStatusUpdateCity(String statusUpdateCity) {
        this.statusUpdateCity = statusUpdateCity;
    }

    public void setStatusUpdateCountry(String statusUpdateCountry) {
        this.statusUpdateCountry = statusUpdateCountry;
    }

    public void setStatusUpdateCounty(String statusUpdateCounty) {
        this.statusUpdateCounty = statusUpdateCounty;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setStatusUpdateState(String statusUpdateState) {
        this.statusUpdateState = statusUpdateState;
    }

    /**
     * Weight is text, so its units and decimal format are whatever the caller passes.
     */
    public void setStopWeight(String stopWeight) {
        this.stopWeight = stopWeight;
    }

    public void setScheduleDepartureTimestamp(String scheduleDepartureTimestamp) {
        this.scheduleDepartureTimestamp = scheduleDepartureTimestamp;
    }

    public void setEtaStopSequence(String etaStopSequence) {
        this.etaStopSequence = etaStopSequence;
    }

    public void setEtaTimestamp(String etaTimestamp) {
        this.etaTimestamp = etaTimestamp;
    }

    /**
     * Any length or content is accepted, including null and empty.
     */
    public void setEnteredComment(String enteredComment) {
        this.enteredComment = enteredComment;
    }

    public void setStatusUpdateTimestamp(String statusUpdateTimestamp) {
        this.statusUpdateTimestamp = statusUpdateTimestamp;
    }

    /**
     * Stored without checking it against any list of codes.
     */
    public void setLateReasonCode(String lateReasonCode) {
        this.lateReasonCode = lateReasonCode;
    }

    public void setExceptionCode(String exceptionCode) {
        this.exceptionCode = exceptionCode;
    }

    public void setSignedFor(String signedFor) {
        this.signedFor = signedFor;
    }

    public void setStopPieces(String stopPieces) {
        this.stopPieces = stopPieces;
    }

    /**
     * Fills slot 1 only. Slots 2 and 3 are set separately, and nothing requires the slots to be
     * filled in order.
     */
    public void setCustomerResource1(String customerResource1) {
        this.customerResource1 = customerResource1;
    }

    public void setCustomerResourcePercentFull1(String customerResourcePercentFull1) {
        this.customerResourcePercentFull1 = customerResourcePercentFull1;
    }

    public void setCustomerResourcePieces1(String customerResourcePieces1) {
        this.customerResourcePieces1 = customerResourcePieces1;
    }

    public void setCustomerResource2(String customerResource2) {
        this.customerResource2 = customerResource2;
    }

    public void setCustomerResourcePercentFull2(String customerResourcePercentFull2) {
        this.customerResourcePercentFull2 = customerResourcePercentFull2;
    }

    public void setCustomerResourcePieces2(String customerResourcePieces2) {
        this.customerResourcePieces2 = customerResourcePieces2;
    }

    public void setCustomerResource3(String customerResource3) {
        this.customerResource3 = customerResource3;
    }

    public void setCustomerResourcePercentFull3(String customerResourcePercentFull3) {
        this.customerResourcePercentFull3 = customerResourcePercentFull3;
    }

    public void setCustomerResourcePieces3(String customerResourcePieces3) {
        this.customerResourcePieces3 = customerResourcePieces3;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show through getReferences.
     */
    public void setReferences(List<CustomerReferenceNumber> references) {
        this.references = references;
    }


    /**
     * No range check is made, so negative values are kept.
     */
    public void setStopIndex(int stopIndex) {
        this.stopIndex = stopIndex;
    }

    public void setActivityIndex(int activityIndex) {
        this.activityIndex = activityIndex;
    }

    /**
     * Named setSubmitted to pair with the isSubmitted getter, following the bean naming for a
     * boolean flag.
     */
    public void setSubmitted(boolean submitted) {
        isSubmitted = submitted;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Returns 0 when setId was never called.
     */
    public int getId() {
        return id;
    }

    public String getFreightBillNumber() {
        return freightBillNumber;
    }

    public String getStatusUpdateCode() {
        return statusUpdateCode;
    }

    public String getMajorLevel() {
        return majorLevel;
    }

    public String getMinorLevel() {
        return minorLevel;
    }

    /**
     * Returns the stop sequence as text, while StopUpdates holds it as an int, so comparing the
     * two needs a conversion.
     */
    public String getStopSequence() {
        return stopSequence;
    }

    public String getStatusUpdateCity() {
        return statusUpdateCity;
    }

    public String getStatusUpdateCountry() {
        return statusUpdateCountry;
    }

    public String getStatusUpdateCounty() {
        return statusUpdateCounty;
    }

    /**
     * Returns the stored text, or null if it was never set; a caller needing a number must parse
     * it.
     */
    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getStatusUpdateState() {
        return statusUpdateState;
    }

    public String getStopWeight() {
        return stopWeight;
    }

    public String getScheduleDepartureTimestamp() {
        return scheduleDepartureTimestamp;
    }

    public String getEtaStopSequence() {
        return etaStopSequence;
    }

    /**
     * Returned as set; no parsing to a date happens here.
     */
    public String getEtaTimestamp() {
        return etaTimestamp;
    }

    public String getEnteredComment() {
        return enteredComment;
    }

    public String getStatusUpdateTimestamp() {
        return statusUpdateTimestamp;
    }

    public String getLateReasonCode() {
        return lateReasonCode;
    }

    public String getExceptionCode() {
        return exceptionCode;
    }

    public String getSignedFor() {
        return signedFor;
    }

    /**
     * Returned as text. Empty and non-numeric values are possible, since setStopPieces accepts any
     * string.
     */
    public String getStopPieces() {
        return stopPieces;
    }

    public String getCustomerResource1() {
        return customerResource1;
    }

    public String getCustomerResourcePercentFull1() {
        return customerResourcePercentFull1;
    }

    public String getCustomerResourcePieces1() {
        return customerResourcePieces1;
    }

    public String getCustomerResource2() {
        return customerResource2;
    }

    public String getCustomerResourcePercentFull2() {
        return customerResourcePercentFull2;
    }

    public String getCustomerResourcePieces2() {
        return customerResourcePieces2;
    }

    public String getCustomerResource3() {
        return customerResource3;
    }

    /**
     * Percent full is text too; no range such as 0 to 100 is enforced.
     */
    public String getCustomerResourcePercentFull3() {
        return customerResourcePercentFull3;
    }

    public String getCustomerResourcePieces3() {
        return customerResourcePieces3;
    }

    /**
     * Returns the held list, not a copy, so adding to it changes this object's references.
     */
    public List<CustomerReferenceNumber> getReferences() {
        return references;
    }

    public int getStopIndex() {
        return stopIndex;
    }

    public int getActivityIndex() {
        return activityIndex;
    }

    /**
     * False until setSubmitted(true) is called.
     */
    public boolean isSubmitted() {
        return isSubmitted;
    }

    /**
     * Leaves out the id, the two levels, city, state, country, county, latitude, longitude, stop
     * weight and both indexes, so two objects can print alike yet differ. A null string prints as
     * 'null' in quotes, the same as the text null.
     */
    @Override
    public String toString() {
        return "StatusUpdateFields{" +
                "freightBillNumber='" + freightBillNumber + '\'' +
                ", statusUpdateCode='" + statusUpdateCode + '\'' +
                ", stopSequence='" + stopSequence + '\'' +
                ", scheduleDepartureTimestamp='" + scheduleDepartureTimestamp + '\'' +
                ", etaStopSequence='" + etaStopSequence + '\'' +
                ", etaTimestamp='" + etaTimestamp + '\'' +
                ", enteredComment='" + enteredComment + '\'' +
                ", statusUpdateTimestamp='" + statusUpdateTimestamp + '\'' +
                ", lateReasonCode='" + lateReasonCode + '\'' +
                ", exceptionCode='" + exceptionCode + '\'' +
                ", signedFor='" + signedFor + '\'' +
                ", stopPieces='" + stopPieces + '\'' +
                ", customerResource1='" + customerResource1 + '\'' +
                ", customerResourcePercentFull1='" + customerResourcePercentFull1 + '\'' +
                ", customerResourcePieces1='" + customerResourcePieces1 + '\'' +
                ", customerResource2='" + customerResource2 + '\'' +
                ", customerResourcePercentFull2='" + customerResourcePercentFull2 + '\'' +
                ", customerResourcePieces2='" + customerResourcePieces2 + '\'' +
                ", customerResource3='" + customerResource3 + '\'' +
                ", customerResourcePercentFull3='" + customerResourcePercentFull3 + '\'' +
                ", customerResourcePieces3='" + customerResourcePieces3 + '\'' +
                ", references=" + references + '\'' +
                ", isSubmitted= " + isSubmitted +
                '}';
    }
}
