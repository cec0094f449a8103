/*
 * Debounces the filtering of AutoCompleteTextView through a main-thread Handler: each change
 * replaces the pending message, and only the last one reaches the superclass.
 */
package com.selvadex.andtools.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * An AutoCompleteTextView that filters only once typing has paused for the delay set with
 * setDelay, so that a slow source (a web service, a database) is asked once per pause rather than
 * once per key.
 */
public class DelayedAutoCompleteTextView extends AutoCompleteTextView {

	private static final int MESSAGE_TEXT_CHANGED = 100;
	private static final int DEFAULT_AUTOCOMPLETE_DELAY = 750;

	private int delay = DEFAULT_AUTOCOMPLETE_DELAY;

	/**
	 * Calls the superclass performFiltering directly, bypassing this class's override, with the
	 * key code carried in arg1.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			DelayedAutoCompleteTextView.super.performFiltering((CharSequence) msg.obj, msg.arg1);
		}
	};

	public DelayedAutoCompleteTextView(Context context) {
		super(context);
	}

	public DelayedAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @param delay pause in milliseconds after the last change before filtering starts
	 */
	public void setDelay(int delay) {
		// Read at each change, so a new value applies from the next change on.
		this.delay = delay;
	}

	@Override
	protected void performFiltering(CharSequence text, int keyCode) {
		// Each change restarts the wait; only the text of the last one is filtered.
		handler.removeMessages(MESSAGE_TEXT_CHANGED);
		// Example with the default 750 ms: changes at 0, 200 and 500 ms filter the text of the
		// last change, at 1250 ms.
		handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_TEXT_CHANGED, keyCode, 0, text), delay);
	}

}
