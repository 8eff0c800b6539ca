/*
 * Carries a transfer request as a patient admit message plus the answer to the transfer question
 * and, optionally, the clinical unit the patient comes from. Simple XML maps the two extra fields
 * to TransferQuestionResult and OriginUnitOfPatient.
 */
package com.philips.guardian.comm.messages;

import com.philips.guardian.comm.messages.entities.ClinicalUnit;
import com.philips.guardian.infoobjects.DialogResult;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "PatientTransferMessage")
public class PatientTransferMessage
        extends PatientAdmitMessage
{
    public PatientTransferMessage() {
    }

    /**
     * Copies only the patient informations and patient id from msg; the origin unit is not set
     * here and must be assigned with setOriginUnitOfPatient if needed.
     */
    public PatientTransferMessage(PatientAdmitMessage msg, DialogResult dialogResult) {
        this.setPatientInformations(msg.getPatientInformations());
        this.setPatientId(msg.getPatientId());
        this.setDialogResult(dialogResult);
    }

    /**
     * Required in the XML, unlike the origin unit below.
     */
    @Element(name = "TransferQuestionResult")
    private DialogResult dialogResult;

    public DialogResult getDialogResult() {
        return dialogResult;
    }

    public void setDialogResult(DialogResult dialogResult) {
        this.dialogResult = dialogResult;
    }

    /**
     * Optional, so it may be null both before sending and after reading.
     */
    @Element(name = "OriginUnitOfPatient", required = false)
    private ClinicalUnit originUnitOfPatient;

    public ClinicalUnit getOriginUnitOfPatient() {
        return originUnitOfPatient;
    }

    public void setOriginUnitOfPatient(ClinicalUnit originUnitOfPatient) {
        this.originUnitOfPatient = originUnitOfPatient;
    }
}
