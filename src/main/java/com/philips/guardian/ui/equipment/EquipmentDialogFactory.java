/*
 * Builds and shows modal AlertDialogs about equipment assignment. showAssignDialog and
 * showUnassignDialog ask for confirmation and, on the positive button, start AsyncAssignmentTask
 * or AsyncRemoveAssignmentTask, which are given the EquipmentAssignmentTaskListener to report
 * through. showSureSignsDialog and showDeviceLockedDialog only inform and close on OK. Each of the
 * four dialogs is non-cancelable, so it closes only through its buttons. Message texts are format
 * strings filled with equipment labels and patient display names.
 */
package com.philips.guardian.ui.equipment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.text.TextUtils;

import com.philips.guardian.ISessionManager;
import com.philips.guardian.R;
import com.philips.guardian.cache.EquipmentCache;
import com.philips.guardian.equipment.Equipment;
import com.philips.guardian.patient.GenericPatient;

import java.util.ArrayList;
import java.util.List;

public class EquipmentDialogFactory {


    /**
     * Fetches the patient's equipment from the cache and keeps only items of exactly equip's
     * runtime class. Example: two such items give the replace message listing both labels, while
     * none gives the plain assign message. The kept list is passed to the task. context must be an
     * Activity, because the dismiss listener casts it.
     */
    public static void showAssignDialog(Equipment equip, GenericPatient patient, Context context, EquipmentAssignmentTaskListener assignmentTaskListener, ISessionManager manager, boolean addBiosensor){

        List<Equipment> returnedEquipment = manager.getEquipmentCache().getAll(EquipmentCache.withPatientId(patient.getPatientId()));

        ArrayList<Equipment> unassignedEquipment = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();

        for (Equipment currentEquipment : returnedEquipment) {
            // Class equality is exact, so a subclass and its parent class do not match; equip
            // itself is kept if the cache returns it for this patient.
            if (equip.getClass().equals(currentEquipment.getClass())) {
                unassignedEquipment.add(currentEquipment);
                labels.add(currentEquipment.getEquipmentLabel());
            }
        }

        // A non-empty list selects the replace text, which is filled with the patient name, the
        // joined labels and the new label, in that order.
        boolean hasExisting = !unassignedEquipment.isEmpty();
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.equipment_assignment_title))
                .setMessage(hasExisting ? String.format(context.getString(R.string.equipment_assignment_replace), patient.getDisplayName(), TextUtils.join(", ",labels), equip.getEquipmentLabel())
                        : String.format(context.getString(R.string.equipment_assignment), equip.getEquipmentLabel(),patient.getDisplayName()))
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.equipment_assign_action), (dialog, id) -> {
                    // The task starts only after confirmation, and the dialog is dismissed right
                    // after it starts, not when it finishes.
                    new AsyncAssignmentTask(equip, patient, unassignedEquipment, context, assignmentTaskListener, manager, addBiosensor).execute();
                    dialog.dismiss();
                })
                .setNegativeButton(context.getString(R.string.cancel), (dialog, id) -> {
                    dialog.dismiss();
                })
                .setOnDismissListener(d -> {
                    // Runs on every dismissal, confirm or cancel, and removes the NFC NDEF extra
                    // so later reads of the activity's intent no longer see the tag message.
                    Intent intent = ((Activity) context).getIntent();
                    if(intent!= null && intent.hasExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)){
                        intent.removeExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
                    }
                });

        dialogBuilder.show();
    }

    /**
     * add true selects the assignment text and false the unassignment text; the only button closes
     * the dialog.
     */
    public static void showSureSignsDialog(Equipment equip, Context context, boolean add){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.equipment_assignment_suresigns_title))
                .setMessage(String.format(context.getString(add? R.string.equipment_assignment_suresigns: R.string.equipment_unassignment_suresigns), equip.getEquipmentLabel()))
                .setCancelable(false)
                .setNegativeButton(context.getString(R.string.okay), (dialog, id) -> {
                    dialog.dismiss();
                });

        dialogBuilder.show();

    }

    /**
     * Informs only, filling the label into the locked text; the only button closes it.
     */
    public static void showDeviceLockedDialog(Equipment equip, Context context){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.equipment_assignment_locked_title))
                .setMessage(String.format(context.getString(R.string.equipment_assignment_lockedtolocation), equip.getEquipmentLabel()))
                .setCancelable(false)
                .setNegativeButton(context.getString(R.string.okay), (dialog, id) -> {
                    dialog.dismiss();
                });

        dialogBuilder.show();
    }


    /**
     * Unlike showAssignDialog, dismissal here leaves the activity's intent unchanged.
     */
    public static void showUnassignDialog(Equipment equip, GenericPatient patient, Context context, EquipmentAssignmentTaskListener assignmentTaskListener, ISessionManager manager){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.equipment_unassignment_title))
                .setMessage(String.format(context.getString(R.string.equipment_unassignment), equip.getEquipmentLabel(), patient.getDisplayName()))
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.equipment_unassign_action), (dialog, id) -> {
                    new AsyncRemoveAssignmentTask(equip, patient, context, assignmentTaskListener, manager).execute();
                    dialog.dismiss();
                }) .setNegativeButton(context.getString(R.string.cancel), (dialog, id) -> {
                    dialog.dismiss();
                });

        dialogBuilder.show();

    }
}
