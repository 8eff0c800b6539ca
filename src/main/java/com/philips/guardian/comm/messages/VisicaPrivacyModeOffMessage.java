/*
 * Operation message that turns privacy mode off for one assigned patient, carrying the message id
 * and a required AssignedPatientId element.
 */
package com.philips.guardian.comm.messages;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = VisicaPrivacyModeOffMessage.MESSAGE_TYPE)
public class VisicaPrivacyModeOffMessage extends OperationMessage {

	public static final String MESSAGE_TYPE = "VisicaPrivacyModeOffMessage";
	@Element(name = "AssignedPatientId")
	private String assignedPatientId;

	/**
	 * id goes to the base class; patientId is stored as the assigned patient.
	 */
	public VisicaPrivacyModeOffMessage(String id, String patientId) {
		super(id);
		this.assignedPatientId = patientId;
	}
}
