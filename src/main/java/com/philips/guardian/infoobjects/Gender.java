/*
 * Pairs a display label with a PatientSex as one spinner choice, serialized as MobileGender by the
 * Simple XML framework. The getters substitute defaults for missing values, while toString and
 * copy pass the stored values through unchanged.
 */
package com.philips.guardian.infoobjects;

import com.philips.guardian.patient.PatientSex;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root( name = "MobileGender")
public class Gender extends SpinnerItem implements Serializable
{
    public Gender()
    {

    }

    @Element(name = "Label", required = false)
    private String label;

    @Element(name = "Gender", required = false)
    @Namespace(reference = "Gender")
    private PatientSex gender;
    
    public Gender(String label, PatientSex gender)
    {
    	this.label = label;
    	this.gender = gender;
    }

    public String toString() {
        return label;
    }

    /**
     * Shallow copy that shares the label string and the PatientSex reference.
     */
    public Gender copy()
    {
        Gender dc = new Gender();
        dc.label = label;
        dc.gender = gender;
        return dc;
    }

    public String getLabel()
    {
        // A null label reads here as an empty string, though toString still returns the raw null.
        return label == null ? "" : label;
    }
    
    public void setLabel(String label)
    {
    	this.label = label;
    }

    public PatientSex getPatientSex()
    {
        // A missing Gender element reads as SexUnknown instead of null.
        return gender == null ? PatientSex.SexUnknown : gender;
    }
    
    public void setPatientSex(PatientSex sex)
    {
    	this.gender = sex;
    }
}
