package com.evvelio.landstarhqapi;

import java.util.List;

/**
 * One activity of a freight bill: its index, status update code, description and the customer
 * reason codes that apply to it. All fields are public.
 */
public class Activities {

    public int activityIndex;
    public String statusUpdateCode;
    public String description;
    public List<String> customer_reason_code;


    public Activities(int activityIndex, String statusUpdateCode, String statusUpdateDescription, List<String> customerReasonCodes){
        this.activityIndex = activityIndex;
        this.statusUpdateCode = statusUpdateCode;
        this.description = statusUpdateDescription;
        this.customer_reason_code = customerReasonCodes;
    }
}
