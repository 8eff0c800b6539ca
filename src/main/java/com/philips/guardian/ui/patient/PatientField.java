/*
 * Pairs a read-only view row with an editable control for one PatientInformationFieldType and
 * switches between them. update and getCurrentValue act only on PatientInformation of the matching
 * type, either passing it to both sides or copying the edit control's content back into it.
 * updateVisibility shows exactly one side depending on edit mode, while isValid and isEmpty
 * delegate to the edit control.
 */
package com.philips.guardian.ui.patient;

import android.view.View;

import com.philips.guardian.infoobjects.DateTimeValue;
import com.philips.guardian.infoobjects.TextValue;

public class PatientField {

    PatientInformationFieldType type;
    private PatientViewField viewField;
    private PatientEditField editField;

    PatientField(PatientViewField viewField, PatientEditField editField, PatientInformationFieldType type) {
        this.editField = editField;
        this.viewField = viewField;
        this.type = type;
    }

    public PatientInformationFieldType getType() {
        return type;
    }

    public void hide() {
        hideViewField();
        changeEditFieldVisibility(false);
    }

    void updateVisibility(boolean isEditing) {
        if (!isEditing) {
            showViewField();
            changeEditFieldVisibility(false);
        } else {
            hideViewField();
            changeEditFieldVisibility(true);
        }
    }

    void hideViewFieldIfEmpty() {
        // The row is hidden for empty text, and for the Vari type also when the text parses to a
        // negative integer such as "-1"; Vari text that is not an integer throws
        // NumberFormatException.
        if (viewField != null && viewField.getContent() != null &&
                (viewField.getContent().getText().equals("") || (type == PatientInformationFieldType.Vari && Integer.parseInt(viewField.getContent().getText().toString()) < 0))) {
            viewField.getRow().setVisibility(View.GONE);
        }
    }

    public void clear() {
        clearEditField();
        if (viewField != null && viewField.getContent() != null) {
            viewField.getLabel().setText("");
            viewField.getContent().setText("");
        }
    }

    private void clearEditField() {
        // clear runs only when the control currently produces content, so a spinner whose
        // getContent returns null is left as it is.
        if (editField != null && editField.getContent() != null) {
            editField.clear();
        }
    }

    public void update(PatientInformation patientInformation) {
        // Items of other types are ignored, so passing every item to every field updates only the
        // matching one.
        if (!type.equals(patientInformation.type)) {
            return;
        }

        if (viewField != null) {
            viewField.setText(patientInformation);
        }

        if (editField != null) {
            editField.setContent(patientInformation);
        }
    }

    public boolean isValid() {
        return editField == null || editField.isValid();
    }

    PatientInformation getCurrentValue(PatientInformation patientInformation) {
        if (!type.equals(patientInformation.type)) {
            return patientInformation;
        }

        // editField must be non-null for a matching type; the given object is changed in place and
        // returned.
        patientInformation.setControlValue(editField.getContent());
        return patientInformation;
    }

    public boolean isEmpty(PatientInformation patientInformation) {
        if (editField == null) {
            return false;
        }

        // The cast follows the value type: a TextValue expects a PatientEditTextInput and a
        // DateTimeValue a PatientEditDateTimeControl. For date fields, emptiness is judged on the
        // converted ISO string, and any other value type counts as not empty.
        if (patientInformation.controlValue instanceof TextValue) {
            return ((PatientEditTextInput) editField).getText().equals("");

        } else if (patientInformation.controlValue instanceof DateTimeValue) {
            return ((PatientEditDateTimeControl) editField).getText().equals("");
        }

        return false;
    }

    void hideViewField() {
        if (viewField != null && viewField.getRow() != null) {
            viewField.getRow().setVisibility(View.GONE);
        }
    }

    private void showViewField() {
        if (viewField != null && viewField.getRow() != null) {
            viewField.getRow().setVisibility(View.VISIBLE);
        }
    }

    private void changeEditFieldVisibility(boolean isVisible) {
        if (editField == null) {
            return;
        }

        editField.setVisibility(isVisible);
    }
}
