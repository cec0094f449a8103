/*
 * Saves editor changes with the asynchronous apply on Gingerbread and later, and falls back to the
 * blocking commit on older releases.
 */
package com.selvadex.andtools.preference;

import android.annotation.TargetApi;
import android.content.SharedPreferences;

import com.selvadex.andtools.VersionTools;
import com.selvadex.andtools.annotations.MinSDK;

public class SharedPreferencesCompat {
	
    @TargetApi(9) @MinSDK(5)
    public static void apply(SharedPreferences.Editor editor) {
        if (VersionTools.hasGingerbread()) {
            editor.apply();
        } else {
            editor.commit();
        }
    }

}
