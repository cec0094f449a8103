/*
 * Drives MainActivity's place search drawer under Robolectric. Each test starts from reset app
 * state with a fresh activity and a server started through TestSupport. The camera is set to
 * 48.85, 2.35 at zoom 13, and the place search menu item is clicked so the drawer's views exist.
 * Helpers find the drawer and its input through the scroll view, click a view and drain the main
 * looper, and fill the save-query dialog. pickFirstPlace types text, lets the input's delay pass,
 * waits for the adapter to fill and fires the item click listener by hand. searchAndClear builds
 * on it to check that one marker appears and that clearing removes it.
 */
package com.selvadex.goosm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.ScrollView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.selvadex.andtools.widget.DelayedAutoCompleteTextView;
import com.selvadex.goosm.NominatimXmlParser.Place;
import com.selvadex.goosm.widget.SearchGMap_SlideDrawer;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Place search in the left drawer: Nominatim (the stand-in server) through GeocoderAdapter, the
 * search marker, and saved place queries.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaceSearchTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Reset runs before the activity is built, so the activity starts from the state each test
        // expects.
        TestSupport.resetAppState();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        TestSupport.startServer(activity);
        // The camera is fixed so every test starts from the same view; the expected search result,
        // 48.8520, 2.3540, lies about 220 m from this point, well inside a zoom-13 view.
        activity.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(48.85, 2.35), 13));
        // Opening this menu item puts the search drawer into the scroll view, and drawer() and
        // input() rely on it being that view's first child.
        shadowOf(activity).clickMenuItem(R.id.menu_search_place);
    }

    /**
     * Casts child 0 of the drawer scroll view, so it is valid only while the place search drawer
     * is the one shown.
     */
    private SearchGMap_SlideDrawer drawer() {
        return (SearchGMap_SlideDrawer) ((ScrollView) activity.findViewById(R.id.poislidedrawer_scrollview)).getChildAt(0);
    }

    private DelayedAutoCompleteTextView input() {
        return (DelayedAutoCompleteTextView) drawer().findViewById(R.id.locationInput);
    }

    /**
     * performClick runs the listener directly, and idle then runs everything it posted to the main
     * looper, such as a dialog being shown, before the caller asserts.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the save dialog for the current input text, types the name and presses OK; whether the
     * dialog closes depends on validating the name, so callers check the dialog afterwards.
     */
    private void saveQuery(String name) {
        click(R.id.gmap_savequery);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.dlg_savequery_name)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Types the text, waits for the places listed, and picks the first. */
    private Place pickFirstPlace(String text) throws Exception {
        final DelayedAutoCompleteTextView input = input();
        input.setText(text);
        // Advances the fake clock by 600 ms so the input's delayed filtering fires; the reply then
        // arrives on another thread, which waitFor polls for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        TestSupport.waitFor(() -> input.getAdapter().getCount() > 0);

        // The item is read from the adapter before the listener runs, so the returned place is the
        // one listed first.
        Place place = (Place) input.getAdapter().getItem(0);
        // The listener is called directly with a throwaway ListView holding the same adapter,
        // because the dropdown popup is never shown here; position 0 matches the item read above.
        ListView list = new ListView(activity);
        list.setAdapter(input.getAdapter());
        input.getOnItemClickListener().onItemClick(list, null, 0, 0);
        return place;
    }

    /**
     * Expects exactly one marker after OK and none after clear, so a marker left over from an
     * earlier search makes it fail.
     */
    private void searchAndClear(String text) throws Exception {
        pickFirstPlace(text);
        click(R.id.searchButton);
        assertEquals(1, activity.map.getMarkers().size());
        click(R.id.gmap_clearquery);
        assertTrue(activity.map.getMarkers().isEmpty());
    }

    @Test
    public void typingListsPlacesAndOkPutsTheSearchMarkerThere() throws Exception {
        Place place = pickFirstPlace("Sushi");
        assertEquals(1, input().getAdapter().getCount());
        assertTrue(place.displayname.startsWith("Sushi Kato"));
        Button ok = (Button) drawer().findViewById(R.id.searchButton);
        assertTrue(ok.isEnabled());
        ok.performClick();

        // These are the coordinates of the place as served; the marker position, its title and the
        // camera target must all match exactly.
        LatLng there = new LatLng(48.8520, 2.3540);
        List<Marker> markers = activity.map.getMarkers();
        assertEquals(1, markers.size());
        assertEquals(there, markers.get(0).getPosition());
        assertEquals(activity.getString(R.string.search_marker_title), markers.get(0).getTitle());
        assertEquals(there, activity.map.getCameraPosition().target);

        click(R.id.gmap_clearquery);
        assertTrue(activity.map.getMarkers().isEmpty());
        assertEquals("", input().getText().toString());

        // Repeats search and clear, then leaves a marker and reopens the drawer before searching
        // again; a count of one then shows that markers do not pile up across drawer openings.
        searchAndClear("Sushi");
        pickFirstPlace("Sushi");
        click(R.id.searchButton);
        shadowOf(activity).clickMenuItem(R.id.menu_search_place);
        searchAndClear("Sushi");
    }

    @Test
    public void placesChangeWhenPublishedOnly() throws Exception {
        // Reflection splits the filter's work: performFiltering fetches places but must not touch
        // the adapter, and only publishResults changes the count from 0 to 1.
        GeocoderAdapter adapter = drawer().adapter;
        Filter filter = adapter.getFilter();
        // getDeclaredMethod on the runtime class finds these methods because Filter declares them
        // abstract, so the concrete filter class must declare them itself.
        Method performFiltering = filter.getClass().getDeclaredMethod("performFiltering", CharSequence.class);
        Method publishResults = filter.getClass().getDeclaredMethod("publishResults", CharSequence.class,
                Class.forName("android.widget.Filter$FilterResults"));
        performFiltering.setAccessible(true);
        publishResults.setAccessible(true);

        // what the filter's worker thread runs, then what it hands to the main thread
        Object results = performFiltering.invoke(filter, "Sushi");
        assertEquals(0, adapter.getCount());
        publishResults.invoke(filter, "Sushi", results);
        assertEquals(1, adapter.getCount());
    }

    @Test
    public void saveDialogRecreatedAfterARotationKeepsTheQuery() {
        // The name dialog is open when the activity is recreated; the dialog found afterwards must
        // still save the text typed before, Pizza, under the name given after.
        input().setText("Pizza");
        click(R.id.gmap_savequery);
        controller.recreate();
        activity = controller.get();
        // Lets the recreated activity show the dialog again before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.dlg_savequery_name)).setText("pizzas");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Reads back the expr column of the row named pizzas, which must hold the input text from
        // when the dialog opened.
        Cursor saved = AppDbHelper.getInstance(activity).getGMapSavedQueries(new String[] { "expr" }, "name = ?",
                new String[] { "pizzas" }, null);
        assertTrue(saved.moveToFirst());
        assertEquals("Pizza", saved.getString(0));
        saved.close();
    }

    @Test
    public void savedQueriesAreUniqueNamedAndComeBackAndGo() throws Exception {
        input().setText("Pizza");
        // An empty name leaves the dialog open with an error on the name field; a valid name then
        // saves the query and closes the dialog.
        saveQuery("");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = (EditText) dialog.findViewById(R.id.dlg_savequery_name);
        assertEquals(activity.getString(R.string.dlg_savequery_requiredname), name.getError());
        name.setText("pizzas");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());

        // Saving the same name again is refused with an error, which keeps names unique; dismiss
        // closes the dialog that stays open.
        saveQuery("pizzas");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.dlg_savequery_queryalreadyexists),
                ((EditText) dialog.findViewById(R.id.dlg_savequery_name)).getError());
        dialog.dismiss();

        // With the input cleared, choosing item 0 of the load dialog, the only saved query, puts
        // Pizza back into the input.
        click(R.id.gmap_clearquery);
        click(R.id.gmap_loadquery);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("Pizza", input().getText().toString());
        searchAndClear("Pizza");

        // Deleting item 0 removes the row, and the load dialog then shows the empty-list message
        // instead of items.
        click(R.id.gmap_deletequery);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertFalse(AppDbHelper.getInstance(activity).existsGMapQuery("pizzas"));
        click(R.id.gmap_loadquery);
        assertEquals(activity.getString(R.string.dlg_list_empty),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void parserReadsEachPlaceAndRefusesABrokenReply() throws Exception {
        // Two places are parsed, one with a child element and one self-closing with a negative
        // latitude and an integer longitude, so both forms must parse.
        List<Place> places = new NominatimXmlParser().parse("<?xml version=\"1.0\"?><searchresults>"
                + "<place place_id=\"1\" lat=\"48.85\" lon=\"2.35\" display_name=\"A, Town\"><city>Town</city></place>"
                + "<place place_id=\"2\" lat=\"-1.5\" lon=\"3\" display_name=\"B\"/></searchresults>");

        assertEquals(2, places.size());
        assertEquals("A, Town", places.get(0).displayname);
        assertEquals(2.35, places.get(0).lon, 0);
        assertEquals(-1.5, places.get(1).lat, 0);
        // A reply with unclosed elements must raise XmlPullParserException rather than return a
        // partial list.
        try {
            new NominatimXmlParser().parse("<searchresults><place lat=\"1\" lon=\"2\">");
            fail("a broken reply was read");
        } catch (XmlPullParserException expected) {
        }
    }
}
