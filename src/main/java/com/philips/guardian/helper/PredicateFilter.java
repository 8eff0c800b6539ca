/*
 * Abstract predicate whose and, or and not return new anonymous filters wrapping the receiver, so
 * a chain builds a tree that is evaluated afresh on every checkItem call.
 */
package com.philips.guardian.helper;

/** 
	Implement this class to write filters. Observe DRY Principle
*/
public abstract class PredicateFilter<T> {

	public abstract boolean checkItem(T item);

	// Chain constraints with 'and'

	public PredicateFilter<T> and(final PredicateFilter<T> andedFilter) {
		// A null argument returns this filter itself, unchanged.
		if (andedFilter == null)
			return this;
		final PredicateFilter<T> thatFilter = this;
		return new PredicateFilter<T>() {

			@Override
			public boolean checkItem(T ts) {
				// && short-circuits, so andedFilter is not called when the receiver rejects the
				// item.
				return thatFilter.checkItem(ts) && andedFilter.checkItem(ts);
			}

		};
	}

	// Chain constraints with 'or'

	public PredicateFilter<T> or(final PredicateFilter<T> oredFilter) {
		if (oredFilter == null)
			return this;
		final PredicateFilter<T> thatFilter = this;
		return new PredicateFilter<T>() {

			@Override
			public boolean checkItem(T ts) {
				// || short-circuits, so oredFilter is not called when the receiver accepts the
				// item.
				return (thatFilter.checkItem(ts) || (oredFilter.checkItem(ts)));
			}

		};
	}

	// Reverse the constraint

	public PredicateFilter<T> not() {
		final PredicateFilter<T> thatFilter = this;
		return new PredicateFilter<T>() {

			@Override
			public boolean checkItem(T ts) {
				return !(thatFilter.checkItem(ts));
			}
		};
	}

}
