/*
 * Answers whether the device can use a network right now by asking the system ConnectivityManager
 * for its active network.
 */
package com.evvelio.services;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkService {
    public boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // True only when an active network exists and is connected.
        return  activeNetwork != null && activeNetwork.isConnected();
    }
}
