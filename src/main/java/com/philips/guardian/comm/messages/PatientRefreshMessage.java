package com.philips.guardian.comm.messages;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Sent by the server when the data of a patient has changed and should be requested again. An
 * all-zero patient id stands for any patient.
 */
@Root(name = "PatientRefreshMessage")
public class PatientRefreshMessage extends MessageBase
{
    @Element(name = "PatientId", required = false)
    private String patientId = null;

    /**
     * Default constructor for serialization.
     */
    public PatientRefreshMessage()
    {
    }

    public String getPatientId()
    {
        return patientId;
    }
}
