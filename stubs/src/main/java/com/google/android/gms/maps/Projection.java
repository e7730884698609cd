// Stand-in for Google Play services Maps (com.google.android.gms.maps.Projection): screen pixels <-> lat/lng.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Web Mercator, as the real map: at zoom z the world is 256 * 2^z dp wide, and the camera target
 * sits at the centre of the map view. A snapshot of the camera when getProjection() was called.
 */
public final class Projection {

    static final double TILE_SIZE = 256;
    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    private final double worldSize;
    private final double centerX;
    private final double centerY;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height, float density) {
        worldSize = TILE_SIZE * density * Math.pow(2, camera.zoom);
        centerX = (camera.target.longitude + 180) / 360 * worldSize;
        centerY = mercatorY(camera.target.latitude) * worldSize;
        this.width = width;
        this.height = height;
    }

    public LatLng fromScreenLocation(Point point) {
        double x = centerX + point.x - width / 2.0;
        double y = Math.max(0, Math.min(worldSize, centerY + point.y - height / 2.0));
        return new LatLng(latitudeOf(y / worldSize), x / worldSize * 360 - 180);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng nearLeft = fromScreenLocation(new Point(0, height));
        LatLng nearRight = fromScreenLocation(new Point(width, height));
        LatLng farLeft = fromScreenLocation(new Point(0, 0));
        LatLng farRight = fromScreenLocation(new Point(width, 0));
        LatLngBounds bounds = new LatLngBounds(nearLeft, farRight);
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
    }

    /**
     * 0 at the north edge of the world, 1 at the south edge.
     */
    static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double latitudeOf(double mercatorY) {
        return 90 - 360 * Math.atan(Math.exp((mercatorY - 0.5) * 2 * Math.PI)) / Math.PI;
    }

    static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }
}
