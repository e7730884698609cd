// Stand-in for Google Play services Maps (com.google.android.gms.maps.CameraUpdate): a camera move to apply.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Either a target with a zoom, or bounds to fit into a view of width x height pixels less padding.
 */
public final class CameraUpdate {

    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int width;
    private final int height;
    private final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int width, int height, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
    }

    /**
     * The camera position this update leads to, on a screen of the given density.
     */
    CameraPosition apply(float density) {
        if (bounds == null) {
            return new CameraPosition(target, Projection.clampZoom(zoom));
        }
        double west = bounds.southwest.longitude;
        double east = bounds.northeast.longitude;
        double lngFraction = (west > east ? east + 360 - west : east - west) / 360;
        double north = Projection.mercatorY(bounds.northeast.latitude);
        double south = Projection.mercatorY(bounds.southwest.latitude);
        double latFraction = south - north;
        double tile = Projection.TILE_SIZE * density;
        double zoomX = lngFraction > 0 ? log2((width - 2 * padding) / (tile * lngFraction)) : Projection.MAX_ZOOM;
        double zoomY = latFraction > 0 ? log2((height - 2 * padding) / (tile * latFraction)) : Projection.MAX_ZOOM;
        LatLng center = new LatLng(Projection.latitudeOf((north + south) / 2), bounds.getCenter().longitude);
        return new CameraPosition(center, Projection.clampZoom((float) Math.min(zoomX, zoomY)));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
