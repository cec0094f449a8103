/*
 * Holds the context, the map and a set of ground overlays, plus the map's visible bounds captured
 * when refreshBounds is called. getImmutableCopy returns this same object, so any holder of the
 * "copy" sees later changes to bounds.
 */
package com.selvadex.goosm;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLngBounds;
import com.selvadex.andtools.TFConstraint;

import java.util.Set;

public class POIConstraint implements TFConstraint<POIConstraint> {

    final Context context;
	final Set<GroundOverlay> currentPoiOverlay;
	final GoogleMap map;
	/**
	 * Null until refreshBounds is first called.
	 */
	LatLngBounds bounds;

	public POIConstraint(Context context, GoogleMap map, Set<GroundOverlay> currentPoiOverlay) {
		this.context = context;
		this.map = map;
		this.currentPoiOverlay = currentPoiOverlay;
	}
	
	/**
	 * Reads the map's projection, so it belongs on the main thread like other GoogleMap calls.
	 */
	public void refreshBounds() {
		bounds = map.getProjection().getVisibleRegion().latLngBounds;
	}
	
    @Override
    public POIConstraint getImmutableCopy() {
        // no copy is made: the same instance is returned
        return this;
    }
	
}
