/*
 * Reply to a patient action, read from XML as a result code, a result text and a new patient id.
 * Each element is optional, so any element the reply leaves out stays null in its field.
 */
package com.philips.guardian.patient;

import com.philips.guardian.comm.resultcodes.PatientActionResultCode;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "PatientActionResult")
public class PatientActionResult implements Serializable {

    @Element(name = "ResultCode", required = false)
    private PatientActionResultCode patientActionResultCode;

    @Element(name = "ResultText", required = false)
    private String patientActionResultAnswer;

    /**
     * Nothing here ties this field to the result code. Its value is whatever the reply carried,
     * possibly null.
     */
    @Element(name = "NewPatientId", required = false)
    private String newPatientId;



    public void setPatientActionResultCode(PatientActionResultCode patientActionResultCode) {
        this.patientActionResultCode = patientActionResultCode;
    }
    public void setPatientActionResultAnswer(String patientActionResultAnswer) {
        this.patientActionResultAnswer = patientActionResultAnswer;
    }
    public void setNewPatientId(String newPatientId) {
        this.newPatientId = newPatientId;
    }

    public PatientActionResultCode getPatientActionResultCode() {
        return patientActionResultCode;
    }
    public String getPatientActionResultAnswer() {
        return patientActionResultAnswer;
    }
    public String getNewPatientId() {
        return newPatientId;
    }

}
