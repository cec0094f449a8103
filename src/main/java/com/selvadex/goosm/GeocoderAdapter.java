/*
 * Backs an autocomplete list with place suggestions from a Nominatim search. The filter's
 * performFiltering runs off the main thread. It sends the typed text and the current bounding box
 * as an HTTP query, then parses the XML reply into Place objects. publishResults then swaps those
 * places into the shared list and refreshes the views. getView shows each Place's display name,
 * and setBounds changes the box used by the next query.
 */
package com.selvadex.goosm;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.selvadex.andtools.ConnectionChecker;
import com.selvadex.andtools.andtoast.SingleToast;
import com.selvadex.goosm.NominatimXmlParser.Place;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParserException;

public class GeocoderAdapter extends BaseAdapter implements Filterable {

  private static final String TAG = GeocoderAdapter.class.getSimpleName();
	private final Context context;
	private final LayoutInflater inflater;	
	private final List<Place> places;	
	/**
	 * Bounding box sent as the viewbox of every search. It is written by the constructor and
	 * setBounds, and read by the background filter.
	 */
	private double left;	
	private double right;
  private double top;
  private double bottom;
	
	/**
	 * Takes the box as left, right, top, bottom, an order unlike setBounds; the suggestion list
	 * starts empty.
	 */
	public GeocoderAdapter(Context context, double left, double right, double top, double bottom) {
		
		this.context = context;
		
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		places = new ArrayList<Place>();
		
		this.left = left;
		this.right = right;
    this.top = top;
    this.bottom = bottom;
	}

	@Override
	public Filter getFilter() {
		
	  Filter result = new Filter() {
			
	    @Override
			protected Filter.FilterResults performFiltering(CharSequence constraint) {
							
				FilterResults result = new FilterResults();				
				
				// A null constraint sends no request and returns zero results with null values, so
				// publishResults keeps the current list.
				if( constraint != null ) {
										
				  final String enteredText = constraint.toString();
				  // A new client is made for each filter run; the finally block shuts its
				  // connections down whatever the outcome.
				  final HttpClient httpclient = new DefaultHttpClient();
					try {

					  // With bounded=0, Nominatim uses the viewbox only to rank results, so places
					  // outside the box can still be suggested.
					  final String url = context.getString(R.string.nominatim_search_url) + "?q=" + URLEncoder.encode(enteredText, "UTF-8") + "&format=xml&viewbox=" + left + "," + top + "," + right + "," + bottom + "&bounded=0";
					  Log.d(TAG, url);
					  final HttpResponse response = httpclient.execute(new HttpGet(url));
						
						HttpEntity entity = response.getEntity();						
						String xml = EntityUtils.toString(entity); 
				
						NominatimXmlParser parser = new NominatimXmlParser();
						List<Place> places = parser.parse(xml);
						
						// The new suggestions replace the old ones in publishResults, on the main
						// thread. A parse or network failure returns before this, so the old list
						// stays shown.
						Log.d(TAG, "nb of places parsed : " + places.size());
						result.count = places.size();
						result.values = places;
						
					} catch (IOException e) {

					  // Which message is shown depends on whether the device has any connection at
					  // all.
					  if( ! ConnectionChecker.isConnected(context)) {
					    SingleToast.makeText(context, R.string.no_connection, 2000).show();
					  }
					  else {
					    Log.e(TAG, "performFiltering - Failed to get autocomplete suggestions", e);
					    SingleToast.makeText(context, R.string.geocoder_is_unavailable, 2000).show();
					  }
					} catch (XmlPullParserException e) {
					  Log.e(TAG, "performFiltering - Failed to get autocomplete suggestions", e);
					} finally {
					  httpclient.getConnectionManager().shutdown();
					}
				}
				
				return result;
			}
			
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {

			  Log.d(TAG, "publishResults - results for " + constraint + " : " + results.count);
				// values is null after a null constraint or any failure. Only a parsed list, even
				// an empty one, replaces the old suggestions.
				if (results.values != null) {
					GeocoderAdapter.this.places.clear();
					GeocoderAdapter.this.places.addAll((List<Place>) results.values);
				}
				GeocoderAdapter.this.notifyDataSetChanged();
			}
		};
		
		return result;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		
		// init
		if( convertView == null ) {

			// A row is inflated only when no recycled view is given; the ViewHolder kept as its
			// tag spares the lookups on reuse.
			convertView = inflater.inflate(R.layout.row_geocoderaddress, null);
			holder = new GeocoderAdapter.ViewHolder();
			holder.street = (TextView)convertView.findViewById(R.id.street); 
			holder.extras = (TextView)convertView.findViewById(R.id.extras);
 
			convertView.setTag(holder);
		}	
		else {
			holder = (GeocoderAdapter.ViewHolder)convertView.getTag();
		}
		
		Place place = (Place)getItem(position);
		if( place != null ) {
			setAddressPart(context, place.displayname, holder.street);
		}
		
		return convertView;
	}
	
  /**
   * Shows the text when present, and hides the view with GONE when it is null so the row
   * collapses. Visibility is set only when it changes.
   */
  private static final void setAddressPart(final Context context , final String addressPart, final TextView textView) {
			
		final int visibility = textView.getVisibility();
		
		if( addressPart != null ) {
			
			textView.setText(addressPart);

			if( visibility != View.VISIBLE ) {
				textView.setVisibility(View.VISIBLE);			
			}
		}
		else { 
			if( visibility != View.GONE ) {
				textView.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public int getCount() {
		return places.size();
	}

	@Override
	public Object getItem(int position) {
		return places.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so an id does not follow a place across refreshes.
		return position;
	}
	
  /**
   * Takes left, top, right, bottom, the order of the viewbox parameter; the new box applies from
   * the next filter run.
   */
  public void setBounds(double left, double top, double right, double bottom) {
    this.left = left;
    this.top = top;
    this.right = right;
    this.bottom = bottom;
  }

	static class ViewHolder {
		public TextView street;
		public TextView extras;
	}
}
