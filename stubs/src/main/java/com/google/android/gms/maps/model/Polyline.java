// Stand-in for Google Play services Maps (com.google.android.gms.maps.model.Polyline): a line the map keeps but does not draw.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Polyline {

    private final Collection<Polyline> owner;

    public Polyline(PolylineOptions options, Collection<Polyline> owner) {
        this.owner = owner;
    }

    public void remove() {
        owner.remove(this);
    }

    public void setZIndex(float zIndex) {
    }
}
