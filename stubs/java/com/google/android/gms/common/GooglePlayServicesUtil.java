// Stand-in for Google Play services' GooglePlayServicesUtil: only the licence-text lookup.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    public static String getOpenSourceSoftwareLicenseInfo(Context context) {
        // Fixed text, and the context is ignored; Play services returns its licence notices.
        return "\nMap and location services in this build are a stand-in and ship no third-party licence text.";
    }
}
