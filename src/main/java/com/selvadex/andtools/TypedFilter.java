/*
 * Debounces filtering onto a worker thread that lives only while requests keep coming.
 * requestHandler, guarded by lock, is the one piece of state shared by the calling threads and the
 * worker. filter() creates it with a new HandlerThread when it is null, and the worker's
 * FINISH_TOKEN step quits the looper and nulls it again, so a later call starts a fresh thread.
 * Results travel from RequestHandler to ResultsHandler as a RequestArguments message.
 */
package com.selvadex.andtools;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

/**
 * Typed counterpart of android.widget.Filter. filter() takes an immutable copy of the constraint
 * and posts it, after the Delayer's delay, to a worker thread that runs performFiltering; a newer
 * request replaces one still waiting. publishResults then runs on the main thread with the same
 * copy.
 */
public abstract class TypedFilter<T extends TFConstraint<T>> {

	private static final String TAG = TypedFilter.class.getSimpleName();
	private static final String THREAD_NAME = "TypedFilter";

	/**
	 * Message what codes. FILTER_TOKEN also marks the result message sent to ResultsHandler, which
	 * never looks at what.
	 */
	private static final int FILTER_TOKEN = 0xD0D0F00D;
	private static final int FINISH_TOKEN = 0xDEADBEEF;
	/**
	 * The worker thread quits after this many milliseconds with no request left.
	 */
	private static final int DELAY_BEFORE_FINISHING_THREAD = 3000;

	/**
	 * Filled by performFiltering; when that throws, an empty one (count 0, values null) is
	 * published instead.
	 */
	public static class TypedFilterResults {
		public int count;
		public Object values;
	}

	/**
	 * Tells how long a request waits before it is filtered, in milliseconds.
	 */
	public interface Delayer<T> {
		long getPostingDelay(T constraint);
	}

	private final Object lock = new Object();
	/**
	 * Bound to the main looper, so publishResults always runs on the main thread, whatever thread
	 * called filter().
	 */
	private final Handler resultHandler = new ResultsHandler(Looper.getMainLooper());
	private Handler requestHandler;
	private Delayer<T> delayer;

	public TypedFilter() {
	}

	public void setDelayer(Delayer<T> delayer) {
		this.delayer = delayer;
	}

	public final void filter(T constraint) {
		final T copy = constraint.getImmutableCopy();
		// The Delayer sees the copy; with no Delayer the request is posted at once. Example: with
		// a 300 ms delay, calls at 0 and 100 ms run only the second one, at 400 ms.
		final long delay = delayer == null ? 0 : delayer.getPostingDelay(copy);
		synchronized (lock) {
			if (requestHandler == null) {
				final HandlerThread thread = new HandlerThread(THREAD_NAME, Process.THREAD_PRIORITY_BACKGROUND);
				thread.start();
				requestHandler = new RequestHandler(thread.getLooper());
			}
			// Only the latest request is kept: a waiting one is dropped.
			requestHandler.removeMessages(FILTER_TOKEN);
			// Dropping a pending finish keeps the thread. The FINISH_TOKEN case checks under the
			// same lock, so a request posted here is either seen there or finds requestHandler
			// null and gets a new thread.
			requestHandler.removeMessages(FINISH_TOKEN);
			requestHandler.sendMessageDelayed(requestHandler.obtainMessage(FILTER_TOKEN, copy), delay);
		}
	}

	/**
	 * Runs on the worker thread.
	 */
	protected abstract TypedFilterResults performFiltering(T constraint);

	/**
	 * Runs on the main thread.
	 */
	protected abstract void publishResults(T constraint, TypedFilterResults results);

	private static final class RequestArguments<T> {
		final T constraint;
		final TypedFilterResults results;

		RequestArguments(T constraint, TypedFilterResults results) {
			this.constraint = constraint;
			this.results = results;
		}
	}

	private final class RequestHandler extends Handler {

		RequestHandler(Looper looper) {
			super(looper);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FILTER_TOKEN:
				final T constraint = (T) msg.obj;
				TypedFilterResults results;
				try {
					results = performFiltering(constraint);
				} catch (Exception e) {
					Log.w(TAG, "An exception occured during performFiltering()!", e);
					// Publishing even after a failure gives every request that runs exactly one
					// publishResults call.
					results = new TypedFilterResults();
				}
				resultHandler.obtainMessage(FILTER_TOKEN, new RequestArguments<T>(constraint, results)).sendToTarget();
				synchronized (lock) {
					if (requestHandler != null) {
						requestHandler.removeMessages(FINISH_TOKEN);
						// Rearmed after each run, so the worker quits
						// DELAY_BEFORE_FINISHING_THREAD ms after its last filtering: a run ending
						// at 1000 ms with nothing new stops the thread at 4000 ms.
						requestHandler.sendMessageDelayed(requestHandler.obtainMessage(FINISH_TOKEN), DELAY_BEFORE_FINISHING_THREAD);
					}
				}
				break;
			case FINISH_TOKEN:
				synchronized (lock) {
					// A request still waiting keeps the thread alive.
					if (requestHandler != null && !requestHandler.hasMessages(FILTER_TOKEN)) {
						requestHandler.getLooper().quit();
						requestHandler = null;
					}
				}
				break;
			}
		}
	}

	private final class ResultsHandler extends Handler {

		ResultsHandler(Looper looper) {
			super(looper);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			final RequestArguments<T> args = (RequestArguments<T>) msg.obj;
			publishResults(args.constraint, args.results);
		}
	}
}
