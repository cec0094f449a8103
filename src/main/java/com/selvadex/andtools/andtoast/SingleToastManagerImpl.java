package com.selvadex.andtools.andtoast;

import android.os.Handler;
import android.os.Message;

public class SingleToastManagerImpl implements ISingleToastManager {
	// Local Objects__________________________________________________________________________________________________________________________
	private TN tn;

	// hides the toast once its duration has elapsed
	private static final int HIDE_TOKEN = 0;
	/**
	 * Static handler shared by all instances; the message carries the owning manager so its own
	 * cancel() runs.
	 */
	private static Handler hideHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			SingleToastManagerImpl top = (SingleToastManagerImpl) msg.obj;

			top.cancel();

		}
	};

	/**
	 * 
	 * Shows the {@link TN} for the specified duration regardless of the tn that may already have
	 * been shown
	 * 
	 * @param tn
	 * @param displayTime
	 */
	@Override
	public void show(TN tn, int displayTime) {

		// Hides any item already shown and clears its pending hide message before the new one is
		// shown.
		cancel();

		this.tn = tn;
		tn.show();

		final Message hideMsg = hideHandler.obtainMessage(HIDE_TOKEN, this);
		
		if(displayTime!=-1){
			hideHandler.sendMessageDelayed(hideMsg, displayTime);
		}
		
	}

	@Override
	public void cancel() {
		hideHandler.removeMessages(HIDE_TOKEN, this);
		if (tn != null) {
			tn.hide();
			tn = null;
		}
	}
}
