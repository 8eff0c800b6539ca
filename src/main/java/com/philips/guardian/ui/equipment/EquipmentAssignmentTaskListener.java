/*
 * Callbacks for equipment assignment: one at its start, one with its result and message.
 */
package com.philips.guardian.ui.equipment;

public interface EquipmentAssignmentTaskListener {

    void onEquipmentAssignment(AssignmentResult result, String errorMessage);
    void onStartEquipmentAssignment();

}
