/*
 * Carries a readmit request as a patient admit message plus the answer to the readmit question,
 * which Simple XML writes under the ReadmitQuestionResult element.
 */
package com.philips.guardian.comm.messages;

import com.philips.guardian.infoobjects.DialogResult;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "PatientReadmitMessage")
public class PatientReadmitMessage
        extends PatientAdmitMessage
{

    /**
     * Constructor to serialize
     */
    public PatientReadmitMessage() { }

    /**
     * Only the patient informations and patient id are taken from msg; no other state of msg is
     * copied.
     */
    public PatientReadmitMessage(PatientAdmitMessage msg, DialogResult dialogResult) {
        this.setPatientInformations(msg.getPatientInformations());
        this.setPatientId(msg.getPatientId());
        this.setDialogResult(dialogResult);
    }

    /**
     * Required by the XML mapping, so reading a message without ReadmitQuestionResult fails.
     */
    @Element(name = "ReadmitQuestionResult")
    private DialogResult dialogResult;

    public DialogResult getDialogResult() {
        return dialogResult;
    }

    public void setDialogResult(DialogResult dialogResult) {
        this.dialogResult = dialogResult;
    }
}
