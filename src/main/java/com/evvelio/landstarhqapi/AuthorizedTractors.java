package com.evvelio.landstarhqapi;

/**
 * One tractor the driver may report for. toString gives the value, which is what an ArrayAdapter
 * shows.
 */
public class AuthorizedTractors {

    public String value;


    public AuthorizedTractors(String value){
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
