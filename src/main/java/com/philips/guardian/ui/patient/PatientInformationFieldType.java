/*
 * Lists each patient-information field kind with a numeric id and looks a constant up from its id.
 */
package com.philips.guardian.ui.patient;

public enum PatientInformationFieldType {
    Unknown(-1), LastName(0), FirstName(1), MiddleName(2), Alias(3), LifetimeId(4), EncounterId(5), DateOfBirth(6),
    Age(7), Height(8), Weight(9), ScreenNotes1(10), ScreenNotes2(11), AttendingPhysician(12),
    DiagnosesAndNotes(13), Location(14), Elos(15), Clos(16), Vari(17), Edd(18), WardAdmissionTime(19),
    PriorIcuStay(20), PacedMode(21), Isolated(22), ComfortCare(23), Dialysis(24), VisuallyIndicated(25), RiskOfFall(26),
    Lvad(27), Pal(28), PrimaryProtocol(29), SecondaryProtocol(30),
    VisicaState(31), Gender(32), PatientCategory(33), Bmi(34), Bsad(35), AdmissionWeight(36);
    /**
     * Ids run from -1 for Unknown up to 36 without gaps, so each id is its ordinal minus one.
     */
    private int id = 0;

    PatientInformationFieldType(int id) {
        this.id = id;
    }

    public int getId() {
        return this.id;
    }

    /**
     * Scans every constant; an id with no match, such as 37, yields Unknown rather than null.
     */
    public static PatientInformationFieldType getById(int id) {
        PatientInformationFieldType result = PatientInformationFieldType.Unknown;
        for (PatientInformationFieldType f : PatientInformationFieldType.values()) {
            if (f.getId() == id)
                result = f;
        }
        return result;
    }

}
