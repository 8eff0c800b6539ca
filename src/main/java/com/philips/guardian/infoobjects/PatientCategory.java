/*
 * Pairs a label with the patient package's PatientCategory as one spinner choice, serialized as
 * MobilePatientCategory. Because this class shares that type's simple name, the wrapped type is
 * written fully qualified.
 */
package com.philips.guardian.infoobjects;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root( name = "MobilePatientCategory")
public class PatientCategory extends SpinnerItem
{
    @Element(name = "Label", required = false)
    private String label;

    @Element(name = "Category", required = false)
    @Namespace(reference = "Category")
    private com.philips.guardian.patient.PatientCategory category;

    public PatientCategory()
    {

    }

    /**
     * Returns the raw label, which is null if none was read.
     */
    public String toString() {
        return label;
    }

    /**
     * Shallow copy that shares the label and category references.
     */
    public PatientCategory copy()
    {
        PatientCategory dc = new PatientCategory();
        dc.label = label;
        dc.category = category;
        return dc;
    }

    public String getLabel() {
        return label;
    }

    public com.philips.guardian.patient.PatientCategory getCategory() {
        return category;
    }
}
