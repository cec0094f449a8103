/*
 * Provides the place search content of a slide drawer over a GoogleMap: a delayed autocomplete
 * field fed by a GeocoderAdapter and a search button. The button is enabled only while a picked
 * NominatimXmlParser.Place is stored in its tag, and any text change removes it. A click closes
 * the drawer, creates or moves the single search marker and animates the camera to the place.
 * removeSearchMarker drops that marker so the next search adds a new one.
 */
package com.selvadex.goosm.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.selvadex.andtools.widget.DelayedAutoCompleteTextView;
import com.selvadex.goosm.GeocoderAdapter;
import com.selvadex.goosm.NominatimXmlParser;
import com.selvadex.goosm.R;

/**
 * Represents the search content of the slide drawer.
 */
public class SearchGMap_SlideDrawer extends RelativeLayout
{
    private static final String TAG = SearchGMap_SlideDrawer.class.getSimpleName();

    // --- fields
    public GeocoderAdapter adapter;
    private DelayedAutoCompleteTextView locationInput;
    private final MainSlideDrawer drawer;
    private final GoogleMap map;

    /**
     * Null until the first search and again after removeSearchMarker; otherwise one marker is
     * reused for every search.
     */
    private Marker searchMarker;

    // --- c'tor

    public SearchGMap_SlideDrawer(final Context context, final GoogleMap map, final MainSlideDrawer drawer)
    {
        super(context);

        // Both fields are assigned before init runs, because the button listener created there
        // reads them.
        this.map = map;
        this.drawer = drawer;

        init(map);
    }

    // -- init meth
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public void init(final GoogleMap map)
    {
        final Context context = getContext();

        LayoutInflater.from(context).inflate(R.layout.slidedrawer_gmap_search, this);

        // adapter
        final LatLngBounds visibleRegion = map.getProjection().getVisibleRegion().latLngBounds;
        final double left = visibleRegion.southwest.longitude;
        final double right = visibleRegion.northeast.longitude;
        final double top = visibleRegion.northeast.latitude;
        final double bottom = visibleRegion.southwest.latitude;
        adapter = new GeocoderAdapter(context, left, right, top, bottom);

        final Button buttonOk = (Button)findViewById(R.id.searchButton);
        locationInput = (DelayedAutoCompleteTextView) findViewById(R.id.locationInput);

        locationInput.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void	onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                final NominatimXmlParser.Place selected = (NominatimXmlParser.Place)adapterView.getItemAtPosition(position);
                // setText fires the TextWatcher below, which disables the button and clears its
                // tag. The place must therefore be attached after this call; attached before it,
                // the place would be lost.
                locationInput.setText(selected.displayname);

                // attach
                buttonOk.setTag(selected);
                buttonOk.setEnabled(true);
            }

        });

        locationInput.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Any text change, whether typed or set in code, drops the picked place, so the
                // button never searches for a place that no longer matches the field's text.
                buttonOk.setEnabled(false);
                buttonOk.setTag(null);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });

        // Suggestions are requested only after at least three characters; 600 is the delay passed
        // to the DelayedAutoCompleteTextView.
        locationInput.setThreshold(3);
        locationInput.setAdapter(adapter);
        locationInput.setDelay(600);

        buttonOk.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                final NominatimXmlParser.Place place = (NominatimXmlParser.Place)buttonOk.getTag();
                // A null tag means no suggestion has been picked since the last text change, so
                // the click does nothing.
                if(place == null){
                    // nothing
                }else{
                    // close drawer
                    drawer.closeDrawer();

                    // add marker to map
                    final String sAddr =  place.displayname;
                    final LatLng latlng = new LatLng(place.lat, place.lon);

                    Log.d(TAG, "SearchGMap_SlideDrawer = " + this + " ; searchMarker = " + searchMarker);

                    // The marker is made draggable and titled once; later searches only move it
                    // and replace its snippet with the new address.
                    if(searchMarker == null){
                        searchMarker = map.addMarker(
                                new MarkerOptions()
                                        .position(latlng)
                                        .title(context.getString(R.string.search_marker_title))
                                        .draggable(true));
                    }
                    searchMarker.setPosition(latlng);
                    searchMarker.setSnippet(sAddr);
                    searchMarker.showInfoWindow();

                    // play the canned fly!
                    final float currentZoom = map.getCameraPosition().zoom;
                    map.animateCamera(
                            CameraUpdateFactory.newLatLngZoom(latlng, currentZoom),
                            1000,   // duration in millis
                            null    // onFinished
                    );
                }
            }
        });
    }

    public void removeSearchMarker(){
        if(searchMarker != null) {
            searchMarker.remove();
            // a removed marker can't be reused, so a new one is added on the next search
            searchMarker = null;
        }
    }

    // -- setter - getter

    public String getQueryExpression()
    {
        return locationInput.getText().toString();
    }

    public void setQueryExpression(final String queryExpression)
    {
        // setText disables the search button through the TextWatcher, so a place must still be
        // picked from the dropdown shown next before a search can run.
        locationInput.setText(queryExpression);
        locationInput.showDropDown();
    }

}
