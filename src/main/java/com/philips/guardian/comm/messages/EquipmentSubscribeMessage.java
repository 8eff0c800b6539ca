package com.philips.guardian.comm.messages;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Adds a required PatientId to the inherited Operation and Equipment elements.
 */
@Root(name = "EquipmentSubscribeMessage")
public class EquipmentSubscribeMessage extends EquipmentMessage {

    //region Members
    @Element(name = "PatientId")
    private String patientId;
    //endregion

    //region Constructor
    public EquipmentSubscribeMessage() {// needed for the xml factory to work
    }

    /**
     * Operation and equipment stay null; only patientId is set.
     */
    public EquipmentSubscribeMessage(String patientId) {
        super();
        this.patientId = patientId;
    }
    //endregion

    //region Get/Set
    public String getPatientId() {
        return this.patientId;
    }
    //endregion
}
