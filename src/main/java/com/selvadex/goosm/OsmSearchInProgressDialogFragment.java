/*
 * Sends the search query held by the slide drawer as an HTTP POST to the URL in a string resource,
 * then turns the JSON reply into map markers. The outer fragment shows an indeterminate progress
 * dialog and runs QueryOsmTask, which sorts the outcome into one of several result subclasses. On
 * a failure a toast is shown; on success ProcessingOsmResultsDialogFragment is opened. That
 * fragment runs ProcessOsmResultsTask, which parses the elements in the background and adds
 * markers on the UI thread through progress updates, then moves the camera over the area they
 * cover. Both fragments need setSlideDrawer before show(), and the second also needs
 * setJsonResult; the drawer supplies the query, the map and the marker list they share.
 */
package com.selvadex.goosm;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.selvadex.andtools.ConnectionChecker;
import com.selvadex.andtools.andtoast.SingleToast;
import com.selvadex.goosm.widget.OsmSearchBlock;
import com.selvadex.goosm.widget.SearchOSM_SlideDrawer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OsmSearchInProgressDialogFragment extends DialogFragment {

	private static final boolean LOG_I = false;
	private static final boolean LOG_V = false;
	private static final String TAG = OsmSearchInProgressDialogFragment.class.getSimpleName();
	
	/**
	 * Kept only in memory and never saved to the bundle, so it is null in any instance the system
	 * rebuilds.
	 */
	SearchOSM_SlideDrawer slideDrawer;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Recreated by the system, after a rotation: the drawer of the search is gone.
		if (slideDrawer == null) {
			// Turning the dialog off before dismiss means onCreateDialog, which calls
			// slideDrawer.getQuery(), is not run with a null drawer.
			setShowsDialog(false);
			dismiss();
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setIndeterminate(true);
		String query = slideDrawer.getQuery();
		dialog.setMessage(query);
		// Back and outside touches are ignored, so the Cancel button is the only way to leave
		// before the request ends. The fragment's own flag, which it sets on its dialog.
		setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		// The same HttpPost goes to the background task and is kept by the Cancel listener, so
		// abort() there stops the very request that execute() is blocked on.
		final HttpPost httppost = new HttpPost(getActivity().getString(R.string.overpass_api_url));
		OsmQuery osmquery = new OsmQuery(getActivity(), query, httppost);
		final QueryOsmTask task = new QueryOsmTask();
		// The request starts as soon as the dialog is built, not when it first appears.
		task.execute(osmquery);
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Aborting makes the blocked execute() throw, so doInBackground returns promptly;
				// because the task is then cancelled, onCancelled runs instead of onPostExecute
				// and no toast or results fragment appears.
				httppost.abort();
				dialog.dismiss();
				task.cancel(true);
			}
		});
		return dialog;
	}
	
	private class QueryOsmTask extends AsyncTask<OsmQuery, Void, QueryOsmTaskResult> {

		@Override
		protected QueryOsmTaskResult doInBackground(OsmQuery... params) {
			// Only the first query is read; execute() is always called here with exactly one.
			OsmQuery osmquery = params[0];
			List<NameValuePair> form_data = new ArrayList<NameValuePair>(1);
			// The query travels as a single form field named "data", URL-encoded as UTF-8.
			form_data.add(new BasicNameValuePair("data", osmquery.query));
			HttpClient httpclient = new DefaultHttpClient();
			QueryOsmTaskResult result;
			try {
				osmquery.httppost.setEntity(new UrlEncodedFormEntity(form_data, HTTP.UTF_8));
				HttpResponse response = httpclient.execute(osmquery.httppost);
				// The whole body is read into memory before the status is checked, for errors as
				// well as for results.
				String resultstr = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
				// An error or rate-limit status carries the server's message, not results.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					result = new QueryOsmTaskResultOK(resultstr);
				} else {
					// For example, a 429 reply with reason "Too Many Requests" gives the status
					// "429 Too Many Requests", which the toast formats into
					// queryosmtask_server_error.
					result = new QueryOsmTaskResultServerError(osmquery.context, response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase());
				}
			} catch (IOException e) {
				// An IOException while the device is offline is reported as no connection; any
				// other IOException is logged and gets the generic result.
				if (!ConnectionChecker.isConnected(osmquery.context)) {
					result = new QueryOsmTaskResultNoConnection(osmquery.context);
				} else {
					Log.e(TAG, "getPOIs - IOException", e);
					result = new QueryOsmTaskResultWithContext(osmquery.context);
				}
			} catch (OutOfMemoryError e) {
				Log.e(TAG, "getPOIs - OutOfMemoryError", e);
				result = new QueryOsmTaskResultOOM(osmquery.context);
			} catch (Exception e) {
				Log.e(TAG, "getPOIs - Other Exception", e);
				result = new QueryOsmTaskResultWithContext(osmquery.context);
			}
			return result;
		}

		@Override
		protected void onCancelled(QueryOsmTaskResult result) {
			// getDialog() can already be null here, hence the check before dismissing.
			ProgressDialog pgDialog = (ProgressDialog) getDialog();
			if (pgDialog != null) {
				pgDialog.dismiss();
			}
		}

		@Override
		protected void onPostExecute(QueryOsmTaskResult result) {
			ProgressDialog pgDialog = (ProgressDialog) getDialog();
			if (pgDialog != null) {
				pgDialog.dismiss();
			}
			// Null once the fragment is gone, after a rotation: the results have no drawer left.
			FragmentActivity activity = getActivity();
			// NoConnection, OOM and ServerError extend WithContext. A plain WithContext result matches
			// none of these branches and the dialog just closes.
			if (result instanceof QueryOsmTaskResultNoConnection) {
				SingleToast.makeText(((QueryOsmTaskResultNoConnection) result).context, R.string.not_connected, 2000).show();
			} else if (result instanceof QueryOsmTaskResultOOM) {
				SingleToast.makeText(((QueryOsmTaskResultOOM) result).context, R.string.queryosmtask_outofmemory, 2000).show();
			} else if (result instanceof QueryOsmTaskResultServerError) {
				QueryOsmTaskResultServerError error = (QueryOsmTaskResultServerError) result;
				SingleToast.makeText(error.context, error.context.getString(R.string.queryosmtask_server_error, error.status), 2000).show();
			} else if (result instanceof QueryOsmTaskResultOK && activity != null) {
				ProcessingOsmResultsDialogFragment pDialog = new ProcessingOsmResultsDialogFragment();
				pDialog.setJsonResult(((QueryOsmTaskResultOK) result).result);
				pDialog.setSlideDrawer(slideDrawer);
				// The raw JSON and the same drawer are handed over through setters before show(),
				// because the new fragment's onCreate dismisses itself when the drawer is missing.
				pDialog.show(activity.getSupportFragmentManager(), "OSM Processing Results");
			}
		}
		
	}

	/**
	 * Must be called before show(); onCreateDialog reads the query from this drawer.
	 */
	public void setSlideDrawer(SearchOSM_SlideDrawer slideDrawer) {
		this.slideDrawer = slideDrawer;
	}
	
	/**
	 * Base type for failure results, carrying the Context their toasts need; it is also used on
	 * its own for errors that get no message.
	 */
	private class QueryOsmTaskResultWithContext extends QueryOsmTaskResult {
		final Context context;
		
		public QueryOsmTaskResultWithContext(Context context) {
			super();
			this.context = context;
		}
	}
	
	/**
	 * Holds the body of a 200 reply, passed on unparsed to the processing fragment.
	 */
	private class QueryOsmTaskResultOK extends QueryOsmTaskResult {
		public String result;
		public QueryOsmTaskResultOK(String okresult) {
			result = okresult;
		}		
	}
	
	private class QueryOsmTaskResultNoConnection extends QueryOsmTaskResultWithContext {

		public QueryOsmTaskResultNoConnection(Context context) {
			super(context);
		}
		
	}
	
	private class QueryOsmTaskResultOOM extends QueryOsmTaskResultWithContext {

		public QueryOsmTaskResultOOM(Context context) {
			super(context);
		}
		
	}
	
	private class QueryOsmTaskResultServerError extends QueryOsmTaskResultWithContext {
		final String status;

		public QueryOsmTaskResultServerError(Context context, String status) {
			super(context);
			this.status = status;
		}
		
	}
	
	/**
	 * Has no members; onPostExecute tells the outcomes apart only by subclass.
	 */
	private abstract class QueryOsmTaskResult {
	}
	
	/**
	 * Packs what the background task needs into its single AsyncTask parameter: the context for
	 * connection checks and toasts, the query text, and the HttpPost shared with the Cancel
	 * button.
	 */
	private static class OsmQuery {
		Context context;
		String query;
		HttpPost httppost;
		
		public OsmQuery(Context context, String query, HttpPost httppost) {
			super();
			this.context = context;
			this.query = query;
			this.httppost = httppost;
		}
	}

	/**
	 * Result of ProcessOsmResultsTask: how many tagged nodes became markers and the box around
	 * their positions. The four bounds stay null until the first tagged node, so they may be read
	 * only when parsedElements is not zero; fillbackground is true unless the MainActivity
	 * preferences change it.
	 */
	private static final class ParseHelper {
		int parsedElements = 0;
		Double minLat = null;
		Double maxLat = null;
		Double minLon = null;
		Double maxLon = null;
		boolean fillbackground = true;
	}

	public static final class ProcessingOsmResultsDialogFragment extends DialogFragment {
		
		/**
		 * Both fields are set through the setters before show() and are lost if the system
		 * rebuilds the fragment.
		 */
		private SearchOSM_SlideDrawer slideDrawer;
		private String jsonResult;
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Recreated by the system, after a rotation: the drawer and the results are gone.
			if (slideDrawer == null) {
				setShowsDialog(false);
				dismiss();
			}
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			ProgressDialog dialog = new ProgressDialog(getActivity());
			dialog.setMessage("Processing Results");
			setCancelable(false);
			// A determinate horizontal bar; the task sets its maximum to the number of elements.
			dialog.setIndeterminate(false);
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// getMemoryClass() gives the per-app heap limit in megabytes, which the task uses as
			// its budget for marker bitmaps.
			ActivityManager activityManager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
			// The task holds the dialog itself so it can move the bar and dismiss it without going
			// back through the fragment.
			final ProcessOsmResultsTask task = new ProcessOsmResultsTask(getActivity(), dialog, activityManager.getMemoryClass(), slideDrawer);
			task.execute(jsonResult);
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The parsing loop checks isCancelled() after each element, so it stops after
					// the current one; onPostExecute is then skipped and the camera does not move,
					// but markers already added stay on the map.
					task.cancel(true);
					dialog.dismiss();
				}
			});
			return dialog;
		}
		
		/**
		 * Static, so it holds no reference to the fragment; everything it needs comes through the
		 * constructor.
		 */
		static class ProcessOsmResultsTask extends AsyncTask<String, Progress, ParseHelper> {

			private final ProgressDialog progressDialog;
			private final long maxMemPerApp;
			private final SearchOSM_SlideDrawer slidedrawer;
			private final Context context;
			
			public ProcessOsmResultsTask(Context context, ProgressDialog progressDialog, long maxMemPerApp, SearchOSM_SlideDrawer slideDrawer) {
				this.progressDialog = progressDialog;
				this.maxMemPerApp = maxMemPerApp;
				this.slidedrawer = slideDrawer;
				this.context = context;
			}
			
			/**
			 * Size in bytes is row bytes times height: a 200-pixel-wide ARGB_8888 bitmap has 800
			 * row bytes, so at 50 rows high it counts 40,000 bytes.
			 */
			private static long getByteCount(Bitmap bmp) {
				return bmp.getRowBytes() * bmp.getHeight();
			}
			
			@Override
			protected ParseHelper doInBackground(String... params) {
				ParseHelper parseHelper = new ParseHelper();
				// Preferences are read only when the context is MainActivity; otherwise the
				// background fill stays true and POIFilter keeps its current font size.
				if (context instanceof MainActivity) {
					MySharedPrefs myprefs = ((MainActivity) context).getMySharedPrefs();
					parseHelper.fillbackground = myprefs.getOsmSearchFillBackgroundMarkers();
					POIFilter.setMarkerFontSize(myprefs.getOsmSearchMarkersFontSize());
				}
				try {
					JSONObject jsonResult = new JSONObject(params[0]);
					JSONArray elements = jsonResult.getJSONArray("elements");
					int len = elements.length();
					// The maximum counts every element, but progress is only reported for nodes,
					// so the bar jumps past other element types.
					progressDialog.setMax(len);
					// marker bitmaps may use at most the app's memory class (in MB)
					long maxMemUsedForBitmaps = maxMemPerApp * 1024 * 1024;
					long memUsedForBitmaps = 0;
					for (int i=0; i<len; i++) {
						JSONObject json_element = elements.getJSONObject(i);
						long id = json_element.getLong("id");
						String type = json_element.getString("type");
						// Stays null when the element has no "tags" object; such nodes get no
						// marker.
						Map<String, String> tags = null;
						if (json_element.has("tags")) {
							JSONObject json_tags = json_element.getJSONObject("tags");
							tags = new HashMap<String, String>(json_tags.length());
							Iterator<String> keyIter = json_tags.keys();
							while (keyIter.hasNext()) {
								String key = keyIter.next();
								tags.put(key, json_tags.getString(key));
							}
						}
						// Only nodes become markers; other element types are read for id, type and
						// tags and then passed over.
						if (type.equals("node")) {
							double lat = json_element.getDouble("lat");
							double lon = json_element.getDouble("lon");
							MarkerOptions opts = new MarkerOptions().position(new LatLng(lat, lon));
							// An untagged node still publishes a progress step, with null options,
							// so the bar moves but nothing is drawn.
							if (tags == null) {
								opts = null;
							} else {
								String name = tags.get("name");
								if (name == null) name = "";
								// The first of amenity, shop, tourism and craft that is present
								// gives the title "value:name"; for example amenity=cafe with name
								// Rose gives "cafe:Rose", and "cafe:" when there is no name.
								String amenity = tags.get("amenity");
								if (amenity != null) {
									String title = amenity + ":"+ name;
									opts.title(title);
									Bitmap bmp = POIFilter.getBmpMarker(title, parseHelper.fillbackground);
									opts.icon(BitmapDescriptorFactory.fromBitmap(bmp));
									memUsedForBitmaps += getByteCount(bmp); 
								} else {
									String shop = tags.get("shop");
									if (shop != null) {
										String title = shop + ":"+ name;
										opts.title(title);
										Bitmap bmp = POIFilter.getBmpMarker(title, parseHelper.fillbackground);
										opts.icon(BitmapDescriptorFactory.fromBitmap(bmp));
										memUsedForBitmaps += getByteCount(bmp);
									} else {									
										String tourism = tags.get("tourism");
										if (tourism != null) {
											String title = tourism + ":"+ name;
											opts.title(title);
											Bitmap bmp = POIFilter.getBmpMarker(title, parseHelper.fillbackground);
											opts.icon(BitmapDescriptorFactory.fromBitmap(bmp));
											memUsedForBitmaps += getByteCount(bmp);
										} else {
											String craft = tags.get("craft");
											if (craft != null) {
												String title = craft + ":"+ name;
												opts.title(title);
												Bitmap bmp = POIFilter.getBmpMarker(title, parseHelper.fillbackground);
												opts.icon(BitmapDescriptorFactory.fromBitmap(bmp));
												memUsedForBitmaps += getByteCount(bmp);
											} else {
												// The house number and natural fallbacks use the
												// value alone as the title, without the name; a node
												// with none of these keys still gets a marker, but
												// with no title or icon.
												String housenumber = tags.get("addr:housenumber");
												if (housenumber != null) {
													opts.title(housenumber);
													Bitmap bmp = POIFilter.getBmpMarker(housenumber, parseHelper.fillbackground);
													opts.icon(BitmapDescriptorFactory.fromBitmap(bmp));
													memUsedForBitmaps += getByteCount(bmp);
												} else {
													String natural = tags.get("natural");
													if (natural != null) {
														opts.title(natural);
														Bitmap bmp = POIFilter.getBmpMarker(natural, parseHelper.fillbackground);
														opts.icon(BitmapDescriptorFactory.fromBitmap(bmp));
														memUsedForBitmaps += getByteCount(bmp);
													}
												}
											}
										}
									}
								}
								// The snippet is the whole tag map in HashMap.toString() form,
								// whose key order is not fixed.
								opts.snippet(tags.toString());
								// Every tagged node widens the box: nodes at (10, 20) and (12, 18)
								// give min (10, 18) and max (12, 20).
								if (parseHelper.minLat == null) {
									parseHelper.minLat = lat;
								} else {
									parseHelper.minLat = Math.min(parseHelper.minLat, lat);
								}
								if (parseHelper.maxLat == null) {
									parseHelper.maxLat = lat;
								} else {
									parseHelper.maxLat = Math.max(parseHelper.maxLat, lat);
								}
								if (parseHelper.maxLon == null) {
									parseHelper.maxLon = lon;
								} else {
									parseHelper.maxLon = Math.max(parseHelper.maxLon, lon);
								}
								if (parseHelper.minLon == null) {
									parseHelper.minLon = lon;
								} else {
									parseHelper.minLon = Math.min(parseHelper.minLon, lon);
								}
								// Counts only tagged nodes, the ones that are published with
								// marker options.
								parseHelper.parsedElements++;
							}
							// Handed to onProgressUpdate on the UI thread, where the marker is
							// actually added to the map.
							publishProgress(new Progress(id, i, opts));
						}
						// Checked after the element is published, so the element that passes the
						// budget is still shown; the log counts from i, so with 100 elements and a
						// break at i = 40 it reports 60.
						if (memUsedForBitmaps > maxMemUsedForBitmaps) {
							Log.e(TAG, "maxMemUsedForBitmaps exceeded : " + (len-i) + " elements skipped!");
							break;
						}
						if (this.isCancelled()) {
							break;
						}
					}
				} catch (JSONException e) {
					// A malformed body or a missing "elements" array ends parsing; markers already
					// published stay, and the partial counts are returned.
					Log.e(TAG, "Could not parse json result : "+params[0], e);
					SingleToast.makeText(context, R.string.osm_search_results_unreadable, 2000).show();
				} catch (OutOfMemoryError e) {
					Log.e(TAG, "Could not parse json result - out of memory error : "+params[0], e);
				}
				// Whatever was counted is returned; onPostExecute copes with a count of zero.
				return parseHelper;
			}
			
			@Override
			protected void onPostExecute(final ParseHelper parseHelper) {
				progressDialog.dismiss();
				boolean animateCamera = false;
				// The camera moves only if at least one search block's area differs from the
				// poiarea_item_invisibleregion string; with no blocks it stays put.
				List<OsmSearchBlock> blocks = slidedrawer.getOsmSearchBlocks();
				if (blocks != null) {
					int nbBlocks = blocks.size();
					for (int i=0; i<nbBlocks; i++) {
						if (!blocks.get(i).getArea().equals(context.getString(R.string.poiarea_item_invisibleregion))) {
							animateCamera = true;
							break;
						}
					}
				}
				// A count of zero also means the bounds are still null, so this test keeps them
				// from being unboxed.
				if (animateCamera && (parseHelper.parsedElements != 0)) {
					// A single marker gives a box with no size, so the camera centres on that
					// point with a fixed zoom instead.
					if (parseHelper.parsedElements == 1) {
						//zoom to single marker
						slidedrawer.getMap().animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(parseHelper.minLat, parseHelper.minLon), 50));
					} else {
						// The box spans the southwest and northeast corners collected in
						// ParseHelper, with 100 pixels of padding.
						slidedrawer.getMap().animateCamera(CameraUpdateFactory.newLatLngBounds(
								new LatLngBounds(new LatLng(parseHelper.minLat, parseHelper.minLon), new LatLng(parseHelper.maxLat, parseHelper.maxLon)),
								100)
						);
					}
				}
			}
			
			@Override
			protected void onProgressUpdate(Progress... values) {
				// Only the first value is read, since each publishProgress call passes exactly
				// one.
				Progress pg = values[0];
				progressDialog.setProgress(pg.i);
				if (values[0].markerOpts != null) {
					// Each new marker is added to the drawer's list and recorded in MarkersId,
					// with the map's marker id as the key and the element id as the value.
					Marker marker = slidedrawer.getMap().addMarker(pg.markerOpts);
					slidedrawer.getMarkers().add(marker);
					MarkersId.getInstance().put(marker.getId(), pg.id);
				}
			}
			
		}
		
		//Progress update proposed by onProgressUpdate
		private static class Progress {
			/**
			 * id is the element id, i is its index in the elements array, used as the progress
			 * value, and markerOpts is null for untagged nodes.
			 */
			private final long id;
			private final int i;
			private final MarkerOptions markerOpts;
			
			public Progress(long id, int i, MarkerOptions opts) {
				this.id = id;
				this.i = i;
				this.markerOpts = opts;
			}
		}
		/**
		 * Must be called before show(); onCreate dismisses the fragment when the drawer is null.
		 */
		public void setSlideDrawer(SearchOSM_SlideDrawer slideDrawer) {
			this.slideDrawer = slideDrawer;
		}

		/**
		 * The string is passed unparsed to ProcessOsmResultsTask when the dialog is created.
		 */
		public void setJsonResult(String jsonResult) {
			this.jsonResult = jsonResult;
		}
	}

}
