package com.evvelio.landstarhqapi;

import android.widget.EditText;
import android.widget.TextView;

/**
 * One customer reference number of a status update. Rows on the Delivery screen also keep their
 * input (currentValue) and status label (statusText); objects read from the database have only
 * the stored values and the status update id.
 */
public class CustomerReferenceNumber {

    public String referenceType;
    public String value;
    public String stopNumber;
    public String sequence;
    public EditText currentValue;
    public boolean isRequired;
    public TextView statusText;
    public int statusUpdateId;


    public CustomerReferenceNumber(){
    }

    public CustomerReferenceNumber(String referenceType, String value, String stopNumber, String sequence, EditText currentValue, boolean isRequired, TextView statusText){
        this.referenceType = referenceType;
        this.value = value;
        this.stopNumber = stopNumber;
        this.sequence = sequence;
        this.currentValue = currentValue;
        this.isRequired = isRequired;
        this.statusText = statusText;
    }

    public String getReferenceType() {
        return referenceType;
    }

    public void setReferenceType(String referenceType) {
        this.referenceType = referenceType;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getStopNumber() {
        return stopNumber;
    }

    public void setStopNumber(String stopNumber) {
        this.stopNumber = stopNumber;
    }

    public String getSequence() {
        return sequence;
    }

    public void setSequence(String sequence) {
        this.sequence = sequence;
    }

    public EditText getCurrentValue() {
        return currentValue;
    }

    public void setIsRequired(boolean isRequired) {
        this.isRequired = isRequired;
    }

    public void setStatusUpdateId(int statusUpdateId) {
        this.statusUpdateId = statusUpdateId;
    }
}
