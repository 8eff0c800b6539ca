/*
 * Builds confirmation dialogs for patient actions. showLocationAssignment asks whether to assign a
 * location and, on yes, sends a patient update holding one location field over the session's
 * server. The admit, transfer and readmit variants share showPatientInformationDialog, which fills
 * a patient-information layout from the given fields and reports the button choice to a
 * DialogListener. The transfer and readmit listeners show a progress bar and send the matching
 * message with a Yes result. Each dialog here is non-cancelable, so back presses and outside
 * touches do not close it.
 */
package com.philips.guardian.helper;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.philips.guardian.ISessionManager;
import com.philips.guardian.R;
import com.philips.guardian.comm.messages.MessageFactory;
import com.philips.guardian.comm.messages.PatientAdmitMessage;
import com.philips.guardian.comm.messages.PatientUpdateMessage;
import com.philips.guardian.infoobjects.DialogResult;
import com.philips.guardian.infoobjects.Location;
import com.philips.guardian.infoobjects.LocationSpinnerValue;
import com.philips.guardian.patient.GenericPatient;
import com.philips.guardian.ui.navigation.IProgressBarHandler;
import com.philips.guardian.ui.patient.PatientInformation;
import com.philips.guardian.ui.patient.PatientInformationContentHelper;
import com.philips.guardian.ui.patient.PatientInformationFieldType;
import com.philips.guardian.ui.patient.PatientInformationLayoutHelper;

import java.util.ArrayList;

public class DialogFactory {
    public static void showLocationAssignment(Location assignedLocation, GenericPatient genericPatient, Context context, ISessionManager sessionManager) {
        CharSequence title = context.getString(R.string.location_assignment_title);

        // The replace wording, which names both the old and new locations, is used whenever the
        // patient's current location id differs from the constant compared here.
        boolean isLocationReplace = !genericPatient.getLocation().getId().equals("00000000-0000-0000-0000-000000000000");
        // The argument order differs: the replace text takes patient name, current location and
        // new location, while the plain text takes new location, then patient name.
        CharSequence message = isLocationReplace ?
                String.format(context.getString(R.string.location_assignment_replace), genericPatient.getDisplayName(), genericPatient.getLocation().getName(), assignedLocation.getName()) :
                String.format(context.getString(R.string.location_assignment), assignedLocation.getName(), genericPatient.getDisplayName());

        PatientInformation locationInformation = new PatientInformation();
        locationInformation.type = PatientInformationFieldType.Location;

        ArrayList<Location> locations = new ArrayList<>();
        // The spinner value pairs an empty location list with the assigned location.
        LocationSpinnerValue locationSpinnerValue = new LocationSpinnerValue(locations, assignedLocation);
        locationInformation.setControlValue(locationSpinnerValue);

        final ArrayList<PatientInformation> patientInformations = new ArrayList<PatientInformation>() {{
            add(locationInformation);
        }};

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.yes), (dialog1, id) -> {
                    // sessionManager is used only when Yes is tapped, and it must be non-null by
                    // then.
                    PatientUpdateMessage updateMessage = MessageFactory.createPatientUpdateMessage(genericPatient.getPatientId(), patientInformations);
                    sessionManager.getServer().sendMessage(updateMessage);
                    dialog1.dismiss();
                })
                .setNegativeButton(context.getString(R.string.no), (dialog12, id) -> dialog12.dismiss())
                .show();
    }

    public static void showAdmitPatientConfirmation(Context context, ArrayList<PatientInformation> patientInformations, DialogListener dialogListener)
    {
        // Passes no description, so the description view is left untouched, and the caller's
        // listener receives both button choices.
        showPatientInformationDialog(context, patientInformations, R.string.patient_admit_confirm_dialog_title, null, R.string.action_admit, dialogListener);
    }

    public static void showPatientTransfer(Context context, ISessionManager session, String deviceItemId, PatientAdmitMessage message)
    {
        // deviceItemId is passed in the description slot, so a non-empty id is shown as HTML text
        // in the dialog.
        showPatientInformationDialog(context, message.getPatientInformations(), R.string.patient_transfer_confirm_dialog_title, deviceItemId, R.string.action_transfer,
                () -> {
                    ((IProgressBarHandler)context).showProgressBar();
                    // The lambda implements only onDialogPositive, so Cancel just closes the
                    // dialog. The context must also be an IProgressBarHandler, or the cast fails
                    // when Transfer is tapped.
                    session.getServer().sendMessage(MessageFactory.createPatientTransferMessage(message, DialogResult.Yes));
        });
    }

    public static void showPatientReadmit(Context context, ISessionManager session, PatientAdmitMessage message)
    {
        showPatientInformationDialog(context, message.getPatientInformations(), R.string.patient_readmit_confirm_dialog_title,
                context.getString(R.string.patient_readmit_confirm_dialog_description), R.string.action_readmit,
                () -> {
                    ((IProgressBarHandler)context).showProgressBar();
                    // Same flow as transfer, with the fixed readmit description shown as HTML.
                    session.getServer().sendMessage(MessageFactory.createPatientReadmitMessage(message, DialogResult.Yes));
                });
    }

    /*********************************************************************************************************************
     * Private methods
     *********************************************************************************************************************/

    private static void showPatientInformationDialog(Context context, ArrayList<PatientInformation> patientInformations, int titleString, String description, int positiveTitle, DialogListener listener)
    {
        // The context must be an Activity, since it supplies the layout inflater and the
        // orientation lock.
        Activity activity = (Activity)context;
        // Locks the orientation so the screen does not rotate while the dialog is shown; the
        // dismiss listener below unlocks it.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View patientInfoView = activity.getLayoutInflater().inflate(R.layout.dialog_patient_admit, null);
        PatientInformationContentHelper patientInformationContentHelper = new PatientInformationContentHelper(patientInfoView);
        PatientInformationLayoutHelper patientViewHelper = new PatientInformationLayoutHelper(context.getResources());

        // Null fields skip loading, but the field update and empty-field hiding below still run on
        // the inflated view.
        if (patientInformations != null) {
            patientInformationContentHelper.updateFieldsAndClear(patientInformations);
            patientViewHelper.updatePatientInformation(patientInformations);
        }

        patientViewHelper.updatePatientFields(patientInformationContentHelper.getPatientFields());
        patientViewHelper.hideEmptyViewFields(patientInformationContentHelper.getPatientFields());

        Button toggleVisibility = (Button) patientInfoView.findViewById(R.id.btn_toggle_patient_information);
        toggleVisibility.setOnClickListener(view -> patientViewHelper.toggleRequiredFieldsVisibility(toggleVisibility, false, true));
        // The initial visibility uses the same false and true flags as the toggle handler above.
        patientViewHelper.updateControlVisibilityBasedOnEditModeAndRequired(false, true, toggleVisibility);

        builder.setTitle(titleString)
                .setView(patientInfoView)
                .setCancelable(false)
                .setPositiveButton(positiveTitle,  (dialog, id) -> {
                    // The listener runs before the dialog is dismissed, and the dismissal then
                    // triggers the orientation unlock.
                    listener.onDialogPositive();
                    dialog.dismiss();
                })
                .setNegativeButton(R.string.cancel,  (dialog, id) -> {
                    listener.onDialogCancel();
                    dialog.dismiss();
                })
                .setOnDismissListener(dialogInterface -> ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));

        // The description is rendered as HTML. Null or empty leaves the view as the layout defines
        // it.
        if (description != null && !description.isEmpty())
        {
            TextView descriptionTextView = (TextView) patientInfoView.findViewById(R.id.dialog_patient_admit_description);
            descriptionTextView.setVisibility(View.VISIBLE);
            descriptionTextView.setText(Html.fromHtml(description));
        }

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Only onDialogPositive is abstract, so callers can pass a lambda. Cancel and neutral default
     * to doing nothing, and no dialog built here has a neutral button.
     */
    public interface DialogListener
    {
        void onDialogPositive();
        default void onDialogCancel(){}
        default void onDialogNeutral(){}
    }
}
