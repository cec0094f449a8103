/*
 * Exercises the helper library under Robolectric. Each test resets app state, drives one component
 * by hand, and steps the main looper's virtual clock with idleFor so delayed posts run at exact
 * times. Where work runs on another thread, the test also waits in real time through
 * TestSupport.waitFor, then idles again so that results posted back to the main thread are
 * delivered.
 */
package com.selvadex.goosm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.selvadex.andtools.BasicTypedFilter;
import com.selvadex.andtools.ConnectionChecker;
import com.selvadex.andtools.ImmutableTFConstraint;
import com.selvadex.andtools.TypedFilter;
import com.selvadex.andtools.activityhelper.ActivityLifeCallbackHelper;
import com.selvadex.andtools.activityhelper.BeforeOnPauseListener;
import com.selvadex.andtools.andtoast.SingleToast;
import com.selvadex.andtools.andtoast.SingleToastManagerImpl;
import com.selvadex.andtools.andtoast.TN;
import com.selvadex.andtools.gmap.GMapView;
import com.selvadex.andtools.osm.OsmElement;
import com.selvadex.andtools.osm.OsmNode;
import com.selvadex.andtools.osm.OsmParser;
import com.selvadex.andtools.osm.OsmWay;
import com.selvadex.andtools.widget.DelayedAutoCompleteTextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library parts that the jobs stand on, through their public calls.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetAppState();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Advances the main looper's clock by millis and runs everything due by then; idleFor(0) runs
     * only what is already due.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void typedFilterRunsTheLatestWaitingRequestOffTheMainThreadAndPublishesOnIt() throws Exception {
        final List<String> filtered = Collections.synchronizedList(new ArrayList<String>());
        final List<String> published = new ArrayList<String>();
        final Thread main = Thread.currentThread();
        BasicTypedFilter<String> filter = new BasicTypedFilter<String>() {
            @Override
            protected TypedFilterResults performFiltering(String constraint) {
                filtered.add(constraint + (Thread.currentThread() == main ? " on main" : ""));
                TypedFilterResults results = new TypedFilterResults();
                results.values = constraint.toUpperCase();
                return results;
            }

            @Override
            protected void publishResults(String constraint, TypedFilterResults results) {
                published.add(results.values + (Thread.currentThread() == main ? "" : " off main"));
            }
        };
        // Every request waits 300 ms before it is posted, which gives the second call time to
        // replace the first.
        filter.setDelayer(new TypedFilter.Delayer<ImmutableTFConstraint<String>>() {
            public long getPostingDelay(ImmutableTFConstraint<String> constraint) {
                return 300;
            }
        });

        filter.filter(new ImmutableTFConstraint<String>("first"));
        filter.filter(new ImmutableTFConstraint<String>("second"));
        // Both requests were queued at the same virtual time; after 300 ms only the latest one
        // runs, so first never reaches performFiltering.
        idleFor(300);
        // Filtering and publishing happen outside the virtual clock, so the test waits until
        // something is published, sleeps 400 ms so that any further run has time to show up, then
        // idles once more before checking that exactly one of each happened.
        TestSupport.waitFor(() -> !published.isEmpty());
        Thread.sleep(400);
        idleFor(0);

        // No " on main" suffix shows that filtering ran off the main thread; no " off main" suffix
        // shows that publishing ran on it.
        assertEquals(Arrays.asList("second"), filtered);
        assertEquals(Arrays.asList("SECOND"), published);
    }

    @Test
    public void singleToastShowsFromAnyThreadForItsDurationOrUntilReplaced() throws Exception {
        // Showing from a worker thread still has to post to the main looper, hence the idle before
        // the first check; the duration is in milliseconds, so 1000 hides the toast after one
        // virtual second.
        Thread worker = new Thread(() -> SingleToast.makeText(context, "one second", 1000).show());
        worker.start();
        worker.join();
        idleFor(0);
        assertEquals(Arrays.asList("one second"), TestSupport.shownToasts());
        idleFor(1000);
        assertTrue(TestSupport.shownToasts().isEmpty());

        // A duration of -1 keeps the toast up with no timeout, so it is still shown after 60 s;
        // the next show replaces it, here built from a string resource.
        SingleToast.makeText(context, "until the next", -1).show();
        idleFor(60000);
        assertEquals(Arrays.asList("until the next"), TestSupport.shownToasts());
        SingleToast.makeText(context, R.string.retrieving_pois, 500).show();
        idleFor(0);
        assertEquals(Arrays.asList(context.getString(R.string.retrieving_pois)), TestSupport.shownToasts());
    }

    @Test
    public void eachToastManagerHidesItsOwnItemOnTime() {
        SingleToastManagerImpl first = new SingleToastManagerImpl();
        SingleToastManagerImpl second = new SingleToastManagerImpl();
        // Each manager keeps its own timer: the first is due at 1000 ms, and re-showing on the
        // second at 500 ms moves that manager's hide time to 2500 ms.
        first.show(new TN(context, "first"), 1000);
        second.show(new TN(context, "second"), 2000);
        idleFor(500);
        second.show(new TN(context, "second again"), 2000);

        // At 1000 ms only the first manager's toast is due, so it goes while "second again" stays
        // as the only one shown.
        idleFor(500);
        assertEquals(Arrays.asList("second again"), TestSupport.shownToasts());
    }

    @Test
    public void beforeOnPauseListenerMayRemoveItselfWhenCalled() {
        final ActivityLifeCallbackHelper helper = new ActivityLifeCallbackHelper();
        final List<String> calls = new ArrayList<String>();
        // This listener removes itself while the helper is calling the listeners; the next
        // listener must still run on that same pass, giving once, always, always.
        helper.addBeforeOnPauseListener(new BeforeOnPauseListener() {
            public void beforeOnPause() {
                calls.add("once");
                helper.removeBeforeOnPauseListener(this);
            }
        });
        helper.addBeforeOnPauseListener(() -> calls.add("always"));

        helper.beforeOnPause();
        helper.beforeOnPause();

        assertEquals(Arrays.asList("once", "always", "always"), calls);
    }

    @Test
    public void delayedAutoCompleteFiltersOnceTypingPauses() throws Exception {
        final List<String> asked = new ArrayList<String>();
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1) {
            @Override
            public Filter getFilter() {
                return new Filter() {
                    @Override
                    protected FilterResults performFiltering(CharSequence constraint) {
                        asked.add(constraint.toString());
                        return new FilterResults();
                    }

                    @Override
                    protected void publishResults(CharSequence constraint, FilterResults results) {
                    }
                };
            }
        };
        DelayedAutoCompleteTextView view = new DelayedAutoCompleteTextView(Robolectric.setupActivity(MainActivity.class));
        view.setThreshold(1);
        view.setAdapter(adapter);
        view.setDelay(500);

        // Each edit restarts the 500 ms delay: c at 0, ca at 300 and caf at 600, so nothing is
        // filtered before 1100, and idling 499 and then 1 lands exactly there.
        view.setText("c");
        idleFor(300);
        view.setText("ca");
        idleFor(300);
        view.setText("caf");
        idleFor(499);
        assertTrue(asked.isEmpty());
        idleFor(1);
        // Filter runs performFiltering on a worker thread, so the call is awaited in real time.
        TestSupport.waitFor(() -> !asked.isEmpty());
        assertEquals(Arrays.asList("caf"), asked);
    }

    @Test
    public void connectionCheckerFollowsTheActiveNetwork() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric starts with an active connected network; clearing the active network info
        // makes the checker report no connection.
        assertTrue(ConnectionChecker.isConnected(context));
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(ConnectionChecker.isConnected(context));
    }

    @Test
    public void osmParserGivesNodesAndWaysWithTheirNodesAndStopsAtAnError() {
        final List<OsmElement> parsed = new ArrayList<OsmElement>();
        // The input holds a tagged node, an untagged node, a relation, a way that lists its node
        // ids in reverse order, and a node with no lat or lon.
        OsmParser.parseJSON("{\"elements\":["
                + "{\"type\":\"node\",\"id\":1,\"lat\":48.5,\"lon\":2.5,\"tags\":{\"amenity\":\"cafe\"}},"
                + "{\"type\":\"node\",\"id\":2,\"lat\":48.6,\"lon\":2.6},"
                + "{\"type\":\"relation\",\"id\":9},"
                + "{\"type\":\"way\",\"id\":3,\"nodes\":[2,1],\"tags\":{\"highway\":\"path\"}},"
                + "{\"type\":\"node\",\"id\":4}]}", parsed::add);

        // Three elements: the relation is not delivered, and the incomplete node 4 ends the parse
        // without being delivered; the way resolves ids 2 and 1 to the node objects already
        // parsed, in its own order.
        assertEquals(3, parsed.size());
        OsmNode cafe = (OsmNode) parsed.get(0);
        assertEquals("cafe", cafe.tags.get("amenity"));
        assertEquals(2.5, cafe.lon, 0);
        assertNull(parsed.get(1).tags);
        OsmWay way = (OsmWay) parsed.get(2);
        assertEquals(Arrays.asList(parsed.get(1), cafe), way.nodes);
    }

    @Test
    public void gmapViewReportsZoomChangesSeenAtTouch() {
        GMapView view = new GMapView(context);
        final List<String> zooms = new ArrayList<String>();
        view.addZoomGestureListener((oldZoom, zoom) -> zooms.add(oldZoom + ">" + zoom));
        view.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(48.85, 2.35), 12));
        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);

        // A zoom change is noticed only when a touch arrives, starting from 0.0: the first touch
        // reports 0 to 12, the second sees no change and reports nothing, and the touch after the
        // move to 14 reports 12 to 14.
        view.dispatchTouchEvent(touch);
        view.dispatchTouchEvent(touch);
        view.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(48.85, 2.35), 14));
        view.dispatchTouchEvent(touch);

        assertEquals(Arrays.asList("0.0>12.0", "12.0>14.0"), zooms);
    }

    @Test
    public void appProviderReadsTheAppDatabaseAndWritesNothing() {
        Uri sendItems = AppContract.SEND_ITEMS_URI;
        // The query goes through the content resolver to the app provider, and the reset database
        // is expected to hold exactly four enabled send items.
        Cursor cursor = context.getContentResolver().query(sendItems, new String[] { "name" }, "enabled = ?",
                new String[] { "1" }, "name");
        assertEquals(4, cursor.getCount());
        cursor.close();
        ContentValues values = new ContentValues();
        values.put("name", "new");

        // Insert gives null and delete gives 0, and the count read straight from the helper is
        // still 4, so neither call changed the rows.
        assertNull(context.getContentResolver().insert(sendItems, values));
        assertEquals(0, context.getContentResolver().delete(sendItems, null, null));
        assertEquals(4, AppDbHelper.getInstance(context).getEnabledSendItemsNames().length);
        try {
            // A path the provider does not match must throw IllegalArgumentException rather than
            // answer with a cursor.
            context.getContentResolver().query(Uri.withAppendedPath(AppContract.AUTHORITY_URI, "other"), null, null, null, null);
            fail("an unknown URI was answered");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void poiManagerAsksTheXapiForTheAmenityNodesOfTheBounds() throws Exception {
        TestSupport.startServer(context);
        // The server is started first so that getPOIs has something to ask; the result is raw XML
        // text, checked by its prolog and by the node ids it includes or leaves out.
        String xml = POIManager.getPOIs(context, new LatLngBounds(new LatLng(48.8490, 2.3495), new LatLng(48.8505, 2.3510)));

        assertTrue(xml.startsWith("<?xml"));
        assertTrue(xml.contains("<node id=\"1001\""));
        assertTrue(xml.contains("<node id=\"1007\""));
        assertFalse(xml.contains("<node id=\"1003\""));
    }
}
