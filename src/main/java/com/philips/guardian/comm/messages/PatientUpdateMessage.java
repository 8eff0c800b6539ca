package com.philips.guardian.comm.messages;

import com.philips.guardian.patient.PatientActionResult;
import com.philips.guardian.ui.patient.PatientInformation;

import java.util.ArrayList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Contains informations about changed fields in a Patient object.
 */
@Root(name = "PatientUpdateMessage")
public class PatientUpdateMessage
        extends MessageBase
{
    /**
     * Patient id of the patient on which the change has been made
     */
    @Element(name = "PatientId", required = false)
    private String patientId = null;

    /**
     * Result of the update.
     */
    @Element(name = "UpdateResult", required = false)
    private PatientActionResult result;

    /**
     * Because inline is true, each PatientInformation is written directly under the root with no
     * wrapping UpdatedPatientFields element. A null list writes nothing.
     */
    @ElementList(name = "UpdatedPatientFields", required = false, inline = true)
    private ArrayList<PatientInformation> patientInformations = null;

    /**
     * Default constructor for serialization.
     */
    public PatientUpdateMessage() {
    }

    /**
     * Initializes message with patient id.
     * @param patientId PatientId to set into message.
     */
    public PatientUpdateMessage(String patientId)
    {
        // The patient informations stay null here, so no field elements are written.
        this.patientId = patientId;
    }

    /**
     * Initializes message with patient id and patient informations.
     * @param patientId PatientId to set into message.
     * @param patientInformation PatientInformation array to set into message.
     */
    public PatientUpdateMessage(String patientId, ArrayList<PatientInformation> patientInformation)
    {
        this.patientId = patientId;
        // The caller's list is kept by reference, so later changes to it show up in this message.
        this.patientInformations = patientInformation;
    }

    /**
     * Initializes message with patient informations.
     * @param patInf PatientInformation array to set into message.
     */
    public PatientUpdateMessage(ArrayList<PatientInformation> patInf)
    {
        // The patient id stays null, and the optional PatientId element is then left out of the
        // XML.
        patientInformations = patInf;
    }

    /**
     * Sets patient informations.
     * @param value PatientInformation array to set into message.
     */
    public void setPatientInformations(ArrayList<PatientInformation> value) {
        patientInformations = value;
    }

    /**
     * Gets patient id.
     * @return PatientId
     */
    public String getPatientId() {
        return patientId;
    }

    /**
     * Sets patient id.
     * @param value Patient id
     */
    public void setPatientId(String value)
    {
        patientId = value;
    }

    /**
     * Gets patient informations.
     * @return PatientInformation array.
     */
    public ArrayList<PatientInformation> getPatientInformations() {
        // Returns the stored list itself, which may be null when no fields were set or received.
        return patientInformations;
    }

    /**
     * Gets result of action.
     * @return Patient action result
     */
    public PatientActionResult getResult() {
        return result;
    }

    /**
     * Sets result of action.
     * @param result Result of action
     */
    public void setResult(PatientActionResult result) {
        this.result = result;
    }
}
