package com.philips.guardian.comm.server.demo;

import com.philips.guardian.comm.messages.EwsProcedureMessage;
import com.philips.guardian.comm.messages.entities.VitalSignsRecord;
import com.philips.guardian.comm.messages.entities.VitalSignsValue;
import com.philips.guardian.infoobjects.ProtocolElementEwsNumeric;

import java.util.Collections;
import java.util.HashMap;

/**
 * Cache for the latest vital signs of one patient, used for calculating and updating EWS scores
 */
public class EWSCache {

    private String mPatientId;
    private VitalSignsRecord mVitalSignsRecord;
    private HashMap<String, Integer> mEWSCache;
    private int mProtocolSize;

    public EWSCache(String patientId, String ewsProtocol) {
        this.mPatientId = patientId;
        this.mEWSCache = new HashMap<>();
        this.mProtocolSize = DemoProtocolUtils.protocolVitalCount(ewsProtocol);
    }

    public String getPatientId() {
        return mPatientId;
    }

    public VitalSignsRecord getVitalSignsRecord() {
        return mVitalSignsRecord;
    }

    /**
     * Calculates the current EWS score
     *
     * @return EWS Score or -1 if there are not enough values in the current vital signs
     */
    public short getEWSScore() {
        // Each vital is keyed by name, so repeated updates of one vital replace its score instead
        // of adding one. For example, a protocol with 5 vitals and 4 cached scores returns -1.
        if (mEWSCache.size() < mProtocolSize) {
            return -1; // Since some vitals are missing don't calculate EWS (because values cannot
            // be guaranteed to be complete)
        } else { // calculate EWS
            // Plain sum of the per-vital scores. For example, scores 1, 0, 2 and 3 give 6.
            short ewsScore = 0;
            for (int score : mEWSCache.values()) {
                if (score == -1) { // there's some value missing
                    return -1; // don't calculate EWS
                } else {
                    ewsScore += score;
                }
            }
            return ewsScore;
        }
    }

    public void setMEWSValue(DemoProtocolUtils.VitalSignEnum vitalSign, int value) {
        mEWSCache.put(vitalSign.name(), value);
    }


    /**
     * Precondition: updateVitalSignsRecord() must have run first, or the record is still null.
     * Slot 0 gets the score image and slot 1 the color.
     */
    public void updateEWSScore(int scoreValue, String colorCode) {
        mVitalSignsRecord.getValues().set(0, new VitalSignsValue(null, DemoImageUtils.getEWSImageHash(scoreValue)));
        mVitalSignsRecord.getValues().set(1, new VitalSignsValue(colorCode));
    }

    public void validateEWSScore() {
        mVitalSignsRecord.getValues().set(9, new VitalSignsValue("DemoUser"));
    }


    /**
     * Extracts the info from the new vital sign value message
     * and stores it in the cache
     *
     * @param ewsProcedureMessage latest vital sign message
     */
    public void updateVitalSignsRecord(EwsProcedureMessage ewsProcedureMessage) {
        if (mVitalSignsRecord == null) {
            // Created lazily on the first vital update.
            mVitalSignsRecord = generateEmptyVitalSignsRecord();
        }
        // Update vitals
        ProtocolElementEwsNumeric vitalSign =
                (ProtocolElementEwsNumeric) ewsProcedureMessage.getAreaData().areaList.get(0).data;
        // Record layout: slots 0-1 hold EWS, vitals start at slot 2 by enum ordinal, and slots 8-9
        // hold the user. Ordinal 0 lands in slot 2, and ordinal + 2 must stay below 10.
        mVitalSignsRecord.getValues().set(DemoProtocolUtils.getVitalSignEnum(vitalSign).ordinal() + 2,
                new VitalSignsValue("*" + vitalSign.value, DemoImageUtils.getVitalSignsImageHash(vitalSign.scoreValue)));
    }

    private VitalSignsRecord generateEmptyVitalSignsRecord() {
        VitalSignsRecord mVitalSignsRecord = new VitalSignsRecord();
        //Throwing in empty values
        mVitalSignsRecord.getValues().addAll(Collections.nCopies(10, new VitalSignsValue())); //Values that don't come from the protocol are left empty
        mVitalSignsRecord.getValues().set(0, new VitalSignsValue("EWS MEWS"));
        mVitalSignsRecord.getValues().set(8, new VitalSignsValue("DemoUser"));
        return mVitalSignsRecord;
    }
}
