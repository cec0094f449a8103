/*
 * Drawer panel for acting on map markers. Its init wires a top menu that clears the current
 * marker, opens a delete dialog or opens a load dialog, plus a form that places a marker from a
 * typed latitude and longitude. Loading and placing both close the drawer, hand the position to
 * the hosting MainActivity and then pan the map camera to it. setMap must be called before either
 * action runs. init must run after the drawer's child views exist, since it looks them up by id.
 */
package com.selvadex.goosm.widget;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.selvadex.goosm.MainActivity;
import com.selvadex.goosm.MarkerDeleteDialogFragment;
import com.selvadex.goosm.MarkerLoadDialogFragment;
import com.selvadex.goosm.R;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The click handlers cast the context to MainActivity and FragmentActivity, so a different host
 * throws ClassCastException when a menu item is pressed.
 */
public class MarkersSlideDrawer extends LinearLayout {

	private static final String TAG = "MarkersSlideDrawer";
	private static final boolean LOG_V = false;

	/**
	 * Read only when a loaded or typed position is animated to, so a null map at that moment
	 * throws NullPointerException.
	 */
	private GoogleMap map;
	
	public MarkersSlideDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public MarkersSlideDrawer(Context context) {
	    super(context);
	    
	}
	
	public void setMap(GoogleMap map) {
		this.map = map;
	}

	/**
	 * Width is 80% of the screen width, clamped between 240dp and 320dp converted to pixels. A
	 * 1080px screen at density 3 gives 864px, inside the 720 to 960 range. A 1440px screen at
	 * density 2 gives 1152px, which is clamped to 640px.
	 */
	public int getDrawerWidth() {
	    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
	    int drawerWidthInPx = (int) Math.round(0.8 * displayMetrics.widthPixels);
	    int minDrawerWidthInPx = convertToPx(240, displayMetrics.density);
	    int maxDrawerWidthInPx = convertToPx(320, displayMetrics.density);
	    if (drawerWidthInPx < minDrawerWidthInPx) {
	        drawerWidthInPx = minDrawerWidthInPx;
	    } else if (drawerWidthInPx > maxDrawerWidthInPx) {
	        drawerWidthInPx = maxDrawerWidthInPx;
	    }
	    return drawerWidthInPx;
	}
	/**
	 * Adding 0.5 before the int cast rounds non-negative values to the nearest pixel: 240dp at
	 * density 1.33 is 319.2, plus 0.5 is 319.7, which truncates to 319.
	 */
	public int convertToPx(int dp, float density) {
	    return (int) (dp * density + 0.5f);
	}
	
	public void init() {
		final Context context = getContext();
		
		// Set menutop
        RelativeLayout menutop = (RelativeLayout) findViewById(R.id.markersDrawer_menutop);
        // Clearing first keeps a repeated init from stacking a second copy of the menu inside
        // menutop.
        menutop.removeAllViews();
		LayoutInflater.from(context).inflate(R.layout.slidedrawer_markers_menu_top, menutop);

        TextView clearMarkerTv = (TextView) menutop.findViewById(R.id.markers_clear);
		clearMarkerTv.setOnClickListener(new OnClickListener() {

	        @Override
	        public void onClick(View v) {
	        	// Main activity has all the required logic to remove the current marker
	        	((MainActivity)MarkersSlideDrawer.this.getContext()).removeCurrentMarker();
	        	closeDrawer();
	        }
	        
		});
		
		TextView deleteQueryTv = (TextView) menutop.findViewById(R.id.markers_delete);
		deleteQueryTv.setOnClickListener(new OnClickListener() {

	        @Override
	        public void onClick(View v) {
	            // Unlike the clear and load actions, this one leaves the drawer open while the
	            // dialog shows.
	            FragmentActivity activity = (FragmentActivity)MarkersSlideDrawer.this.getContext();
	            FragmentManager fragmentManager = activity.getSupportFragmentManager();
	        	MarkerDeleteDialogFragment deleteMarkerDialog = new MarkerDeleteDialogFragment();
	        	deleteMarkerDialog.show(fragmentManager, "Delete Marker");
	        }
	        
		});
		
        TextView loadQueryTv = (TextView) menutop.findViewById(R.id.markers_load);
        loadQueryTv.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                FragmentActivity activity = (FragmentActivity)MarkersSlideDrawer.this.getContext();
                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                MarkerLoadDialogFragment markerLoadDialog = new MarkerLoadDialogFragment();
                markerLoadDialog.setListener(new MarkerLoadDialogFragment.OnLoadListener() {

					@Override
					public void onLoad(Cursor c) {
						// Reads columns from the cursor's current row, so the dialog has to pass a
						// cursor already moved onto the chosen row. The drawer is closed before
						// the marker is rebuilt.
						closeDrawer();
						double latitude = c.getDouble(c.getColumnIndex("latitude"));
						double longitude = c.getDouble(c.getColumnIndex("longitude"));
						LatLng latlng = new LatLng(latitude, longitude);
						String title = c.getString(c.getColumnIndex("name"));
						String description = c.getString(c.getColumnIndex("desc"));
						// A marker saved without an OSM node keeps a null osmid, not 0.
						Long osmId = c.isNull(c.getColumnIndex("osmid")) ? null : c.getLong(c.getColumnIndex("osmid"));
						// Main activity has all the required logic to load a custom marker
						((MainActivity)MarkersSlideDrawer.this.getContext()).initCurrentMarker(latlng, title, osmId, description);
						map.animateCamera(CameraUpdateFactory.newLatLng(latlng));
					}
                	
                });
                markerLoadDialog.show(fragmentManager, "Load Marker");
            }
            
        });
        
        TextView placemarker_button = (TextView) findViewById(R.id.markersDrawer_placemarker_button);
        placemarker_button.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
            	// Both fields are checked before bailing out, so an error appears on each empty
            	// field at once. The error flag only gates parsing.
            	boolean error = false;
            	EditText latitudeField = (EditText) findViewById(R.id.markersDrawer_latitude);
        		EditText longitudeField = (EditText) findViewById(R.id.markersDrawer_longitude);
            	if (latitudeField.getText().toString().trim().equals("")) {
            		latitudeField.setError(context.getString(R.string.placemarker_latitude_is_required));
            		error = true;
            	}
            	if (longitudeField.getText().toString().trim().equals("")) {
            		longitudeField.setError(context.getString(R.string.placemarker_longitude_is_required));
            		error = true;
            	}
            	if (! error) {
            		// parsedField tracks which text is being parsed, so a NumberFormatException
            		// marks the right field. For example, latitude "45.5" parses, parsedField
            		// switches to longitude, and "-" then fails there.
            		EditText parsedField = latitudeField;
            		try {
            			double latitude = Double.parseDouble(latitudeField.getText().toString());
            			parsedField = longitudeField;
            			double longitude = Double.parseDouble(longitudeField.getText().toString());
            			closeDrawer();
            			LatLng latlng = new LatLng(latitude, longitude);
            			// Main activity has all the required logic to place the current marker
            			((MainActivity)MarkersSlideDrawer.this.getContext()).onMapLongClick(latlng);
            			map.animateCamera(CameraUpdateFactory.newLatLng(latlng));
            		} catch (NumberFormatException e) {
            			// A lone sign or point gets through the field's number input type.
            			parsedField.setError(context.getString(R.string.placemarker_not_a_number));
            		}
            	}
            }
            
        });
	}
    
    /**
     * Both methods need this view to be the right-edge drawer and a direct child of a
     * DrawerLayout; any other parent fails the cast.
     */
    public void openDrawer() {
		((DrawerLayout)getParent()).openDrawer(Gravity.RIGHT);
    }
    
    public void closeDrawer() {
		((DrawerLayout)getParent()).closeDrawer(Gravity.RIGHT);
    }
	
    //-------------------------------------//
    //Following methods support android < 17
    //-------------------------------------//
    
    private static final AtomicInteger compat_sNextGeneratedId = new AtomicInteger(1);
    /**
     * If another thread changed the counter between get and compareAndSet, the loop retries, so
     * each caller gets a distinct value. The pre-increment value is returned: the first call
     * yields 1, and 0x00FFFFFF is returned once before the counter wraps.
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
	
}
