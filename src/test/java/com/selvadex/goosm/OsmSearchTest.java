/*
 * Before every test, opens MainActivity, starts the test server, sets the camera to 48.85, 2.35 at
 * zoom 13 and opens the OSM search drawer from the menu. Tests fill the drawer's blocks and tag
 * selectors through their setters and press search. They then read the posted query from the
 * progress dialog and wait until the expected number of markers is on the map and the dialog has
 * closed. Other tests cover the filters dialog, tag key suggestions, adding and removing blocks
 * and selectors, and saving, loading and deleting searches through AppDbHelper. One test covers
 * what the search dialogs do when the activity is recreated.
 */
package com.selvadex.goosm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.selvadex.andtools.widget.DelayedAutoCompleteTextView;
import com.selvadex.goosm.OsmSearchInProgressDialogFragment.ProcessingOsmResultsDialogFragment;
import com.selvadex.goosm.widget.OsmSearchBlock;
import com.selvadex.goosm.widget.PoiTagSelector;
import com.selvadex.goosm.widget.SearchOSM_SlideDrawer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * OSM search in the left drawer: blocks, filters and tag selectors built into an Overpass query
 * for the stand-in server, one marker per tagged node, and saved OSM queries. The device speaks
 * French (robolectric.properties): the tag database answers in French, else in English.
 */
@RunWith(RobolectricTestRunner.class)
public class OsmSearchTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetAppState();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        TestSupport.startServer(activity);
        // A known camera gives the visible region and the checks against its bounds a fixed area.
        activity.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(48.85, 2.35), 13));
        // Opening the drawer through the menu is what makes the search blocks read by drawer()
        // available.
        shadowOf(activity).clickMenuItem(R.id.menu_search_osm);
    }

    private SearchOSM_SlideDrawer drawer() {
        // The drawer is the scroll view's only child.
        return (SearchOSM_SlideDrawer) ((ScrollView) activity.findViewById(R.id.poislidedrawer_scrollview)).getChildAt(0);
    }

    private OsmSearchBlock block(int i) {
        return drawer().getOsmSearchBlocks().get(i);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(View parent, int id) {
        parent.findViewById(id).performClick();
        idle();
    }

    private List<String> titles(List<Marker> markers) {
        List<String> titles = new ArrayList<String>();
        for (Marker marker : markers) {
            titles.add(marker.getTitle());
        }
        return titles;
    }

    /** The query that the progress dialog shows, while the last search was posted. */
    private String query;

    /**
     * The caller passes the marker count the reply should produce; the query text is kept in the
     * query field for later asserts.
     */
    private List<Marker> search(final int expectedMarkers) throws Exception {
        drawer().findViewById(R.id.osm_search_button).performClick();
        // The button shows the progress dialog through a fragment transaction; running that
        // transaction now makes the fragment findable by its tag.
        activity.getSupportFragmentManager().executePendingTransactions();
        final Dialog progress = ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("Osm Progress Search")).getDialog();
        query = shadowOf((AlertDialog) progress).getMessage().toString();
        // For an expected count of 0 the marker check is true at once, so it is the closed dialog
        // that makes the wait last until the reply has been handled.
        TestSupport.waitFor(() -> activity.map.getMarkers().size() == expectedMarkers
                && !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return activity.map.getMarkers();
    }

    /** What the first block holds at start: a "name contains" selector and an empty one. */
    private void fillFirstBlock(String area, String filters, String nameContains) {
        // The first block starts with selector 0 as a "name contains" row, so setting its value is
        // enough to fill it.
        block(0).setArea(area);
        block(0).setFilters(filters);
        block(0).getPoiTagSelectors().get(0).setTagVal(nameContains);
    }

    @Test
    public void searchPostsTheBlocksAsOneQueryAndPutsAMarkerPerTaggedNode() throws Exception {
        String world = activity.getString(R.string.poiarea_item_aroundtheworld);
        fillFirstBlock(world, "amenity=restaurant", "pizz");
        click(drawer(), R.id.poitag_btn_plus_block);
        block(1).setArea(world);
        // The second block's node-and-way type makes its filter match both nodes and ways.
        block(1).setNodeType(activity.getString(R.string.poitype_item_nodeandway));
        block(1).setFilters("shop");

        List<Marker> markers = search(5);

        // Traced: each block becomes its own parenthesised group inside one union; "pizz" becomes
        // a case-insensitive name match (",i"); the second block gives node[shop] and way[shop];
        // the world area adds no bounding box; (._;>;) adds the members of matched ways before
        // output.
        assertEquals("[out:json];((node[amenity=restaurant][\"name\"~\"pizz\",i];);"
                + "(node[shop];way[shop];););(._;>;);out body qt;", query);
        // A title is the matched tag's value, a colon, then the name; sets are compared because
        // the order of the reply isn't fixed.
        assertEquals(new HashSet<String>(Arrays.asList("restaurant:Pizzeria Bella Luna", "restaurant:Pizza Express Nord",
                "bakery:Boulangerie Dupain", "books:Librairie Les Pages", "bakery:Au Bon Pain")),
                new HashSet<String>(titles(markers)));
        LatLngBounds visible = activity.map.getProjection().getVisibleRegion().latLngBounds;
        for (Marker marker : markers) {
            assertTrue(visible.contains(marker.getPosition()));
            // MarkersId maps each marker to the OSM id it was built from; every id in this reply
            // exceeds 1000.
            assertTrue(MarkersId.getInstance().get(marker.getId()) > 1000);
        }

        // Clearing the query removes the result markers and leaves a single block.
        click(activity.getWindow().getDecorView(), R.id.poi_clearquery);
        assertTrue(activity.map.getMarkers().isEmpty());
        assertEquals(1, drawer().getOsmSearchBlocks().size());
    }

    @Test
    public void namesAreSentAsTypedAndAnErrorReplyIsReported() throws Exception {
        String world = activity.getString(R.string.poiarea_item_aroundtheworld);
        // A non-Latin name is sent as typed and still finds its node.
        fillFirstBlock(world, "tourism", "Часовая");
        assertEquals(Arrays.asList("attraction:Часовая башня"), titles(search(1)));

        click(activity.getWindow().getDecorView(), R.id.poi_clearquery);
        // For a name containing double quotes the server replies 400, which is shown as a toast
        // with its status line, and no markers are added.
        fillFirstBlock(world, "amenity", "Chez \"Paul\"");
        search(0);
        assertEquals(Arrays.asList(activity.getString(R.string.queryosmtask_server_error, "400 Bad Request")), TestSupport.shownToasts());
    }

    @Test
    public void searchDialogsStayOnBackAndCloseWhenRecreatedWithoutTheirDrawer() throws Exception {
        fillFirstBlock(activity.getString(R.string.poiarea_item_aroundtheworld), "amenity=restaurant", "pizz");
        // Opening the filters dialog adds a third dialog fragment, "OSM Filters", to check after
        // the recreate.
        click(block(0), R.id.poifilters_button);
        drawer().findViewById(R.id.osm_search_button).performClick();
        FragmentManager fragments = activity.getSupportFragmentManager();
        fragments.executePendingTransactions();
        Dialog progress = ((DialogFragment) fragments.findFragmentByTag("Osm Progress Search")).getDialog();
        // Back doesn't dismiss the progress dialog.
        progress.onBackPressed();
        assertTrue(progress.isShowing());
        // Builds a processing dialog by hand from an empty elements reply, so the same back
        // behaviour can be checked without a real search.
        ProcessingOsmResultsDialogFragment processing = new ProcessingOsmResultsDialogFragment();
        processing.setJsonResult("{\"elements\":[]}");
        processing.setSlideDrawer(drawer());
        processing.show(fragments, "OSM Processing Results");
        fragments.executePendingTransactions();
        processing.getDialog().onBackPressed();
        assertTrue(processing.getDialog().isShowing());

        controller.recreate();
        idle();
        fragments = controller.get().getSupportFragmentManager();
        // The new activity's fragment manager holds none of the three dialogs, since each one
        // closes when it comes back without its drawer.
        assertNull(fragments.findFragmentByTag("Osm Progress Search"));
        assertNull(fragments.findFragmentByTag("OSM Processing Results"));
        assertNull(fragments.findFragmentByTag("OSM Filters"));
        // the first request ends after its dialog has gone
        TestSupport.waitFor(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        // Idling after the wait lets anything the finished task posted run before the next test.
        idle();
    }

    @Test
    public void aroundMyLocationSearchesTheRadiusInKilometres() throws Exception {
        fillFirstBlock(activity.getString(R.string.poiarea_item_aroundmylocation), "amenity", "");
        ((EditText) block(0).findViewById(R.id.poiwithin_val)).setText("0.08");
        // Without a known location the search stops with a toast and adds no markers.
        search(0);
        assertEquals(Arrays.asList(activity.getString(R.string.osm_search_no_location)), TestSupport.shownToasts());

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.8500);
        here.setLongitude(2.3506);
        here.setTime(1);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        fillFirstBlock(activity.getString(R.string.poiarea_item_aroundmylocation), "amenity", "");
        ((EditText) block(0).findViewById(R.id.poiwithin_val)).setText("0.08");
        // With the unit set to kilometres, the radius is 0.08 km.
        block(0).setRadiusUnit(activity.getString(R.string.poiradiusunit_item_kilometers));

        List<Marker> markers = search(3);

        assertEquals(new HashSet<String>(Arrays.asList("cafe:Café du Centre", "restaurant:Le Bistrot Vert", "bench:")),
                new HashSet<String>(titles(markers)));
        // Traced: 0.08 km becomes 80.0 m in the around clause, centred on the last known location
        // 48.85, 2.3506; a filter with only a key gives [amenity].
        assertTrue(query.contains("node(around:80.0,48.85,2.3506)[amenity]"));
    }

    @Test
    public void filtersDialogListsKeysAndTheirValuesAndSetsThePickedOnes() throws Exception {
        click(block(0), R.id.poifilters_button);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        final ExpandableListView list = (ExpandableListView) dialog.findViewById(R.id.dlg_osmfilters_listview);
        final ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // The dialog loads the tag keys later, so the test waits for the four groups; column 1 of
        // a group's cursor holds the key.
        TestSupport.waitFor(() -> adapter.getGroupCount() == 4);
        List<String> keys = new ArrayList<String>();
        for (int i = 0; i < 4; i++) {
            keys.add(((Cursor) adapter.getGroup(i)).getString(1));
        }
        assertEquals(Arrays.asList("amenity", "cuisine", "shop", "tourism"), keys);

        list.expandGroup(0);
        // Expanding a group loads its values, six for amenity.
        TestSupport.waitFor(() -> adapter.getChildrenCount(0) == 6);
        View cafe = adapter.getChildView(0, 2, false, null, list);
        assertEquals("amenity=cafe", ((TextView) cafe.findViewById(R.id.osmfilters_listrow_details_tagvalue)).getText().toString());
        // The description is the French one, following the device language.
        assertEquals("Un café servant des boissons chaudes et une petite restauration.",
                ((TextView) cafe.findViewById(R.id.osmfilters_listrow_details_tagdesc)).getText().toString());
        // Ticking a child picks key=value, while ticking group 2, shop, picks the key alone.
        cafe.findViewById(R.id.osm_filters_cb_child).performClick();
        adapter.getGroupView(2, false, null, list).findViewById(R.id.osm_filters_cb_group).performClick();

        ((EditText) dialog.findViewById(R.id.dlg_osmfilters_search_txf)).setText("boulang");
        TestSupport.waitFor(() -> adapter.getGroupCount() == 1);
        assertEquals("shop", ((Cursor) adapter.getGroup(0)).getString(1));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(new HashSet<String>(Arrays.asList("amenity=cafe", "shop")),
                new HashSet<String>(Arrays.asList(block(0).getFilters().split("\\|"))));
    }

    @Test
    public void tagKeysAreSuggestedByRankInTheLocalLanguageFirst() throws Exception {
        final DelayedAutoCompleteTextView key = (DelayedAutoCompleteTextView) block(0).getPoiTagSelectors().get(1)
                .findViewById(R.id.poitag_label);
        final CursorAdapter adapter = (CursorAdapter) key.getAdapter();
        key.setText("name");
        // The field queries only after a delay; advancing the looper by 100 ms gets past it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        TestSupport.waitFor(() -> adapter.getCount() == 5);

        List<String> suggested = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Cursor row = (Cursor) adapter.getItem(i);
            suggested.add(row.getString(row.getColumnIndex("tag")) + " " + row.getString(row.getColumnIndex("lang")));
        }
        // exact, starts with, contains, in the description
        assertEquals(Arrays.asList("name fr", "name:en en", "alt_name fr", "old_name en", "brand en"), suggested);

        PoiTagSelector selector = block(0).getPoiTagSelectors().get(1);
        key.setText("amenity=cafe");
        // Choosing row 0 while the text reads "amenity=cafe" splits it into the key, the "is"
        // operator and the value.
        key.getOnItemClickListener().onItemClick(new ListView(activity), null, 0, 0);
        assertEquals("amenity", selector.getTagName());
        assertEquals(activity.getString(R.string.poitag_operator_item_is), selector.getTagOperator());
        assertEquals("cafe", selector.getTagVal());
    }

    @Test
    public void blocksAndTagSelectorsAreAddedAndRemovedInOrder() {
        OsmSearchBlock first = block(0);
        // A block that is alone has no minus button.
        assertEquals(View.GONE, first.getButtonMinusBlock().getVisibility());
        click(drawer(), R.id.poitag_btn_plus_block);
        assertEquals(View.VISIBLE, first.getButtonMinusBlock().getVisibility());
        OsmSearchBlock second = block(1);
        // The "also" label shows on every block after the first.
        assertEquals(View.VISIBLE, second.findViewById(R.id.poialso_label).getVisibility());
        // Removing the first block makes the second one first, so its label and its minus button
        // are hidden.
        click(first, R.id.poitag_btn_minus_block);
        assertEquals(Arrays.asList(second), drawer().getOsmSearchBlocks());
        assertEquals(View.GONE, second.findViewById(R.id.poialso_label).getVisibility());
        assertEquals(View.GONE, second.getButtonMinusBlock().getVisibility());

        List<PoiTagSelector> selectors = second.getPoiTagSelectors();
        // Plus on selector 1 inserts a new selector after it at index 2.
        selectors.get(1).findViewById(R.id.poitag_btn_plus).performClick();
        PoiTagSelector a = selectors.get(0);
        PoiTagSelector c = selectors.get(2);
        selectors.get(1).findViewById(R.id.poitag_btn_minus).performClick();
        assertEquals(Arrays.asList(a, c), selectors);
        // After a removal the indices are renumbered, so c moves from 2 to 1.
        assertEquals(1, c.getIndex());
        // Each selector is laid out below the one before it, and the first below the filters
        // value, as the next check shows.
        assertEquals(a.getId(), ((RelativeLayout.LayoutParams) c.getLayoutParams()).getRules()[RelativeLayout.BELOW]);
        a.findViewById(R.id.poitag_btn_minus).performClick();
        assertEquals(Arrays.asList(c), selectors);
        assertEquals(R.id.poifilters_value, ((RelativeLayout.LayoutParams) c.getLayoutParams()).getRules()[RelativeLayout.BELOW]);
        // A selector that is alone shows only its plus button.
        assertEquals(View.GONE, c.findViewById(R.id.poitag_btn_minus).getVisibility());
        assertEquals(View.VISIBLE, c.findViewById(R.id.poitag_btn_plus).getVisibility());
    }

    private static int count(Cursor cursor) {
        // The count is read before the cursor is closed, so no cursor stays open.
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Opens the save dialog, types the name, presses save and idles; the dialog is returned for
     * any further checks.
     */
    private AlertDialog save(String name) {
        click(activity.getWindow().getDecorView(), R.id.poi_savequery);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.dlg_savequery_name)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return dialog;
    }

    @Test
    public void savedQueriesComeBackWithTheirBlocksAndSelectorsAndGo() throws Exception {
        AppDbHelper db = AppDbHelper.getInstance(activity);
        block(0).setFilters("shop");
        // A query whose only setting is the filter can't be saved: a failure toast is shown and no
        // row is written.
        save("invalid");
        assertEquals(activity.getString(R.string.dlg_savequery_toast_save_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(db.existsSaveQuery("invalid"));

        ((EditText) block(0).findViewById(R.id.poiwithin_val)).setText("2");
        block(0).setRadiusUnit(activity.getString(R.string.poiradiusunit_item_kilometers));
        block(0).getPoiTagSelectors().get(1).setTagName("cuisine");
        block(0).getPoiTagSelectors().get(1).setTagOperator(activity.getString(R.string.poitag_operator_item_is));
        block(0).getPoiTagSelectors().get(1).setTagVal("pizza");
        click(drawer(), R.id.poitag_btn_plus_block);
        // The second block searches ways in the invisible region whose name contains "Tilleuls".
        block(1).setArea(activity.getString(R.string.poiarea_item_invisibleregion));
        block(1).setNodeType(activity.getString(R.string.poitype_item_way));
        block(1).getPoiTagSelectors().get(0).setTagVal("Tilleuls");
        save("shops");
        assertTrue(db.existsSaveQuery("shops"));

        click(activity.getWindow().getDecorView(), R.id.poi_clearquery);
        click(activity.getWindow().getDecorView(), R.id.poi_loadquery);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

        // Loading item 0 restores both blocks with their area, radius, unit, filters and
        // selectors.
        assertEquals(2, drawer().getOsmSearchBlocks().size());
        assertEquals(activity.getString(R.string.poiarea_item_aroundmylocation), block(0).getArea());
        assertEquals(2.0, block(0).getRadiusVal(), 0);
        assertEquals(activity.getString(R.string.poiradiusunit_item_kilometers), block(0).getRadiusUnit());
        assertEquals("shop", block(0).getFilters());
        PoiTagSelector cuisine = block(0).getPoiTagSelectors().get(1);
        assertEquals(Arrays.asList("cuisine", activity.getString(R.string.poitag_operator_item_is), "pizza"),
                Arrays.asList(cuisine.getTagName(), cuisine.getTagOperator(), cuisine.getTagVal()));
        assertEquals(activity.getString(R.string.poitype_item_way), block(1).getNodeType());
        assertEquals(activity.getString(R.string.poiarea_item_invisibleregion), block(1).getArea());
        assertEquals("Tilleuls", block(1).getPoiTagSelectors().get(0).getTagVal());

        save("shops");
        // Saving under an existing name puts the error on the name field and leaves the dialog
        // open, so it is dismissed by hand.
        assertEquals(activity.getString(R.string.dlg_savequery_queryalreadyexists),
                ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dlg_savequery_name)).getError());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        shadowOf(activity).clickMenuItem(R.id.menu_search_osm);
        // Opening the drawer again from the menu keeps the loaded blocks.
        assertEquals(2, drawer().getOsmSearchBlocks().size());
        block(0).setArea(activity.getString(R.string.poiarea_item_aroundtheworld));
        block(0).setFilters("amenity=restaurant");
        // The loaded query, with block 0 changed to restaurants around the world, gives two
        // markers.
        search(2);
        click(activity.getWindow().getDecorView(), R.id.poi_clearquery);
        assertTrue(activity.map.getMarkers().isEmpty());
        // "SHOPS" is stored directly with no blocks; deleting item 0 removes it, so it is listed
        // before "shops" and differs from it as a separate row.
        db.saveSearchQuery("SHOPS", "", new ArrayList<OsmSearchBlock>());
        click(activity.getWindow().getDecorView(), R.id.poi_deletequery);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertFalse(db.existsSaveQuery("SHOPS"));
        assertTrue(db.existsSaveQuery("shops"));
        // Only the two blocks of "shops" are left as rows.
        assertEquals(2, count(db.getOsmSearchBlocks(null, null, null, null)));
        click(activity.getWindow().getDecorView(), R.id.poi_deletequery);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertFalse(db.existsSaveQuery("shops"));
        // Deleting the last saved query leaves no block or selector rows, so a query's blocks and
        // selectors are removed together with it.
        assertEquals(0, count(db.getOsmTagSelectors(null, null, null, null)));
        assertEquals(0, count(db.getOsmSearchBlocks(null, null, null, null)));
    }
}
