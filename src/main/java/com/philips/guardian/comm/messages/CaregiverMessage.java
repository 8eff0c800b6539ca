/*
 * Carries an operation name and, optionally, one caregiver record. Both are null by default and
 * optional in the XML.
 */
package com.philips.guardian.comm.messages;

import com.philips.guardian.caregiver.Caregiver;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "CaregiverMessage")
public class CaregiverMessage extends MessageBase {

    //region Members
    @Element(name = "Operation", required = false)
    protected String operation = null;

    @Element(name = "Caregiver", required = false)
    protected Caregiver caregiver = null;
    //endregion

    //region Constructor
    public CaregiverMessage() {
    } // Simple XML cant create serializers on the fly for classes w/o a default Constructor

    /**
     * Sets the client id through MessageBase and leaves caregiver null, which the optional element
     * allows.
     */
    public CaregiverMessage(String clientId, String operation) {
        super(clientId);
        this.operation = operation;
    }

    /**
     * Uses the no-argument MessageBase constructor, so no client id is passed. Because both
     * constructors take a String first, a call with a literal null second argument is ambiguous
     * and will not compile without a cast.
     */
    public CaregiverMessage(String operation, Caregiver caregiver) {
        super();
        this.operation = operation;
        this.caregiver = caregiver;
    }
    //endregion

    //region Get/Set
    public String getOperation() {
        return this.operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public Caregiver getCaregiver() {
        return this.caregiver;
    }

    public void setCaregiver(Caregiver caregiver) {
        this.caregiver = caregiver;
    }
    //endregion
}
