/*
 * Gives each assignment outcome a fixed integer code and converts codes back to outcomes.
 */
package com.philips.guardian.ui.equipment;

public enum AssignmentResult {
    OK(0),
    ERROR_ASSIGNMENT(1),
    ERROR_REMOVE_ASSIGNMENT(2),
    ERROR_PERMISSION(3),
    ERROR_CREATE(4),
    ERROR_UNASSIGNMENT_DEVICELOCKEDTOLOCALTION(5),
    ERROR_ASSIGNMENT_NOT_HOME_EQUIP_ALREADY_ASSIGNED(6),
    ERROR_PREVIOUSLY_ASSIGNED(7),

    // General interrupt
    INTERRUPT(99),

    // Undefined error code
    UNKNOWN(-1);

    private final int value;

    AssignmentResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Scans every constant in declaration order. A code with no match, such as 8, returns UNKNOWN,
     * while 99 returns INTERRUPT.
     */
    public static AssignmentResult fromInt(int value) {
        for (AssignmentResult result: AssignmentResult.values()) {
            if (result.getValue() == value)
                return result;
        }
        return UNKNOWN;
    }
}
