/*
 * Describes one patient found by a search, as read from XML: an id plus an optional unit,
 * admission state, source, patient fields, server host, display name and unique identifier. Most
 * fields have getter and setter pairs. Display name and unique identifier have only getters, so
 * their values come from the XML alone.
 */
package com.philips.guardian.infoobjects.search;

import com.philips.guardian.comm.messages.entities.ClinicalUnit;
import com.philips.guardian.infoobjects.AdmitState;
import com.philips.guardian.infoobjects.PatientSource;
import com.philips.guardian.ui.patient.PatientInformation;

import java.io.Serializable;
import java.util.ArrayList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class PatientSearchResult implements Serializable {

    /**
     * This is the only required element here. PatientId lacks required = false, so XML without it
     * fails to deserialize rather than leaving the id null.
     */
    @Element(name = "PatientId")
    private String patientId;

    @Element(name = "ClinicalUnit", required = false)
    private ClinicalUnit clinicalUnit;

    @Element(name = "AdmitState", required = false)
    private AdmitState admitState;

    @Element(name = "PatientSource", required = false)
    private PatientSource patientSource;

    /**
     * The list is not inline, so its entries sit inside a PatientFields wrapper element. When that
     * element is absent, the list stays null.
     */
    @ElementList(name = "PatientFields", required = false)
    private ArrayList<PatientInformation> patientInformations = null;

    @Element(name = "ServerHostName", required = false)
    private String serverHostName;

    @Element(name = "DisplayName", required = false)
    private String displayName;

    @Element(name = "UniqueIdentifier", required = false)
    private String uniqueIdentifier;

    public String getPatientId() {
        return patientId;
    }

    public void setPatientId(String patientId) {
        this.patientId = patientId;
    }

    public ClinicalUnit getClinicalUnit() {
        return clinicalUnit;
    }

    public void setClinicalUnit(ClinicalUnit clinicalUnit) {
        this.clinicalUnit = clinicalUnit;
    }

    public AdmitState getAdmitState() {
        return admitState;
    }

    public void setAdmitState(AdmitState admitState) {
        this.admitState = admitState;
    }

    public PatientSource getPatientSource() {
        return patientSource;
    }

    public void setPatientSource(PatientSource patientSource) {
        this.patientSource = patientSource;
    }

    public ArrayList<PatientInformation> getPatientInformations() {
        return patientInformations;
    }

    public void setPatientInformations(ArrayList<PatientInformation> patientInformations) {
        this.patientInformations = patientInformations;
    }

    public void setServerHostName(String serverHostName) {
        this.serverHostName = serverHostName;
    }

    public String getServerHostName() {
        return serverHostName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getUniqueIdentifier() {
        return uniqueIdentifier;
    }
}
