/*
 * Queues every toast onto the main thread, where one lazily made SingleToastManagerImpl shows each
 * new TN with its duration; makeText only stores the context, the text and the duration.
 */
package com.selvadex.andtools.andtoast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * A toast whose duration is given in milliseconds, -1 keeping it shown until the next one replaces
 * it. Only one is shown at a time. makeText and show can be called from any thread: the view is
 * built and shown on the main thread.
 */
public final class SingleToast {

	private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
	/**
	 * Created and used on the main thread only.
	 */
	private static SingleToastManagerImpl manager;

	private final Context context;
	private final CharSequence text;
	private final int duration;

	private SingleToast(Context context, CharSequence text, int duration) {
		this.context = context;
		this.text = text;
		this.duration = duration;
	}

	public static SingleToast makeText(Context context, int resId, int duration) {
		// The resource is read on the calling thread, through the given context.
		return makeText(context, context.getText(resId), duration);
	}

	public static SingleToast makeText(Context context, CharSequence text, int duration) {
		// The application context, so that a toast posted by a worker does not hold an activity.
		return new SingleToast(context.getApplicationContext(), text, duration);
	}

	public void show() {
		// A new TN is built for each show(), on the main thread, so the view is never made on a
		// worker.
		MAIN_HANDLER.post(new Runnable() {
			@Override
			public void run() {
				if (manager == null) {
					// Made on the first show and then reused by every later toast of the process.
					manager = new SingleToastManagerImpl();
				}
				manager.show(new TN(context, text), duration);
			}
		});
	}

}
