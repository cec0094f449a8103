package com.selvadex.goosm;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.maps.model.LatLngBounds;
import com.selvadex.andtools.ConnectionChecker;
import com.selvadex.andtools.andtoast.SingleToast;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 *  POI Manager class based on Overpass XAPI.
 */
public final class POIManager {

	private static final boolean LOG_I = false;
	private static final boolean LOG_V = false;

	private static final String TAG = POIManager.class.getSimpleName();
	
	/**
	 * Retrieve the amenity nodes inside the given bounds.
	 * @param context Context of the Application/Activity
	 * @param bounds bounds to search the POIs in
	 * @return the raw results of the query, empty on error
	 */
	public static String getPOIs(Context context, LatLngBounds bounds){
		StringBuilder xmlResults = new StringBuilder();
		double swLong = bounds.southwest.longitude;
		double swLat = bounds.southwest.latitude;
		double neLong = bounds.northeast.longitude;
		double neLat = bounds.northeast.latitude;
		
		URL url;		
		HttpURLConnection conn = null;

		boolean noError=true;
		
		try {
			StringBuilder sb = new StringBuilder();					
			sb.append(context.getString(R.string.overpass_xapi_url1));
			// Parse the coordinates in Strings
			sb.append("node"+"[bbox="+swLong+","+swLat+","+neLong+","+neLat+"]");
			sb.append("[amenity=*]");

			url = new URL(sb.toString());

			conn = (HttpURLConnection) url.openConnection();
			SingleToast.makeText(context, R.string.retrieving_pois, -1).show();
			// Decoded with the platform default charset.
			InputStreamReader in = new InputStreamReader(conn.getInputStream());
			// Load the results into a StringBuilder
			int read;
			char[] buff = new char[1024];
			while ((read = in.read(buff)) != -1) {
				xmlResults.append(buff, 0, read);
			}
		} catch (MalformedURLException e) {
			// If the failure happens partway through reading, the text read so far is still
			// returned.
			Log.e("getPOIs","Could not get POIs", e);
			noError=false;
		} catch (IOException e) {
			if ( ! ConnectionChecker.isConnected(context)){
				SingleToast.makeText(context, R.string.not_connected, -1).show();
			} else {
				Log.e("getPOIs","Could not get POIs : IOException", e);
			}
			noError=false;
		} finally{
			if ( conn != null ) {
				// Runs on success and on failure alike, releasing the connection.
				conn.disconnect();
			}
		}
		if ( noError ) SingleToast.makeText(context, "POIs received", 1000).show();
		return xmlResults.toString();
	}
	
}
