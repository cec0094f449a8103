/*
 * Adapts TypedFilter to a plain constraint value: each final override unwraps the
 * ImmutableTFConstraint and passes the value it holds to the T-typed abstract overload that
 * subclasses implement.
 */
package com.selvadex.andtools;

public abstract class BasicTypedFilter<T> extends TypedFilter<ImmutableTFConstraint<T>> {

    @Override
    protected final TypedFilterResults performFiltering(ImmutableTFConstraint<T> constrainer) {
        return performFiltering(constrainer.getConstrainer());
    }

    @Override
    protected final void publishResults(ImmutableTFConstraint<T> constrainer, TypedFilterResults results) {
        publishResults(constrainer.getConstrainer(), results);
    }

    protected abstract TypedFilterResults performFiltering(T constrainer);

    protected abstract void publishResults(T constrainer, TypedFilterResults results);
}
