// Stand-in for Google Play services' Projection: Web Mercator visible region for a fixed camera and view size.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    static final double TILE_SIZE = 256.0;
    static final double MAX_LATITUDE = 85.05112878;

    private final VisibleRegion visibleRegion;

    Projection(CameraPosition camera, int widthPx, int heightPx, float density) {
        this.visibleRegion = computeVisibleRegion(camera, widthPx, heightPx, density);
    }

    public VisibleRegion getVisibleRegion() {
        return visibleRegion;
    }

    /** Fraction (0..1) of the world width at which a longitude lies. */
    static double worldX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** Fraction (0..1) of the world height at which a latitude lies, 0 at the top. */
    static double worldY(double latitude) {
        double lat = clampLatitude(latitude);
        double sin = Math.sin(Math.toRadians(lat));
        return 0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI);
    }

    static double longitudeAt(double worldX) {
        return worldX * 360.0 - 180.0;
    }

    static double latitudeAt(double worldY) {
        double t = Math.PI * (1.0 - 2.0 * worldY);
        return clampLatitude(Math.toDegrees(Math.atan(Math.sinh(t))));
    }

    static double clampLatitude(double latitude) {
        return Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude));
    }

    /**
     * Tilt and bearing are ignored, so the region is always the flat, north-up box; Play services
     * projects the tilted, rotated view and bounds its four corners.
     */
    private static VisibleRegion computeVisibleRegion(CameraPosition camera, int widthPx, int heightPx,
            float density) {
        double worldSize = TILE_SIZE * density * Math.pow(2.0, camera.zoom);
        double centerX = worldX(camera.target.longitude) * worldSize;
        double centerY = worldY(camera.target.latitude) * worldSize;

        double west;
        double east;
        if (widthPx >= worldSize) {
            // The whole world is visible across.
            west = -180.0;
            east = Math.nextDown(180.0);
        } else {
            west = longitudeAt((centerX - widthPx / 2.0) / worldSize);
            east = longitudeAt((centerX + widthPx / 2.0) / worldSize);
        }
        double north = latitudeAt((centerY - heightPx / 2.0) / worldSize);
        double south = latitudeAt((centerY + heightPx / 2.0) / worldSize);

        return new VisibleRegion(new LatLngBounds(new LatLng(south, west), new LatLng(north, east)));
    }
}
