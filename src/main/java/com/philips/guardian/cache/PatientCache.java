/*
 * Caches patients keyed by patient id and keeps them sorted with GenericPatientComparator after
 * every add. A static factory builds a filter that selects patients by caregiver id.
 */
package com.philips.guardian.cache;

import com.philips.guardian.helper.PredicateFilter;
import com.philips.guardian.patient.GenericPatient;

import java.io.Serializable;

public class PatientCache extends AbstractCache<GenericPatient> implements Serializable{

    public PatientCache(){
        super(new GenericPatientComparator());
    }

	@Override
	protected boolean isMatch(GenericPatient cacheItem, String compareItem) {
		return cacheItem != null 
				&& compareItem != null 
				&& cacheItem.getPatientId() != null 
				&& cacheItem.getPatientId().equals(compareItem);
	}

	@Override
	protected boolean isMatch(GenericPatient cacheItem, GenericPatient compareItem) {
		return cacheItem != null 
				&& compareItem != null
				&& cacheItem.getPatientId() != null
				&& compareItem.getPatientId() != null
                && cacheItem.getPatientId().equals(compareItem.getPatientId());
	}

	/**
	 * A patient with no caregiver never matches; a null caregiverId matches nothing either.
	 */
	public static PredicateFilter<GenericPatient> getMyPatientFilter(final String caregiverId){
		return new PredicateFilter<GenericPatient>() {
			@Override
			public boolean checkItem(GenericPatient item) {
				return item.getCaregiverId() != null
						&& item.getCaregiverId().equals(caregiverId);
			}
		};
	}
}
