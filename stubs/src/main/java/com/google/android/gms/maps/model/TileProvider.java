// Stand-in for Google Play services Maps (com.google.android.gms.maps.model.TileProvider): the source of overlay tiles.
package com.google.android.gms.maps.model;

/**
 * The stand-in map draws no tiles, so it never asks a provider for one.
 */
public interface TileProvider {
}
