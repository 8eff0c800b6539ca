package com.philips.guardian.infoobjects;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Value class for a checked state. An absent element leaves it unchecked.
 */
@Root(name = "CheckboxValue")
public class CheckboxValue extends ControlValue {

    @Element(required = false, name = "IsChecked")
    private boolean checked;

    public CheckboxValue() {
        this.checked = false;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(final boolean checked) {
        this.checked = checked;
    }

    /**
     * Gives "true" or "false".
     */
    @Override
    public String toString() {
        return String.valueOf(checked);
    }
}
