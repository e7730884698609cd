package com.pelmebex.badgermap.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connection check used before every server request.
 */
public class Network {

    /**
     * Returns true when there is NO network connection, so callers run their online path under
     * !checkNetworkConnection(context).
     */
    public static boolean checkNetworkConnection(Context context) {
        if (context == null) {
            return true;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return networkInfo == null || !networkInfo.isConnected();
    }
}
