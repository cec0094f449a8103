/*
 * Turns a map position into a snippet line for one marker. The filter looks up an address for the
 * constraint's coordinates and formats it, and the published result becomes the marker's snippet,
 * with its info window shown. The posting delay is zero for every constraint, so each one is
 * handed on without waiting.
 */
package com.selvadex.goosm;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.google.android.gms.maps.model.Marker;
import com.selvadex.andtools.TypedFilter;

import java.util.Locale;

public class UpdateSnippetFilter extends TypedFilter<LatLngConstraint> {

	@SuppressWarnings("unused")
	private static final String TAG = UpdateSnippetFilter.class.getSimpleName();
	private static final boolean LOG_V = BuildConfig.DEBUG & false;
	
	private final Context context;
	private final Geocoder geocoder;
	private final Marker marker;
	
	public UpdateSnippetFilter(Context context, Marker marker) {
		this.context=context;
		this.geocoder = new Geocoder(context);
		this.marker=marker;
		Delayer<LatLngConstraint> delayer = new Delayer<LatLngConstraint>(){
			public long getPostingDelay(LatLngConstraint constraint) {
				return 0;
			}
		};
		setDelayer(delayer);
	}

	@Override
	protected TypedFilterResults performFiltering(LatLngConstraint constraint) {
		TypedFilterResults results = new TypedFilterResults();
		// Addresses.getFrom may give null, and the branch below covers that case, so the
		// formatting step always gets an Address.
		Address geoAddr = Addresses
				.getFrom(geocoder, constraint.latlng);
		if (geoAddr==null) {
			// no geocoder result: fall back to an address holding only the coordinates
			geoAddr = new Address(Locale.getDefault());
			geoAddr.setLatitude(constraint.latlng.latitude);
			geoAddr.setLongitude(constraint.latlng.longitude);
		}
		String addr = Addresses.format(context, geoAddr, Addresses.FORMAT_SNIPPET, constraint.latlng);
		// There is exactly one result, and its value is the snippet String. publishResults casts
		// values back to String, so the two must stay matched.
		results.count = 1;
		results.values = addr;
		return results;
	}

	@Override
	protected void publishResults(LatLngConstraint constrainer,
			TypedFilterResults results) {
		marker.setSnippet((String)results.values);
		marker.showInfoWindow();
	}

	
}
