package com.selvadex.goosm.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvadex.goosm.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shows the OSM id, version, lat and lon, plus a vertical chain of PoiTagEditor rows inside
 * dlg_edit_in_osm_rl. List order matches screen order, and each editor's index equals its position
 * in the list.
 */
public class OsmEditBlock extends RelativeLayout {
	
	private static final String TAG = "OsmEditBlock";
    private static final boolean LOG_V = false;
    
    /**
     * The first editor is anchored below this view. Every later editor is anchored below the one
     * before it.
     */
    private final static int VIEW_ABOVE_TAGEDITORS = R.id.dlg_osm_lon_lbl;

    private TextView osm_id;
    private TextView osm_version;
    private TextView osm_lat;
    private TextView osm_lon;
	
	private final List<PoiTagEditor> poiTagEditors = new ArrayList<PoiTagEditor>(5);
	
	public OsmEditBlock(Context context) {
		super(context);
		init();
	}

	public OsmEditBlock(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public OsmEditBlock(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	public void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.osm_edit_block, this, true);
		osm_id = (TextView) findViewById(R.id.dlg_osm_id);
		osm_version = (TextView) findViewById(R.id.dlg_osm_version);
        osm_lat = (TextView) findViewById(R.id.dlg_osm_lat);
        osm_lon = (TextView) findViewById(R.id.dlg_osm_lon);
	}
	
	public String getOsmId() {
		return osm_id.getText().toString();
	}
	public void setOsmId(String osmId) {
		osm_id.setText(osmId);
	}
	public String getOsmVersion() {
		return osm_version.getText().toString();
	}
	public void setOsmVersion(String osmVersion) {
		osm_version.setText(osmVersion);
	}
	public String getOsmLat() {
		return osm_lat.getText().toString();
	}
	/**
	 * lat must be non-null, since toString is called on it.
	 */
	public void setOsmLat(Double lat) {
		osm_lat.setText(lat.toString());
	}
	public String getOsmLon() {
		return osm_lon.getText().toString();
	}
	public void setOsmLon(Double lon) {
		osm_lon.setText(lon.toString());
	}

	public void addPoiTagEditor() {
		PoiTagEditor poiTagEditor = new PoiTagEditor(getContext());
		addPoiTagEditor(poiTagEditor);
	}
	
	public void addPoiTagEditor(PoiTagEditor poiTagEditor) {
		int nbEditors = poiTagEditors.size();
		
		poiTagEditor.setOsmEditBlock(this);
		// IDs come from a counter kept in 1..0xFFFFFF.
		poiTagEditor.setId(compatGenerateViewId()); //needed so that the next editor can be placed below this one
		poiTagEditor.setIndex(nbEditors);
		android.widget.RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		
		// Each editor is located relative to the previous one
		if (nbEditors == 0) {
			layoutParams.addRule(RelativeLayout.BELOW, VIEW_ABOVE_TAGEDITORS); // Attach at bottom
			
			// First editor: remove the minus button
			poiTagEditor.hideMinusButton();
		}
		else {
			PoiTagEditor prevPoiTagEditor = poiTagEditors.get(nbEditors - 1);
			layoutParams.addRule(RelativeLayout.BELOW, prevPoiTagEditor.getId()); // Place it below the previous editor
			
			// Not first editor: Move the plus button to the last editor
			prevPoiTagEditor.hidePlusButton();
			// Only the last editor shows the plus button and hides the "and" label. Every earlier
			// editor shows "and" instead.
			prevPoiTagEditor.showAndTv();
			
			// Second editor: Add the minus button to the first editor
			PoiTagEditor firstEditor = poiTagEditors.get(0);
			// With two or more editors the first one needs a minus button. Later editors keep the
			// minus button they were created with.
			if (nbEditors == 1) {
				firstEditor.showMinusButton();
			}
		}
		poiTagEditor.hideAndTv();
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.dlg_edit_in_osm_rl);
		rl.addView(poiTagEditor, layoutParams);
		poiTagEditors.add(poiTagEditor);
	}
	
	public void removePoiTagEditor(PoiTagEditor poiTagEditor) {
		int nbEditors = poiTagEditors.size();
		
		if (nbEditors < 2) return; //Cannot remove the only editor
		
		// Relies on the editor's index matching its list position, which is why indexes are
		// renumbered below.
		int removedIndex = poiTagEditor.getIndex();
		poiTagEditors.remove(removedIndex);

		RelativeLayout rl = (RelativeLayout) findViewById(R.id.dlg_edit_in_osm_rl);
		rl.removeView(poiTagEditor);
		int newsize = nbEditors - 1;
		//Set index from removedIndex to last
		for (int i = removedIndex; i < newsize; i++) {
			poiTagEditors.get(i).setIndex(i);
		}
		if (newsize == 1) {
			//Hide the minus button since only one left
			PoiTagEditor oneleftEditor = poiTagEditors.get(0);
			oneleftEditor.hideMinusButton();
		}
		// When the last editor is removed, the new last one takes over the plus button. Otherwise
		// the editor that followed the removed one is re-anchored, because its BELOW rule still
		// names the removed view's id.
		if (removedIndex == nbEditors - 1) { //last removed
			//Put last plus button
			PoiTagEditor lastEditor = poiTagEditors.get(newsize - 1);
			lastEditor.showPlusButton();
			lastEditor.hideAndTv();
		}
		else {
			//Reposition replacing poitageditor
			PoiTagEditor replacingEditor = poiTagEditors.get(removedIndex);
			android.widget.RelativeLayout.LayoutParams replacingParams = (android.widget.RelativeLayout.LayoutParams) replacingEditor.getLayoutParams();
			if (removedIndex == 0) { //first removed
				replacingParams.addRule(RelativeLayout.BELOW, VIEW_ABOVE_TAGEDITORS);
			}
			else {
				replacingParams.addRule(RelativeLayout.BELOW, poiTagEditors.get(removedIndex - 1).getId());
			}
		}
	}
	
	private static final AtomicInteger compat_sNextGeneratedId = new AtomicInteger(1);
    private static int compatGenerateViewId() {
        for (;;) {
            // compareAndSet retries if another thread advanced the counter between get and set.
            // Each call therefore gets a distinct value until the wrap. Example: with the counter
            // at 0xFFFFFF, that value is returned and the counter is set to 1.
            final int result = compat_sNextGeneratedId.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            if (compat_sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }
	
	public List<PoiTagEditor> getPoiTagEditors() {
		return poiTagEditors;
	}

	/**
	 * Each row with a key needs a value and each row with a value needs a key; the rows missing
	 * one are marked. Rows left empty are ignored.
	 */
	public boolean validate() {
		boolean result = true;
		for (PoiTagEditor poiTagEditor : poiTagEditors) {
			final boolean hasKey = !poiTagEditor.getTagName().trim().equals("");
			final boolean hasVal = !poiTagEditor.getTagVal().trim().equals("");
			if (hasKey && !hasVal) {
				poiTagEditor.setRequiredTagVal();
				result = false;
			} else if (hasVal && !hasKey) {
				poiTagEditor.setRequiredTagKey();
				result = false;
			}
		}
		return result;
	}
}
