/*
 * True when the device runs API level Gingerbread or higher.
 */
package com.selvadex.andtools;

import android.os.Build;

public final class VersionTools {

	public static boolean hasGingerbread() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}

}
