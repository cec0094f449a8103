/*
 * Package-private contract for queueing TN items with a duration and cancelling them.
 */
package com.selvadex.andtools.andtoast;

interface IQueueToastManager {
	public void enqueueToast(TN tn, int duration);

	public void cancelToast(TN tn);

	public void cancelAllToasts();

	public void cancelCurrentDisplayed();
}
