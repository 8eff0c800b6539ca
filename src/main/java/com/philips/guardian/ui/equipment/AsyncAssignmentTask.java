/*
 * Runs an equipment assignment for one patient off the UI thread. onPreExecute tells the listener
 * work has started. doInBackground checks permission, unassigns every device in the replace list,
 * optionally creates the equipment on the server, then assigns it, and reduces the outcome to an
 * AssignmentResult integer. onPostExecute turns that integer back into an AssignmentResult, builds
 * a user-facing message from string resources and hands both to the listener. Server calls block
 * on sendMessageAndWaitForAnswer, so they are made only from doInBackground.
 */
package com.philips.guardian.ui.equipment;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.philips.guardian.ISessionManager;
import com.philips.guardian.R;
import com.philips.guardian.comm.messages.EquipmentAssignmentMessage;
import com.philips.guardian.comm.messages.EquipmentCreationMessage;
import com.philips.guardian.comm.messages.MessageFactory;
import com.philips.guardian.comm.messages.Operation;
import com.philips.guardian.definitions.Permission;
import com.philips.guardian.equipment.Equipment;
import com.philips.guardian.patient.GenericPatient;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

class AsyncAssignmentTask extends AsyncTask<Void, Void, Integer> {
    private final static String TAG = AsyncAssignmentTask.class.getSimpleName();
    private final Equipment equipmentToAssign;
    private final GenericPatient patient;
    private final ArrayList<Equipment> equipmentToReplace;
    /**
     * Held weakly so a pending task does not keep a finished activity alive; onPostExecute checks
     * it before reading any resource.
     */
    private final WeakReference<Context> weakContext;
    private EquipmentAssignmentTaskListener listener;
    private ISessionManager session;
    /**
     * When true, the equipment is first created on the server, and the listener gets the equipment
     * label instead of a formatted message.
     */
    private final boolean addBiosensor;

    AsyncAssignmentTask(final Equipment equipmentToAssign, final GenericPatient patient, final ArrayList<Equipment> equipmentToReplace,
        final Context context, final EquipmentAssignmentTaskListener listener,
        final ISessionManager sessionManager, final boolean addBiosensor) {
        this.equipmentToAssign = equipmentToAssign;
        this.patient = patient;
        this.equipmentToReplace = equipmentToReplace;
        weakContext = new WeakReference<>(context);
        this.listener = listener;
        this.session = sessionManager;
        this.addBiosensor = addBiosensor;
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (listener != null) {
            listener.onStartEquipmentAssignment();
        }
    }

    /**
     * Returns the first failure found, checked in this order: permission, then each replaced
     * device (locked, then unassignment), then creation, then assignment. equipmentToReplace and
     * session must be non-null; an empty list skips straight to assignment.
     */
    @Override protected Integer doInBackground(final Void... voids) {
        int resultCode = AssignmentResult.UNKNOWN.getValue();

        if (!session.getCaregiver().hasPermission(Permission.PatientWorkbook_AssignEquipment)) {
            return AssignmentResult.ERROR_PERMISSION.getValue();
        }

        if (!equipmentToReplace.isEmpty()) {
            // Devices are unassigned one at a time in list order and the loop stops at the first
            // failure, so devices earlier in the list stay unassigned when a later one is locked
            // or rejected.
            for (Equipment equip : equipmentToReplace) {
                if (equip.isLockedToBed()) {
                    return AssignmentResult.ERROR_UNASSIGNMENT_DEVICELOCKEDTOLOCALTION.getValue();
                }
                boolean ok = false;
                try {
                    // The false flag in the message requests removal of the device from this
                    // patient; a null reply or any operation other than Success counts as failure.
                    EquipmentAssignmentMessage rc =
                        (EquipmentAssignmentMessage) session.getServer().sendMessageAndWaitForAnswer(
                            MessageFactory.createEquipmentAssignmentMessage(equip.getDeviceId(), false, patient)
                        );

                    if (rc != null && rc.getOperation().equals(Operation.Success.toString())) {
                        ok = true;
                    }
                } catch (InterruptedException e) {
                    cancel(true);
                    return AssignmentResult.INTERRUPT.getValue();
                }
                if (!ok) {
                    return AssignmentResult.ERROR_REMOVE_ASSIGNMENT.getValue();
                }
            }
        }
        try {
            EquipmentAssignmentMessage m;
            if (addBiosensor) {
                EquipmentCreationMessage createRequest = MessageFactory.createEquipmentCreationMessage(Operation.Add, equipmentToAssign);
                EquipmentCreationMessage createMessage =
                    (EquipmentCreationMessage) session.getServer().sendMessageAndWaitForAnswer(createRequest);
                if (createMessage == null || !createMessage.getOperation().equals(Operation.Success.toString())) {
                    return AssignmentResult.ERROR_CREATE.getValue();
                }
                // Assigns using the device id in the server's creation reply rather than the id on
                // equipmentToAssign.
                m = MessageFactory.createEquipmentAssignmentMessage(createMessage.getEquipment().getDeviceId(), true, patient);
                resultCode = handleAssignmentResponse((EquipmentAssignmentMessage) session.getServer().sendMessageAndWaitForAnswer(m));
            } else {
                m = MessageFactory.createEquipmentAssignmentMessage(equipmentToAssign.getDeviceId(), true, patient);
                resultCode = handleAssignmentResponse((EquipmentAssignmentMessage) session.getServer().sendMessageAndWaitForAnswer(m));
            }
        } catch (InterruptedException e) {
            cancel(true);
            return AssignmentResult.INTERRUPT.getValue();
        }
        return resultCode;
    }


    /**
     * Maps an assignment reply to a result: null gives ERROR_ASSIGNMENT, Failure is split by the
     * device assignment result code, and any other operation counts as OK. For example, a Failure
     * carrying SingleAssignmentDeviceIsAlreadyAssignedToPatient yields
     * ERROR_ASSIGNMENT_NOT_HOME_EQUIP_ALREADY_ASSIGNED.
     */
    private int handleAssignmentResponse(final EquipmentAssignmentMessage response) {
        if (response == null) {
            return AssignmentResult.ERROR_ASSIGNMENT.getValue();
        } else {
            if (response.getOperation().equals(Operation.Failure.toString())) {
                switch(response.getDeviceAssignmentResultCode()) {
                    case SingleAssignmentDeviceHasPreviouslyAssignedPatient:
                        return AssignmentResult.ERROR_PREVIOUSLY_ASSIGNED.getValue();
                    case SingleAssignmentDeviceIsAlreadyAssignedToPatient:
                        return AssignmentResult.ERROR_ASSIGNMENT_NOT_HOME_EQUIP_ALREADY_ASSIGNED.getValue();
                    default:
                        return AssignmentResult.ERROR_ASSIGNMENT.getValue();
                }
            }
        }
        return AssignmentResult.OK.getValue();
    }

    @Override protected void onPostExecute(final Integer code) {
        // Without a context no string resource can be read, so the listener is not called at all
        // in that case.
        if (weakContext.get() == null) {
            // terminate this task if activity (context) is gone
            cancel(true);
            return;
        }
        super.onPostExecute(code);
        final AssignmentResult result = AssignmentResult.fromInt(code);
        // A code fromInt cannot map, or UNKNOWN, is only logged, and the listener hears nothing
        // after onStartEquipmentAssignment.
        if (result == null || result == AssignmentResult.UNKNOWN) {
            Log.e(TAG, "unknown result code " + code);
            return;
        }
        if (listener != null) {
            if (addBiosensor) {
                // The biosensor path sends the raw equipment label for every result and leaves
                // message building to the listener.
                listener.onEquipmentAssignment(result, equipmentToAssign.getEquipmentLabel());
            } else {
                String msg = null;
                // Formatted messages take the equipment label as the first argument and the
                // patient display name as the second; results with no case of their own keep msg
                // null, and the listener receives null.
                switch (result) {
                    case OK:
                        msg = String.format(weakContext.get().getString(R.string.equipment_assignment_success),
                            equipmentToAssign.getEquipmentLabel(),
                            patient.getDisplayName());
                        break;
                    case ERROR_ASSIGNMENT:
                        msg = String.format(weakContext.get().getString(R.string.equipment_assignment_error),
                            equipmentToAssign.getEquipmentLabel(),
                            patient.getDisplayName());
                        break;
                    case ERROR_REMOVE_ASSIGNMENT:
                        msg = String.format(weakContext.get().getString(R.string.equipment_unassignment_error),
                            equipmentToAssign.getEquipmentLabel(),
                            patient.getDisplayName());
                        break;
                    case ERROR_PERMISSION:
                        msg = weakContext.get().getString(R.string.missing_permission);
                        break;
                    case ERROR_UNASSIGNMENT_DEVICELOCKEDTOLOCALTION:
                        msg = String.format(weakContext.get().getString(R.string.equipment_unassignment_error_devicelockedtolocation),
                            equipmentToAssign.getEquipmentLabel(),
                            patient.getDisplayName());
                        break;
                    case ERROR_ASSIGNMENT_NOT_HOME_EQUIP_ALREADY_ASSIGNED:
                        msg = weakContext.get().getString(R.string.another_single_assigment_device_already_assigned);
                        break;
                    case ERROR_PREVIOUSLY_ASSIGNED:
                        // There is no break here, but the cases that follow only break, so the
                        // message set here is kept.
                        msg = weakContext.get().getString(R.string.equipment_assignment_error_previously_assigned);
                    case ERROR_CREATE:
                    case INTERRUPT:
                    case UNKNOWN:
                    default:
                        break;
                }
                listener.onEquipmentAssignment(result, msg);
            }
        }
    }
}
