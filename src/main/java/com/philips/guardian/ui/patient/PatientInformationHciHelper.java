/*
 * Static user-feedback helpers for the patient screens. Each snackbar method makes a long snackbar
 * on the given view with empty text, then sets the real text from a string or a string resource.
 * openDischargeDialog builds a confirmation dialog listing the patient's identifying details and
 * calls the discharge listener with that patient only when the user confirms.
 */
package com.philips.guardian.ui.patient;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.snackbar.Snackbar;
import com.philips.guardian.R;
import com.philips.guardian.patient.GenericPatient;
import com.philips.guardian.patient.IPatientDischargeListener;

public class PatientInformationHciHelper {

    /**
     * A null answer shows nothing, so callers can pass the server answer without checking it.
     */
    public static void showPatientActionResultSnackbar(String patientActionResultAnswer, View view){
        if (patientActionResultAnswer == null) {
            return;
        }
        Snackbar snackbar = Snackbar.make(view, "", Snackbar.LENGTH_LONG);
        snackbar.setText(patientActionResultAnswer);
        snackbar.show();
    }

    /**
     * Create and open the dialog for patient discharge, using the given Patient object.
     *
     * @param patient Patient object whose details are shown in the dialog.
     */
    public static boolean openDischargeDialog(Context context, Resources resources, GenericPatient patient, IPatientDischargeListener dischargeListener) {
        // The dialog is built with the given context, so it must be an activity context that can
        // show dialogs.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(resources.getString(R.string.discharge_dialog_title));


        // Null details become empty strings, so a missing value shows only its label instead of
        // the word null.
        String firstName = (patient.getFirstName() == null) ? "" : patient.getFirstName();
        String middleName = (patient.getMiddleName() == null) ? "" : patient.getMiddleName();
        String lastName = (patient.getLastName() == null) ? "" : patient.getLastName();
        String dateOfBirth = (patient.getDateOfBirth() == null) ? "" : patient.getDateOfBirth();
        String mrn = (patient.getLifetimeId() == null) ? "" : patient.getLifetimeId();

        builder.setMessage(
            resources.getString(R.string.discharge_dialog_last_name) + " " + lastName + "\n"
                + resources.getString(R.string.discharge_dialog_first_name) + " " + firstName
                + "\n"
                + resources.getString(R.string.discharge_dialog_middle_name) + " " + middleName
                + "\n"
                + resources.getString(R.string.discharge_dialog_date_of_birth) + " " + dateOfBirth
                + "\n"
                + resources.getString(R.string.discharge_dialog_mrn) + " " + mrn
                + "\n\n"
                + resources.getString(R.string.discharge_dialog_description)
        );

        // Confirming hands the same patient object to the listener; cancelling only dismisses the
        // dialog.
        builder.setPositiveButton(R.string.discharge_dialog_discharge_button, (dialog, which) -> dischargeListener.onPatientDischarge(patient));

        builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());

        Dialog dialog = builder.create();

        dialog.show();
        // Returns true whenever the dialog was shown; no path here returns false.
        return true;
    }

    /**
     * Shows an error snackbar indicating that fields have not been filled completely.
     */
    public static void showEmtpyFieldsSnackbar(View containerView) {
        Snackbar snackbar = Snackbar.make(containerView, "", Snackbar.LENGTH_LONG);
        snackbar.setText(R.string.patient_update_required_fields);
        snackbar.show();
    }

    /**
     * Shows an error snackbar indicating that the entered information was invalid.
     */
    public static void showInvalidFieldsSnackbar(View containerView) {
        Snackbar snackbar = Snackbar.make(containerView, "", Snackbar.LENGTH_LONG);
        snackbar.setText(R.string.patient_invalid_fields);
        snackbar.show();
    }

    /**
     * Shows an error snackbar with the given message indicating that the caregiver lacks a permission.
     */
    public static void showPermissionsSnackbar(View containerView, int patientPermissions) {
        // patientPermissions is a string resource id, so callers choose which permission message
        // is shown.
        Snackbar snackbar = Snackbar.make(containerView, "", Snackbar.LENGTH_LONG);
        snackbar.setText(patientPermissions);
        snackbar.show();
    }
}
