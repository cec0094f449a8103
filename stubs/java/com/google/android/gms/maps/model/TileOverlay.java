// Stand-in for Google Play services' TileOverlay: keeps its place on the map, fetches and draws nothing.
package com.google.android.gms.maps.model;

public final class TileOverlay {
    private final String id;
    private final Runnable onRemove;
    private boolean removed;

    /**
     * Not part of the Play services API: only the stand-in GoogleMap (another package) calls this.
     * onRemove is run once, by the first remove(), to take the overlay off its map.
     */
    public TileOverlay(String id, TileOverlayOptions options, Runnable onRemove) {
        this.id = id;
        this.onRemove = onRemove;
    }

    public String getId() {
        return id;
    }

    public void remove() {
        if (removed) {
            return;
        }
        removed = true;
        if (onRemove != null) {
            onRemove.run();
        }
    }
}
