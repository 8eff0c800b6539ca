/*
 * Gives each named sensor kind a fixed int id, with UNKNOWN at -1 as the fallback for lookups.
 */
package com.philips.guardian.ui.realtimedisplay.messages;

public enum SensorDataType {

    NOM_PULS_OXIM_SAT_O2         (19384),
    NOM_PLETH_PULS_RATE          (18466),
    NOM_PULS_OXIM_SAT_O2_QUAL    (61924),
    NOM_PRESS_BLD_NONINV         (18948),
    NOM_PRESS_BLD_NONINV_PULS_RATE (61669),
    NOM_PRESS_CUFF              (19228),
    NOM_RESP_CM                 (64184),
    NOM_RESP_QUAL_CM            (64186),
    NOM_RESP_RATE_CM            (64185),
    NOM_PULS_QUAL_CM            (64189),
    NOM_PULS_RATE_CM            (64188),
    NOM_PATIENT_ACTIVITY_LEVEL  (64243),
    NOM_PATIENT_ACTIVITY_LEVEL_FAST (64343),
    NOM_PATIENT_POSITION        (64179),
    NOM_PATIENT_POSITION_FAST   (64342),
    NOM_ECG_CARD_BEAT_RATE_W    (64517),
    NOM_ECG_CARD_BEAT_QUAL_W    (64518),
    NOM_RESP_RATE_W             (64510),
    NOM_RESP_QUAL_W             (64511),
    NOM_TEMP_W                  (64516),
    NOM_PATIENT_POSITION_W      (64515),
    NOM_PATIENT_ACTIVITY_TYPE_W (64813),
    NOM_PATIENT_ACTIVITY_LEVEL_W(64514),

    NOM_RESP_RATE_BM_PE         (64501),
    NOM_RESP_QUAL_BM_PE         (64502),
    NOM_PULS_RATE_BM_PE         (64503),
    NOM_PULS_QUAL_BM_PE         (64504),
    NOM_PATIENT_ACTIVITY_LEVEL_BM_PE(64505),
    NOM_BED_OCCUPANCY_BM_PE     (64506),

    NOM_BED_OCCUPANCY_CV               (64633),
    NOM_BED_SUBJECTS_IN_VICINITY_CV    (64634),
    NOM_BED_LOT_OCCUPANCY_CV           (64635),
    NOM_PATIENT_ACTIVITY_LEVEL_CV      (64638),
    NOM_RESP_RATE_CV                   (64636),

    /**
     * Its -1 id also matches a direct lookup of -1, so callers cannot tell that case from a
     * missing id.
     */
    UNKNOWN         (-1);


    private int physioId;

    SensorDataType(int physioId) {
        this.physioId = physioId;
    }

    /**
     * The id given to the constant; fromPhysioId reverses this mapping.
     */
    public int physioId() {
        return physioId;
    }

    /**
     * Scans every constant in declaration order. For example, 19384 gives NOM_PULS_OXIM_SAT_O2,
     * while an id no constant has, such as 1, gives UNKNOWN, as does -1 itself.
     */
    public static SensorDataType fromPhysioId(int physioId) {

        SensorDataType dataType = null;

        SensorDataType[] allTypes = SensorDataType.values();
        for (SensorDataType type : allTypes) {
            if (type.physioId() == physioId) {
                if (dataType == null) {
                    dataType = type;
                } else {
                    // Thrown only for an id shared by two constants, so a new constant needs an id
                    // not already in the list.
                    throw new IllegalStateException("Multiple enums with same physioIds exist.");
                }
            }
        }

        if (dataType == null) {
            dataType = UNKNOWN;
        }

        return dataType;
    }

}
