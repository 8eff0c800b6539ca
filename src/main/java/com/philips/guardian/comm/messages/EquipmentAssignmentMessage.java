/*
 * Requests or reports the assignment of a piece of equipment to a patient. The operation name,
 * patient id and equipment id are required elements, and the assignment result code is optional.
 * Both constructors take an Operation value and store its toString text, so that text is what the
 * XML carries.
 */
package com.philips.guardian.comm.messages;

import com.philips.guardian.comm.resultcodes.DeviceAssignmentResultCode;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "EquipmentAssignmentMessage")
public class EquipmentAssignmentMessage extends MessageBase {

    //region Members
    @Element(name = "Operation")
    protected String operation;

    @Element(name = "PatientId")
    protected String patientId;

    @Element(name = "EquipmentId")
    protected String equipmentId;

    @Element(name = "AssignmentResultCode", required = false)
    protected DeviceAssignmentResultCode deviceAssignmentResultCode;
    //endregion

    //region Constructor
    public EquipmentAssignmentMessage() {
    } // Simple XML cant create serializers on the fly for classes w/o a default Constructor

    /**
     * Throws NullPointerException when operation is null, because toString is called on it.
     */
    public EquipmentAssignmentMessage(String clientId, String equipmentId, Operation operation) {
        super(clientId);
        this.equipmentId = equipmentId;
        this.operation = operation.toString();
    }

    /**
     * Like the shorter constructor, but it also sets the patient id and the result code.
     */
    public EquipmentAssignmentMessage(String clientId, String equipmentId, Operation operation, String patientId, DeviceAssignmentResultCode deviceAssignmentResultCode) {
        super(clientId);
        this.equipmentId = equipmentId;
        this.operation = operation.toString();
        this.patientId = patientId;
        this.deviceAssignmentResultCode = deviceAssignmentResultCode;
    }
    //endregion

    //region Get/Set
    public String getOperation() {
        return this.operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getPatientId() {
        return this.patientId;
    }

    public void setPatientId(String patientdId) {
        this.patientId = patientdId;
    }

    public String getEquipmentId() {
        return this.equipmentId;
    }

    public void setEquipmentId(String equipmentId) {
        this.equipmentId = equipmentId;
    }

    /**
     * There is no setter, so the result code comes only from the longer constructor or from XML.
     */
    public DeviceAssignmentResultCode getDeviceAssignmentResultCode() {
        return this.deviceAssignmentResultCode;
    }
    //endregion
}
