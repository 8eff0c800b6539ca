package com.philips.guardian.ui.navigation;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.util.Log;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;
import com.philips.guardian.ISessionManager;
import com.philips.guardian.R;
import com.philips.guardian.definitions.Permission;
import com.philips.guardian.equipment.Biosensor;
import com.philips.guardian.equipment.Equipment;
import com.philips.guardian.equipment.Gecko;
import com.philips.guardian.equipment.SureSigns;
import com.philips.guardian.helper.DialogFactory;
import com.philips.guardian.helper.PredicateFilter;
import com.philips.guardian.infoobjects.Location;
import com.philips.guardian.patient.GenericPatient;
import com.philips.guardian.ui.equipment.AssignedEquipmentFragment;
import com.philips.guardian.ui.equipment.AssignmentResult;
import com.philips.guardian.ui.equipment.EquipmentAssignmentTaskListener;
import com.philips.guardian.ui.equipment.EquipmentDialogFactory;
import com.philips.guardian.ui.patient.PatientInformationHciHelper;

import java.io.Serializable;
import java.util.List;

/**
 * This class handles all events that result from an id that has been scanned
 * or received from a notification.
 */
public class ExternalEventHandler implements Serializable {

    private static final String TAG = "IdHandler";

    private final ISessionManager mSession;

    /**
     * Constructor
     *
     * @param session Session instance
     */
    ExternalEventHandler(ISessionManager session) {
        mSession = session;
    }

    /**
     * If user selects a notification, the patient and the message id related to the notification will be forwarded to
     * the application. This method has to be invoked when the intent of the notification has been received.
     * It perform patient selection and check related message
     *
     * @param extra The extra of the notification intent
     */
    boolean handleNotificationIntent(NotificationIntentExtra extra) {
        Log.d(TAG, "handling notification intent.");
        // The message is checked only if selecting the patient succeeded. With a null view, a
        // failure is only logged.
        return setCurrentPatientById(extra.getPatientId(), null) && checkMessageId(extra.getMessageId());
    }

    /**
     * Sets the selected patient based on the given patient id.
     *
     * @param view      Fragments or Activity's view
     * @param patientId The id of the selected patient
     * @return True if patient is selected, false if not
     */
    boolean setCurrentPatientById(String patientId, View view) {
        // view may be null, in which case failures are only logged. All three failure paths show
        // the same snackbar text.
        if (patientId == null || patientId.isEmpty()) {
            Log.w(TAG, "setCurrentPatientById(): patientId was null or empty");
            if (view != null) {
                Snackbar.make(view, getFromSessionResources(R.string.unknown_patient), Snackbar.LENGTH_SHORT).show();
            }

            return false;
        }

        // Assumes the cache holds GenericPatient instances; anything else throws
        // ClassCastException.
        GenericPatient patient = (GenericPatient) mSession.getPatientCache().get(patientId);

        if (patient == null) {
            Log.w(TAG, "setCurrentPatientById(): patient not found");
            if (view != null) {
                Snackbar.make(view, getFromSessionResources(R.string.unknown_patient), Snackbar.LENGTH_SHORT).show();
            }

            return false;
        }

        if (!mSession.setSelectedPatient(patient, true)) {
            Log.w(TAG, "setCurrentPatientById(): could not set selected patient");
            if (view != null) {
                Snackbar.make(view, getFromSessionResources(R.string.unknown_patient), Snackbar.LENGTH_SHORT).show();
            }

            return false;
        }

        return true;
    }

    /**
     * Perform BioSensor and Device assignment and unassignment
     *
     * @param equipment Equipment which can be BioSensor or Device (SureSigns,...)
     * @param view      A view required to show dialogs (Activity or fragment's view)
     * @param assignedEquipmentFragment Fragment showing the assigned equipment, may be null
     * @return True if device/BioSensor is assigned or set selected, false if not
     */
    boolean handleEquipment(Equipment equipment, View view, AssignedEquipmentFragment assignedEquipmentFragment) {
        // Read before any branch, so this is the selection as it stood before this call changed
        // it.
        GenericPatient currentlySelected = mSession.getSelectedPatient();

        // First check if equipment is assigned to patient. If it is, select the patient
        // and show a snackbar with a message.
        if (equipment.getAssignedToPatient() != null
                && !equipment.getAssignedToPatient().contentEquals("00000000-0000-0000-0000-000000000000")) {
            // Handle selecting patient and select equipment.
            if (!setCurrentPatientById(equipment.getAssignedToPatient(), view)) {
                // setCurrentPatientById has already shown a snackbar, if view was given.
                return false;
            }

            if (assignedEquipmentFragment != null) {
                assignedEquipmentFragment.setSelectedEquipment(equipment);
            }

            // Unlike setCurrentPatientById, this needs a non-null view.
            Snackbar.make(view,
                    getFromSessionResources(R.string.equipment_selected) + ": " + equipment.getEquipmentLabel(),
                    Snackbar.LENGTH_LONG).show();
            return true;
        }

        // Returns true although nothing was assigned; the scan counts as handled.
        if (currentlySelected == null) {
            Snackbar.make(view, getFromSessionResources(R.string.no_patient_selected), Snackbar.LENGTH_SHORT).show();
            return true;
        }

        Log.d(TAG, "handleEquipment(): found equipment ["
                + equipment.getEquipmentLabel()
                + "] and selected patient ["
                + currentlySelected.getDisplayName() + "]");

        // Biosensor and Gecko get their own progress listener and pass true. Other devices use the
        // fragment's listener, which stays null when no fragment is given.
        if (equipment instanceof Biosensor || equipment instanceof Gecko) {

            // Show dialog to assign BioSensor.
            BioSensorAddListener listener = new BioSensorAddListener(view);
            EquipmentDialogFactory.showAssignDialog(equipment, currentlySelected, view.getContext(), listener, mSession,
                    true);
        } else {
            // Show dialog to assign a Device (SureSigns,..)
            EquipmentAssignmentTaskListener listener = null;
            if (assignedEquipmentFragment != null) {
                listener =  assignedEquipmentFragment.getProgressbarListener();
            }

            // SureSigns is tested before the bed lock, so a SureSigns device never reaches the
            // locked dialog.
            if (equipment instanceof SureSigns) {
                EquipmentDialogFactory.showSureSignsDialog(equipment, view.getContext(), true);
            } else if (equipment.isLockedToBed()) {
                EquipmentDialogFactory.showDeviceLockedDialog(equipment, view.getContext());
            } else {

                EquipmentDialogFactory.showAssignDialog(equipment, currentlySelected, view.getContext(), listener,
                        mSession, false);
            }
        }

        return true;
    }

    /**
     * Select patient, which is located in the scanned location if only one patient found or Assign the scanned location
     * to the selected patient
     *
     * @param location Instance of scanned location
     * @param view     View to access the recent activity (required to access context)
     */
    public void handleLocation(final Location location, View view) {

        // Find the patient according to the Location.
        List<GenericPatient> patients = mSession.getPatientCache().getAll(new PredicateFilter<GenericPatient>() {
            @Override
            public boolean checkItem(GenericPatient patient) {
                // Each cached patient must have a non-null location here.
                return patient.getLocation().getId().equals(location.getId());
            }
        });

        // With several patients at this location, nothing is selected and nothing is shown. With
        // exactly one, it is selected without a snackbar.
        if (patients.size() != 0) {
            if (patients.size() == 1) {
                // Select the only patient at this location
                setCurrentPatientById(patients.get(0).getPatientId(), null);
            }
        } else {
            // Show dialog to ask for assigning location.
            if (mSession.getCaregiver() != null && mSession.getCaregiver().hasPermission(Permission.PatientWorkbook_EditPatient)) {

                // Check if a patient has already been selected.
                if (mSession.getSelectedPatient() != null) {

                    // Reached only when a caregiver with edit permission exists and a patient is
                    // selected.
                    DialogFactory.showLocationAssignment(location, mSession.getSelectedPatient(), view.getContext(), mSession);
                } else {

                    Snackbar.make(view, getFromSessionResources(R.string.no_patient_selected), Snackbar.LENGTH_LONG).show();
                }
            } else {
                // Also taken when no caregiver is set.
                PatientInformationHciHelper.showPermissionsSnackbar(view, R.string.patient_edit_permission);
            }
        }
    }

    /**
     * Add BioSensor
     */
    private class BioSensorAddListener implements EquipmentAssignmentTaskListener {

        /**
         * Created in onStartEquipmentAssignment; onEquipmentAssignment assumes that call came
         * first.
         */
        ProgressDialog progressDialog;
        private final View mView;

        BioSensorAddListener(View view) {

            mView = view;
        }

        @Override
        public void onStartEquipmentAssignment() {
            progressDialog = new ProgressDialog(mView.getContext());
            progressDialog.setCancelable(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setProgressNumberFormat(null);
            progressDialog.setTitle(getFromSessionResources(R.string.progress_dialog_title));
            // The text depends on whether a patient is selected when assignment starts, not when
            // it was scanned.
            String messageString = mSession.getSelectedPatient() == null ?
                    getFromSessionResources(R.string.patch_will_be_added) :
                    getFromSessionResources(R.string.patch_will_be_added_and_assigned);
            progressDialog.setMessage(messageString);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }

        @Override
        public void onEquipmentAssignment(AssignmentResult result, String assignmentSerial) {
            // The result is shown before the progress dialog is dismissed.
            handleAddBioSensorResult(result.getValue(), mView, assignmentSerial);
            progressDialog.dismiss();
        }
    }

    /**
     * Returns true only for OK. The OK path tolerates a null view, but the error path does not,
     * since it calls view.getContext().
     */
    private boolean handleAddBioSensorResult(int result, View view, String assignmentSerial) {
        int stringResource;
        switch (AssignmentResult.fromInt(result)) {
            case OK:
                if (view != null) {
                    // Looked up inside the given view. If the layout is absent, success shows
                    // nothing.
                    CoordinatorLayout coordinatorLayout = view.findViewById(R.id.coordinator_layout_assigned_equipment);


                    if (coordinatorLayout != null) {
                        Snackbar.make(coordinatorLayout, getFromSessionResources(R.string.equipment_create_success, assignmentSerial), Snackbar.LENGTH_SHORT).show();
                    }
                }
                return true;

            case ERROR_PERMISSION:
                stringResource = R.string.missing_permission;
                break;

            case ERROR_CREATE:
                stringResource = R.string.equipment_create_error;
                break;

            case ERROR_PREVIOUSLY_ASSIGNED:
                stringResource = R.string.equipment_assignment_error_previously_assigned;
                break;
            default:
                stringResource = R.string.unknown_error;
        }

        // The serial is passed as a format argument to every error text. Texts without a
        // placeholder ignore it.
        AlertDialog.Builder dialog = new AlertDialog.Builder(view.getContext());
        dialog.setTitle(getFromSessionResources(R.string.error))
                .setMessage(getFromSessionResources(stringResource, assignmentSerial))
                .setPositiveButton(android.R.string.ok, (dialog1, which) -> {
                })
                .show();

        return false;
    }

    /**
     * @param resId Resource id of the string
     * @param args  Format arguments
     * @return String from Context.getResources
     */
    private String getFromSessionResources(int resId, Object... args) {
        // Uses the session's context, not the view's, so strings resolve even when no view is
        // given.
        return mSession.getContext().getResources().getString(resId, args);
    }

    /**
     * Checks whether the message with the given id exists in the cache.
     *
     * @param messageId Id of the message
     * @return True if the message is cached, false if not
     */
    private boolean checkMessageId(String messageId) {

        if (messageId == null || messageId.isEmpty()) {
            Log.w(TAG, "checkMessageId(): messageId was null or empty");
            return false;
        }

        // Only tests presence in the cache; the message itself is not opened or marked.
        if (!mSession.getMessageCache().contains(messageId)) {
            Log.w(TAG, "checkMessageId(): message not found");
            return false;
        }

        return true;
    }
}
