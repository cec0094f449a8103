/*
 * Extends the Maps view so registered listeners learn of zoom changes. On every dispatched touch
 * event, the camera zoom is compared with the last recorded level. When it differs, each listener
 * receives the old and new levels, the new level is recorded, and the event then goes on to the
 * map.
 */
package com.selvadex.andtools.gmap;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;

import java.util.ArrayList;
import java.util.List;

public class GMapView extends MapView {
	
	//===
	
	private List<ZoomGestureListener> zoomGestureListeners;
	/**
	 * Starts at 0, so the first reported change has 0 as its old zoom.
	 */
	private float lastZoomLevel;
	
	//===
	
	public GMapView(Context context, GoogleMapOptions mapOpts) {
		super(context, mapOpts);
	}
	
	public GMapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public GMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public GMapView(Context context) {
		super(context);
	}
	
	//===
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		
		// The check runs before the superclass dispatch, so a zoom caused by this gesture is
		// reported on a later touch event.
		if(zoomGestureListeners != null) {
			
			CameraPosition camPos = getMap().getCameraPosition();
			
			if(camPos.zoom != lastZoomLevel) {
				int nbZoomListeners = zoomGestureListeners.size();
				for(int i=0;i<nbZoomListeners;i++) {
					zoomGestureListeners.get(i).onZoom(lastZoomLevel, camPos.zoom);
				}
				lastZoomLevel = camPos.zoom;
			}
		}
		
		return super.dispatchTouchEvent(ev);
	}
	
	public void addZoomGestureListener(ZoomGestureListener listener) {
		if(zoomGestureListeners == null) {
			zoomGestureListeners = new ArrayList<ZoomGestureListener>();
		}
		zoomGestureListeners.add(listener);
	}
	
	public void removeZoomGestureListener(ZoomGestureListener listener) {
		if(zoomGestureListeners != null) {
			zoomGestureListeners.remove(listener);
		}
	}

}
