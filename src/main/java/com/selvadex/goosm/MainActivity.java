/*
 * Wires the map screen together. onCreate starts loading MySharedPrefs on a pool thread, binds the
 * map's listeners to this activity, and sets up the drawers, the menu, the camera and the car from
 * the stored settings. Each lifecycle callback is forwarded to the GMapView, and the
 * LocationClient follows onStart and onStop. Map events drive the rest: camera moves and zooms
 * re-run the POI filter, a long-press or a drag moves the current marker and re-queries its
 * snippet, and a tap on an info window offers the marker's actions.
 */
package com.selvadex.goosm;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.selvadex.andtools.activityhelper.ActivityLifeCallbackHelper;
import com.selvadex.andtools.activityhelper.BeforeOnPauseListener;
import com.selvadex.andtools.gmap.GMapView;
import com.selvadex.andtools.gmap.ZoomGestureListener;
import com.selvadex.andtools.preference.SharedPreferencesCompat;
import com.selvadex.goosm.widget.MainSlideDrawer;
import com.selvadex.goosm.widget.MarkersSlideDrawer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The map screen: the map, the credits line, the left drawer (searches and send items) and the
 * right drawer (markers), with the options menu run through MenuManager.
 */
public class MainActivity extends FragmentActivity implements
		GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener,
		GoogleMap.OnMapLongClickListener, GoogleMap.OnMarkerDragListener, GoogleMap.OnInfoWindowClickListener,
		GoogleMap.OnCameraChangeListener, ZoomGestureListener, BeforeOnPauseListener {

	private static final String TAG = MainActivity.class.getSimpleName();

	GoogleMap map;
	POIConstraint poiConstraint;

	private GMapView mapView;
	private TextView credits;
	private MainSlideDrawer mainSlideDrawer;
	private MarkersSlideDrawer markersSlideDrawer;
	private MySharedPrefs mySharedPrefs;
	private MenuManager menuManager;
	private LocationClient locationClient;
	/**
	 * Calls its BeforeOnPause listeners, this activity among them, from onPause.
	 */
	private final ActivityLifeCallbackHelper lifeCallbackHelper = new ActivityLifeCallbackHelper();
	private final POIFilter poiFilter = new POIFilter();

	/**
	 * The marker placed by a long-press, by the markers drawer or by loading a saved marker; its
	 * snippet comes from snippetFilter.
	 */
	private Marker currentMarker;
	private UpdateSnippetFilter snippetFilter;
	/**
	 * The one car marker; showCar swaps it for a new one at each change.
	 */
	private Marker carMarker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// A FutureTask: every getter waits until it has run.
		mySharedPrefs = new MySharedPrefs(this, TAG);
		// restoreCameraPosition and showCar at the end of onCreate read it, so they wait for this
		// load.
		AsyncTask.THREAD_POOL_EXECUTOR.execute(mySharedPrefs);

		mapView = (GMapView) findViewById(R.id.map);
		// GMapView gets each lifecycle call forwarded, here and in every callback below.
		mapView.onCreate(savedInstanceState);
		map = mapView.getMap();
		map.setOnMapLongClickListener(this);
		map.setOnMarkerDragListener(this);
		map.setOnInfoWindowClickListener(this);
		map.setOnCameraChangeListener(this);
		mapView.addZoomGestureListener(this);

		credits = (TextView) findViewById(R.id.credits);
		poiConstraint = new POIConstraint(this, map, new HashSet<GroundOverlay>());
		locationClient = new LocationClient(this, this, this);

		mainSlideDrawer = (MainSlideDrawer) findViewById(R.id.main_slide_drawer);
		// Each drawer is sized to its own drawer width before the first layout.
		mainSlideDrawer.getLayoutParams().width = mainSlideDrawer.getDrawerWidth();
		mainSlideDrawer.setMap(map);
		mainSlideDrawer.setLocationClient(locationClient);

		markersSlideDrawer = (MarkersSlideDrawer) findViewById(R.id.markers_slide_drawer);
		markersSlideDrawer.getLayoutParams().width = markersSlideDrawer.getDrawerWidth();
		markersSlideDrawer.setMap(map);
		markersSlideDrawer.init();

		menuManager = new MenuManager(this, mySharedPrefs);
		// The credits line starts on the OSM text.
		swapCreditsToOSM();
		restoreCameraPosition();
		showCar();
		lifeCallbackHelper.addBeforeOnPauseListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		locationClient.connect();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		// The camera is saved through beforeOnPause before the map view is paused.
		lifeCallbackHelper.beforeOnPause();
		mapView.onPause();
		super.onPause();
	}

	@Override
	protected void onStop() {
		// Disconnected in onStop as it was connected in onStart, so the client runs only while the
		// activity is visible.
		locationClient.disconnect();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		mapView.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mapView.onLowMemory();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	/**
	 * Stores the camera, in the types that the MySharedPrefs getters read, so that the next start
	 * comes back to it.
	 */
	@Override
	public void beforeOnPause() {
		// Latitude and longitude are stored as strings through Double.toString, which keeps every
		// digit that a float would lose; bearing, tilt and zoom are floats already. When get
		// returns null, nothing is saved.
		CameraPosition camPos = map.getCameraPosition();
		SharedPreferences settings = mySharedPrefs.get(TAG);
		if (settings != null) {
			SharedPreferencesCompat.apply(settings.edit()
					.putString(mySharedPrefs.campos_latitude_key, Double.toString(camPos.target.latitude))
					.putString(mySharedPrefs.campos_longitude_key, Double.toString(camPos.target.longitude))
					.putFloat(mySharedPrefs.campos_bearing_key, camPos.bearing)
					.putFloat(mySharedPrefs.campos_tilt_key, camPos.tilt)
					.putFloat(mySharedPrefs.campos_zoom_key, camPos.zoom));
		}
	}

	private void restoreCameraPosition() {
		Double latitude = mySharedPrefs.getCamPosLatitude();
		Double longitude = mySharedPrefs.getCamPosLongitude();
		// Only a stored pair of coordinates moves the camera; otherwise the map keeps its first
		// position.
		if (latitude != null && longitude != null) {
			map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(latitude, longitude),
					mySharedPrefs.getCamPosZoom(), mySharedPrefs.getCamPosTilt(), mySharedPrefs.getCamPosBearing())));
		}
	}

	public MySharedPrefs getMySharedPrefs() {
		return mySharedPrefs;
	}

	// ===== Options menu

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menuManager.onCreateOptionsMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// MenuManager gets the first chance at every item, and the items it handles stop here.
		if (menuManager.onOptionsItemSelected(item)) {
			return true;
		}
		switch (item.getItemId()) {
		case R.id.menu_search_place:
			mainSlideDrawer.swapViewToSearchGmap(map);
			return true;
		case R.id.menu_search_osm:
			mainSlideDrawer.swapViewToSearchOsm();
			return true;
		case R.id.menu_config_send:
			mainSlideDrawer.swapViewToConfigSendMenu();
			return true;
		case R.id.menu_markers:
			// The left drawer is closed first, so that only the markers drawer shows.
			mainSlideDrawer.closeDrawer();
			markersSlideDrawer.openDrawer();
			return true;
		case R.id.menu_login_osm:
			// Starts the OSM login, whose token OsmEditDialogFragment needs in order to save.
			startActivity(new Intent(this, PrepareRequestTokenActivity.class));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	public void swapCreditsToOSM() {
		credits.setText(R.string.credits_osm);
	}

	public void swapCreditsToMapQuest() {
		credits.setText(R.string.credits_mapquest);
	}

	// ===== POI overlay

	/**
	 * Plots the POIs of the visible region, after the idle time of the overlay settings.
	 */
	public void syncPoisNow() {
		// refreshBounds runs first, so the filter gets the constraint as it now stands.
		poiConstraint.refreshBounds();
		poiFilter.filter(poiConstraint);
	}

	private void syncPoisIfAuto(float zoom) {
		// Example with an update minimum of 15: zoom 14.5 syncs nothing, while zoom 15 syncs when
		// the overlay is on.
		if (menuManager.isPoiOverlayEnabled() && zoom >= mySharedPrefs.getUpdateMinZoom()) {
			syncPoisNow();
		}
	}

	@Override
	public void onCameraChange(CameraPosition position) {
		// Fires after each camera move, so panning re-syncs as well as zooming.
		syncPoisIfAuto(position.zoom);
	}

	@Override
	public void onZoom(float oldZoom, float zoom) {
		syncPoisIfAuto(zoom);
	}

	// ===== Markers

	@Override
	public void onMapLongClick(LatLng point) {
		// initCurrentMarker must run first: it makes the snippetFilter for the new marker, which
		// then fills the snippet from the pressed point.
		initCurrentMarker(point, getString(R.string.current_marker_title), null, null);
		snippetFilter.filter(new LatLngConstraint(point));
	}

	/**
	 * Replaces the current marker by a draggable one; a non-null osmId is kept in MarkersId, which
	 * offers the marker for editing in OSM.
	 */
	public void initCurrentMarker(LatLng latlng, String title, Long osmId, String description) {
		// Removing first also drops the old marker's MarkersId entry, so only one current marker
		// exists at a time.
		removeCurrentMarker();
		currentMarker = map.addMarker(new MarkerOptions()
				.position(latlng)
				.title(title)
				.snippet(description)
				.draggable(true));
		if (osmId != null) {
			// Keyed by the map's marker id; onInfoWindowClick reads it back to offer the OSM edit.
			MarkersId.getInstance().put(currentMarker.getId(), osmId);
		}
		// A new filter bound to this marker replaces the one of the removed marker.
		snippetFilter = new UpdateSnippetFilter(this, currentMarker);
		currentMarker.showInfoWindow();
	}

	public void removeCurrentMarker() {
		if (currentMarker != null) {
			// The MarkersId entry is removed while the marker's id is still at hand.
			MarkersId.getInstance().remove(currentMarker.getId());
			currentMarker.remove();
			currentMarker = null;
		}
	}

	/**
	 * Drag start and drag steps need nothing; only the end of a drag re-queries.
	 */
	@Override
	public void onMarkerDragStart(Marker marker) {
	}

	@Override
	public void onMarkerDrag(Marker marker) {
	}

	@Override
	public void onMarkerDragEnd(Marker marker) {
		// Only the current marker's snippet is re-queried; other dragged markers are left as they
		// are.
		if (marker.equals(currentMarker)) {
			snippetFilter.filter(new LatLngConstraint(marker.getPosition()));
		}
	}

	/**
	 * Offers, for the marker: save it, send it to each enabled send item, edit it in OSM when it
	 * came from an OSM node, park the car there.
	 */
	@Override
	public void onInfoWindowClick(final Marker marker) {
		// Read once here; the click handler uses this same array, so its indices match the list
		// shown.
		final String[] sendItems = AppDbHelper.getInstance(this).getEnabledSendItemsNames();
		final Long osmId = MarkersId.getInstance().get(marker.getId());
		final List<String> actions = new ArrayList<String>();
		actions.add(getString(R.string.marker_action_save));
		for (String sendItem : sendItems) {
			actions.add(getString(R.string.marker_action_send, sendItem));
		}
		if (osmId != null) {
			actions.add(getString(R.string.marker_action_edit_in_osm));
		}
		actions.add(getString(R.string.marker_action_park_car));

		new AlertDialog.Builder(this)
				.setTitle(marker.getTitle())
				.setItems(actions.toArray(new String[actions.size()]), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Example with send items A and B and an OSM id: 0 saves, 1 sends to A, 2
						// sends to B, 3 edits in OSM and 4 parks the car. Without the OSM id, 3
						// parks the car.
						if (which == 0) {
							MarkerSaveDialogFragment saveDialog = new MarkerSaveDialogFragment();
							saveDialog.setMarker(marker);
							saveDialog.show(getSupportFragmentManager(), "Save Marker");
						} else if (which <= sendItems.length) {
							sendTo(sendItems[which - 1], marker);
						} else if (osmId != null && which == sendItems.length + 1) {
							OsmEditDialogFragment editDialog = new OsmEditDialogFragment();
							editDialog.setOsmId(osmId);
							editDialog.show(getSupportFragmentManager(), "Edit in OSM");
						} else {
							parkCarAt(marker.getPosition());
						}
					}
				})
				.show();
	}

	/**
	 * Starts the send item's URI, its placeholders filled from the marker and the camera, as a VIEW
	 * intent.
	 */
	private void sendTo(String sendItem, Marker marker) {
		CameraPosition camPos = map.getCameraPosition();
		// Example: the template geo:<lat>,<lon>?z=<zoom>, with the marker at 48.85, 2.35 and the
		// zoom at 14.6, gives geo:48.85,2.35?z=15, because the zoom is rounded.
		String uri = AppDbHelper.getInstance(this).getSendItemsURI(sendItem)
				.replace("<lat>", String.valueOf(marker.getPosition().latitude))
				.replace("<lon>", String.valueOf(marker.getPosition().longitude))
				.replace("<zoom>", String.valueOf(Math.round(camPos.zoom)))
				.replace("<bearing>", String.valueOf(camPos.bearing))
				.replace("<pitch>", String.valueOf(camPos.tilt));
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, getString(R.string.send_item_no_app, sendItem), Toast.LENGTH_LONG).show();
		}
	}

	// ===== Car

	private void parkCarAt(LatLng position) {
		SharedPreferences settings = mySharedPrefs.get(TAG);
		// When settings is null, nothing is stored, and showCar below draws the car where it was
		// before, if anywhere.
		if (settings != null) {
			// Stored as the raw long bits of the doubles, as MySharedPrefs reads them.
			SharedPreferencesCompat.apply(settings.edit()
					.putLong(mySharedPrefs.car_latitude_key, Double.doubleToRawLongBits(position.latitude))
					.putLong(mySharedPrefs.car_longitude_key, Double.doubleToRawLongBits(position.longitude)));
		}
		showCar();
	}

	private void showCar() {
		Double latitude = mySharedPrefs.getCarLatitude();
		Double longitude = mySharedPrefs.getCarLongitude();
		// Nothing is drawn until both coordinates are stored, and a previous car marker then
		// stays.
		if (latitude != null && longitude != null) {
			if (carMarker != null) {
				carMarker.remove();
			}
			// HUE_AZURE sets the car apart from the default markers.
			carMarker = map.addMarker(new MarkerOptions()
					.position(new LatLng(latitude, longitude))
					.title(getString(R.string.car_marker_title))
					.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)));
		}
	}

	// ===== Location client

	@Override
	public void onConnected(Bundle connectionHint) {
		// The connection state is only logged.
		Log.v(TAG, "Location client connected");
	}

	@Override
	public void onDisconnected() {
		Log.v(TAG, "Location client disconnected");
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.e(TAG, "Location client connection failed : " + result.getErrorCode());
	}

}
