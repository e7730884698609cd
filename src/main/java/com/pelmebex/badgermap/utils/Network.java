package com.pelmebex.badgermap.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connection check used before every server request.
 */
public class Network {

    /**
     * Returns true when there is no network connection, and for a null context.
     */
    public static boolean isOffline(Context context) {
        if (context == null) {
            return true;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return networkInfo == null || !networkInfo.isConnected();
    }
}
