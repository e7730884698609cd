// Stand-in for Google Play services Location (com.google.android.gms.location.LocationRequest).
package com.google.android.gms.location;

/**
 * The stand-in asks Android's GPS and network providers for every update whatever the priority.
 */
public final class LocationRequest {

    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    public LocationRequest setPriority(int priority) {
        return this;
    }
}
