/*
 * A vertical panel inflates a search form and lets the user build a list of OSM search blocks,
 * while keeping the sets of markers and polylines that belong to the results. Blocks come from the
 * plus button or addOsmSearchBlock and are kept twice: in osmSearchBlocks, and as views placed
 * just before the layout's last child. The first block has its header rule and label hidden, and
 * minus buttons show only while two or more blocks exist. The search button clears old results,
 * closes the main drawer and shows a progress dialog that is given this panel. getQuery reads the
 * blocks, the location client and the map's visible bounds, so setMap, setLocationClient and
 * setMainSlideDrawer must be called before a search.
 */
package com.selvadex.goosm.widget;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.google.android.gms.location.LocationClient;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.selvadex.goosm.MarkersId;
import com.selvadex.goosm.OsmSearchInProgressDialogFragment;
import com.selvadex.goosm.POIManager2;
import com.selvadex.goosm.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class SearchOSM_SlideDrawer extends LinearLayout {

	private final static String TAG = SearchOSM_SlideDrawer.class.getSimpleName();
	private static final boolean LOG_V = false;
	
	/**
	 * Nothing in this class adds to these sets; they are handed out through getMarkers and
	 * getPolylines.
	 */
	private final Set<Marker> markers = new HashSet<Marker>();
	private final Set<Polyline> polylines = new HashSet<Polyline>();
	/**
	 * Same order as the block views in the layout; index 0 is the block shown as first.
	 */
	private final List<OsmSearchBlock> osmSearchBlocks = new ArrayList<OsmSearchBlock>(3);	
	private MainSlideDrawer mainSlideDrawer;
	private LocationClient locationClient;
	private GoogleMap map;
	
	public SearchOSM_SlideDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SearchOSM_SlideDrawer(Context context) {
		super(context);
		init();
	}
	
	public void setMainSlideDrawer(MainSlideDrawer mainSlideDrawer) {
		this.mainSlideDrawer = mainSlideDrawer;
	}
	
	public void setLocationClient(LocationClient locationClient) {
		this.locationClient = locationClient;
	}
	
	public GoogleMap getMap() {
		return map;
	}

	public void setMap(GoogleMap map) {
		this.map = map;
	}

	private void init() {
		this.setOrientation(LinearLayout.VERTICAL);
		// Because this is the root, the layout's children are attached directly, and the last of
		// them is the anchor that new blocks are inserted before.
		final View inflatedLayout = LayoutInflater.from(getContext()).inflate(R.layout.slidedrawer_osm_search_alsosearch, this);
		((ImageButton) findViewById(R.id.poitag_btn_plus_block)).setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				addOsmSearchBlock();
			}
		});
		final Button osmSearchButton = (Button)inflatedLayout.findViewById(R.id.osm_search_button);
		osmSearchButton.setOnClickListener(new View.OnClickListener() {
		
			public void onClick(View v) {
				// Old results go first, so each search starts on an empty map.
				clearOsmMarkersAndLines();
				OsmSearchInProgressDialogFragment osmSearchInProgressDialogFragment = new OsmSearchInProgressDialogFragment();
				osmSearchInProgressDialogFragment.setSlideDrawer(SearchOSM_SlideDrawer.this);
				SearchOSM_SlideDrawer.this.mainSlideDrawer.closeDrawer();
				// The context must be a FragmentActivity, or this cast throws ClassCastException.
				osmSearchInProgressDialogFragment.show(((FragmentActivity)SearchOSM_SlideDrawer.this.getContext()).getSupportFragmentManager(), "Osm Progress Search");
			}
		});
	}

	public void clearOsmMarkersAndLines() {
		for(Marker marker : markers) {
			marker.remove();
		}
		for(Polyline polyline : polylines) {
			polyline.remove();
		}
		markers.clear();
		polylines.clear();
		// The shared MarkersId instance is cleared together with the local sets.
		MarkersId.getInstance().clear();
	}
	
	public String getQuery() {
		// map must already be set, or this throws NullPointerException; the visible bounds are
		// read at call time.
		return POIManager2.buildOsmQuery(getOsmSearchBlocks(), getContext(), locationClient, map.getProjection().getVisibleRegion().latLngBounds, POIManager2.OutputFormat.json, POIManager2.Verbosity.body, POIManager2.ResultsOrder.BY_LOCATION, -1);
	}
	
	/**
	 * Returns the live set, not a copy. clearOsmMarkersAndLines removes every marker in it from
	 * the map and empties it.
	 */
	public Set<Marker> getMarkers() {
		return markers;
	}

	public Set<Polyline> getPolylines() {
		return polylines;
	}

	/**
	 * Copy of View.generateViewId (was introduced in API Level 17).
	 * Hack for below API Level 17.
	 */
	private static final AtomicInteger compat_sNextGeneratedId = new AtomicInteger(1);
	private static int compatGenerateViewId() {
	    for (;;) {
	        final int result = compat_sNextGeneratedId.get();
	        // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
	        int newValue = result + 1;
	        if (newValue > 0x00FFFFFF) 
	        	newValue = 1; // Roll over to 1, not 0.
	        if (compat_sNextGeneratedId.compareAndSet(result, newValue))
	            return result;
	    }
	}
	
	public void addOsmSearchBlock() {
		final Context context = getContext();

		final OsmSearchBlock osmSearchBlock = new OsmSearchBlock(context);
		final PoiTagSelector poiTagSelector = new PoiTagSelector(context);		
		// A new block starts with one selector preset to the name tag and the contains operator,
		// then gets a second one from the no-argument overload.
		poiTagSelector.setTagName(context.getString(R.string.poiname_label));
		poiTagSelector.setTagOperator(context.getString(R.string.poitag_operator_item_contains));
		osmSearchBlock.addPoiTagSelector(poiTagSelector);
		osmSearchBlock.addPoiTagSelector();
		addOsmSearchBlock(osmSearchBlock);
		
	}
	
	public void addOsmSearchBlock(OsmSearchBlock osmSearchBlock) {
		// First block: its header is hidden and its minus button too. Second block: the first
		// block's minus button becomes visible. From the third block on, nothing changes. A lone
		// block therefore never offers removal.
		if(osmSearchBlocks.size() == 0) {
			setupFirstBlock(osmSearchBlock);
			osmSearchBlock.getButtonMinusBlock().setVisibility(View.GONE);
		}
		else if(osmSearchBlocks.size() == 1) {
			OsmSearchBlock firstSearchBlock = osmSearchBlocks.get(0);
			firstSearchBlock.getButtonMinusBlock().setVisibility(View.VISIBLE);
		}
		
		osmSearchBlock.setSlideDrawer(this);

		osmSearchBlocks.add(osmSearchBlock);
		// Insert before the last child of the layout
		addView(osmSearchBlock, getChildCount() - 1);
	}

	private static void setupFirstBlock(OsmSearchBlock osmSearchBlock) {
		osmSearchBlock.findViewById(R.id.osm_slidedrawer_hrule_startingblock).setVisibility(View.GONE);
		osmSearchBlock.findViewById(R.id.poialso_label).setVisibility(View.GONE);
	}
	
	public void removeOsmSearchBlock(OsmSearchBlock osmSearchBlockTobeDeleted) {
		final boolean isFirstBlockRemoved = osmSearchBlockTobeDeleted.equals(osmSearchBlocks.get(0));
		if(isFirstBlockRemoved) {
			// The next block becomes first and needs its header hidden.
			osmSearchBlocks.remove(0);
			setupFirstBlock(osmSearchBlocks.get(0));
		}
		else
			osmSearchBlocks.remove(osmSearchBlockTobeDeleted);
		
		// Back to one block, so its minus button is hidden again.
		if(osmSearchBlocks.size() == 1) {
			osmSearchBlocks.get(0).getButtonMinusBlock().setVisibility(View.GONE);
		}
		
		removeView(osmSearchBlockTobeDeleted);
		
	}

	public List<OsmSearchBlock> getOsmSearchBlocks() {
		// Live list, not a copy; getQuery builds the query from it.
		return osmSearchBlocks;
	}
}
