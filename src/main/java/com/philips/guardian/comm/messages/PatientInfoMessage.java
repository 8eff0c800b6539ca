/*
 * Requests or updates patient information in one of three forms: with no id, with a patient id, or
 * with an id plus PatientInformation fields to change. Both fields start null and are optional in
 * XML, so either one may be absent when sending or receiving.
 */
package com.philips.guardian.comm.messages;

import com.philips.guardian.ui.patient.PatientInformation;

import java.util.ArrayList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "PatientInfoMessage")
public class PatientInfoMessage extends MessageBase
{
    @ElementList(inline = true, name = "PatientFields", required = false)
    private ArrayList<PatientInformation> patientInformations = null;

    @Element(name = "PatientId", required = false)
    private String patientId = null;


    public PatientInfoMessage()
    {

    }

    public PatientInfoMessage(String p_patientID)
    {
        patientId = p_patientID;
    }

    /**
     * Keeps the caller's list reference, so later changes to that list show up in the message.
     */
    public PatientInfoMessage(String p_patientID, ArrayList<PatientInformation> informations)
    {
        patientId = p_patientID;
        patientInformations = informations;
    }

    public PatientInfoMessage(ArrayList<PatientInformation> informations)
    {
        patientInformations = informations;
    }

    public void setPatientInformations(ArrayList<PatientInformation> pinformations)
    {
        patientInformations = pinformations;
    }

    public String getPatientId()
    {
        return patientId;
    }

    public void setPatientId(String patientId)
    {
        this.patientId = patientId;
    }

    /**
     * Can return null when no list was given or received, unlike the getter in PatientListMessage.
     */
    public ArrayList<PatientInformation> getPatientInformations()
    {
        return patientInformations;
    }
}
