/*
 * Checks the main activity's start-up state under Robolectric: the views and menu it builds, the
 * camera position it keeps across a full pause-to-destroy cycle, and a car marker drawn from
 * stored preferences. Each test first calls TestSupport.resetAppState, because the camera and car
 * positions live in state that outlives an activity instance.
 */
package com.selvadex.goosm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.selvadex.goosm.widget.MainSlideDrawer;
import com.selvadex.goosm.widget.MarkersSlideDrawer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetAppState();
    }

    @Test
    public void startsWithMapDrawersCreditsAndMenu() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertNotNull(activity.map);
        assertTrue(activity.findViewById(R.id.main_slide_drawer) instanceof MainSlideDrawer);
        assertTrue(activity.findViewById(R.id.markers_slide_drawer) instanceof MarkersSlideDrawer);
        assertEquals(activity.getString(R.string.credits_osm), ((TextView) activity.findViewById(R.id.credits)).getText().toString());
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertNotNull(menu.findItem(R.id.poi_overlay_turn_on));
        assertNotNull(menu.findItem(R.id.menu_search_osm));
    }

    @Test
    public void cameraComesBackAfterPauseAndRestart() {
        // setup runs the activity through create, start, resume and visible, so it is fully
        // running before the camera moves.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Latitude 48.851, longitude 2.352, zoom 16.5, tilt 30 and bearing 90, so every field of
        // the position must come back, not just the centre.
        CameraPosition left = new CameraPosition(new LatLng(48.851, 2.352), 16.5f, 30f, 90f);
        controller.get().map.moveCamera(CameraUpdateFactory.newCameraPosition(left));
        // The first instance is torn down completely before a new one starts, so the position can
        // come back only from what was stored on the way out.
        controller.pause().stop().destroy();

        MainActivity restarted = Robolectric.setupActivity(MainActivity.class);

        assertEquals(left, restarted.map.getCameraPosition());
    }

    @Test
    public void storedCarPositionShowsAsMarker() {
        Context context = RuntimeEnvironment.getApplication();
        // Each coordinate is stored as the raw long bits of its double, the form the activity must
        // read back; the bits keep 48.8512 exact, which the equality on LatLng relies on.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong(context.getString(R.string.pref_car_latitude_key), Double.doubleToRawLongBits(48.8512))
                .putLong(context.getString(R.string.pref_car_longitude_key), Double.doubleToRawLongBits(2.3487))
                .commit();

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        // With reset state the car is expected to be the first marker on the map.
        Marker car = activity.map.getMarkers().get(0);
        assertEquals(activity.getString(R.string.car_marker_title), car.getTitle());
        assertEquals(new LatLng(48.8512, 2.3487), car.getPosition());
    }
}
