/*
 * Caches patient information messages keyed by patient id; a message with a null patient id never
 * matches and is appended on each add.
 */
package com.philips.guardian.cache;

import com.philips.guardian.comm.messages.PatientInfoMessage;

import java.io.Serializable;

public class PatientInformationMessageCache extends AbstractCache<PatientInfoMessage> implements Serializable {

    @Override
    protected boolean isMatch(PatientInfoMessage cacheItem, String compareItem) {
        // The single & evaluates both null checks before the patient id test; the outcome is the
        // same as with &&.
        return cacheItem != null & compareItem != null && cacheItem.getPatientId() != null && cacheItem.getPatientId().equals(compareItem);
    }

    @Override
    protected boolean isMatch(PatientInfoMessage cacheItem, PatientInfoMessage compareItem) {
        return cacheItem != null & compareItem != null && cacheItem.getPatientId() != null && compareItem.getPatientId() != null && cacheItem.getPatientId().equals(compareItem.getPatientId());
    }
}
