/*
 * Refreshes the stored list of send items from a remote JSON document. performFiltering downloads
 * the body from the URL in the senditems_update_url string resource. publishResults then parses
 * its "elements" array and inserts or updates each entry through AppDbHelper, keyed by name. Both
 * steps take their Context and drawer from the UpdateSendItemsConstraint passed in, and the drawer
 * is re-initialised only after an error-free update.
 */
package com.selvadex.goosm;

import android.content.Context;
import android.util.Log;

import com.selvadex.andtools.ConnectionChecker;
import com.selvadex.andtools.TypedFilter;
import com.selvadex.andtools.andtoast.SingleToast;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateSendItemsFilter extends TypedFilter<UpdateSendItemsConstraint> {

	private static final boolean LOG_V = false;
	private static final String TAG = UpdateSendItemsFilter.class.getSimpleName();

	public UpdateSendItemsFilter() {
		// Posting delay of 200 for every constraint, whatever its contents.
		setDelayer(new Delayer<UpdateSendItemsConstraint>() {
			@Override
			public long getPostingDelay(UpdateSendItemsConstraint constraint) {
				return 200;
			}

		});
	}// end UpdateSendItemsFilter()
	
	/***
	 * @return HttpResponse, just gethttp
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	public static HttpResponse getData(String url) throws ClientProtocolException, IOException{
		// Creates a new client on each call and returns the response whatever its HTTP status.
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet(url);
		HttpResponse response = httpclient.execute(httpget);
		return response;		
	}//end getData()

	@Override
	protected TypedFilterResults performFiltering(UpdateSendItemsConstraint constraint) {
		if (LOG_V) Log.v(TAG, "...UpdateSendItemsFilter.performFiltering()");

		Context context = constraint.context;
		TypedFilterResults results = new TypedFilterResults();
		String result = null;
		
		try {
			SingleToast.makeText(context, R.string.check_updatesenditemsfilter_toast, -1).show();
			HttpResponse response = getData(context.getString(R.string.senditems_update_url));
			result = EntityUtils.toString(response.getEntity(),"UTF-8");
		} catch (IOException ioe) {
			// ClientProtocolException is an IOException, so any network failure lands here. result
			// then stays null, which publishResults treats as nothing to store.
			if(!ConnectionChecker.isConnected(context)){
				SingleToast.makeText(context, R.string.not_connected, 2000).show();
			} else {
				Log.e(TAG, "UpdateSendItemsFilter - IOException", ioe);
			}	
		}		
		
		// count is set to 1 even when the download failed; values carries the body or null.
		results.count = 1;
		results.values = result;

		return results;
	}// end performFiltering()

	
	@Override
	protected void publishResults( UpdateSendItemsConstraint constraint, TypedFilterResults results) {
		if (LOG_V) Log.v(TAG, "...UpdateSendItemsFilter.publishResults()");
		
		Context context = constraint.context;
		boolean error = false;
		
		if (results.values != null) {	
			SingleToast.makeText(context, R.string.senditems_updating, -1).show();
			String result = (String)results.values;
			try {
				AppDbHelper dbHelper = AppDbHelper.getInstance(context);
				// Expects an object with an "elements" array whose items each carry name, uri and
				// version.
				JSONArray elements = (new JSONObject(result)).getJSONArray("elements");
				int nbElements = elements.length();
				for(int i=0; i < nbElements; ++i) {
					JSONObject sendItem = elements.getJSONObject(i);
					String appname = sendItem.getString("name");
					String uri = sendItem.getString("uri");
					long version = sendItem.getLong("version");
					// The name decides between insert and update; new items are inserted with true
					// as the last argument.
					if (!dbHelper.existsSendItem(appname)) {
						// new SendItem
						dbHelper.insertSendItems(appname, uri, version, true);
					} else {
						// SendItem to update
						dbHelper.updateSendItems(appname, uri, version);
					}
				}
			} catch (JSONException e) {
				// Items handled before the failing element stay written, since each is stored as
				// the loop reaches it.
				Log.e(TAG, "Could not parse JSONObject for SendItems", e);
				SingleToast.makeText(context, R.string.senditems_update_error, 2000).show();
				error = true;
			}
			if (!error) {
				SingleToast.makeText(context, R.string.senditems_updating_done, 1000).show();
				constraint.configsend_slidedrawer.init();
			}
		}
	}// end publishResults()
	

}// end UpdateSendItemsFilter
