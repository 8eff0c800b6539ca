/*
 * Drives the show/hide state of patient fields by pairing each PatientInformation with the
 * PatientField of the same type, switching between view mode, edit mode and a show-less/show-more
 * filter of required fields. Callers first hand over both lists with updatePatientInformation and
 * updatePatientFields. Until both are set, the visibility methods do nothing,
 * hasEmptyRequiredFields reports false and hasInvalidFields reports true. The show-less/show-more
 * state is not stored here but read back from the toggle button's text on each call. It also swaps
 * the edit button against save/cancel and sets the container padding, converting dp to pixels with
 * the screen density.
 */
package com.philips.guardian.ui.patient;

import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.philips.guardian.R;

import java.util.ArrayList;

public class PatientInformationLayoutHelper {

    /**
     * Used for the density in the dp conversion and for the show_more string that encodes the
     * toggle state.
     */
    private Resources resources;
    private ArrayList<PatientInformation> informations;
    private ArrayList<PatientField> fields;

    public PatientInformationLayoutHelper(Resources resources) {
        this.resources = resources;
    }

    public void updatePatientInformation(ArrayList<PatientInformation> informations) {
        this.informations = informations;
    }

    public void updatePatientFields(ArrayList<PatientField> fields) {
        this.fields = fields;
    }

    void adjustLayoutForViewMode(FloatingActionButton editFab, Button saveButton,
                                 Button cancelEditButton, RelativeLayout patientInformationView) {
        // In view mode the floating edit button is shown and the bottom padding is 72dp instead of
        // the 16dp used in edit mode.
        editFab.setVisibility(View.VISIBLE);
        saveButton.setVisibility(View.GONE);
        cancelEditButton.setVisibility(View.GONE);
        patientInformationView.setPadding(getPxFromDp(16), 0, getPxFromDp(16),
                getPxFromDp(72));
    }

    void adjustLayoutForEditMode(FloatingActionButton editFab, Button saveButton,
                                 Button cancelEditButton, RelativeLayout patientInformationView) {
        editFab.setVisibility(View.GONE);
        saveButton.setVisibility(View.VISIBLE);
        cancelEditButton.setVisibility(View.VISIBLE);
        patientInformationView.setPadding(getPxFromDp(16), 0, getPxFromDp(16),
                getPxFromDp(16));
    }

    private int getPxFromDp(int dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel: at density 2.0, 16dp gives 32.5
        // and becomes 32, and 72dp gives 144.5 and becomes 144; at density 1.5, 16dp gives 24.5
        // and becomes 24.
        return (int) (dp * resources.getDisplayMetrics().density + 0.5f);
    }


    public void hideEmptyViewFields(ArrayList<PatientField> fields) {

        // Works on the list passed in, not the stored one; each field decides for itself whether
        // its view row is empty.
        for (PatientField field : fields) {
            field.hideViewFieldIfEmpty();
        }
    }

    private boolean hideFieldIfNotRequiredAndShowLess(
            Button showMoreLessButton, PatientInformation information, PatientField field) {
        // Hides a non-required field and returns true only while the toggle shows its show-more
        // text. Otherwise it leaves the field alone and returns false, so callers use the result
        // to decide whether to show the field.
        if (onlyRequiredFieldsShown(showMoreLessButton) &&
                !information.required) {
            field.hide();
            return true;
        }
        return false;
    }

    /**
     * Depending on the current mode (Edit/View) and the status of show less/more the visibility
     * state of the PatientField controls is updated.
     */
    public void updateControlVisibilityBasedOnEditModeAndRequired(boolean isEditMode,
                                                                  boolean isAdtDialogMode,
                                                                  Button showLessMoreButton) {

        // informations need to exist to check on field.type
        if (informations != null && fields != null) {
            // hide all fields first
            for (PatientField field : fields) {
                // Everything starts hidden so that fields without a matching information entry
                // stay hidden after the loops below.
                field.hide();
            }

            // updated visibility according to the current mode for all relevant fields.
            for (PatientInformation information : informations) {
                for (PatientField field : fields) {
                    if (information.type.equals(field.type)) {
                        // Case 1 of 4, view mode with all fields: the view row is shown, then
                        // hidden again if it has no content.
                        if (!isEditMode && !onlyRequiredFieldsShown(showLessMoreButton)) {
                            field.updateVisibility(false);
                            field.hideViewFieldIfEmpty();
                        } else if (!isEditMode && onlyRequiredFieldsShown(showLessMoreButton)) {
                            // Case 2, view mode with only required fields: in the ADT dialog,
                            // first name, last name and date of birth are shown even when not
                            // required, and the || short-circuits so those fields never reach the
                            // hiding helper. Other non-required fields are hidden and required
                            // ones shown.
                            if ((isAdtDialogMode && isVisibleInADTDialog(field.type))
                                    || !hideFieldIfNotRequiredAndShowLess(showLessMoreButton,
                                    information, field)) {
                                field.updateVisibility(false);
                            }
                        } else if (isEditMode && !onlyRequiredFieldsShown(showLessMoreButton)) {
                            // Case 3, edit mode with all fields: every matched field shows its
                            // edit control.
                            field.updateVisibility(true);
                        } else if (isEditMode && onlyRequiredFieldsShown(showLessMoreButton)
                                && !hideFieldIfNotRequiredAndShowLess(showLessMoreButton,
                                information, field)) {
                            // Case 4, edit mode with only required fields: the helper call in the
                            // condition has already hidden non-required fields, so only required
                            // ones reach this line.
                            field.updateVisibility(true);
                        }
                    }
                }
            }
        }
    }

     /**
      * Ignores the toggle and the required flag: every field with a matching information entry is
      * switched to edit or view controls, and unmatched fields are not touched.
      */
     public void updateControlVisibilityBasedOnEditMode(boolean isEditMode) {
        if (informations != null && fields != null) {
            for (PatientInformation information : informations) {
                for (PatientField field : fields) {
                    if (information.type.equals(field.type)) {
                            field.updateVisibility(isEditMode);
                    }
                }
            }
        }
    }

    private boolean isTypeProtocolAndUserHasNoProtocolPermissions(
            PatientInformation information, boolean hasUserProtocolPermission) {
        return (information.type.equals(PatientInformationFieldType.PrimaryProtocol) ||
                information.type.equals(PatientInformationFieldType.SecondaryProtocol)) &&
                !hasUserProtocolPermission;
    }

    /**
     * Hides the view row of every field and shows edit controls only for matched fields that are
     * required or are date of birth, location or one of the two protocol types.
     */
    void showEditControlsIfRequired() {
        if (informations != null && fields != null) {
            for (PatientInformation information : informations) {
                for (PatientField field : fields) {
                    field.hideViewField();
                    if (isEditControlVisible(information, field)) {
                        field.updateVisibility(true);
                    }
                }
            }
        }
    }

    private boolean isEditControlVisible(PatientInformation information, PatientField field) {
        return information.type.equals(field.type)
                && (information.required || isVisibleInAdmitMode(information.type));
    }

    private boolean isVisibleInAdmitMode(PatientInformationFieldType type) {
        return (type == PatientInformationFieldType.DateOfBirth ||
                type == PatientInformationFieldType.Location ||
                type == PatientInformationFieldType.PrimaryProtocol ||
                type == PatientInformationFieldType.SecondaryProtocol);
    }

    private boolean isVisibleInADTDialog(PatientInformationFieldType type) {
        return (type == PatientInformationFieldType.DateOfBirth ||
                type == PatientInformationFieldType.FirstName ||
                type == PatientInformationFieldType.LastName);
    }

    /**
     * Checks whether there are any empty required fields. If so, it returns true otherwise false
     *
     * @return true if any of the required Fields are empty /false otherwise.
     */
    boolean hasEmptyRequiredFields() {

        // Returns at the first required information whose matching field reports itself empty for
        // that information; an empty non-required field never counts.
        if (informations != null && fields != null) {
            for (PatientInformation information : informations) {
                for (PatientField field : fields) {
                    if (information.type.equals(field.type) &&
                            field.isEmpty(information) && information.required )  {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Checks if any of the input fields contain an invalid value
     *
     * @return true if any of the input fields are invalid
     */
    boolean hasInvalidFields() {
        // Missing lists are reported as invalid. Otherwise every field is validated regardless of
        // visibility or required flag, stopping at the first failure.
        if (informations == null || fields == null) {
            return true;
        }

        for (PatientField field : fields) {
            if (!field.isValid()) {
                return true;
            }
        }
        return false;
    }

    private boolean onlyRequiredFieldsShown(Button showLessMoreButton) {
        // The button text doubles as the toggle state: while it shows the show_more string, the
        // extra fields are currently hidden.
        return (showLessMoreButton.getText()).equals(resources.getText(R.string.show_more));
    }

    /**
     * Shows or hides the non required fields depending on the current status of the show less/more
     * toggle button.
     */
    public void toggleRequiredFieldsVisibility(Button showLessMoreButton, boolean isEditMode,
                                               boolean isAdtDialogMode) {

        // The text must be flipped before recomputing, because the visibility update reads the
        // mode from this same text. For example, show_more becomes show_less, and the update then
        // shows every field.
        if (onlyRequiredFieldsShown(showLessMoreButton)) {
            showLessMoreButton.setText(R.string.show_less);
        } else {
            showLessMoreButton.setText(R.string.show_more);
        }
        updateControlVisibilityBasedOnEditModeAndRequired(isEditMode, isAdtDialogMode,
                showLessMoreButton);
    }
}
