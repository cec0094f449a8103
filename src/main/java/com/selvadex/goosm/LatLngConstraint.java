/*
 * Wraps a LatLng as a TFConstraint; getImmutableCopy builds a new LatLng from the same latitude
 * and longitude, so the copy shares no instance.
 */
package com.selvadex.goosm;

import com.google.android.gms.maps.model.LatLng;
import com.selvadex.andtools.TFConstraint;

public class LatLngConstraint implements TFConstraint<LatLngConstraint> {
  
  final LatLng latlng;
  
  public LatLngConstraint(final LatLng latlng) {
    this.latlng = latlng;
  }

  @Override
  public LatLngConstraint getImmutableCopy() {
    final LatLng immutableLatLng = new LatLng(latlng.latitude, latlng.longitude);
    return new LatLngConstraint(immutableLatLng);
  }
}
