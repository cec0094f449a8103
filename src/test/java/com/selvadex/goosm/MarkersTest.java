/*
 * Drives MainActivity under Robolectric to test the single current marker, which is placed by a
 * long press on the map, moved by a drag, typed in from the markers drawer or loaded from the
 * database. Each test then checks the marker's title, snippet and camera, and the actions its info
 * window offers. Every test starts from reset app state and a freshly set-up activity. The helpers
 * click views and dialog items and then idle the main looper, so that posted work has run before
 * the assertions. The snippet is filled in later than the marker appears, so each placement is
 * followed by a wait for it.
 */
package com.selvadex.goosm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowGeocoder;

/**
 * The current marker (long-press, drag, typed coordinates, saved markers) and what its info
 * window offers: save, send to an app, park the car.
 */
@RunWith(RobolectricTestRunner.class)
public class MarkersTest {

    /**
     * Default marker position; the snippet expected for it is built from the same 48.85 and 2.35
     * through the lat/lon string resource.
     */
    private static final LatLng HERE = new LatLng(48.85, 2.35);

    /**
     * Kept beside the activity so that a test can recreate the activity and reach the new instance
     * through controller.get().
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The reset runs before the activity is built, so the activity's setup reads the reset
        // state and not whatever an earlier test left behind.
        TestSupport.resetAppState();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private View root() {
        return activity.getWindow().getDecorView();
    }

    private void click(int id) {
        root().findViewById(id).performClick();
        // A click may post work to the main looper; idling runs that work, so the caller's
        // assertions see its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Marker longPress(LatLng point) throws Exception {
        // Calls the listener the activity registered on the map directly, which is what a long
        // press would trigger.
        activity.map.getOnMapLongClickListener().onMapLongClick(point);
        // The marker just added is the last one in the map's list.
        final Marker marker = activity.map.getMarkers().get(activity.map.getMarkers().size() - 1);
        // The snippet arrives after the marker is placed, so a non-null snippet means its first
        // text, coordinates or address, is in.
        TestSupport.waitFor(() -> marker.getSnippet() != null);
        return marker;
    }

    /**
     * Clicks the info window and returns the labels of the dialog it opens as strings, so they
     * compare with getString results; the dialog stays open for pickAction.
     */
    private List<String> infoWindowActions(Marker marker) {
        activity.map.getOnInfoWindowClickListener().onInfoWindowClick(marker);
        return Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()).stream()
                .map(CharSequence::toString).collect(java.util.stream.Collectors.toList());
    }

    private void pickAction(String action) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<String> actions = Arrays.asList(shadowOf(dialog).getItems()).stream()
                .map(CharSequence::toString).collect(java.util.stream.Collectors.toList());
        // Finds the item by its label, so tests don't depend on where it sits in the list.
        shadowOf(dialog).clickOnItem(actions.indexOf(action));
        // Idling lets the chosen action's dialog or intent exist before the test looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * getDeclaredField doesn't search superclasses, so type must be the class that actually
     * declares the field.
     */
    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void longPressPlacesADraggableMarkerWhoseSnippetIsItsAddressOrCoordinates() throws Exception {
        Marker marker = longPress(HERE);

        assertEquals(activity.getString(R.string.current_marker_title), marker.getTitle());
        assertTrue(marker.isDraggable());
        // Before any address is known, the snippet is just the coordinates formatted by the
        // resource.
        assertEquals(activity.getString(R.string.marker_snippet_lat_lon, 48.85, 2.35), marker.getSnippet());

        Address address = new Address(Locale.FRANCE);
        address.setSubThoroughfare("12");
        address.setThoroughfare("Rue des Tilleuls");
        address.setLocality("Valmorin");
        // the geocoder of the current marker's snippet filter
        Object snippetFilter = field(activity, MainActivity.class, "snippetFilter");
        ShadowGeocoder geocoder = shadowOf((Geocoder) field(snippetFilter, UpdateSnippetFilter.class, "geocoder"));
        geocoder.setFromLocation(Collections.singletonList(address));
        LatLng dropped = new LatLng(48.8514, 2.3490);
        // Setting the position and then firing drag end reproduces what a finished drag delivers.
        marker.setPosition(dropped);
        activity.map.getOnMarkerDragListener().onMarkerDragEnd(marker);
        final Marker dragged = marker;
        // Waiting for the leading "12" tells the new address snippet apart from the coordinates
        // snippet left over from before the drag.
        TestSupport.waitFor(() -> dragged.getSnippet().startsWith("12"));

        // The address snippet is the house number and street, a line break, the locality, then the
        // coordinates on the last line, so both the address and the position are shown.
        assertEquals("12 Rue des Tilleuls,\nValmorin, \n " + activity.getString(R.string.marker_snippet_lat_lon, 48.8514, 2.3490),
                marker.getSnippet());

        // A second long press replaces the marker instead of adding one, so the map ends up
        // holding only the new marker.
        Marker second = longPress(new LatLng(48.86, 2.36));
        assertEquals(Arrays.asList(second), activity.map.getMarkers());
    }

    /** A geocoder backend that answers no list at all, as some do when they find nothing. */
    @Implements(Geocoder.class)
    public static class ShadowGeocoderWithoutList {
        /**
         * isPresent answering true makes the geocoder look available, so the lookup is attempted
         * and reaches the null answer below.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        /**
         * A null result, not an empty list, is the case the test below covers.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return null;
        }
    }

    @Test
    @Config(shadows = ShadowGeocoderWithoutList.class)
    public void snippetIsTheCoordinatesWhenTheGeocoderAnswersNoList() throws Exception {
        Marker marker = longPress(HERE);

        // The snippet falls back to the coordinates; the wait inside longPress already shows that
        // a snippet was set at all.
        assertEquals(activity.getString(R.string.marker_snippet_lat_lon, 48.85, 2.35), marker.getSnippet());
    }

    @Test
    public void typedCoordinatesPlaceTheMarkerAndEmptyOnesAreRefused() throws Exception {
        EditText latitude = (EditText) root().findViewById(R.id.markersDrawer_latitude);
        EditText longitude = (EditText) root().findViewById(R.id.markersDrawer_longitude);
        // Only the latitude is filled, so the first click must flag only the longitude.
        latitude.setText("48.8575");
        click(R.id.markersDrawer_placemarker_button);

        assertNull(latitude.getError());
        assertEquals(activity.getString(R.string.placemarker_longitude_is_required), longitude.getError());
        assertTrue(activity.map.getMarkers().isEmpty());
        // A lone minus sign gets past the required check but is not a number, which gives the
        // second error.
        longitude.setText("-");
        click(R.id.markersDrawer_placemarker_button);
        assertEquals(activity.getString(R.string.placemarker_not_a_number), longitude.getError());
        assertTrue(activity.map.getMarkers().isEmpty());

        // The value with spaces around it is accepted and read as 2.354, so the spaces don't block
        // the parse.
        longitude.setText(" 2.354 ");
        click(R.id.markersDrawer_placemarker_button);
        final LatLng typed = new LatLng(48.8575, 2.354);
        TestSupport.waitFor(() -> activity.map.getMarkers().get(0).getSnippet() != null);
        assertEquals(typed, activity.map.getMarkers().get(0).getPosition());
        // Placing a marker from typed coordinates also centres the camera on them.
        assertEquals(typed, activity.map.getCameraPosition().target);

        click(R.id.markers_clear);
        assertTrue(activity.map.getMarkers().isEmpty());
    }

    @Test
    public void savedMarkersAreUniqueNamedAndComeBackAndGo() throws Exception {
        Marker marker = longPress(HERE);
        // Only opens the info window dialog; its labels aren't needed here.
        infoWindowActions(marker);
        pickAction(activity.getString(R.string.marker_action_save));
        AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = (EditText) save.findViewById(R.id.dlg_savemarker_name);
        // The description field comes prefilled with the marker's snippet.
        assertEquals(marker.getSnippet(), ((EditText) save.findViewById(R.id.dlg_savemarker_desc)).getText().toString());
        // A name of one space counts as missing, so a blank name is refused and the dialog stays
        // open.
        name.setText(" ");
        save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.dlg_savemarker_requiredname), name.getError());
        name.setText("home");
        save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A valid new name saves the marker and closes the dialog.
        assertFalse(save.isShowing());

        infoWindowActions(marker);
        pickAction(activity.getString(R.string.marker_action_save));
        save = ShadowAlertDialog.getLatestAlertDialog();
        name = (EditText) save.findViewById(R.id.dlg_savemarker_name);
        name.setText("home");
        save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Saving the same name again puts an already-exists error on the name field and leaves the
        // dialog open, so it is dismissed by hand.
        assertEquals(activity.getString(R.string.dlg_savemarker_queryalreadyexists), name.getError());
        save.dismiss();

        click(R.id.markers_clear);
        // Moving the camera away to (10, 10) at zoom 5 makes it visible that loading re-centres
        // the camera on the saved position.
        activity.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(10, 10), 5));
        click(R.id.markers_load);
        // Item 0 of the load list is the only saved marker, "home".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Marker loaded = activity.map.getMarkers().get(0);
        assertEquals("home", loaded.getTitle());
        assertEquals(HERE, loaded.getPosition());
        assertEquals(HERE, activity.map.getCameraPosition().target);
        // A marker loaded from the saved list doesn't offer the edit-in-OSM action.
        assertFalse(infoWindowActions(loaded).contains(activity.getString(R.string.marker_action_edit_in_osm)));

        // "HOME" is stored directly next to "home", so names that differ only in case are separate
        // rows; deleting item 0 removes "HOME", which shows it is listed first.
        AppDbHelper.getInstance(activity).saveMarker("HOME", "", 1, 1, null);
        click(R.id.markers_delete);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertFalse(AppDbHelper.getInstance(activity).existsMarker("HOME"));
        assertTrue(AppDbHelper.getInstance(activity).existsMarker("home"));
        // With one row left, item 0 is now "home".
        click(R.id.markers_delete);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertFalse(AppDbHelper.getInstance(activity).existsMarker("home"));
    }

    @Test
    public void saveDialogRecreatedWithoutItsMarkerCloses() throws Exception {
        infoWindowActions(longPress(HERE));
        pickAction(activity.getString(R.string.marker_action_save));

        // Recreating the activity, as a rotation would, brings the save dialog fragment back
        // without the marker it was opened for.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();

        // The fragment tagged "Save Marker" has closed itself instead of staying open with nothing
        // to save.
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("Save Marker"));
    }

    @Test
    public void sendFillsTheTemplateFromTheMarkerAndTheCamera() throws Exception {
        // Camera at HERE with zoom 13.4, tilt 20 and bearing 30; these values feed the send
        // template checked below.
        activity.map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(HERE, 13.4f, 20f, 30f)));
        Marker marker = longPress(new LatLng(48.851, 2.352));

        // Expected labels in order: save, one send entry per template, then park the car.
        assertEquals(Arrays.asList(activity.getString(R.string.marker_action_save),
                activity.getString(R.string.marker_action_send, "gmaps"),
                activity.getString(R.string.marker_action_send, "google streetview"),
                activity.getString(R.string.marker_action_send, "navit"),
                activity.getString(R.string.marker_action_send, "waze"),
                activity.getString(R.string.marker_action_park_car)), infoWindowActions(marker));
        pickAction(activity.getString(R.string.marker_action_send, "google streetview"));

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        // Traced: cbll is the marker's 48.851,2.352 (not the camera target); cbp holds bearing
        // 30.0, then tilt 20.0, then the 13.4 zoom written as 13.
        assertEquals("google.streetview:cbll=48.851,2.352&cbp=1,30.0,,20.0,13&mz=mapZoom", sent.getDataString());
    }

    @Test
    public void parkingTheCarStoresItAndShowsItsMarker() throws Exception {
        Marker marker = longPress(HERE);
        infoWindowActions(marker);
        pickAction(activity.getString(R.string.marker_action_park_car));

        // The car marker is added after the current marker, so both are on the map and the car is
        // at index 1.
        Marker car = activity.map.getMarkers().get(1);
        assertEquals(activity.getString(R.string.car_marker_title), car.getTitle());
        assertEquals(HERE, car.getPosition());
        // The car position is kept in the shared preferences as doubles, the same 48.85 and 2.35
        // as the marker.
        assertEquals(Double.valueOf(48.85), activity.getMySharedPrefs().getCarLatitude());
        assertEquals(Double.valueOf(2.35), activity.getMySharedPrefs().getCarLongitude());
    }
}
