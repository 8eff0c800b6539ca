/*
 * List kept in comparator order: add appends and then re-sorts the whole backing list, while get,
 * size and remove delegate to it unchanged.
 */
package com.philips.guardian.helper;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SortedList<E> extends AbstractList<E>  {
	
	private List<E> internalDataList = null;
	private Comparator<E> comparator = null;
	
	public SortedList(Comparator<E> comparator) {
		this(comparator, new ArrayList<E>());
	}

	/**
	 * The given list is kept by reference and sorted in place, so the caller's list is reordered
	 * and later changes made through it are not re-sorted.
	 */
	public SortedList(Comparator<E> comparator, List<E> list) {
		if (comparator == null)
			throw new IllegalArgumentException(new NullPointerException("Passing null is not allowed."));
		this.comparator = comparator;
		this.internalDataList = list;
		sortInternal();
	}
	
	@Override
	public boolean add(E e) {
		boolean added = this.internalDataList.add(e);
		sortInternal();
		return added;
	}
	
	@Override
	public E remove(int index) {
		// Removing an element leaves the rest sorted, so no re-sort is needed; set and add at an
		// index are not overridden and throw UnsupportedOperationException from AbstractList.
		return this.internalDataList.remove(index);
	}

	@Override
	public E get (int index) {
		return this.internalDataList.get(index);
	}
	
	@Override
	public int size() {
		return this.internalDataList.size();
	}
	
	public void sortInternal() {
		Collections.sort(this.internalDataList, this.comparator);
	}
	
}
