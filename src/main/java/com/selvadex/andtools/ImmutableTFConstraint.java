/*
 * Wraps one value as a TFConstraint that never changes, so getImmutableCopy can return the same
 * instance instead of copying.
 */
package com.selvadex.andtools;

@SuppressWarnings("javadoc")
public class ImmutableTFConstraint<T> implements TFConstraint<ImmutableTFConstraint<T>> {
    private final T constrainer;

    public ImmutableTFConstraint(T constrainer) {
        this.constrainer = constrainer;
    }

    @Override
    public ImmutableTFConstraint<T> getImmutableCopy() {
        return this;
    }

    public T getConstrainer() {
        return constrainer;
    }
}
