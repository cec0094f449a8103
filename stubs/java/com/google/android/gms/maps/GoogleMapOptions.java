// Stand-in for Google Play services' GoogleMapOptions: carries no options.
package com.google.android.gms.maps;

public final class GoogleMapOptions {
    public GoogleMapOptions() {
    }
}
