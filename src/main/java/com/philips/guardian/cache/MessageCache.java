/*
 * Caches alarm notifications keyed by alert id and can sort them with an optional comparator. Its
 * add skips any notification that the most recent remove call took out. Because the base update
 * calls remove and then this add, an incoming item equal to an entry just removed is not re-added.
 */
package com.philips.guardian.cache;

import com.philips.guardian.comm.messages.AlarmNotification;

import java.io.Serializable;
import java.util.Comparator;

public class MessageCache extends AbstractCache<AlarmNotification> implements Serializable {

	public MessageCache() {}

    public MessageCache(Comparator<AlarmNotification> comparator) {
        super(comparator);
    }

    @Override
    public synchronized boolean add(AlarmNotification... items) {
        if (items != null && items.length >= 1){
            synchronized (mCacheLock) {
                boolean res = false;
                for (AlarmNotification item : items) {
                    if(removalCache == null || !removalCache.contains(item)){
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
                }
                super.sortCache();
                return res;
            }
        }
        return false;
    }

    @Override
    protected boolean isMatch(AlarmNotification cacheItem, String compareItem) {
        return cacheItem != null
                && compareItem != null
                && cacheItem.getAlertId() != null
                && cacheItem.getAlertId().equals(compareItem);

    }

    @Override
    protected boolean isMatch(AlarmNotification cacheItem, AlarmNotification compareItem) {
        return cacheItem != null
                && compareItem != null
                && cacheItem.getAlertId() != null
                && compareItem.getAlertId() != null
                && cacheItem.getAlertId().equals(compareItem.getAlertId());
    }
}
