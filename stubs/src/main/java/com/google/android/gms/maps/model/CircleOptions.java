// Stand-in for Google Play services Maps (com.google.android.gms.maps.model.CircleOptions).
package com.google.android.gms.maps.model;

/**
 * Keeps only the radius; the real class also stores the center and colours.
 */
public final class CircleOptions {

    double radius;

    public CircleOptions center(LatLng center) {
        return this;
    }

    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        return this;
    }

    public CircleOptions fillColor(int color) {
        return this;
    }
}
