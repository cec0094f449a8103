/*
 * Callback that ActivityLifeCallbackHelper.beforeOnPause invokes on each registered listener.
 */
package com.selvadex.andtools.activityhelper;

public interface BeforeOnPauseListener {
	void beforeOnPause();
}
