/*
 * Lookup and mutation operations shared by the caches, keyed either by a string id or by item
 * identity.
 */
package com.philips.guardian.cache;

import com.philips.guardian.helper.PredicateFilter;

import java.util.List;

public interface ICache<T> {

	/**
	 * The parameter is named patientId, but each implementation decides which field the string is
	 * matched against.
	 */
	T get(String patientId);

    T get(PredicateFilter<T> predicate);

    List<T> getAll();

    List<T> getAll(PredicateFilter<T> predicate);

    boolean contains(String patientId);

    int indexOf(T item);

	boolean add(T... item);

    boolean update(T... item);

    boolean remove(String id);

    boolean remove(T... item);

    void clear();
}
