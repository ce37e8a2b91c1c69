package com.evvelio.landstarhqapi;

/**
 * A stop offered as ETA location: code is the stop sequence, text the label shown.
 */
public class ETALocation {

    public String code;
    public String text;


    public ETALocation(String code, String text){
        this.code = code;
        this.text = text;
    }
}
