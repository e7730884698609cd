// Stand-in for Google Play services Maps (com.google.android.gms.maps.GoogleMapOptions).
package com.google.android.gms.maps;

public final class GoogleMapOptions {

    private boolean liteMode;
    private boolean mapToolbarEnabled;

    public GoogleMapOptions liteMode(boolean enabled) {
        liteMode = enabled;
        return this;
    }

    public GoogleMapOptions mapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
        return this;
    }
}
