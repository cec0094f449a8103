package com.selvadex.andtools.andtoast;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * Shows items one at a time on a background HandlerThread: each enqueue message shows its item,
 * then blocks on mLock until that item is cancelled.
 */
class QueueToastManagerImpl implements IQueueToastManager {

	private static final boolean LOG_V = true;
	private static final String THREAD_NAME = QueueToastManagerImpl.class.getSimpleName();

	private static final String TAG = QueueToastManagerImpl.class.getSimpleName();

	// Lock shared by the manager and its handlers
	private static final Object mLock = new Object();
	/**
	 * Message what codes; ENQUEUE_TOKEN messages carry their item as obj, so one pending item can
	 * be removed alone.
	 */
	private static final int FINISH_ENQUEUE_TOKEN = 1, DEQUEUE_TOKEN = 2;

	private static final int ENQUEUE_TOKEN = 0;
	private static final int DELAY_BEFORE_ENQUEUEING = 50;
	/**
	 * The thread quits after this many milliseconds with no enqueued item left.
	 */
	private static final int DELAY_BEFORE_FINISHING_HANDLER = 3000;

	/**
	 * Holds only a weak reference, so it does not keep the enqueue handler alive.
	 */
	private static final class DequeueHandler extends Handler {
		// Static Object___________________________
		private static final String TAG = DequeueHandler.class.getSimpleName();
		private static final boolean LOG_V = true;

		private final WeakReference<EnqueueHandler> enqueueHandler;

		public DequeueHandler(Looper looper, EnqueueHandler enqueueHandler) {
			super(looper);
			this.enqueueHandler = new WeakReference<QueueToastManagerImpl.EnqueueHandler>(enqueueHandler);
		}

		@Override
		public void handleMessage(Message msg) {
			// Process the Dequeue when expired
			synchronized (mLock) {
				if (LOG_V)
					Log.v(TAG, "Processing Dequeue Token");

				// Null once the enqueue handler has been collected; then there is nothing to
				// cancel.
				EnqueueHandler enqueueHandler = this.enqueueHandler.get();

				if(enqueueHandler!=null){
					enqueueHandler.cancelCurrentTN();
				}
			}

		}
	}

	private static class EnqueueHandler extends Handler {
		// Static Object_______________________________
		private static final String TAG = EnqueueHandler.class.getSimpleName();
		private static final boolean LOG_V = true;

		// local Object________________________________
		private TN currentTN;
		DequeueHandler dequeueHandler;
		
		private final WeakReference<QueueToastManagerImpl> queueToastManagerImpl;

		public EnqueueHandler(Looper looper, QueueToastManagerImpl queueToastManagerImpl) {
			super(looper);
			this.queueToastManagerImpl = new WeakReference<QueueToastManagerImpl>(queueToastManagerImpl);
		}

		public void cancelTN(TN tn) {

			synchronized (mLock) {
				if (LOG_V)
					Log.v(TAG, "Cancelling toast : " + tn.toString());

				// remove the message that has yet to be displayed
				removeMessages(QueueToastManagerImpl.ENQUEUE_TOKEN, tn);
				tn.hide();

				if (!hasMessages(QueueToastManagerImpl.ENQUEUE_TOKEN)) {
					// sending a delayed "finish Message" ensures enqueueing
					// thread dies only if no new has
					// been sent for a specified time
					Message finishMessage = obtainMessage(QueueToastManagerImpl.FINISH_ENQUEUE_TOKEN);
					sendMessageDelayed(finishMessage, DELAY_BEFORE_FINISHING_HANDLER);

				}

				// Only cancelling the item currently shown releases the waiting enqueue thread; a
				// pending item is just removed.
				if (tn.equals(currentTN)) {
					currentTN = null;
					// its timer must not cancel the next item
					if (dequeueHandler != null) {
						dequeueHandler.removeMessages(DEQUEUE_TOKEN);
					}

					// unlock the lock so that the next tn can be shown
					mLock.notifyAll();

				}

			}

		}

		public void cancelCurrentTN() {

			synchronized (mLock) {
				if (currentTN != null) {
					cancelTN(currentTN);
				}

			}
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case QueueToastManagerImpl.ENQUEUE_TOKEN:
				// process the Enqueue when expired
				synchronized (mLock) {
					if (LOG_V)
						Log.v(TAG, "Processing Enqueue Token");

					TN tn = (TN) msg.obj;
					// set the currentTN: used to allow the Handler to cancelCurrentTN()
					// when toast timer expired

					currentTN = tn;

					// arg1 holds the display time in ms; -1 keeps the item shown until cancelled.
					int displayTime = msg.arg1;

					tn.show();

					if (displayTime != -1) {
						// The dequeue handler runs on the main looper, so its delayed message
						// fires while this thread is blocked in wait().
						if (dequeueHandler == null)
							dequeueHandler = new DequeueHandler(Looper.getMainLooper(), EnqueueHandler.this);
						final Message dequeueMsg = dequeueHandler.obtainMessage(QueueToastManagerImpl.DEQUEUE_TOKEN);

						dequeueHandler.sendMessageDelayed(dequeueMsg, displayTime);
					}

					try {
						// wait() releases mLock so cancelTN() can run from other threads; later
						// enqueue messages stay queued until it calls notifyAll().
						mLock.wait();
					} catch (InterruptedException e) {
						Log.e(TAG, "EnqueueHandler Thread was interrupted while waiting", e);
					}

				}
				break;
			case QueueToastManagerImpl.FINISH_ENQUEUE_TOKEN:
				synchronized (mLock) {
					if (LOG_V)
						Log.v(TAG, "Processing Finish Token");
					QueueToastManagerImpl queueToastManagerImpl = this.queueToastManagerImpl.get();
					// Quitting the looper ends the thread; clearing the field makes the next
					// enqueueToast() start a fresh one.
					if( queueToastManagerImpl!=null && queueToastManagerImpl.enqueueHandler!=null){
						queueToastManagerImpl.enqueueHandler.getLooper().quit();
						queueToastManagerImpl.enqueueHandler = null;
					}
					
				}
				break;
			}
		}

	}

	private EnqueueHandler enqueueHandler;

	public QueueToastManagerImpl() {
	}

	@Override
	public void enqueueToast(TN tn, int displayTime) {

		synchronized (mLock) {
			if (LOG_V)
				Log.v(TAG, "enqueueing Toast - Lock Acquired : " + tn.toString() + " : " + displayTime + " ms");
			if (enqueueHandler == null) {

				if (LOG_V)
					Log.v(TAG, "creating EnqueueThread");
				final HandlerThread showThread = new HandlerThread(THREAD_NAME, Process.THREAD_PRIORITY_BACKGROUND);

				showThread.start();
				enqueueHandler = new EnqueueHandler(showThread.getLooper(),this);

			}
			final Message enqMsg = enqueueHandler.obtainMessage(ENQUEUE_TOKEN, tn);
			enqMsg.arg1 = displayTime;

			// removing the Finish-message keeps the enqueueing thread alive
			enqueueHandler.removeMessages(FINISH_ENQUEUE_TOKEN);
			enqueueHandler.sendMessageDelayed(enqMsg, DELAY_BEFORE_ENQUEUEING);

		}
	}

	@Override
	public void cancelToast(TN tn) {

		synchronized (mLock) {
			if (enqueueHandler != null) {
				enqueueHandler.cancelTN(tn);

			}

		}

	}

	@Override
	public void cancelAllToasts() {

		synchronized (mLock) {
			if (LOG_V)
				Log.v(TAG, "Cancelling all toasts");
			if (enqueueHandler != null) {
				// Remove any enqueued toast message that has not yet been
				// displayed
				enqueueHandler.removeMessages(ENQUEUE_TOKEN);

				// pending dequeue messages must be cleared too, so they do not
				// cancel a toast shown afterwards
				if (enqueueHandler.dequeueHandler != null) {
					enqueueHandler.dequeueHandler.removeMessages(DEQUEUE_TOKEN);
				}

				// cancel the current TN: current Toast
				enqueueHandler.cancelCurrentTN();

			}

		}
	}

	@Override
	public void cancelCurrentDisplayed() {

		synchronized (mLock) {
			if (enqueueHandler != null) {
				enqueueHandler.cancelCurrentTN();
			}
		}

	}

}
