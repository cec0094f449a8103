/*
 * Static helpers that turn a map position into a geocoded Address and format an Address as text in
 * one of three styles. getFrom asks the platform Geocoder for at most one result. format hands the
 * address to GeocoderAddressStringifier and, for the snippet style, appends the coordinates.
 */
package com.selvadex.goosm;

import android.annotation.TargetApi;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.selvadex.andtools.VersionTools;

import java.io.IOException;
import java.util.List;

public class Addresses {

	private static final String TAG = Addresses.class.getSimpleName();
	private static final boolean LOG_V = BuildConfig.DEBUG & false;
	
	public static final int FORMAT_MULTILINE = 1;
	public static final int FORMAT_SINGLELINE = 2;
	public static final int FORMAT_SNIPPET = 3;

	@TargetApi(9)
	public static Address getFrom(Geocoder geocoder, LatLng position) {
		Address result = null;
		// The lookup runs only when VersionTools.hasGingerbread() is true and a geocoder is
		// present; otherwise, or after an IOException, null is returned.
		if (VersionTools.hasGingerbread() && Geocoder.isPresent()) {
			try {
				List<Address> addresses = geocoder.getFromLocation(position.latitude, position.longitude, 1);
				if (addresses != null && addresses.size() >= 1) {
					result = addresses.get(0);
				}
			} catch (IOException ioe) {
				Log.e(TAG, "getAddressFrom : Could not get from location : " + position.latitude + " ; " + position.longitude, ioe);
			}
		}
		return result;
	}
	
	public static String format(Context context, Address result, int style, LatLng latlng) {
		String address;
		switch(style) {
		case FORMAT_MULTILINE:
			// Multiline and snippet styles pass true to the stringifier; single line and any
			// unknown style pass false.
			address = new GeocoderAddressStringifier(result, true).getResult();
			break;
		case FORMAT_SNIPPET:
			address = new GeocoderAddressStringifier(result, true).getResult(); 
			// An address with no part at all leaves the coordinates alone.
			if (address.length() > 0) {
				address += " ";
			}
			if (latlng != null) {
				address += context.getString(R.string.marker_snippet_lat_lon, latlng.latitude, latlng.longitude);
			} else {
				// With no latlng given, the coordinates come from the Address itself, so result
				// must not be null here.
				address += context.getString(R.string.marker_snippet_lat_lon, result.getLatitude(), result.getLongitude());
			}
			break;
		case FORMAT_SINGLELINE:
		default:
			address = new GeocoderAddressStringifier(result, false).getResult();
		}
		return address;
	}

	public static String format(Context context, Address result, int style) {
		return format(context, result, style, null);
	}

}
