/*
 * Builds a toast-looking TextView and its window parameters once, in the constructor. show and
 * hide then add or remove that one view, and do nothing when it is already shown or already
 * hidden.
 */
package com.selvadex.andtools.andtoast;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * The view of one toast: show() adds it to the screen as a toast window through the WindowManager,
 * hide() removes it. Both must run on the main thread.
 */
public class TN {

	private static final int OFFSET_FROM_BOTTOM_DP = 64;

	private final View view;
	private final WindowManager windowManager;
	private final WindowManager.LayoutParams params;

	public TN(Context context, CharSequence text) {
		final TextView textView = new TextView(context);
		textView.setText(text);
		textView.setTextColor(Color.WHITE);
		textView.setBackgroundResource(android.R.drawable.toast_frame);
		view = textView;

		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// TYPE_TOAST with FLAG_NOT_FOCUSABLE and FLAG_NOT_TOUCHABLE: the window takes neither keys
		// nor touches, which go on to the windows below.
		params = new WindowManager.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_TOAST,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		// The bottom offset is converted from dp to pixels: 64 dp is 128 px at density 2.0 and 96
		// px at 1.5.
		params.y = Math.round(OFFSET_FROM_BOTTOM_DP * context.getResources().getDisplayMetrics().density);
		params.windowAnimations = android.R.style.Animation_Toast;
		params.setTitle("Toast");
	}

	public void show() {
		// The view has a parent only while it is added, so a second show adds nothing.
		if (view.getParent() == null) {
			windowManager.addView(view, params);
		}
	}

	public void hide() {
		if (view.getParent() != null) {
			windowManager.removeView(view);
		}
	}

}
