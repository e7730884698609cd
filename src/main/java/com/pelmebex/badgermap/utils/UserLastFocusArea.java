package com.pelmebex.badgermap.utils;

/**
 * Where the user last left the map, stored as JSON per user id. The zoom level is read straight
 * from the field, latitude and longitude through the getters.
 */
public class UserLastFocusArea {
    private double lastLatitude;
    private double lastLongitude;
    public float lastZoomLevel;

    public double getLastLatitude() {
        return lastLatitude;
    }

    public void setLastLatitude(double lastLatitude) {
        this.lastLatitude = lastLatitude;
    }

    public double getLastLongitude() {
        return lastLongitude;
    }

    public void setLastLongitude(double lastLongitude) {
        this.lastLongitude = lastLongitude;
    }

    public void setLastZoomLevel(float lastZoomLevel) {
        this.lastZoomLevel = lastZoomLevel;
    }
}
