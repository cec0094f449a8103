// Stand-in for Google Play services' GroundOverlay: keeps its state, draws nothing.
package com.google.android.gms.maps.model;

public final class GroundOverlay {
    private final String id;
    private final Runnable onRemove;
    private final LatLng position;
    private final float width;
    private final float zIndex;
    private float bearing;
    private boolean removed;

    /**
     * Not part of the Play services API: only the stand-in GoogleMap (another package) calls this.
     * onRemove is run once, by the first remove(), to take the overlay off its map.
     */
    public GroundOverlay(String id, GroundOverlayOptions options, Runnable onRemove) {
        this.id = id;
        this.onRemove = onRemove;
        // The image and anchor in options are dropped, while Play services draws that image at
        // that anchor.
        this.position = options.getLocation();
        this.width = options.getWidth();
        this.zIndex = options.getZIndex();
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public float getWidth() {
        return width;
    }

    public float getBearing() {
        return bearing;
    }

    public void setBearing(float bearing) {
        this.bearing = bearing;
    }

    public float getZIndex() {
        return zIndex;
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
