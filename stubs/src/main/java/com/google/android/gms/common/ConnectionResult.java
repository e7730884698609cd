// Stand-in for Google Play services (com.google.android.gms.common.ConnectionResult): why a connection failed.
package com.google.android.gms.common;

/**
 * The stand-in's connections never fail, so none is ever made.
 */
public final class ConnectionResult {

    private ConnectionResult() {
    }
}
