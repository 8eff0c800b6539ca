/*
 * Maps one patient-information field from XML onto this object through Simple XML annotations: the
 * deserializer fills the public fields reflectively, and the name of the value element decides
 * which ControlValue subclass gets built.
 */
package com.philips.guardian.ui.patient;

import com.philips.guardian.infoobjects.CheckboxValue;
import com.philips.guardian.infoobjects.ControlValue;
import com.philips.guardian.infoobjects.DateTimeValue;
import com.philips.guardian.infoobjects.GenderSpinnerValue;
import com.philips.guardian.infoobjects.LocationSpinnerValue;
import com.philips.guardian.infoobjects.PacedModeSpinnerValue;
import com.philips.guardian.infoobjects.PatientCategorySpinnerValue;
import com.philips.guardian.infoobjects.ProtocolSpinnerValue;
import com.philips.guardian.infoobjects.TextValue;
import com.philips.guardian.infoobjects.VisicaStateSpinnerValue;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementUnion;
import org.simpleframework.xml.Root;

@Root(name = "PatientInformation")
public class PatientInformation implements Serializable
{
    /**
     * Only the listed element names map to this field, and the name picks the type; for example a
     * GenderComboBoxValue child becomes a GenderSpinnerValue.
     */
    @ElementUnion({
            @Element(name = "TextValue", type = TextValue.class),
            @Element(name = "GenderComboBoxValue", type = GenderSpinnerValue.class),
            @Element(name = "LocationComboBoxValue", type = LocationSpinnerValue.class),
            @Element(name = "ProtocolComboBoxValue", type = ProtocolSpinnerValue.class),
            @Element(name = "PatientCategoryComboBoxValue", type = PatientCategorySpinnerValue.class),
            @Element(name = "VisicaStateComboBoxValue", type = VisicaStateSpinnerValue.class),
            @Element(name = "PatPacedModeComboBoxValue", type = PacedModeSpinnerValue.class),
            @Element(name = "DateTimeValue", type = DateTimeValue.class),
            @Element(name = "CheckboxValue", type = CheckboxValue.class)
    })
    @SuppressWarnings("UnusedDeclaration")
    public ControlValue controlValue;
    /**
     * This and the later elements are optional, so when one is absent its boolean stays false and
     * its String or enum stays null.
     */
    @Element(name = "IsReadOnly", required = false)
    @SuppressWarnings("UnusedDeclaration")
    public boolean isReadonly;
    @Element(name = "Label", required = false)
    @SuppressWarnings("UnusedDeclaration")
    public String label;
    @Element(name = "IsRequired", required = false)
    @SuppressWarnings("UnusedDeclaration")
    public boolean required;
    @Element(name = "TimeStamp", required = false)
    @SuppressWarnings("UnusedDeclaration")
    public String timeStamp;
    /**
     * Read by constant name, so the text must spell a constant such as LastName, not its numeric
     * id.
     */
    @Element(name = "Type", required = false)
    @SuppressWarnings("UnusedDeclaration")
    public PatientInformationFieldType type;
    @Element(name = "UnitLabel", required = false)
    @SuppressWarnings("UnusedDeclaration")
    public String unitLabel;

    /**
     * Replaces only the value, while label, type and the other read fields keep what was parsed.
     */
    @SuppressWarnings("UnusedDeclaration")
    public void setControlValue(ControlValue controlValue)
    {
        this.controlValue = controlValue;
    }
}
