/*
 * Maps fixed long codes to named values, with INVALID at 0 and UNKNOWN at -1.
 */
package com.philips.guardian.ui.realtimedisplay.messages;

public enum MdilValueType {

    INVALID(0L),
    UNKNOWN(-1L),
    BED_LOT_OCCUPANCY_CV_NO(0xF002F119L),
    BED_LOT_OCCUPANCY_CV_UNKNOWN(0xF002F11AL),
    BED_LOT_OCCUPANCY_CV_YES(0xF002F11BL),
    BED_OCCUPANCY_CV_NO(0xF002F10FL),
    BED_OCCUPANCY_CV_UNKNOWN(0xF002F110L),
    BED_OCCUPANCY_CV_YES(0xF002F111L),
    BED_OCCUPANCY_CV_YES_MULTIPLE(0xF002F113L),
    BED_OCCUPANCY_CV_YES_SINGLE(0xF002F112L),
    BED_SUBJECTS_IN_VICINITY_CV(0x2FC7AL),
    BED_SUBJECTS_IN_VICINITY_CV_NO(0xF002F114L),
    BED_SUBJECTS_IN_VICINITY_CV_UNKNOWN(0xF002F115L),
    BED_SUBJECTS_IN_VICINITY_CV_YES(0xF002F116L),
    BED_SUBJECTS_IN_VICINITY_CV_YES_MULTIPLE(0xF002F118L),
    BED_SUBJECTS_IN_VICINITY_CV_YES_SINGLE(0xF002F117L);




    private long mdilValue;

    MdilValueType(long mdilValue) {
        this.mdilValue = mdilValue;
    }

    /**
     * The code given to the constant; fromMdilType reverses it.
     */
    public long mdilValue() {
        return mdilValue;
    }



    /**
     * Scans all constants for the given code. A code matching none returns UNKNOWN, so an
     * unmatched 42 gives UNKNOWN while 0 gives INVALID.
     */
    public static MdilValueType fromMdilType(long mdilValue) {

        MdilValueType result = null;

        MdilValueType[] mdilValues = MdilValueType.values();
        for (MdilValueType type : mdilValues) {
            if (type.mdilValue() == mdilValue) {
                if (result == null) {
                    result = type;
                } else {
                    // Thrown only when the code looked up is shared by two constants, so codes
                    // must stay unique when constants are added.
                    throw new IllegalStateException("Multiple enums with same mdilValue exist.");
                }
            }
        }

        if (result == null) {
            result = UNKNOWN;
        }

        return result;
    }

}
