/*
 * Opens MainActivity under Robolectric and clicks its options menu items by id. It checks that
 * choosing a map layer sets the map type, the tile overlays and the credits line, and that the
 * about dialog's message joins the credit texts with the licence info from Google Play services.
 */
package com.selvadex.goosm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.GoogleMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Map layers and the about dialog, through the options menu.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetAppState();
        // setupActivity takes the activity through create, start and resume, so the menu, the map
        // and the credits view exist.
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    private String credits() {
        return ((TextView) activity.findViewById(R.id.credits)).getText().toString();
    }

    @Test
    public void osmLayerAddsOneTileOverlayAndOtherLayersRemoveIt() {
        // Choosing the OSM layer twice checks that repeating the choice doesn't stack a second
        // overlay: only one is expected.
        shadowOf(activity).clickMenuItem(R.id.map_layer_osm);
        shadowOf(activity).clickMenuItem(R.id.map_layer_osm);

        // Map type none leaves no base map, so only the tile overlay is drawn, and the credits
        // name the tile source.
        assertEquals(GoogleMap.MAP_TYPE_NONE, activity.map.getMapType());
        assertEquals(1, activity.map.getTileOverlays().size());
        assertEquals(activity.getString(R.string.credits_mapquest), credits());

        // Switching to satellite removes the overlay again and sets the credits back to the OSM
        // data text.
        shadowOf(activity).clickMenuItem(R.id.map_layer_satellite);

        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, activity.map.getMapType());
        assertTrue(activity.map.getTileOverlays().isEmpty());
        assertEquals(activity.getString(R.string.credits_osm), credits());
    }

    @Test
    public void aboutShowsTheDataAndTilesCreditsAndTheLicenceInfo() {
        shadowOf(activity).clickMenuItem(R.id.menu_about);
        // Idling lets the about dialog be shown before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message is the three texts joined in this order, with nothing between them.
        assertEquals(activity.getString(R.string.about_poi_data) + activity.getString(R.string.about_mapquest)
                + GooglePlayServicesUtil.getOpenSourceSoftwareLicenseInfo(activity),
                shadowOf(dialog).getMessage().toString());
    }
}
