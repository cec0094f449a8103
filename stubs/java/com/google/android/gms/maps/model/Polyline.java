// Stand-in for Google Play services' Polyline: nothing here creates one; remove() does nothing.
package com.google.android.gms.maps.model;

public final class Polyline {
    Polyline() {
    }

    public void remove() {
    }
}
