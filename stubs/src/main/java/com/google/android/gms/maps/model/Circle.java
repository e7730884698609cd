// Stand-in for Google Play services Maps (com.google.android.gms.maps.model.Circle): a circle the map keeps but does not draw.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Circle {

    private final Collection<Circle> owner;
    private final double radius;

    public Circle(CircleOptions options, Collection<Circle> owner) {
        this.owner = owner;
        radius = options.radius;
    }

    public void remove() {
        owner.remove(this);
    }

    /**
     * In metres.
     */
    public double getRadius() {
        return radius;
    }
}
