/*
 * Pairs a code with its display text in two public fields.
 */
package com.evvelio.landstarhqapi;

public class Reasons {

    public String code;
    public String text;


    public Reasons(String code, String text){
        this.code = code;
        this.text = text;
    }
}
