/*
 * Keeps an ordered in-memory list of items and leaves the identity rules to subclasses, which
 * supply two isMatch checks: one against a string key and one against another item. Every method
 * that touches the list does so under one static lock. All methods except the two getAll methods
 * and listToArray also synchronize on the cache instance. add replaces a matching entry in place
 * or appends the item, then re-sorts when a comparator was given. update removes the entries that
 * match the incoming items and then adds all of the items again. Subclasses can override sortEntry
 * to reorder an item's contents before it is stored.
 */
package com.philips.guardian.cache;

import com.philips.guardian.helper.PredicateFilter;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class AbstractCache<T> implements ICache<T> {

    /**
     * The lock is static, so caches of every type and every instance block each other, not only
     * callers of the same list.
     */
    static final Object mCacheLock = new Object();
    List<T> mCache = new ArrayList<>();
    /**
     * When null, entries keep insertion order; only the public constructor sets it.
     */
    Comparator<T> mComparator;
    /**
     * Holds the cache entries matched by the most recent remove call; MessageCache reads it to
     * skip re-adding those entries.
     */
    List<T> removalCache;

    AbstractCache() {
    }

    public AbstractCache(Comparator<T> comparator) {
        this();
        this.mComparator = comparator;
    }

    /**
     * Runs at the end of each add; without a comparator, new items stay appended and replaced
     * items keep their index.
     */
    void sortCache() {
        if(mComparator != null) {
            Collections.sort(mCache, mComparator);
        }
    }
    
    @Override
    public synchronized T get(String patientId) {
        // Returns the first entry in current list order that isMatch accepts; a null or empty key
        // returns null without scanning.
        T l = null;
        if (patientId != null && !patientId.isEmpty()) {
            synchronized (mCacheLock) {
                for (T item : mCache) {
                    if (isMatch(item, patientId)) {
                        l = item;
                        break;
                    }
                }
            }
        }
        return l;
    }

    @Override
    public synchronized T get(PredicateFilter<T> predicate) {
        synchronized (mCacheLock) {
            for (T item : mCache) {
                if (predicate.checkItem(item)) {
                    return item;
                }
            }
        }
        return null;
    }

    @Override
    public List<T> getAll() {
        synchronized (mCacheLock) {
            return new ArrayList<>(mCache);
        }
    }

    @Override
    public List<T> getAll(PredicateFilter<T> predicate) {
        synchronized (mCacheLock) {
            List<T> retLst = new ArrayList<>();
            for (T item : mCache) {
                if (predicate.checkItem(item)) {
                    retLst.add(item);
                }
            }
            return retLst;
        }
    }

    @Override
    public synchronized boolean contains(String patientId) {
        // The meaning of the key (patient id, alert id, device id, MAC, area id) comes from each
        // subclass's string isMatch.
        return get(patientId) != null;
    }

    @Override
    public synchronized int indexOf(T item) {
        if (item == null) {
            return -1;
        }

        synchronized (mCacheLock) {
            for (T arrayPatient : mCache) {
                if (isMatch(arrayPatient, item)) {
                    return mCache.indexOf(arrayPatient);
                }
            }
        }
        return -1;
    }

    @Override
    public synchronized boolean add(T... items) {
        if (items != null && items.length >= 1){
            synchronized (mCacheLock) {
                boolean res = false;
                for (T item : items) {

                    // sortEntry runs before the match and the store, so each item is already
                    // internally ordered when it lands in the list.
                    sortEntry(item);
                    int index = indexOf(item);
                    if (index == -1) {
                        // Item is not in the cache
                        res |= mCache.add(item);
                    } else {
                        // item exists in cache so replace
                        res |= mCache.set(index, item) != null;
                    }
                }
                sortCache();
                return res;
            }
        }
        return false;
    }

    @Override
    public synchronized boolean remove(String patientId) {
        boolean returnValue = false;
        if (patientId != null && !patientId.isEmpty()) {
            synchronized (mCacheLock) {
                // Matches are collected first and removed afterwards. Removing while iterating
                // mCache would throw ConcurrentModificationException. Every matching entry goes,
                // not only the first.
                removalCache = new ArrayList<>();
                for (T item : mCache) {
                    if(isMatch(item, patientId)) {
                        removalCache.add(item);
                    }
                }
                      
                for (T item : removalCache) {
                    returnValue |= mCache.remove(item);
                }
            }
        }
        return returnValue;
    }

    @SafeVarargs
    @Override
    public final synchronized boolean remove(T... items) {
        boolean returnValue = false;
        if (items != null && items.length >= 1) {
            synchronized (mCacheLock) {
                removalCache = new ArrayList<>();
                for (T item : items) {
                    for (T cacheItem : mCache) {
                        if(isMatch(cacheItem, item)) {
                            removalCache.add(cacheItem);
                        }
                    }
                }
                        
                for (T item: removalCache) {
                    returnValue |= mCache.remove(item);
                }
            }
        }
        return returnValue;
    }

    @Override
    public synchronized void clear() {
        synchronized (mCacheLock) {
            mCache.clear();
        }
    }

    @Override
    public synchronized boolean update(T... items) {
        synchronized (mCacheLock) {
            boolean returnValue = false;
            List<T> removeList = new ArrayList<>();

            for (T item : items) {
                for (T cacheItem : mCache) {
                    if (isMatch(cacheItem, item)) {
                        removeList.add(item);
                        break;
                    }
                }
            }

            if (!removeList.isEmpty()) {
                returnValue = remove(listToArray(removeList));
                removeList.clear();
            }
            // The non-short-circuit | makes add run even when the removal already succeeded.
            return returnValue | add(items);
        }
    }

    /**
     * The array's element type is the runtime class of the first element. A null or empty list
     * gives null rather than an empty array.
     */
    public T[] listToArray(List<T> list){
        if (list == null || list.isEmpty()){
            return null;
        } else {
            T[] t = (T[]) Array.newInstance(list.get(0).getClass(), list.size());

            for (int i = 0; i < list.size(); i++){
                t[i] = list.get(i);
            }
            return t;
        }
    }

    // Not all caches require specific sorting when inserting new items so needs to be overridden when sorting is needed
    protected void sortEntry(T entry) {

    }

    /**
     * Key match used by get(String), contains and remove(String).
     */
    protected abstract boolean isMatch(T cacheItem, String compareItem);

    /**
     * Item-to-item match used by indexOf, add, remove(T...) and update.
     */
    protected abstract boolean isMatch(T cacheItem, T compareItem);
}
