// Stand-in for Google Play services' BitmapDescriptor: remembers the Bitmap or marker hue it was made from.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;
    private final float hue;

    BitmapDescriptor(Bitmap bitmap, float hue) {
        this.bitmap = bitmap;
        this.hue = hue;
    }

    /** The Bitmap this was made from, or null for a default marker. */
    Bitmap getBitmap() {
        return bitmap;
    }

    /** The hue of a default marker; meaningless when made from a Bitmap. */
    float getHue() {
        return hue;
    }
}
