// Stand-in for Google Play services Maps (com.google.android.gms.maps.model.TileOverlay): an overlay the map keeps but does not draw.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class TileOverlay {

    private final Collection<TileOverlay> owner;
    private final TileProvider tileProvider;

    public TileOverlay(TileOverlayOptions options, Collection<TileOverlay> owner) {
        this.owner = owner;
        tileProvider = options.tileProvider;
    }

    public void remove() {
        owner.remove(this);
    }

    /**
     * The provider the overlay asks for tile URLs, for reading which tiles the map would load.
     */
    public TileProvider getTileProvider() {
        return tileProvider;
    }

    public void setZIndex(float zIndex) {
    }

    /**
     * No tiles are fetched, so none are cached.
     */
    public void clearTileCache() {
    }
}
