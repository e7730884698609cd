// Stand-in for Google Play services Maps (com.google.android.gms.maps.model.PolylineOptions).
package com.google.android.gms.maps.model;

/**
 * Unlike the real class, this discards even the points.
 */
public final class PolylineOptions {

    public PolylineOptions add(LatLng point) {
        return this;
    }

    public PolylineOptions width(float width) {
        return this;
    }

    public PolylineOptions color(int color) {
        return this;
    }

    public PolylineOptions geodesic(boolean geodesic) {
        return this;
    }
}
