/*
 * Carries the patient list returned for a list request, together with an optional operation
 * string.
 */
package com.philips.guardian.comm.messages;

import com.philips.guardian.patient.GenericPatient;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Container class for a patient list.
 */
@Root(name = "PatientListMessage")
public class PatientListMessage extends MessageBase
{
	@Element(name = "Operation",required = false)
	protected String operation;

	/**
	 * Not inline, so the entries sit inside a PatientList wrapper element.
	 */
	@ElementList(name = "PatientList", required = false)
	protected List<GenericPatient> patientList = null;

	public PatientListMessage()
	{
		super();
	}

	public PatientListMessage(String aClientId)
	{
		super(aClientId);
	}

	public void setPatientList(List<GenericPatient> i_patientList)
	{
		patientList = i_patientList;
	}

	public String getOperation()
	{
		return operation;
	}

	public void setOperation(String operation)
	{
		this.operation = operation;
	}

	/**
	 * Never returns null: a missing list is replaced by a new empty ArrayList that is stored in
	 * the field, so items added through the returned list stay in the message.
	 */
	public List<GenericPatient> getPatientList()
	{
        if (patientList == null)
        {
            patientList = new ArrayList<>();
        }
		return patientList;
	}
}
