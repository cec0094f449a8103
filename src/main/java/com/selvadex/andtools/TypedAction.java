/*
 * Runs the action a subclass supplies and returns its typed result through run.
 */
package com.selvadex.andtools;

public abstract class TypedAction<T> {
	protected abstract T onPerformed();

	public T run() {
		return onPerformed();
	}
}
