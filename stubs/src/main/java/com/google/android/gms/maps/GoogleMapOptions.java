// Stand-in for Google Play services Maps (com.google.android.gms.maps.GoogleMapOptions).
package com.google.android.gms.maps;

public final class GoogleMapOptions {

    public GoogleMapOptions liteMode(boolean enabled) {
        return this;
    }

    public GoogleMapOptions mapToolbarEnabled(boolean enabled) {
        return this;
    }
}
