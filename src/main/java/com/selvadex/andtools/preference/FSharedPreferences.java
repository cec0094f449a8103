package com.selvadex.andtools.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * FutureTask that retrieves the shared preferences, so that the IO of reading 
 * them can be run off the UI thread.
 */
public class FSharedPreferences extends FutureTask<SharedPreferences> {

	/**
	 * Nothing is read until the task is run, for example on an executor; get() blocks until then.
	 */
	public FSharedPreferences(final Context context) {
		super(new Callable<SharedPreferences>() {
			public  SharedPreferences call() throws Exception {
				return PreferenceManager.getDefaultSharedPreferences(context);
			}
		});
	}

	public FSharedPreferences(final Context context, final String name, final int mode) {
		super(new Callable<SharedPreferences>() {
			public  SharedPreferences call() throws Exception {
				return context.getSharedPreferences(name, mode);
			}
		});
	}
	
	/**
	 * Waits if necessary for the computations to complete, and then retrieves the result.
	 * 
	 * Like {@link FutureTask#get()} but catches any exception, logs it and returns null. 
	 * 
	 * @param log_tag tag used for logging a failure
	 * @return the shared preferences, or null if they could not be retrieved
	 */
	public SharedPreferences get(final String log_tag) {
		SharedPreferences preferences = null;
		// Catches every failure, including interruption and an exception thrown while reading, and
		// turns it into null.
		try {
			preferences = get();
		} catch (Exception e) {
			Log.e(log_tag, "Could not retrieve Preferences", e);
		} 
		
		return preferences;
	}
	
}
