/*
 * Declares a self-typed constraint that can produce an immutable copy of itself.
 */
package com.selvadex.andtools;

@SuppressWarnings("javadoc")
public interface TFConstraint<T extends TFConstraint<T>> {

    T getImmutableCopy();

}
