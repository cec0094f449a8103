/*
 * Checks that points of interest fetched from the server started by TestSupport appear on the map
 * as ground overlays. Each test resets app state and starts the server before any activity exists.
 * startAt then builds MainActivity and moves the camera to TOWN at the given zoom. Syncing is
 * asynchronous: tests advance the main looper's fake clock so the delayed sync fires, then poll
 * with waitFor until overlays arrive from the fetch thread. activity.poiConstraint.bounds holds
 * the region of a sync and is still null while none has been started.
 */
package com.selvadex.goosm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The POI overlay: Overpass (the stand-in server) through POIFilter onto the map. At zoom 13 around
 * the invented town, the visible region holds all its data: 13 tagged nodes have an amenity or a
 * shop.
 */
@RunWith(RobolectricTestRunner.class)
public class PoiOverlayTest {

    private static final LatLng TOWN = new LatLng(48.85, 2.35);
    /**
     * The number of overlays expected after a sync at zoom 13, one for each tagged node in the
     * served data.
     */
    private static final int NODES_WITH_AMENITY_OR_SHOP = 13;

    private Context context;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetAppState();
        context = RuntimeEnvironment.getApplication();
        // The server is started with the application context because each test builds its own
        // activity later.
        TestSupport.startServer(context);
    }

    private MainActivity startAt(float zoom) {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.map.moveCamera(CameraUpdateFactory.newLatLngZoom(TOWN, zoom));
        return activity;
    }

    private void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void syncNowPutsOneLabelledOverlayPerTaggedNode() throws Exception {
        final MainActivity activity = startAt(13);

        shadowOf(activity).clickMenuItem(R.id.poi_overlay_syncnow);
        // Runs the delayed sync on the fake clock; the fetch itself ends on another thread, so
        // waitFor polls for its result.
        idleFor(2000);
        TestSupport.waitFor(() -> !activity.map.getGroundOverlays().isEmpty());

        assertEquals(NODES_WITH_AMENITY_OR_SHOP, activity.map.getGroundOverlays().size());
        LatLngBounds bounds = activity.poiConstraint.bounds;
        // Every overlay must lie inside the synced bounds and have a positive width, which shows
        // each one was both placed and sized.
        for (GroundOverlay overlay : activity.map.getGroundOverlays()) {
            assertTrue(bounds.contains(overlay.getPosition()));
            assertTrue(overlay.getWidth() > 0);
        }
    }

    @Test
    public void turnOnAndOffStoreStateSwapMenuAndRemoveOverlays() throws Exception {
        final MainActivity activity = startAt(13);
        String stateKey = context.getString(R.string.pref_overlay_enabled_state_key);

        shadowOf(activity).clickMenuItem(R.id.poi_overlay_turn_on);
        // idleFor(0) runs only the tasks already due, without moving the clock.
        idleFor(0);
        // The menu item is looked up once and checked again after turning off, so the same item
        // must be updated in place.
        MenuItem overlayItem = shadowOf(activity).getOptionsMenu().findItem(R.id.poi_overlay);
        assertEquals("enabled", PreferenceManager.getDefaultSharedPreferences(context).getString(stateKey, null));
        assertEquals(context.getString(R.string.menu_poi_overlay_auto_is_on), overlayItem.getTitle().toString());
        assertEquals(R.drawable.ic_poi_overlay, shadowOf(overlayItem.getIcon()).getCreatedFromResId());
        assertTrue(TestSupport.shownToasts().contains(context.getString(R.string.pref_overlay_update_auto_is_now_on)));

        activity.syncPoisNow();
        idleFor(2000);
        TestSupport.waitFor(() -> !activity.map.getGroundOverlays().isEmpty());
        // No idling follows the click, so the stored state, the title, the map overlays and the
        // constraint's overlay list must all change during the click itself.
        shadowOf(activity).clickMenuItem(R.id.poi_overlay_turn_off);

        assertEquals("disabled", PreferenceManager.getDefaultSharedPreferences(context).getString(stateKey, null));
        assertEquals(context.getString(R.string.menu_poi_overlay_auto_is_off), overlayItem.getTitle().toString());
        assertTrue(activity.map.getGroundOverlays().isEmpty());
        assertTrue(activity.poiConstraint.currentPoiOverlay.isEmpty());
    }

    @Test
    public void autoModeSyncsOnCameraChangeFromMinZoomOnly() throws Exception {
        final MainActivity activity = startAt(13);
        shadowOf(activity).clickMenuItem(R.id.poi_overlay_turn_on);

        // min zoom is 15 by default
        activity.map.moveCamera(CameraUpdateFactory.newLatLngZoom(TOWN, 14.9f));
        // Below the minimum zoom a camera move sets no bounds; at exactly 15 it does, so the limit
        // is inclusive.
        assertNull(activity.poiConstraint.bounds);

        activity.map.moveCamera(CameraUpdateFactory.newLatLngZoom(TOWN, 15f));
        assertNotNull(activity.poiConstraint.bounds);
        idleFor(2000);
        TestSupport.waitFor(() -> !activity.map.getGroundOverlays().isEmpty());
    }

    @Test
    public void syncWaitsTheIdleTimeOfTheSettings() throws Exception {
        // The idle time is stored as 10000 ms before the activity starts, so the activity reads
        // the new value.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(context.getString(R.string.pref_overlay_update_idle_time_key), 10000).commit();
        final MainActivity activity = startAt(13);

        activity.syncPoisNow();
        // After 9000 ms of fake time, plus 300 ms of real time for any fetch thread to finish, no
        // overlay may exist yet; the final 1000 ms reach 10000 ms and the sync then runs.
        idleFor(9000);
        Thread.sleep(300);
        idleFor(0);
        assertTrue(activity.map.getGroundOverlays().isEmpty());

        idleFor(1000);
        TestSupport.waitFor(() -> !activity.map.getGroundOverlays().isEmpty());
    }
}
