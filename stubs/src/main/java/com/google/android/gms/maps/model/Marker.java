// Stand-in for Google Play services Maps (com.google.android.gms.maps.model.Marker): a marker the map keeps but does not draw.
package com.google.android.gms.maps.model;

import java.util.Collection;

/**
 * Equality is identity, so the marker handed to a click listener equals the one addMarker
 * returned. Calls on a removed marker change only the marker itself; removing twice is harmless.
 */
public final class Marker {

    private final Collection<Marker> owner;
    private LatLng position;
    private String title;
    private String snippet;
    private Object tag;

    /**
     * owner is the map's list of markers, which this marker leaves on remove().
     */
    public Marker(MarkerOptions options, Collection<Marker> owner) {
        this.owner = owner;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
    }

    public void remove() {
        owner.remove(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setIcon(BitmapDescriptor icon) {
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    /**
     * No info window is ever shown by the stand-in, so there is nothing to hide.
     */
    public void hideInfoWindow() {
    }
}
