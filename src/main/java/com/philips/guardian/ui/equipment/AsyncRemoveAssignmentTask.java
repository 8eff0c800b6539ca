/*
 * Removes one device's assignment from a patient off the UI thread and reports the outcome to a
 * listener. onPreExecute signals the start. doInBackground checks the caregiver's permission and
 * the device's bed lock, sends a single unassignment request and encodes the outcome as an
 * AssignmentResult integer. onPostExecute decodes it, builds a message from string resources and
 * passes the result and message to the listener.
 */
package com.philips.guardian.ui.equipment;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.philips.guardian.ISessionManager;
import com.philips.guardian.R;
import com.philips.guardian.comm.messages.EquipmentAssignmentMessage;
import com.philips.guardian.comm.messages.MessageFactory;
import com.philips.guardian.definitions.Permission;
import com.philips.guardian.equipment.Equipment;
import com.philips.guardian.patient.GenericPatient;

import java.lang.ref.WeakReference;

public class AsyncRemoveAssignmentTask extends AsyncTask<Void, Void, Integer> {
    private final static String TAG = "AsyncRemoveAssignmentT";
    private final Equipment mEquipment;
    private final GenericPatient mPatient;
    /**
     * Weak so the task does not keep the activity alive; a cleared reference suppresses the
     * listener callback.
     */
    private final WeakReference<Context> mWeakContext;
    private final EquipmentAssignmentTaskListener mListener;
    private ISessionManager mSession;

    AsyncRemoveAssignmentTask(final Equipment equipmentToAssign, final GenericPatient patient,
        final Context context, final EquipmentAssignmentTaskListener listener,
        final ISessionManager sessionManager) {
        mEquipment = equipmentToAssign;
        mPatient = patient;
        mWeakContext = new WeakReference<>(context);
        mListener = listener;
        mSession = sessionManager;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (mListener != null) {
            mListener.onStartEquipmentAssignment();
        }
    }

    /**
     * Returns ERROR_PERMISSION or ERROR_UNASSIGNMENT_DEVICELOCKEDTOLOCALTION before any server
     * call. It returns OK only when the reply is non-null and its operation equals Success; a null
     * reply or any other operation gives ERROR_REMOVE_ASSIGNMENT.
     */
    @Override protected Integer doInBackground(final Void... voids) {
        if (!mSession.getCaregiver().hasPermission(Permission.PatientWorkbook_AssignEquipment)) {
            return AssignmentResult.ERROR_PERMISSION.getValue();
        }

        if (mEquipment.isLockedToBed()) {
            return AssignmentResult.ERROR_UNASSIGNMENT_DEVICELOCKEDTOLOCALTION.getValue();
        }

        boolean ok = false;
        try {
            // The false flag asks the server to drop the device from this patient; the call blocks
            // until a reply arrives or the thread is interrupted.
            EquipmentAssignmentMessage rc =
                (EquipmentAssignmentMessage) mSession.getServer().sendMessageAndWaitForAnswer(
                    MessageFactory.createEquipmentAssignmentMessage(mEquipment.getDeviceId(), false, mPatient)
                );

            if (rc != null && rc.getOperation().equals("Success")) {
                ok = true;
            }
        } catch (InterruptedException e) {
            // After cancel(true), AsyncTask delivers the INTERRUPT code to onCancelled, not
            // onPostExecute.
            cancel(true);
            return AssignmentResult.INTERRUPT.getValue();
        }
        if (ok) {
            return AssignmentResult.OK.getValue();
        } else {
            return AssignmentResult.ERROR_REMOVE_ASSIGNMENT.getValue();
        }
    }

    @Override protected void onPostExecute(final Integer code) {
        if (mWeakContext.get() == null) {
            // terminate this task if activity (context) is gone
            cancel(true);
            return;
        }
        super.onPostExecute(code);
        final AssignmentResult result = AssignmentResult.fromInt(code);
        // Only null is filtered here; doInBackground never returns UNKNOWN, so every code it
        // produces reaches the switch.
        if (result == null) {
            Log.e(TAG, "unknown result code " + code);
            return;
        }
        if (mListener != null) {
            String msg = null;
            // Results this task never produces fall to the default and leave msg null; formatted
            // messages take the equipment label, then the patient display name.
            switch (result) {
                case OK:
                    msg = String.format(mWeakContext.get().getString(R.string.equipment_unassignment_success),
                        mEquipment.getEquipmentLabel(),
                        mPatient.getDisplayName());
                    break;
                case ERROR_REMOVE_ASSIGNMENT:
                    msg = String.format(mWeakContext.get().getString(R.string.equipment_unassignment_error),
                        mEquipment.getEquipmentLabel(),
                        mPatient.getDisplayName());
                    break;
                case ERROR_PERMISSION:
                    msg = mWeakContext.get().getString(R.string.missing_permission);
                    break;
                case ERROR_UNASSIGNMENT_DEVICELOCKEDTOLOCALTION:
                    msg = String.format(mWeakContext.get().getString(R.string.equipment_unassignment_error_devicelockedtolocation),
                        mEquipment.getEquipmentLabel(),
                        mPatient.getDisplayName());
                    break;
                case ERROR_ASSIGNMENT:
                case ERROR_CREATE:
                case ERROR_ASSIGNMENT_NOT_HOME_EQUIP_ALREADY_ASSIGNED:
                case INTERRUPT:
                case UNKNOWN:
                default:
                    break;
            }
            mListener.onEquipmentAssignment(result, msg);
        }
    }
}
