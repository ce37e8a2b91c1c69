package com.evvelio.landstarhqapi;

/**
 * An exception code with its text. toString gives the text, so a spinner's selected item reads
 * as the label ("" for the blank entry).
 */
public class ExceptionCode {

    public String code;
    public String text;


    public ExceptionCode(String code, String text){
        this.code = code;
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
