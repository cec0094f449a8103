// Stand-in for Google Play services' MapView: an empty FrameLayout that owns one state-keeping GoogleMap.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private static final int BACKGROUND_COLOR = 0xFFE8E4DC;

    private final GoogleMap map;

    public MapView(Context context) {
        super(context);
        map = init();
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        map = init();
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        map = init();
    }

    /**
     * The options are ignored, unlike Play services, which applies them to the map.
     */
    public MapView(Context context, GoogleMapOptions options) {
        super(context);
        map = init();
    }

    private GoogleMap init() {
        setBackgroundColor(BACKGROUND_COLOR);
        return new GoogleMap(this);
    }

    public GoogleMap getMap() {
        return map;
    }

    /**
     * Empty, like the other lifecycle methods here; the Play services view needs each of them
     * forwarded to run its map.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }
}
