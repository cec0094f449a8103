package com.selvadex.goosm;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.location.LocationClient;
import com.google.android.gms.maps.model.LatLngBounds;
import com.selvadex.andtools.ConnectionChecker;
import com.selvadex.andtools.andtoast.SingleToast;
import com.selvadex.goosm.widget.OsmSearchBlock;
import com.selvadex.goosm.widget.PoiTagSelector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 *  POI Manager class based on the Overpass API.
 */
public final class POIManager2 {

	private static final boolean LOG_I = false;
	private static final boolean LOG_V = false;

	private static final String TAG = POIManager2.class.getSimpleName();

	/**
	 * Verbosity of the results
	 */
	public enum Verbosity{
		/**
		 * read from node, way or relation tags and members of that node, 
		 * way or relation. IDs and version information will not be output
		 */
		body("body"),
		skeleton("skel"),
		/**
		 * read from node, way, or relation ids.
		 */
		ids("ids"),	
		/**
		 * read from node, way or relation.
		 */
		meta("meta");	
		
		private final String overpassCmd;

	    private Verbosity(String overpassCmd){
	        this.overpassCmd = overpassCmd;
	     }

	     public String getOverpassCmd() {
	        return overpassCmd;
	     }
	}
	
	public enum OutputFormat{
		json ("[out:json];"),
		/**
		 * Empty because Overpass outputs XML when no output setting is given.
		 */
		xml ("");
		
		private final String overpassCmd;
		
		private OutputFormat(String overpassCmd) {
			this.overpassCmd=overpassCmd;
		}
		
	     public String getOverpassCmd() {
			        return overpassCmd;
	     }
	}
	
	public enum ResultsOrder{
		BY_LOCATION,
		BY_ID
	}
	
	/*
	 * Append the Overpass output command to the query.
	 */
	private static final void build_overpass_outCmd(StringBuilder sb, OutputFormat outputFormat, Verbosity verbosity, ResultsOrder orderType, int maxresults){
		sb.append("out "+verbosity.getOverpassCmd());
		
		// BY_ID appends nothing and leaves Overpass's default sorting.
		if ( orderType.equals(ResultsOrder.BY_LOCATION) ) {
			sb.append(" qt");
		}
		// A zero or negative value means no limit.
		if ( maxresults > 0 ) {
			sb.append(" "+maxresults);
		}
		
		sb.append(";");
	}
	
	/*
	 * General purpose method for posting data
	 */
	public static HttpResponse postData(String url, List<NameValuePair> keyAndVal) throws ClientProtocolException, IOException {
	    // Create a new HttpClient and Post Header
	    HttpClient httpclient = new DefaultHttpClient();
	    HttpPost httppost = new HttpPost(url);
	    try {
	        httppost.setEntity(new UrlEncodedFormEntity(keyAndVal, "UTF-8"));

	        HttpResponse res = httpclient.execute(httppost);
	        // The body is read now: it can't be read once the client is shut down.
	        res.setEntity(new BufferedHttpEntity(res.getEntity()));
	        return res;
	    } finally {
	        httpclient.getConnectionManager().shutdown();
	    }
	}
	
	private static String sanitizeExpr(String expr) {
		// TODO escape quotes inside filter value
		return expr;
	}

	
	/**
	 * Build a Overpass query from the {@literal List<OsmSearchBlock>}
	 * @return the full Overpass query as a String
	 */
	public static final String buildOsmQuery(List<OsmSearchBlock> osmSearchBlocks,
			Context context, LocationClient mLocationClient, LatLngBounds bounds,
			OutputFormat outputFormat, Verbosity verbosity, ResultsOrder order, int maxResults){
		
		double lat;
		double lon;
		double radius;
		
		StringBuilder sb = new StringBuilder();
		
		sb.append(outputFormat.getOverpassCmd());
		sb.append("(");
		
		int nbOsmSearchBlocks = osmSearchBlocks.size();
		for ( int i=0 ; i < nbOsmSearchBlocks ; i++ ){

			StringBuilder block_sb = new StringBuilder();
			OsmSearchBlock osmSearchBlock=osmSearchBlocks.get(i);
			
			/* Get area to perform search on. */
			// Around my location.
			StringBuilder areaDef = new StringBuilder();
			// Without a last known location the block is left out, and the user told why. The radius
			// is in meters.
			if ( osmSearchBlock.getArea().equals(context.getString(R.string.poiarea_item_aroundmylocation)) ) {//"(around:Radius, lat, lon)
				Location location = mLocationClient.getLastLocation();
				if ( location == null ) {
					SingleToast.makeText(context, R.string.osm_search_no_location, 2000).show();
					continue;
				}
				lat=location.getLatitude();
				lon=location.getLongitude();
				radius=osmSearchBlock.getRadiusVal();
				if ( osmSearchBlock.getRadiusUnit().equals(context.getString(R.string.poiradiusunit_item_kilometers)) ){
					// For example, 2 km becomes 2000.0.
					radius=radius * 1000.0d;
				}
				areaDef.append("(around:"+radius+","+lat+","+lon+")");
			} else if ( osmSearchBlock.getArea().equals(context.getString(R.string.poiarea_item_invisibleregion)) ) {
				double swLong = bounds.southwest.longitude;
				double swLat = bounds.southwest.latitude;
				double neLong = bounds.northeast.longitude;
				double neLat = bounds.northeast.latitude;
				// Overpass bbox order is south,west,north,east.
				areaDef.append("("+swLat+","+swLong+","+neLat+","+neLong+")");
			}  else if ( osmSearchBlock.getArea().equals(context.getString(R.string.poiarea_item_aroundtheworld)) ) {
				// No area restriction. An area string matching none of these branches also leaves
				// the area empty.
				areaDef.append("");
			}
			
			/* Get POI tag selectors */
			StringBuilder tags_sb = new StringBuilder();
			List<PoiTagSelector> tagSelectors=osmSearchBlock.getPoiTagSelectors();
			int nbTagSelectors = tagSelectors.size();
			for ( int j=0 ; j < nbTagSelectors ; j++ ){
				PoiTagSelector tagSel = tagSelectors.get(j);
				// "Exists" needs only the key and produces ["key"].
				if ( tagSel.getTagOperator().equals(context.getString(R.string.poitag_operator_item_exists)) ){
					tags_sb.append("[\""+tagSel.getTagName()+"\"]");
				} else { //then tagSel.getTagVal() shall not be empty
					// Any other operator with a blank value drops the selector silently.
					if ( ! tagSel.getTagVal().trim().equals("") ){
						if ( tagSel.getTagOperator().equals(context.getString(R.string.poitag_operator_item_is)) ){
							tags_sb.append("[\""+tagSel.getTagName()+"\"=\""+tagSel.getTagVal()+"\"]");
						} else if ( tagSel.getTagOperator().equals(context.getString(R.string.poitag_operator_item_contains))){
							// The ",i" suffix makes the regex match case-insensitive.
							tags_sb.append("[\""+tagSel.getTagName()+"\"~\""+sanitizeExpr(tagSel.getTagVal())+"\",i]");
						} else if ( tagSel.getTagOperator().equals(context.getString(R.string.poitag_operator_item_regex))){
							tags_sb.append("[\""+tagSel.getTagName()+"\"~\""+tagSel.getTagVal()+"\"]");
						}						
					}
				}
			}
			
			if ( ! osmSearchBlock.getFilters().trim().equals("") ){
				block_sb.append("(");
				// Each '|'-separated filter becomes its own statement inside a nested union. For
				// example, "amenity=cafe|shop" on nodes gives
				// node(area)[amenity=cafe]...;node(area)[shop]...;
				String[] filters=osmSearchBlock.getFilters().split("\\|");
				for ( String aFilter : filters ) {
					// A node type matching none of these branches adds nothing for that filter.
					if ( osmSearchBlock.getNodeType().equals(context.getString(R.string.poitype_item_node)) ){
						block_sb.append("node"+areaDef.toString()+"["+aFilter+"]"+tags_sb.toString()+";" );
					} else if ( osmSearchBlock.getNodeType().equals(context.getString(R.string.poitype_item_way)) ){
						block_sb.append("way"+areaDef.toString()+"["+aFilter+"]"+tags_sb.toString()+";" );
					} else if ( osmSearchBlock.getNodeType().equals(context.getString(R.string.poitype_item_nodeandway)) ){
						block_sb.append("node"+areaDef.toString()+"["+aFilter+"]"+tags_sb.toString()+";" );
						block_sb.append("way"+areaDef.toString()+"["+aFilter+"]"+tags_sb.toString()+";" );
					}
				}
				block_sb.append(");");
			} else { // No filters available. Then search everything just based on the tags.
				if ( osmSearchBlock.getNodeType().equals(context.getString(R.string.poitype_item_node)) ){
					block_sb.append("node"+areaDef.toString()+tags_sb.toString()+";" );
				} else if ( osmSearchBlock.getNodeType().equals(context.getString(R.string.poitype_item_way)) ){
					block_sb.append("way"+areaDef.toString()+tags_sb.toString()+";" );
				} else if ( osmSearchBlock.getNodeType().equals(context.getString(R.string.poitype_item_nodeandway)) ){
					block_sb.append("node"+areaDef.toString()+tags_sb.toString()+";" );
					block_sb.append("way"+areaDef.toString()+tags_sb.toString()+";" );
				}
			}

			sb.append(block_sb.toString());
		}
		
		sb.append(");");
		
		// Adds the result set plus everything below it, so the nodes of matched ways are also
		// output and the ways can be placed.
		sb.append("(._;>;);");
		
		// Output and verbosity parameters
		build_overpass_outCmd(sb, outputFormat, verbosity, order, maxResults);

		return sb.toString();
	}
	
	/**
	 * Retrieve the amenity and shop nodes inside the given bounds.
	 * @param context Context of the Application/Activity
	 * @param bounds bounds to search the POIs in
	 * @return the response of the Overpass API, null on error
	 */
	public static final String getPOIs(Context context, LatLngBounds bounds, OutputFormat outputFormat, 
			Verbosity verbosity, ResultsOrder order, int maxResults){
		
		String results=null;
		
		double swLong = bounds.southwest.longitude;
		double swLat = bounds.southwest.latitude;
		double neLong = bounds.northeast.longitude;
		double neLat = bounds.northeast.latitude;
		
		boolean noError=true;
		
		try {
			StringBuilder sb = new StringBuilder();					
			sb.append(outputFormat.getOverpassCmd());
			sb.append("(");
			// Parse the coordinates in Strings
			sb.append("node"+"("+swLat+","+swLong+","+neLat+","+neLong+")"); // Bounding box of the given bounds
				sb.append("[amenity]");
				sb.append(";");
			sb.append("node"+"("+swLat+","+swLong+","+neLat+","+neLong+")"); // Bounding box of the given bounds
				sb.append("[shop]");
				sb.append(";");
			
			sb.append(");");
	
			build_overpass_outCmd(sb, outputFormat, verbosity, order, maxResults);
			
			// Form data
	        List<NameValuePair> form_data = new ArrayList<NameValuePair>(1);
	        // Overpass reads the query from the "data" form field.
	        form_data.add(new BasicNameValuePair("data", sb.toString()));
	        
	        // Get the response
			SingleToast.makeText(context, R.string.retrieving_pois, -1).show();
	        HttpResponse response = postData(context.getString(R.string.overpass_api_url), form_data);
	        
	        // Any HTTP status is returned as body text. Only an IOException leads to null.
	        results = EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (IOException e) {
			if ( ! ConnectionChecker.isConnected(context)){
				SingleToast.makeText(context, R.string.not_connected, -1).show();
			} else {
				Log.e(TAG,"getPOIs - IOException", e);
			}
			noError=false;
		}
		if ( noError ) SingleToast.makeText(context, "POIs received", 1000).show();
		return results;
	}
	
}
