/*
 * Patient categories paired with fixed integer codes from 0 to 3, for converting to and from
 * numbers.
 */
package com.philips.guardian.patient;

public enum PatientCategory {
    PatTypeUnspecified(0),
    Adult(1),
    Pediatric(2),
    Neonatal(3);

    private final int value;

    PatientCategory(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
    /**
     * Unknown codes fall back to Adult, not PatTypeUnspecified. For example, fromInt(7) gives
     * Adult, while fromInt(0) gives PatTypeUnspecified.
     */
    public static PatientCategory fromInt(int value) {
        for(PatientCategory pt : PatientCategory.values()) {
            if (pt.getValue() == value) {
                return pt;
            }
        }
        return PatientCategory.Adult;
    }
}
