/*
 * Drives the map screen's options menu. It inflates the menu and turns item selections into
 * changes of the POI overlay state, the base map layer and the stored login data, and returns
 * whether an item was handled. The POI overlay state is kept in the shared settings as the enum
 * constant's name, is read back through MySharedPrefs, and is mirrored in which menu items are
 * visible. onCreateOptionsMenu must run before any state change, because setPoiOverlayState writes
 * to the menu items it looks up. The tileOverlay field is the only record that the OSM layer is
 * on, so every other layer choice removes it first.
 */
package com.selvadex.goosm;

import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.selvadex.andtools.andtoast.SingleToast;
import com.selvadex.andtools.preference.SharedPreferencesCompat;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Set;

public class MenuManager {
	private final static String TAG = MenuManager.class.getSimpleName();

	private final MainActivity activity;
	private final MySharedPrefs mySharedPrefs;

	/**
	 * Non-null exactly while the OSM tile layer is on the map; it is set when the OSM layer item
	 * is chosen and reset by removeOsmOverlay.
	 */
	private TileOverlay tileOverlay;

	//these 4 menu items are only stored here to change their visibility dynamically
	// depending on the current PoiOverlay state
	private MenuItem menuItem_PoiOverlay;
	private MenuItem menuItem_PoiOverlay_off;
	private MenuItem menuItem_PoiOverlay_on;
	private MenuItem menuItem_PoiOverlay_syncnow;

	public MenuManager(MainActivity activity, MySharedPrefs mySharedPrefs) {
		this.activity = activity;
		this.mySharedPrefs = mySharedPrefs;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		activity.getMenuInflater().inflate(R.menu.main, menu);

		//these 4 menu items are only looked up here to change their visibility dynamically
		// depending on the current PoiOverlay state
		menuItem_PoiOverlay = menu.findItem(R.id.poi_overlay);
		menuItem_PoiOverlay_off = menu.findItem(R.id.poi_overlay_turn_off);
		menuItem_PoiOverlay_on = menu.findItem(R.id.poi_overlay_turn_on);
		menuItem_PoiOverlay_syncnow = menu.findItem(R.id.poi_overlay_syncnow);

		// When the settings store is missing or the key is absent, the state falls back to
		// disabled, so a fresh install starts with the overlay off.
		String str_poiOverlayState = mySharedPrefs.getEnabledState(PoiOverlayState.disabled.toString());

		// valueOf needs the exact constant name; any other stored text makes it throw
		// IllegalArgumentException.
		PoiOverlayState poiOverlayState = PoiOverlayState.valueOf(str_poiOverlayState);

		// No toast here, since this only restores the saved state while the menu is being built.
		setPoiOverlayState(poiOverlayState, false);

		return true;
	}

	/**
	 * Sets the visible items, icon and title for the given state, then saves the state. For
	 * disabled it also removes every ground overlay in the activity's POI set and empties that
	 * set, so turning the overlay off clears the map at once.
	 */
	private void setPoiOverlayState(PoiOverlayState state, boolean notifyByToast) {
		switch (state) {
			case enabled:
				menuItem_PoiOverlay_on.setVisible(false);
				menuItem_PoiOverlay_syncnow.setVisible(false);
				menuItem_PoiOverlay_off.setVisible(true);
				if(notifyByToast) {
					SingleToast.makeText(activity, R.string.pref_overlay_update_auto_is_now_on, 2000).show();
				}
				break;
			case disabled:
				if(activity.poiConstraint != null
						&& activity.poiConstraint.currentPoiOverlay != null) {

					Set<GroundOverlay> currentPoiOverlay = activity.poiConstraint.currentPoiOverlay;
					for (GroundOverlay poi : currentPoiOverlay) {
						poi.remove();
					}
					// Clearing after the loop keeps the set in step with the map, so it holds no
					// overlays that are no longer shown.
					currentPoiOverlay.clear();
				}
				menuItem_PoiOverlay_on.setVisible(true);
				menuItem_PoiOverlay_syncnow.setVisible(true);
				menuItem_PoiOverlay_off.setVisible(false);
				if(notifyByToast) {
					SingleToast.makeText(activity, R.string.pref_overlay_update_auto_is_now_off, 2000).show();
				}
				break;
			default:
				break;
		}
		// Runs for both states; the enum supplies the icon and text resource for the parent item.
		menuItem_PoiOverlay.setIcon(state.getIconResId());
		menuItem_PoiOverlay.setTitle(activity.getString(state.getTextResId()));

		//Only store the new state if it has changed.
		String str_currentStateInSetting = mySharedPrefs.getEnabledState(PoiOverlayState.disabled.toString());
		// The default here matches the fallback used on read, so an unset key counts as disabled
		// and choosing disabled then writes nothing.
		if(!str_currentStateInSetting.equals(state.toString())) {

			SharedPreferences settings = mySharedPrefs.get(TAG);
			if (settings != null) {
				// Writes the constant's name, which is the same text valueOf parses the next time
				// the menu is built.
				SharedPreferencesCompat.apply(settings.edit().putString(mySharedPrefs.updateEnabledState_key, state.toString()));
			}
		}
	}

	public boolean isPoiOverlayEnabled() {

		return mySharedPrefs.getEnabledState(PoiOverlayState.disabled.toString())
				.equals(PoiOverlayState.enabled.toString());
	}

	/**
	 * Returns false only for item ids not listed below, which leaves them to the caller.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success = true;
		switch (item.getItemId()) {
			// The parent item only opens its submenu, so selecting it needs no action but still
			// counts as handled.
			case R.id.poi_overlay:
				break;
			case R.id.poi_overlay_turn_on:
				setPoiOverlayState(PoiOverlayState.enabled, true);
				break;
			case R.id.poi_overlay_turn_off:
				setPoiOverlayState(PoiOverlayState.disabled, true);
				break;
			case R.id.poi_overlay_configure:
				activity.startActivity(new Intent(activity, SettingsForPoiOverlayActivity.class));
				break;
			case R.id.poi_overlay_syncnow:
				activity.syncPoisNow();
				break;
			case R.id.map_layer_normal:
				removeOsmOverlay();
				activity.map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				activity.swapCreditsToOSM();
				break;
			case R.id.map_layer_satellite:
				removeOsmOverlay();
				activity.map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				activity.swapCreditsToOSM();
				break;
			case R.id.map_layer_terrain:
				removeOsmOverlay();
				activity.map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
				activity.swapCreditsToOSM();
				break;
			case R.id.map_layer_hybrid:
				removeOsmOverlay();
				activity.map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
				activity.swapCreditsToOSM();
				break;
			// Choosing this layer while it is already shown adds nothing, because tileOverlay is
			// still set; the credits are swapped either way.
			case R.id.map_layer_osm:
				if(tileOverlay == null) {
					// MAP_TYPE_NONE leaves the tiles as the only visible base map.
					activity.map.setMapType(GoogleMap.MAP_TYPE_NONE);
					TileOverlayOptions opts = new TileOverlayOptions();
					// Tiles are 256 by 256 pixels, and the URL path orders zoom, x, y, so x=3,
					// y=5, z=4 gives a path ending in 4/3/5.png.
					opts.tileProvider(new UrlTileProvider(256, 256) {
						@Override
						public URL getTileUrl(int x, int y, int z) {
							URL url = null;
							try {
								url = new URL(String.format("http://otile1.mqcdn.com/tiles/1.0.0/map/%d/%d/%d.png", z, x, y));
							} catch (MalformedURLException e) {
								Log.e(TAG, "Could not get tile from OSM", e);
							}
							return url;
						}
					});

					tileOverlay = activity.map.addTileOverlay(opts);
				}
				activity.swapCreditsToMapQuest();
				break;
			case R.id.menu_about:
				AboutDialogFragment dialog = new AboutDialogFragment();
				dialog.show(activity.getSupportFragmentManager(), "About Dialog");
				break;

			case R.id.menu_logout_osm:
				// Removes the same two token keys that MySharedPrefs reads in getOAuthToken and
				// getOAuthTokenSecret; the toast shows only if the settings could be obtained.
				SharedPreferences settings = mySharedPrefs.get(TAG);
				if (settings != null) {
					SharedPreferencesCompat.apply(settings.edit()
							.remove("oauth_token")
							.remove("oauth_token_secret"));
					SingleToast.makeText(activity, R.string.logout_from_osm, 2000).show();
				}
				break;
			default:
				success = false;
				break;
		}

		return success;
	}

	/**
	 * Does nothing when the tile layer is off; nulling the field lets the OSM layer item add a new
	 * overlay next time.
	 */
	public void removeOsmOverlay() {
		if(tileOverlay != null) {
			tileOverlay.remove();
			tileOverlay = null;
		}
	}

	/**
	 * Each constant carries the drawable and string shown on the parent menu item, and its name is
	 * what gets stored in the settings.
	 */
	private enum PoiOverlayState {
		enabled(R.drawable.ic_poi_overlay, R.string.menu_poi_overlay_auto_is_on),
		disabled(R.drawable.ic_poi_overlay_off, R.string.menu_poi_overlay_auto_is_off);

		private final int iconResId;
		private final int textResId;

		PoiOverlayState(int iconResId, int textResId) {
			this.iconResId = iconResId;
			this.textResId = textResId;
		}

		public int getIconResId() {
			return iconResId;
		}

		public int getTextResId() {
			return textResId;
		}
	}
}
