/*
 * Callback receiving the previous and current map zoom levels.
 */
package com.selvadex.andtools.gmap;

public interface ZoomGestureListener {
	
	public void onZoom(float oldZoom, float zoom);

}
