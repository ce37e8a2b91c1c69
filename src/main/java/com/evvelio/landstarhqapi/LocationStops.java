/*
 * Value holder for one stop of a shipment, built once with every field and read through its public
 * fields. Each constructor parameter is copied to one field; the names differ only for
 * pFlowCodeDesc (flowCodeDescription), pStopPostal (stopPostalCode) and pIconUse (iconToUse).
 */
package com.evvelio.landstarhqapi;

public class LocationStops {
    public String billOfLading;
    public String flowCode;
    public String flowCodeDescription;
    public int stopIndex;
    public int stopSequence;
    public String stopType;
    public String stopName;
    public String stopAddress1;
    public String stopCity;
    public String stopState;
    public String stopPostalCode;
    public String stopScheduledDate;
    public String stopActualDate;
    /**
     * Passed through unchanged; this class does not interpret it.
     */
    public int iconToUse;

    public LocationStops(String pBillOfLading, String pFlowCode, String pFlowCodeDesc, int pStopIndex, int pStopSequence,
                         String pStopType, String pStopName, String pStopAddress1, String pStopCity, String pStopState,
                         String pStopPostal, String pStopScheduledDate, String pStopActualDate, int pIconUse) {
        billOfLading = pBillOfLading;
        flowCode= pFlowCode;
        flowCodeDescription = pFlowCodeDesc;
        stopIndex = pStopIndex;
        stopSequence= pStopSequence;
        stopType = pStopType;
        stopName = pStopName;
        stopAddress1 = pStopAddress1;
        stopCity = pStopCity;
        stopState = pStopState;
        stopPostalCode = pStopPostal;
        stopScheduledDate = pStopScheduledDate;
        stopActualDate = pStopActualDate;
        iconToUse = pIconUse;
    }
}
