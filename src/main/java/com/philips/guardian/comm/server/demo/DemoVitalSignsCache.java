/*
 * Keeps the latest vital-signs message per patient id in memory; a later put for the same patient
 * replaces the earlier one.
 */
package com.philips.guardian.comm.server.demo;

import com.philips.guardian.comm.messages.VitalSignsMessage;
import com.philips.guardian.comm.messages.entities.VitalSignsRecord;
import com.philips.guardian.comm.messages.entities.VitalSignsValue;

import java.util.HashMap;
import java.util.Map;

public class DemoVitalSignsCache {

    // <String patientId, VitalSignsMessage>
    private Map<String, VitalSignsMessage> mVitalSignsMessageCache = new HashMap<>();

    public VitalSignsMessage get(String patientId){
        return mVitalSignsMessageCache.get(patientId);
    }

    public void put(VitalSignsMessage vitalSignsMessage){
        mVitalSignsMessageCache.put(vitalSignsMessage.getPatientId(), vitalSignsMessage);
    }

    /**
     * Walks the records from the newest index down and returns the first whose value at index 4
     * has an image. If none has one, the record at index 0 is returned. The result is null only
     * when there is no message or the message has no records.
     */
    public VitalSignsRecord getLastEWSForPatient(String patientId) {
        VitalSignsMessage vitalSignsMessage = mVitalSignsMessageCache.get(patientId);
        VitalSignsRecord vitalSignsRecord = null;

        if (vitalSignsMessage != null) {
            for (int i = vitalSignsMessage.getVitalSignsRecords().size() - 1; i >= 0; i--) {
                vitalSignsRecord = (VitalSignsRecord) vitalSignsMessage.getVitalSignsRecords().get(i);
                if (((VitalSignsValue) vitalSignsRecord.getValues().get(4)).getValueAsImage() != null /*EWS*/) {
                    return vitalSignsRecord;
                }
            }
        }
        return vitalSignsRecord;
    }
}
