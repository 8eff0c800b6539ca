/*
 * Operation message that turns privacy mode on for one assigned patient, with the message id and a
 * required AssignedPatientId element.
 */
package com.philips.guardian.comm.messages;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = VisicaPrivacyModeOnMessage.MESSAGE_TYPE)
public class VisicaPrivacyModeOnMessage extends OperationMessage {

	public static final String MESSAGE_TYPE = "VisicaPrivacyModeOnMessage";
	@Element(name = "AssignedPatientId")
	private String assignedPatientId;

	public VisicaPrivacyModeOnMessage(String id, String patientId) {
		super(id);
		this.assignedPatientId = patientId;
	}

}
