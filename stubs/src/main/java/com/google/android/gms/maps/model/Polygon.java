// Stand-in for Google Play services Maps (com.google.android.gms.maps.model.Polygon): an area the map keeps but does not draw.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Polygon {

    private final Collection<Polygon> owner;
    private final List<LatLng> points;

    public Polygon(PolygonOptions options, Collection<Polygon> owner) {
        this.owner = owner;
        points = new ArrayList<>(options.points);
    }

    public void remove() {
        owner.remove(this);
    }

    public void setFillColor(int color) {
    }

    /**
     * A copy of the vertices the polygon was made with.
     */
    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }
}
