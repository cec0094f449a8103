// Stand-in for Google Play services' CameraUpdate: a rule for computing the next camera position.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    /** Computes the new camera from the current one and the view size in pixels. */
    interface Transform {
        CameraPosition apply(CameraPosition current, int widthPx, int heightPx, float density);
    }

    private final Transform transform;

    CameraUpdate(Transform transform) {
        this.transform = transform;
    }

    /** The unclamped new position; GoogleMap clamps zoom, tilt and bearing. */
    CameraPosition apply(CameraPosition current, int widthPx, int heightPx, float density) {
        return transform.apply(current, widthPx, heightPx, density);
    }
}
