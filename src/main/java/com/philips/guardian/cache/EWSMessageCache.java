/*
 * Caches vital-sign messages keyed by patient id. Because add replaces an entry with the same id,
 * the cache holds at most one message per non-null patient id. A message whose patient id is null
 * never matches and is always appended.
 */
package com.philips.guardian.cache;

import com.philips.guardian.comm.messages.VitalSignsMessage;
import com.philips.guardian.helper.PredicateFilter;

public class EWSMessageCache extends AbstractCache<VitalSignsMessage> {
	@Override
	protected boolean isMatch(VitalSignsMessage cacheItem, String compareItem) {
		return cacheItem != null 
				&& compareItem != null 
				&& cacheItem.getPatientId() != null 
				&& cacheItem.getPatientId().equals(compareItem);
	}

	@Override
	protected boolean isMatch(VitalSignsMessage cacheItem, VitalSignsMessage compareItem) {
		return cacheItem != null
				&& compareItem != null
				&& cacheItem.getPatientId() != null
				&& compareItem.getPatientId() != null
                && cacheItem.getPatientId().equals(compareItem.getPatientId());
	}

    /**
     * Unlike isMatch, a null patientId here matches the messages whose own patient id is null.
     */
    public static PredicateFilter<VitalSignsMessage> getPatientFilter(String patientId){
        return new PredicateFilter<VitalSignsMessage>() {
            @Override
            public boolean checkItem(VitalSignsMessage item) {

                return ((patientId != null && item.getPatientId() != null && item.getPatientId().equals(patientId))
                        || (patientId == null && item.getPatientId() == null));
            }
        };
    }


}
