// Stand-in for Google Play services' TileProvider: a marker interface; nothing is ever asked for tiles.
package com.google.android.gms.maps.model;

public interface TileProvider {
}
