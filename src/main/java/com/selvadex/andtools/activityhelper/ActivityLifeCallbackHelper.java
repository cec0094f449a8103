/*
 * Keeps a lazily created list of BeforeOnPauseListener objects and notifies each one when
 * beforeOnPause is called. Every read or change of the list, including its creation, happens under
 * one private lock object, so calls from different threads do not interleave. The list allows
 * duplicates: addBeforeOnPauseListener appends even if the listener is already present, while the
 * OnceOnly variant checks first. removeBeforeOnPauseListener drops one occurrence and
 * removeAllBeforeOnPauseListener drops them all.
 */
package com.selvadex.andtools.activityhelper;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ActivityLifeCallbackHelper {

	// Logcat__________________________________________________________________________________________________________________________
	private static final String TAG = ActivityLifeCallbackHelper.class.getSimpleName();
	private static final boolean LOG_V = true;

	// Local Objects__________________________________________________________________________________________________________________________

	// listeners notified before onPause
	protected List<BeforeOnPauseListener> beforeOnPauseListeners;
	/**
	 * Private monitor for beforeOnPauseListeners, so code outside this class cannot hold it.
	 */
	private final Object lockForBeforeOnPauseListeners = new Object();

	public void beforeOnPause() {
		synchronized (lockForBeforeOnPauseListeners) {
			if (beforeOnPauseListeners != null) {
				if (LOG_V)
					Log.v(TAG, "BeforeOnPause Event received : Number of beforeOnPauseListeners : "
					        + beforeOnPauseListeners.size());
				// A copy, so that a listener may remove itself from its callback.
				final List<BeforeOnPauseListener> listeners = new ArrayList<BeforeOnPauseListener>(beforeOnPauseListeners);
				// Listeners run while the lock is held, and synchronized is reentrant, so a
				// listener may add or remove listeners on the same thread; such changes do not
				// affect the copy being walked.
				for (int i = 0, size = listeners.size(); i < size; i++) {
					final BeforeOnPauseListener listener = listeners.get(i);
					listener.beforeOnPause();
				}
			}
		}

	}

	public void addBeforeOnPauseListener(BeforeOnPauseListener listener) {
		synchronized (lockForBeforeOnPauseListeners) {
			if (beforeOnPauseListeners == null) {
				beforeOnPauseListeners = new ArrayList<BeforeOnPauseListener>();
			}
	
			beforeOnPauseListeners.add(listener);
		}
	}

	public void addBeforeOnPauseListenerOnceOnly(BeforeOnPauseListener listener) {
		synchronized (lockForBeforeOnPauseListeners) {
			if (beforeOnPauseListeners == null) {
				beforeOnPauseListeners = new ArrayList<BeforeOnPauseListener>();
			}
			if (!beforeOnPauseListeners.contains(listener))
				beforeOnPauseListeners.add(listener);
		}

	}

	public void removeBeforeOnPauseListener(BeforeOnPauseListener listener) {
		synchronized (lockForBeforeOnPauseListeners) {
			if (beforeOnPauseListeners != null) {
				beforeOnPauseListeners.remove(listener);
			}
		}
	}

	public void removeAllBeforeOnPauseListener(BeforeOnPauseListener listener) {
		synchronized (lockForBeforeOnPauseListeners) {
			if (beforeOnPauseListeners != null) {
				// List.remove(Object) drops only the first equal element, so this loops until none
				// remain; a listener added twice takes two passes.
				while (beforeOnPauseListeners.contains(listener)) {
					beforeOnPauseListeners.remove(listener);
				}
			}
		}
	}

	public boolean containsBeforeOnPauseListener(BeforeOnPauseListener listener) {
		synchronized (lockForBeforeOnPauseListeners) {
			if (beforeOnPauseListeners == null) {
				return false;
			} else {
				return beforeOnPauseListeners.contains(listener);
			}
		}
	}

}
