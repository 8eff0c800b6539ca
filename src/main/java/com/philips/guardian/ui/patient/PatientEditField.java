/*
 * Sets the contract that PatientField uses to show, fill, read and clear each kind of editable
 * patient control; validity defaults to true.
 */
package com.philips.guardian.ui.patient;

import com.philips.guardian.infoobjects.ControlValue;

public abstract class PatientEditField {

    public abstract void setVisibility(boolean isVisible);

    public abstract void setContent(PatientInformation patientInformation);

    public abstract ControlValue getContent();

    public abstract void clear();

    public boolean isValid() {
        return true;
    }
}
