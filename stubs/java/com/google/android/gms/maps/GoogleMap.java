// Stand-in for Google Play services' GoogleMap: keeps state, draws nothing.
package com.google.android.gms.maps;

import android.util.DisplayMetrics;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    /**
     * The same limits for every map type and place, whereas Play services' limits vary with map
     * type and location.
     */
    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final MapView mapView;
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<GroundOverlay> groundOverlays = new ArrayList<GroundOverlay>();
    private final List<TileOverlay> tileOverlays = new ArrayList<TileOverlay>();
    private int nextMarkerId;
    private int nextGroundOverlayId;
    private int nextTileOverlayId;

    private int mapType = MAP_TYPE_NORMAL;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0f, 0f);

    private OnCameraChangeListener onCameraChangeListener;
    private OnMapLongClickListener onMapLongClickListener;
    private OnMarkerDragListener onMarkerDragListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;

    GoogleMap(MapView mapView) {
        this.mapView = mapView;
    }

    public Marker addMarker(MarkerOptions options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("MarkerOptions has no position");
        }
        final Marker[] holder = new Marker[1];
        Marker marker = new Marker("m" + nextMarkerId++, options, new Runnable() {
            @Override
            public void run() {
                markers.remove(holder[0]);
            }
        });
        holder[0] = marker;
        markers.add(marker);
        return marker;
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        if (options.getLocation() == null) {
            throw new IllegalArgumentException("GroundOverlayOptions has no position");
        }
        final GroundOverlay[] holder = new GroundOverlay[1];
        GroundOverlay overlay = new GroundOverlay("go" + nextGroundOverlayId++, options, new Runnable() {
            @Override
            public void run() {
                groundOverlays.remove(holder[0]);
            }
        });
        holder[0] = overlay;
        groundOverlays.add(overlay);
        return overlay;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        final TileOverlay[] holder = new TileOverlay[1];
        TileOverlay overlay = new TileOverlay("to" + nextTileOverlayId++, options, new Runnable() {
            @Override
            public void run() {
                tileOverlays.remove(holder[0]);
            }
        });
        holder[0] = overlay;
        tileOverlays.add(overlay);
        return overlay;
    }

    public void setMapType(int type) {
        this.mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        applyUpdate(update, null);
    }

    public void animateCamera(CameraUpdate update) {
        applyUpdate(update, null);
    }

    /**
     * Jumps at once and ignores durationMs; Play services animates over time, calls onFinish only
     * when the animation ends, and calls onCancel if it is interrupted.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        applyUpdate(update, callback);
    }

    public Projection getProjection() {
        return new Projection(camera, viewWidth(), viewHeight(), density());
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        this.onCameraChangeListener = listener;
    }

    /**
     * No touches reach this map, so the long-click, drag and info-window listeners never fire by
     * themselves; tests take them from the getters below and call them, whereas Play services
     * calls them on user input.
     */
    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        this.onMapLongClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        this.onMarkerDragListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        this.onInfoWindowClickListener = listener;
    }

    // --- Read-back getters (not in Play services) for runs and tests. ---

    /** A snapshot of the markers now on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<Marker>(markers));
    }

    /** A snapshot of the ground overlays now on the map, in the order they were added. */
    public List<GroundOverlay> getGroundOverlays() {
        return Collections.unmodifiableList(new ArrayList<GroundOverlay>(groundOverlays));
    }

    /** A snapshot of the tile overlays now on the map, in the order they were added. */
    public List<TileOverlay> getTileOverlays() {
        return Collections.unmodifiableList(new ArrayList<TileOverlay>(tileOverlays));
    }

    public OnMapLongClickListener getOnMapLongClickListener() {
        return onMapLongClickListener;
    }

    public OnMarkerDragListener getOnMarkerDragListener() {
        return onMarkerDragListener;
    }

    public OnInfoWindowClickListener getOnInfoWindowClickListener() {
        return onInfoWindowClickListener;
    }

    // --- Internals. ---

    private void applyUpdate(CameraUpdate update, CancelableCallback callback) {
        CameraPosition next = update.apply(camera, viewWidth(), viewHeight(), density());
        // Tilt is clamped to 0..90 at every zoom, while Play services lowers the upper limit at
        // low zooms.
        camera = new CameraPosition(next.target,
                clamp(next.zoom, MIN_ZOOM, MAX_ZOOM),
                clamp(next.tilt, 0f, 90f),
                normaliseBearing(next.bearing));
        if (onCameraChangeListener != null) {
            onCameraChangeListener.onCameraChange(camera);
        }
        if (callback != null) {
            callback.onFinish();
        }
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    private static float normaliseBearing(float bearing) {
        float b = bearing % 360f;
        if (b < 0f) {
            b += 360f;
        }
        if (b >= 360f) {
            b = 0f;
        }
        return b;
    }

    private DisplayMetrics metrics() {
        return mapView.getResources().getDisplayMetrics();
    }

    private float density() {
        return metrics().density;
    }

    /** The view's size, or the display's when the view is not laid out yet. */
    private int viewWidth() {
        return isLaidOut() ? mapView.getWidth() : metrics().widthPixels;
    }

    private int viewHeight() {
        return isLaidOut() ? mapView.getHeight() : metrics().heightPixels;
    }

    private boolean isLaidOut() {
        return mapView.getWidth() > 0 && mapView.getHeight() > 0;
    }
}
