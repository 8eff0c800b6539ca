/*
 * Wraps one CheckBox as a patient edit field. setContent fills its checked state, label and
 * read-only look from a PatientInformation, getContent reads the checked state back into a new
 * CheckboxValue, and clear unchecks it. Most methods do nothing when the checkbox is null.
 */
package com.philips.guardian.ui.patient;

import android.view.View;
import android.widget.CheckBox;

import com.philips.guardian.infoobjects.CheckboxValue;
import com.philips.guardian.infoobjects.ControlValue;

public class PatientEditCheckBox extends PatientEditField {

    //Checkbox view
    private CheckBox checkbox;

    /**
     * Constructor of the patient edit view
     * accepting the checkbox and its value.
     *
     * @param checkbox Checkbox view.
     * @param value    Checkbox value (not used).
     */
    PatientEditCheckBox(CheckBox checkbox, CheckboxValue value) {
        this.checkbox = checkbox;
    }

    public CheckBox getCheckbox() {
        return checkbox;
    }

    private void setCheckboxValue(CheckboxValue value, String label) {
        if (checkbox == null)
            return;

        checkbox.setChecked(value.isChecked());
        checkbox.setText(label);
    }

    /**
     * Read-only both disables input and dims the box to half opacity, so the locked state is
     * visible.
     */
    private void setReadonly(boolean readonly) {
        if (checkbox == null)
            return;

        checkbox.setEnabled(!readonly);
        checkbox.setClickable(!readonly);
        checkbox.setAlpha(readonly ? 0.5f : 1.0f);
    }

    /**
     * Returns whether the checkbox is checked.
     *
     * @return checked state of the checkbox.
     */
    public boolean getChecked() {
        return checkbox.isChecked();
    }

    @Override
    public void setVisibility(boolean isVisible) {
        // GONE also removes the box's space from the layout.
        int visibility = isVisible ? View.VISIBLE : View.GONE;

        if (checkbox != null) checkbox.setVisibility(visibility);
    }

    @Override
    public void setContent(PatientInformation patientInformation) {
        // The control value must be a CheckboxValue. Any other type makes this cast throw.
        CheckboxValue value = (CheckboxValue) patientInformation.controlValue;

        if (checkbox != null) {
            setCheckboxValue(value, patientInformation.label);
            setReadonly(patientInformation.isReadonly);
        }
    }

    @Override
    public ControlValue getContent() {
        // A fresh value is built on each call. When the checkbox is null it is returned without
        // setting its checked state.
        CheckboxValue checkbox = new CheckboxValue();

        if (this.checkbox != null) {
            checkbox.setChecked(getChecked());
        }

        return checkbox;
    }

    @Override
    public void clear() {
        if (checkbox != null)
            checkbox.setChecked(false);
    }
}
