/*
 * Device assignment outcomes, each carrying the integer code it is looked up by.
 */
package com.philips.guardian.comm.resultcodes;

public enum DeviceAssignmentResultCode {
    Unknown(-1),
    Assigned(0),
    DeviceAlreadyAssigned(1),
    PatientNotAdmitted(2),
    MaxNumberOfAssignedDevicesReached(3),
    SingleAssignmentDeviceIsAlreadyAssignedToPatient(4),
    SingleAssignmentDeviceHasPreviouslyAssignedPatient(5);

    private final int value;
    private DeviceAssignmentResultCode(int value) {
        this.value = value;
    }
    public int getValue() {
        return value;
    }

    /**
     * This is a linear scan over the constants: fromInt(3) gives
     * MaxNumberOfAssignedDevicesReached, and any code with no constant, such as 9, falls back to
     * Unknown.
     */
    public static DeviceAssignmentResultCode fromInt(int value){
        for(DeviceAssignmentResultCode code : DeviceAssignmentResultCode.values()) {
            if (code.getValue()==value)
                return code;
        }
        return DeviceAssignmentResultCode.Unknown;
    }
}
