// Stand-in for Google Play services Maps (com.google.android.gms.maps.model.BitmapDescriptor): a marker image.
package com.google.android.gms.maps.model;

/**
 * The stand-in map draws no images, so a descriptor holds nothing.
 */
public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
