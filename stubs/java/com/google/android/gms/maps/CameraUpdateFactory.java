// Stand-in for Google Play services' CameraUpdateFactory: makes CameraUpdates applied at once by GoogleMap.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate(new CameraUpdate.Transform() {
            @Override
            public CameraPosition apply(CameraPosition current, int widthPx, int heightPx, float density) {
                return new CameraPosition(latLng, current.zoom, current.tilt, current.bearing);
            }
        });
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate(new CameraUpdate.Transform() {
            @Override
            public CameraPosition apply(CameraPosition current, int widthPx, int heightPx, float density) {
                return new CameraPosition(latLng, zoom, current.tilt, current.bearing);
            }
        });
    }

    public static CameraUpdate newCameraPosition(final CameraPosition cameraPosition) {
        return new CameraUpdate(new CameraUpdate.Transform() {
            @Override
            public CameraPosition apply(CameraPosition current, int widthPx, int heightPx, float density) {
                return cameraPosition;
            }
        });
    }

    /**
     * Play services throws if this is applied before the map is laid out; here GoogleMap falls
     * back to the display size.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int paddingPx) {
        return new CameraUpdate(new CameraUpdate.Transform() {
            @Override
            public CameraPosition apply(CameraPosition current, int widthPx, int heightPx, float density) {
                LatLng center = bounds.getCenter();
                float zoom = fittingZoom(bounds, center, widthPx - 2.0 * paddingPx,
                        heightPx - 2.0 * paddingPx, density);
                return new CameraPosition(center, zoom, 0f, 0f);
            }
        });
    }

    /**
     * The largest zoom at which the bounds, centred on center, fit in availW x availH pixels.
     * Rounded down to a float that is strictly below the exact value, so the bounds really fit.
     */
    private static float fittingZoom(LatLngBounds bounds, LatLng center, double availW, double availH,
            float density) {
        double w = Math.max(availW, 1.0);
        double h = Math.max(availH, 1.0);
        double base = Projection.TILE_SIZE * density; // world size in pixels at zoom 0

        double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        if (lngSpan < 0) {
            lngSpan += 360.0; // crosses the antimeridian
        }
        double spanX = lngSpan / 360.0; // fraction of the world width

        double centerY = Projection.worldY(center.latitude);
        double northY = Projection.worldY(bounds.northeast.latitude);
        double southY = Projection.worldY(bounds.southwest.latitude);
        double spanY = 2.0 * Math.max(Math.abs(centerY - northY), Math.abs(southY - centerY));

        double zoom = Double.POSITIVE_INFINITY;
        if (spanX > 0) {
            zoom = Math.min(zoom, log2(w / (spanX * base)));
        }
        if (spanY > 0) {
            zoom = Math.min(zoom, log2(h / (spanY * base)));
        }
        if (Double.isInfinite(zoom) || zoom > GoogleMap.MAX_ZOOM) {
            return GoogleMap.MAX_ZOOM;
        }
        float result = (float) zoom;
        if (result >= zoom) {
            result = Math.nextDown(result);
        }
        return result;
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2.0);
    }
}
