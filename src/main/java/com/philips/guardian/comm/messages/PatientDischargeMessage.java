package com.philips.guardian.comm.messages;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Asks the server to discharge a patient. No answer is awaited.
 */
@Root(name = "PatientDischargeMessage")
public class PatientDischargeMessage extends MessageBase
{
    /**
     * Id of the patient to discharge.
     */
    @Element(name = "PatientId", required = false)
    private String patientId = null;

    /**
     * Default constructor for serialization.
     */
    public PatientDischargeMessage()
    {
    }

    public PatientDischargeMessage(String patientId)
    {
        this.patientId = patientId;
    }
}
