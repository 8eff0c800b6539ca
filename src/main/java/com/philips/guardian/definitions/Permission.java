package com.philips.guardian.definitions;

public enum Permission
{
    Unknown(-1),
    ApplyCareGiverAssignment(0),

    LabelAssignment(1),
    PauseAlarms(2),
    SectorSetup(3),
    UnitSettings(4),
    ManualEntry(5),

    SwitchBusyAvailable(6),
    SilenceAlarms(7),
    AcknowledgeNotif(8),
    ClinicalSetup(9),
    AdmitNewPatient(10),
    PatientListUpload(11),
    ViewPatientWorkbook(12),
    PatientWorkbook_DischargePatient(13),
    PatientWorkbook_EditPatient(14),
    PatientWorkbook_AssignEquipment(15),
    PatientWorkbook_ChangeSettings(16),

    PerformSpotcheck(17),
    ValidateData(18),
    SendNotification(19),
    LogEvent(20),           // Create events and event messages.
    LogIn(21),              // Login in the Bedside Monitor device.
    ChangeProtocol(22),     // Change the AMC protocol in AMC module.

    /**
     * The Poc values start at 100, so codes 23 to 99 have no constant and map to Unknown.
     */
    PocReviewData(100),
    PocValidateData(101),
    PocSendNotification(102),
    PocAcknowledgeNotif(103),
    PocLogEvent(104),        // Create events and event messages.
    PocViewPatientList(105), // View POC mobile patient list.
    PocChangeProtocol(106);  // Change POC protocol.

    private int value;

    Permission(int value){this.value = value;}

    /**
     * A null code, or one with no constant, returns Unknown; the first match wins, and the values
     * are unique.
     */
    public static Permission getByValue(Integer code)
    {
        Permission result = Unknown;

        if (code != null)
        {
            for (Permission permission : values())
            {
                if (permission.value() == code)
                {
                    result = permission;
                    break;
                }
            }
        }

        return result;
    }

    public int value() {
            return value;
        }
}
