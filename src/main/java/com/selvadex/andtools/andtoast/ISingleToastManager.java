/*
 * Contract for showing one TN for a given duration and cancelling it.
 */
package com.selvadex.andtools.andtoast;

public interface ISingleToastManager {
	public void show(TN tn, int dur);

	public void cancel();
}
