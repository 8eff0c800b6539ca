/*
 * Acknowledges an operation. It carries the confirm time, the acknowledged id and operation, the
 * user's confirming operation and id, and an optional patient id. The full constructor fills
 * everything except the patient id, which only setPatientId or reading XML supplies.
 */
package com.philips.guardian.comm.messages;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * ConfirmTime, Id, Operation, UserConfirmOperation and UserConfirmId are required, so Simple XML
 * rejects input that lacks any of them. Only PatientId may be missing.
 */
@Root(name = "AckMessage")
public class AckMessage extends MessageBase {

    //region Members
    @Element(name = "ConfirmTime")
    protected String confirmTime;

    @Element(name = "Id")
    protected String id;

    @Element(name = "Operation")
    protected String operation;

    @Element(name = "UserConfirmOperation")
    protected String userConfirmOperation;

    @Element(name = "UserConfirmId")
    protected String userConfirmId;

    @Element(name = "PatientId", required = false)
    protected String patientId;
    //endregion

    //region Constructor
    public AckMessage() {
    }

    /**
     * Passes clientId on to MessageBase and leaves patientId null, which the optional PatientId
     * element allows.
     */
    public AckMessage(String clientId,
                      String confirmTime, String id, String operation,
                      String userConfirmOperation, String userConfirmId) {
        super(clientId);
        this.confirmTime = confirmTime;
        this.id = id;
        this.operation = operation;
        this.userConfirmOperation = userConfirmOperation;
        this.userConfirmId = userConfirmId;
    }
    //endregion

    //region Get/Set
    public String getID() {
        return id;
    }

    public void setID(String value) {
        id = value;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String value) {
        operation = value;
    }

    public String getUserConfirmOperation() {
        return userConfirmOperation;
    }

    public void setUserConfirmOperation(String value) {
        userConfirmOperation = value;
    }

    public String getUserConfirmId() {
        return userConfirmId;
    }

    public void setUserConfirmId(String value) {
        userConfirmId = value;
    }

    public String getConfirmTime() {
        return confirmTime;
    }

    public void setConfirmTime(String value) {
        confirmTime = value;
    }

    public String getPatientId() {
        return patientId;
    }

    /**
     * Apart from reading XML, this is the only way patientId gets a value.
     */
    public void setPatientId(String value) {
        patientId = value;
    }
    //endregion
}
