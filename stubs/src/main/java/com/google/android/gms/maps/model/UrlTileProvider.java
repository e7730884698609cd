// Stand-in for Google Play services Maps (com.google.android.gms.maps.model.UrlTileProvider): tiles named by URL.
package com.google.android.gms.maps.model;

import java.net.URL;

public abstract class UrlTileProvider implements TileProvider {

    public UrlTileProvider(int width, int height) {
    }

    /**
     * Returns the tile's URL, or null when there is no tile at x, y, zoom.
     */
    public abstract URL getTileUrl(int x, int y, int zoom);
}
