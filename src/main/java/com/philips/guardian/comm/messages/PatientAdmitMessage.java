/*
 * Carries an admission: the patient fields to store, an optional patient id, and an AdmitResult
 * filled in from the response. The constructors store the given list reference as it is, without
 * copying it. The class implements Serializable, and the factory builds readmit and transfer
 * messages from an existing admit message.
 */
package com.philips.guardian.comm.messages;

import com.philips.guardian.patient.PatientActionResult;
import com.philips.guardian.ui.patient.PatientInformation;

import java.io.Serializable;
import java.util.ArrayList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "PatientAdmitMessage")
public class PatientAdmitMessage extends MessageBase implements Serializable
{

    /**
     * Inline means each PatientInformation is written directly under the root, with no wrapping
     * element. Because required is false, a null field writes nothing.
     */
    @ElementList(inline = true, name = "PatientFields", required = false)
    private ArrayList<PatientInformation> patientInformations = null;

    /**
     * No constructor sets this; it is filled only by deserialization or setResult.
     */
    @Element(name = "AdmitResult", required = false)
    private PatientActionResult result;

    @Element(name = "PatientId", required = false)
    private String patientId;

    public PatientAdmitMessage()
    {

    }

    public PatientAdmitMessage(ArrayList<PatientInformation> pa_patientInformations)
    {
        patientInformations = pa_patientInformations;
    }

    public PatientAdmitMessage(ArrayList<PatientInformation> p_patientInformations, String p_patientId)
    {
        patientInformations = p_patientInformations;
        patientId = p_patientId;
    }

    public String getPatientId()
    {
        return patientId;
    }

    public void setPatientId(String p_patientId)
    {
        patientId = p_patientId;
    }

    public ArrayList<PatientInformation> getPatientInformations()
    {
        return patientInformations;
    }

    public void setPatientInformations(ArrayList<PatientInformation> p_patientInformations)
    {
        patientInformations = p_patientInformations;
    }

    public PatientActionResult getResult()
    {
        return result;
    }

    public void setResult(PatientActionResult p_result)
    {
        result = p_result;
    }
}
