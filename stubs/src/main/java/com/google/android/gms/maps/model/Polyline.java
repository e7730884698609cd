// Stand-in for Google Play services Maps (com.google.android.gms.maps.model.Polyline): a line the map keeps but does not draw.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Polyline {

    private final Collection<Polyline> owner;
    private final List<LatLng> points;
    private float zIndex;

    public Polyline(PolylineOptions options, Collection<Polyline> owner) {
        this.owner = owner;
        points = new ArrayList<>(options.points);
    }

    public void remove() {
        owner.remove(this);
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }
}
