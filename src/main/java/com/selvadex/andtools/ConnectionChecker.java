/*
 * Reports whether the device has an active network that is currently connected, using the
 * ConnectivityManager system service.
 */
package com.selvadex.andtools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class ConnectionChecker {

	public static final boolean isConnected(Context context) {

		ConnectivityManager conMgr = (ConnectivityManager) context
		        .getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no default network exists, which counts as not
		// connected.
		return (netInfo != null && netInfo.isConnected());

	}

}
