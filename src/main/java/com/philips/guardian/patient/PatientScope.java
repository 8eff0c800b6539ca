/*
 * Patient scopes whose toString returns a snake_case text instead of the constant name; for
 * example, myPatients gives "my_patients".
 */
package com.philips.guardian.patient;

public enum PatientScope {
    notSet("not_set"),
    allPatients("all_patients"),
    myPatients("my_patients"),
    singlePatient("single_patient");

    private final String text;

    PatientScope(final String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
