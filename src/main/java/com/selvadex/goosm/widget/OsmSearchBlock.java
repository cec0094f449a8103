/*
 * Builds one block of OpenStreetMap search criteria: area, node type, radius with its unit, a
 * filters text and a growing list of PoiTagSelector rows. Every constructor inflates the layout
 * and wires the spinners and buttons through init. Rows are stacked with RelativeLayout BELOW
 * rules that point at generated view ids. poiTagSelectors keeps the rows in display order with
 * each row's index equal to its list position, and the add and remove methods maintain that along
 * with which rows show the plus, minus and And controls. The radius fields appear only while the
 * area is the around-my-location item, and validate then requires a radius.
 */
package com.selvadex.goosm.widget;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.selvadex.goosm.OsmFiltersDialogFragment;
import com.selvadex.goosm.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class OsmSearchBlock extends RelativeLayout {
	
	private static final String TAG = OsmSearchBlock.class.getSimpleName();
    private static final boolean LOG_V = false;
    
    /**
     * The first selector row is anchored below the filters value view. A row that becomes first
     * after a removal is re-anchored there too.
     */
    private final static int VIEW_ABOVE_TAGSELECTORS = R.id.poifilters_value;

    /**
     * Removing the whole block goes through this drawer, so setSlideDrawer must be called before
     * the minus-block button is pressed.
     */
    private SearchOSM_SlideDrawer slideDrawer;
	
	/**
	 * Order here is top-to-bottom display order. removePoiTagSelector indexes this list by a row's
	 * stored index, so the two must stay equal.
	 */
	private final List<PoiTagSelector> poiTagSelectors = new ArrayList<PoiTagSelector>(5);
	
	public OsmSearchBlock(Context context) {
		super(context);
		init();
	}

	public OsmSearchBlock(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public OsmSearchBlock(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	public void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.slidedrawer_osm_search_block, this, true);
		
		initSpinner(R.id.poiarea_val, R.array.poiarea_array, new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				String[] items = OsmSearchBlock.this.getResources().getStringArray(R.array.poiarea_array);
				// Compares the selected item's text with the localized around-my-location string.
				// The spinner array and that string resource must therefore hold identical text
				// for the radius fields to appear.
				if (items[position].equals(OsmSearchBlock.this.getContext().getString(R.string.poiarea_item_aroundmylocation))) {
					//Display the customized radius
					OsmSearchBlock.this.setVisibilityOfWithinRadiusView(View.VISIBLE);
				}
				else {
					//Hide the customized radius
					OsmSearchBlock.this.setVisibilityOfWithinRadiusView(View.GONE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
			
		});
		// These two spinners get no listener; their values are only read back through the getters.
		initSpinner(R.id.poitype_val, R.array.poitype_array);
		initSpinner(R.id.poiradiusunit_val, R.array.poiradiusunit_array);
		
		ImageButton imgButtonMinusBlock = (ImageButton) findViewById(R.id.poitag_btn_minus_block);
		imgButtonMinusBlock.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Remove this osmsearchblock
				slideDrawer.removeOsmSearchBlock(OsmSearchBlock.this);				
			}
			
		});
		
		Button filtersButton = (Button) findViewById(R.id.poifilters_button);
		filtersButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
	            // The context has to be a FragmentActivity to reach the support fragment manager
	            // the dialog is shown with.
	            FragmentActivity activity = (FragmentActivity)OsmSearchBlock.this.getContext();
	            FragmentManager fragmentManager = activity.getSupportFragmentManager();
	        	OsmFiltersDialogFragment filtersDialog = new OsmFiltersDialogFragment();
	        	filtersDialog.setOsmSearchBlock(OsmSearchBlock.this);
	        	filtersDialog.show(fragmentManager, "OSM Filters");
			}
			
		});
	}
	
	private void initSpinner(int spinnerViewId, int textArrayId) {
		initSpinner(spinnerViewId, textArrayId, null);
	}
	
	private void initSpinner(int spinnerViewId, int textArrayId, AdapterView.OnItemSelectedListener itemListener) {
		Spinner spinner = (Spinner) findViewById(spinnerViewId);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(), textArrayId, R.layout.poidrawer_spinner_item);
		adapter.setDropDownViewResource(R.layout.poidrawer_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		// A null listener is simply not installed, which leaves the spinner's existing listener in
		// place.
		if (itemListener != null) spinner.setOnItemSelectedListener(itemListener);
	}
	
	/**
	 * The label, value field and unit spinner are switched together. GONE, rather than INVISIBLE,
	 * frees their space in the layout.
	 */
	private void setVisibilityOfWithinRadiusView(int visibility) {
		TextView poiWithinLabel = (TextView) findViewById(R.id.poiwithin_label);
		poiWithinLabel.setVisibility(visibility);
		EditText poiWithinVal = (EditText) findViewById(R.id.poiwithin_val);
		poiWithinVal.setVisibility(visibility);
		Spinner poiRadiusUnitVal = (Spinner) findViewById(R.id.poiradiusunit_val);
		poiRadiusUnitVal.setVisibility(visibility);
	}
	
	public void addPoiTagSelector() {
		PoiTagSelector poiTagSelector = new PoiTagSelector(getContext());
		addPoiTagSelector(poiTagSelector);
	}
	
	/**
	 * With two rows present (nbSelectors 2), the new row gets index 2 and a BELOW rule on row 1's
	 * id. Row 1 hides its plus and shows its And text, and row 0 already got its minus when the
	 * second row was added. The new row always hides its And text because it is last.
	 */
	public void addPoiTagSelector(PoiTagSelector poiTagSelector) {
		int nbSelectors = poiTagSelectors.size();
		
		poiTagSelector.setOsmSearchBlock(this);
		poiTagSelector.setId(compatGenerateViewId()); //needed so that the next selector can be placed below this one
		poiTagSelector.setIndex(nbSelectors);
		android.widget.RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		
		// The tag isn't attached, but located relative to the previous tag
		if (nbSelectors == 0) {
			layoutParams.addRule(RelativeLayout.BELOW, VIEW_ABOVE_TAGSELECTORS); // Attach at bottom
			
			// First selector: remove the minus button
			poiTagSelector.hideMinusButton();
		}
		else {
			PoiTagSelector prevPoiTagSelector = poiTagSelectors.get(nbSelectors - 1);
			layoutParams.addRule(RelativeLayout.BELOW, prevPoiTagSelector.getId()); // Place it below the previous selector
			
			// Not first selector: Move the plus button to the last selector
			prevPoiTagSelector.hidePlusButton();
			prevPoiTagSelector.showAndTv();
			
			// Second selector: Add the minus button to the first selector
			PoiTagSelector firstSelector = poiTagSelectors.get(0);
			if (nbSelectors == 1) {
				firstSelector.showMinusButton();
			}
		}
		poiTagSelector.hideAndTv();
		addView(poiTagSelector, layoutParams);
		poiTagSelectors.add(poiTagSelector);
	}
	
	/**
	 * Relies on the row's stored index matching its list position. With rows A0, B1, C2, removing
	 * B leaves A0, C1 and re-anchors C below A. Removing C instead gives B the plus button and
	 * hides B's And text.
	 */
	public void removePoiTagSelector(PoiTagSelector poiTagSelector) {
		int nbSelectors = poiTagSelectors.size();
		
		if (nbSelectors < 2) return; //Cannot remove the only selector
		
		int removedIndex = poiTagSelector.getIndex();
		poiTagSelectors.remove(removedIndex);

		removeView(poiTagSelector);
		int newsize = nbSelectors - 1;
		//Set index from removedIndex to last
		for (int i = removedIndex; i < newsize; i++) {
			poiTagSelectors.get(i).setIndex(i);
		}
		// This branch and the next can both apply: removing the second of two rows leaves one row
		// that loses its minus and regains its plus.
		if (newsize == 1) {
			//Hide the minus button since only one left
			PoiTagSelector oneleftselector = poiTagSelectors.get(0);
			oneleftselector.hideMinusButton();
		}
		if (removedIndex == nbSelectors - 1) { //last removed
			//Put last plus button
			PoiTagSelector lastSelector = poiTagSelectors.get(newsize - 1);
			lastSelector.showPlusButton();
			lastSelector.hideAndTv();
		}
		else {
			//Reposition replacing poitageselector
			PoiTagSelector replacingSelector = poiTagSelectors.get(removedIndex);
			// The replacing row's BELOW rule pointed at the removed row's id, which is no longer
			// in this layout, so the rule is repointed on the existing LayoutParams.
			android.widget.RelativeLayout.LayoutParams replacingParams = (android.widget.RelativeLayout.LayoutParams) replacingSelector.getLayoutParams();
			if (removedIndex == 0) { //first removed
				replacingParams.addRule(RelativeLayout.BELOW, VIEW_ABOVE_TAGSELECTORS);
			}
			else {
				replacingParams.addRule(RelativeLayout.BELOW, poiTagSelectors.get(removedIndex - 1).getId());
			}
		}
	}
	
	private static final AtomicInteger compat_sNextGeneratedId = new AtomicInteger(1);
    /**
     * The static counter is shared by every OsmSearchBlock, so rows in different blocks get
     * distinct ids until it wraps. compareAndSet retries if another thread advanced it first.
     */
    private static int compatGenerateViewId() {
        for (;;) {
            final int result = compat_sNextGeneratedId.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            if (compat_sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }
	
	public List<PoiTagSelector> getPoiTagSelectors() {
		return poiTagSelectors;
	}

	public ImageButton getButtonMinusBlock() {
		return (ImageButton) findViewById(R.id.poitag_btn_minus_block);
	}

	public SearchOSM_SlideDrawer getSlideDrawer() {
		return slideDrawer;
	}

	public void setSlideDrawer(SearchOSM_SlideDrawer slideDrawer) {
		this.slideDrawer = slideDrawer;
	}

	public String getArea() {
		return ((Spinner)findViewById(R.id.poiarea_val)).getSelectedItem().toString();
	}

	public void setArea(String area) {
		// Selects the matching spinner entry, then sets radius visibility directly with the same
		// rule as the area listener, so the fields match the given area.
		WidgetHelper.setSpinnerSelection(this, area, R.array.poiarea_array, R.id.poiarea_val);
        if (area.equals(getContext().getString(R.string.poiarea_item_aroundmylocation))) {
            setVisibilityOfWithinRadiusView(View.VISIBLE);
        }
        else {
            setVisibilityOfWithinRadiusView(View.GONE);
        }

	}

	//return null if the field is empty
	public Double getRadiusVal() {
		// Blank text counts as empty and yields null. Text that is not a number makes
		// Double.parseDouble throw NumberFormatException to the caller.
		String str_val = getRadiusValEditText().getText().toString().trim();
		if (str_val.equals("")) {
			return null;
		}
		else {
			return Double.parseDouble(str_val);
		}
	}

	public String getRadiusUnit() {
		return ((Spinner)findViewById(R.id.poiradiusunit_val)).getSelectedItem().toString();
	}

	public void setRadiusUnit(String radiusUnit) {
		WidgetHelper.setSpinnerSelection(this, radiusUnit, R.array.poiradiusunit_array, R.id.poiradiusunit_val);
	}

	public String getNodeType() {
		return ((Spinner)findViewById(R.id.poitype_val)).getSelectedItem().toString();
	}
	
	public void setNodeType(String nodeType) {
		WidgetHelper.setSpinnerSelection(this, nodeType, R.array.poitype_array, R.id.poitype_val);
	}

	private EditText getRadiusValEditText() {
		return (EditText)findViewById(R.id.poiwithin_val);
	}
	
	public void setRadiusVal(String radiusVal) {
		((TextView)findViewById(R.id.poiwithin_val)).setText(radiusVal);
	}

	public String getFilters() {
		return ((TextView)findViewById(R.id.poifilters_value)).getText().toString();
	}
	
	public void setFilters(String filters) {
		((TextView)findViewById(R.id.poifilters_value)).setText(filters);
	}
	
	/**
	 * Only the radius is checked, and only when the area is around my location; in that case the
	 * error is shown on the radius field and false is returned. Tag selectors and filters are not
	 * examined.
	 */
	public boolean validate() {
        boolean result = true;
        EditText radiusValEditText = getRadiusValEditText();
        String str_radiusVal = radiusValEditText.getText().toString().trim();
        if (
        		getArea().equals(getResources().getString(R.string.poiarea_item_aroundmylocation))
        		&& str_radiusVal.equals("")
        ) {
        	radiusValEditText.setError(getResources().getString(R.string.osm_required_radius_val));
        	result = false;
        }
        return result;
	}
}
