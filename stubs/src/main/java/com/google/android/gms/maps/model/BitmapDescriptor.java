// Stand-in for Google Play services Maps (com.google.android.gms.maps.model.BitmapDescriptor): a marker image.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Holds either a drawable resource id or a bitmap; the stand-in map draws neither.
 */
public final class BitmapDescriptor {

    final int resourceId;
    final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }
}
