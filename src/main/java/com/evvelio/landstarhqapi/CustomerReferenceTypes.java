package com.evvelio.landstarhqapi;

/**
 * A customer reference type code with its display text. Both fields are public.
 */
public class CustomerReferenceTypes {

    public String referenceType;
    public String text;


    public CustomerReferenceTypes(String referenceType, String text){
        this.referenceType = referenceType;
        this.text = text;
    }

    public String getReferenceType() {
        return referenceType;
    }
}
