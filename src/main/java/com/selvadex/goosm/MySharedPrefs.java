/*
 * Reads the app's stored settings, each with a fallback, on top of the inherited preference
 * access. The constructor resolves every key name and most defaults from resources once. Each
 * getter then fetches the store with get(log_tag) and returns the default, or null for values that
 * have no default, when that store is null or the key is absent. Car and camera positions use two
 * different encodings, raw double bits and decimal strings, so each must be read in the format it
 * was written in.
 */
package com.selvadex.goosm;

import android.content.Context;
import android.content.SharedPreferences;

import com.selvadex.andtools.preference.FSharedPreferences;

public class MySharedPrefs extends FSharedPreferences {

	private final String log_tag;

	/**
	 * log_tag is passed to get on every read. The min-zoom and font-size defaults come from string
	 * resources and go through Float.parseFloat, so a non-numeric resource makes construction
	 * throw NumberFormatException.
	 */
	public MySharedPrefs(Context context, String log_tag) {
		super(context);

		this.log_tag = log_tag;

		defaultUpdateIdleTime = context.getResources().getInteger(R.integer.pref_overlay_update_idle_time_default_value);
		defaultUpdateMinZoom = Float.parseFloat(context.getResources().getString(R.string.pref_overlay_min_zoom_default_value));
		defaultFillBackgroundOsmMarkers =
				context.getResources().getBoolean(R.bool.pref_osm_search_fill_markers_default_value);
		defaultOsmMarkersFontSize = Float.parseFloat(context.getResources().getString(R.string.pref_osm_search_fontsize_markers_default_value));

		// Camera defaults are fixed: no bearing, no tilt, zoom 14.
		defaultCamPosBearing = 0;
		defaultCamPosTilt = 0;
		defaultCamPosZoom = 14f;

		updateIdleTime_key = context.getString(R.string.pref_overlay_update_idle_time_key);
		updateMinZoom_key = context.getString(R.string.pref_overlay_min_zoom_key);
		updateEnabledState_key = context.getString(R.string.pref_overlay_enabled_state_key);
		fillbackground_osm_markers_key = context.getString(R.string.pref_osm_search_fill_markers_key);
		osm_markers_fontsize_key = context.getString(R.string.pref_osm_search_markers_fontsize_key);

		car_latitude_key = context.getString(R.string.pref_car_latitude_key);
		car_longitude_key = context.getString(R.string.pref_car_longitude_key);

		campos_longitude_key = context.getString(R.string.pref_campos_longitude_key);
		campos_latitude_key = context.getString(R.string.pref_campos_latitude_key);
		campos_bearing_key = context.getString(R.string.pref_campos_bearing_key);
		campos_tilt_key = context.getString(R.string.pref_campos_tilt_key);
		campos_zoom_key = context.getString(R.string.pref_campos_zoom_key);
	}

	/**
	 * All these fields are final, so each must be assigned exactly once in the constructor above.
	 */
	final int defaultUpdateIdleTime;
	final float defaultUpdateMinZoom;
	final float defaultOsmMarkersFontSize;
	final boolean defaultFillBackgroundOsmMarkers;

	final float defaultCamPosBearing, defaultCamPosTilt, defaultCamPosZoom;

	final String updateIdleTime_key;
	final String updateMinZoom_key;
	/**
	 * Key under which MenuManager stores the overlay state as an enum constant name.
	 */
	final String updateEnabledState_key;
	final String fillbackground_osm_markers_key;
	final String osm_markers_fontsize_key;

	final String car_latitude_key;
	final String car_longitude_key;

	final String campos_longitude_key;
	final String campos_latitude_key;
	final String campos_bearing_key;
	final String campos_tilt_key;
	final String campos_zoom_key;

	public final int getUpdateIdleTime() {
		SharedPreferences settings = get(log_tag);
		return settings != null ? settings.getInt(updateIdleTime_key, defaultUpdateIdleTime)
				: defaultUpdateIdleTime;
	}

	public final float getUpdateMinZoom() {
		SharedPreferences settings = get(log_tag);
		return settings != null ? settings.getFloat(updateMinZoom_key, defaultUpdateMinZoom)
				: defaultUpdateMinZoom;
	}

	/**
	 * The caller chooses the default; MenuManager passes the disabled state's name.
	 */
	public final String getEnabledState(String defaultState) {
		SharedPreferences settings = get(log_tag);
		return settings != null ? settings.getString(updateEnabledState_key, defaultState)
				: defaultState;
	}

	public final boolean getOsmSearchFillBackgroundMarkers() {
		SharedPreferences settings = get(log_tag);
		return settings != null ? settings.getBoolean(fillbackground_osm_markers_key, defaultFillBackgroundOsmMarkers)
				: defaultFillBackgroundOsmMarkers;
	}

	public final float getOsmSearchMarkersFontSize() {
		SharedPreferences settings = get(log_tag);
		return settings != null ? settings.getFloat(osm_markers_fontsize_key, defaultOsmMarkersFontSize)
				: defaultOsmMarkersFontSize;
	}

	/**
	 * Returns null when the key is absent, so a missing position is kept distinct from 0.0. The
	 * stored long is decoded bit for bit: for example, 0x4024000000000000 decodes to 10.0.
	 */
	public final Double getCarLongitude() {
		SharedPreferences settings = get(log_tag);

		Double longitude = null;

		if(settings != null
				&& settings.contains(car_longitude_key)) {
			// note: stored as the raw long bits of the double value
			longitude = Double.longBitsToDouble(settings.getLong(car_longitude_key, 0L));
		}

		return longitude;
	}

	public final Double getCarLatitude() {
		SharedPreferences settings = get(log_tag);

		Double latitude = null;

		if(settings != null
				&& settings.contains(car_latitude_key)) {
			// note: stored as the raw long bits of the double value
			latitude = Double.longBitsToDouble(settings.getLong(car_latitude_key, 0L));
		}

		return latitude;
	}

	/**
	 * Camera coordinates are stored as text. An absent key gives null, while stored text that is
	 * not a number makes parseDouble throw NumberFormatException.
	 */
	public final Double getCamPosLatitude() {
		Double latitude = null;
		SharedPreferences settings = get(log_tag);
		if(settings != null) {
			final String str = settings.getString(campos_latitude_key, null);
			if(str != null) {
				latitude = Double.parseDouble(str);
			}
		}
		return latitude;
	}

	/**
	 * Same string encoding and null rule as the camera latitude.
	 */
	public final Double getCamPosLongitude() {
		Double longitude = null;
		SharedPreferences settings = get(log_tag);
		if(settings != null) {
			final String str = settings.getString(campos_longitude_key, null);
			if(str != null) {
				longitude = Double.parseDouble(str);
			}
		}
		return longitude;
	}

	/**
	 * Bearing, tilt and zoom are stored as floats and fall back to the values fixed in the
	 * constructor.
	 */
	public final float getCamPosBearing() {
		SharedPreferences settings = get(log_tag);
		return settings != null
				? settings.getFloat(campos_bearing_key, defaultCamPosBearing)
				: defaultCamPosBearing;
	}

	public final float getCamPosTilt() {
		SharedPreferences settings = get(log_tag);
		return settings != null
				? settings.getFloat(campos_tilt_key, defaultCamPosTilt)
				: defaultCamPosTilt;
	}

	public final float getCamPosZoom() {
		SharedPreferences settings = get(log_tag);
		return settings != null
				? settings.getFloat(campos_zoom_key, defaultCamPosZoom)
				: defaultCamPosZoom;
	}

	/**
	 * The token keys are literal strings rather than resource keys; after MenuManager removes them
	 * on logout, both token getters return null.
	 */
	public final String getOAuthToken() {
		SharedPreferences settings = get(log_tag);
		return settings != null ? settings.getString("oauth_token", null) : null;
	}

	public final String getOAuthTokenSecret() {
		SharedPreferences settings = get(log_tag);
		return settings != null ? settings.getString("oauth_token_secret", null) : null;
	}

}
