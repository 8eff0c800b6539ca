package com.philips.guardian.comm.messages;

import com.philips.guardian.comm.IListItem;

import java.util.Objects;

/**
 * Base class for list items
 */
public abstract class RootMessage
        implements IListItem {


    /**
     * Starts as an empty string until a constructor or setId assigns an id.
     */
    private String mMessageId = "";

    /**
     * Operation.
     */
    private Operation mOperation;

    private String mPatientId;

    /**
     * Creates message instance.
     *
     * @param id        Id
     * @param operation Operation
     * @param patientId If message assigned to patient
     */
    public RootMessage(String id, Operation operation, String patientId) {
        mMessageId = id;
        mOperation = operation;
        mPatientId = patientId;
    }


    /**
     * Messages are equal when their ids match. Operation and patient id are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (obj == this) {
            return true;
        }
        if (!(obj instanceof RootMessage)) {
            return false;
        }

        RootMessage rm = (RootMessage) obj;
        return rm.getId().equals(this.getId());
    }

    @Override
    public int hashCode() {
        // Hashes the same id that equals compares, which keeps both consistent. Objects.hash also
        // accepts a null id.
        return Objects.hash(mMessageId);
    }

    /**
     * Sets message Id.
     *
     * @param value Message Id
     */
    public void setId(String value) {
        // Changing the id of a message already stored in a hash-based collection changes its hash,
        // so it can no longer be found there.
        mMessageId = value;
    }

    /**
     * Gets message Id
     *
     * @return Message Id
     */
    @Override
    public String getId() {
        return mMessageId;
    }

    /**
     * Gets operation.
     *
     * @return Operation object.
     */
    public Operation getOperation() {
        return mOperation;
    }

    /**
     * Sets operation.
     *
     * @param operation Operation object.
     */
    public void setOperation(Operation operation) {
        mOperation = operation;
    }

    @Override
    public String getAssignedToPatient() {
        return mPatientId;
    }

    public void setPatientId(String patientId) {
        mPatientId = patientId;
    }

}
