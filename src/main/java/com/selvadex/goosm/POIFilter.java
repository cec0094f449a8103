package com.selvadex.goosm;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.selvadex.andtools.TypedFilter;
import com.selvadex.andtools.osm.OsmElement;
import com.selvadex.andtools.osm.OsmNode;
import com.selvadex.andtools.osm.OsmParseListener;
import com.selvadex.andtools.osm.OsmParser;
import com.selvadex.goosm.POIManager2.OutputFormat;
import com.selvadex.goosm.POIManager2.ResultsOrder;
import com.selvadex.goosm.POIManager2.Verbosity;

import java.util.Random;

/**
 *  Filter retrieving the POIs inside the bounds of a POIConstraint and plotting them
 *  as GroundOverlays on its map.
 *  
 *  @see TypedFilter
 */
public class POIFilter extends TypedFilter<POIConstraint>{

	/**
	 * When false, the verbose logging guarded by this flag is compiled out.
	 */
	private static final boolean LOG_V = false;

	private static final String TAG = POIFilter.class.getSimpleName();
	
	private static final Random RANDOM = new Random();
	
	private static final Paint POI_FONT_PAINT = new Paint();
	static {
		POI_FONT_PAINT.setTextAlign(Align.CENTER);
	}
	
	private static final Paint MARKER_FONT_PAINT=new Paint();
	static {
		MARKER_FONT_PAINT.setTextAlign(Align.CENTER);
		MARKER_FONT_PAINT.setTextSize(24f);
	}
	
	private static final String LABEL_REF = "Café de l'Avenue de la République";
	/**
	 * Measured once at class load with the default text size of POI_FONT_PAINT, so changing that
	 * paint's size later does not update the scale.
	 */
	private static final float NB_PX_FOR_LABEL_REF=POI_FONT_PAINT.measureText(LABEL_REF);
	private static final float NB_METERS_FOR_LABEL_REF = 30f;
	/**
	 * Meters per pixel. A label exactly as wide as LABEL_REF spans 30 m, and others scale
	 * linearly: if LABEL_REF measured 300 px, the factor is 0.1 and a 150 px label spans 15 m.
	 */
	private static final float FACTOR_TEXT_TO_METER=NB_METERS_FOR_LABEL_REF/NB_PX_FOR_LABEL_REF;
	private static final float ADDITIONAL_SPACE_LINE = 0; // TODO : hardcoded
	private static final float ADDITIONAL_SPACE_LINE_MARKER = 0;
	private static final boolean FILL_OVERLAY_BACKGROUND = false;
	private static final boolean FILL_MARKER_BACKGROUND = true;
	
	/**
	 * Constructor
	 */
	public POIFilter() {
		super();
    	// The idle delay before filtering is read from the overlay settings each time a constraint
    	// is posted; the constraint's context is the MainActivity that made it.
    	this.setDelayer(new Delayer<POIConstraint>() {
			@Override
			public long getPostingDelay(POIConstraint constraint) {
				return ((MainActivity) constraint.context).getMySharedPrefs().getUpdateIdleTime();
			}
		});
	}
	
	@Override
	protected TypedFilterResults performFiltering(final POIConstraint constraint) {
		TypedFilterResults results = new TypedFilterResults();
		String result = POIManager2.getPOIs(constraint.context, constraint.bounds, OutputFormat.json, Verbosity.body, ResultsOrder.BY_LOCATION,-1);
		// The count is always 1, and values is null when the request failed.
		results.count = 1;
		results.values = result;
		return results;
	}

	@Override
	protected void publishResults(final POIConstraint constraint, TypedFilterResults results) {
		// On a failed request the previous overlays are kept, so the map never goes blank because
		// of a network error.
		if ( results.values != null ){
			// Remove previous POI overlays
			for ( GroundOverlay poi: constraint.currentPoiOverlay ){
				poi.remove();
			}
			constraint.currentPoiOverlay.clear();
			
			final String result = (String) results.values;
			OsmParser.parseJSON(result, new OsmParseListener() {
				@Override
				public void onParse(OsmElement element) {
					POIFilter.addGroundOverlay(constraint,element);
				}
			});		
		}
	}

	/**
	 * Add the OsmElement at the corresponding location as a GroundOverlay in the map of the constraint.
	 * @param constraint POIConstraint holding the map and the list of current POI overlays
	 * 
	 * @param element OsmElement to plot on the Map, only instances of OsmNode with tags are plotted
	 */
	private static final void addGroundOverlay(POIConstraint constraint,OsmElement element){
		if ( element instanceof OsmNode ){
			OsmNode osmNode = (OsmNode) element;
			
			if ( osmNode.tags != null ){
				String category = null;
				// Amenity wins over shop. If a tagged node has neither, the category is null and
				// the label reads "null : ...".
				if ( osmNode.tags.containsKey("amenity")){
					category=osmNode.tags.get("amenity");
				} else if ( osmNode.tags.containsKey("shop")) {
					category=osmNode.tags.get("shop");
				}

				// Get name of POI if any
				String name=osmNode.tags.get("name");
				
				Bitmap bmp = getBmpOverlay(category +" : "+(name==null?"":name));
				// The anchor at bottom center is the tip of the 'V', so that point sits on the
				// node's coordinates.
				GroundOverlay g_overlay = constraint.map.addGroundOverlay(new GroundOverlayOptions()
		        .position(new LatLng(osmNode.lat, osmNode.lon), bmp.getWidth()*FACTOR_TEXT_TO_METER)
		        .image(BitmapDescriptorFactory.fromBitmap(bmp))
		        .anchor(0.5f, 1f)
		        .zIndex(100));
				// The following line is necessary to affect the GroundOverlay, otherwise we just 
				// have to rely on the orientation of the image which cannot be clearly defined 
				// in case of drifting.
				g_overlay.setBearing(constraint.map.getCameraPosition().bearing);
				// Tracked so that the next publishResults can remove it.
				constraint.currentPoiOverlay.add(g_overlay);
			}			
		}
	}
	
	public static final Bitmap getBmpOverlay(String text){
		return getBmpOverlay(POI_FONT_PAINT, text, ADDITIONAL_SPACE_LINE, FILL_OVERLAY_BACKGROUND);
	}

	public static final Bitmap getBmpMarker(String text, boolean fillbackground) {
		return getBmpOverlay(MARKER_FONT_PAINT, text, ADDITIONAL_SPACE_LINE_MARKER,fillbackground);		
	}

	/**
	 * This mutates a shared static paint and affects every marker built afterwards.
	 */
	public static void setMarkerFontSize(float textSize) {
		MARKER_FONT_PAINT.setTextSize(textSize);
	}

	public final static Bitmap getBmpOverlay(Paint paint, String text, float additional_space_line,
			boolean fillBackground ){
		// An empty text gives a zero width, which Bitmap.createBitmap rejects. Overlay labels
		// always contain " : ", so they are never empty.
		float canvas_width = paint.measureText(text);
		float canvas_height = (-paint.ascent()+paint.descent() + additional_space_line);
				
		// Generate the entire bitmap for the Overlay.
		Bitmap bmp=Bitmap.createBitmap(Math.round(canvas_width), Math.round(2 * canvas_height), Bitmap.Config.ARGB_8888);
		// Channels are capped below 200 so the text never comes out near-white, and alpha 200
		// keeps it slightly see-through.
		int font_color = Color.argb(200, RANDOM.nextInt(200), RANDOM.nextInt(200), RANDOM.nextInt(200));
		
		Canvas canvas = new Canvas(bmp);
		
		//Draw background
		Paint paintRect = new Paint();
		paintRect.setStyle(Style.FILL);
		// The background uses the text's hue at alpha 70. Without fill it is fully transparent.
		paintRect.setColor(fillBackground?Color.argb(70, Color.red(font_color), Color.green(font_color), Color.blue(font_color)):0x00000000);
		canvas.drawRect( 0f , 0f, canvas.getWidth(), canvas.getHeight(), paintRect );
		
		// This sets the color on the caller's paint, which for overlays and markers is a shared
		// static instance.
		paint.setColor(font_color);
		// The baseline of the text is drawn in the middle of the bitmap. A 'V' of the
		// same font size drawn below it will therefore point to the exact location.
		canvas.drawText(text, canvas_width/2, canvas_height-additional_space_line, paint);
		canvas.drawText("V", canvas_width/2, 2*canvas_height-additional_space_line, paint);
		
		return bmp;
	}
	
	public static Bitmap getPoiOverlayIcon(){
		// A fresh paint, so the shared overlay and marker paints keep their sizes.
		Paint paint=new Paint();
		paint.setTextAlign(Align.CENTER);
		paint.setTextSize(72f);
		return getBmpOverlay( paint ,"POIs", 0, false);
	}
	
}
