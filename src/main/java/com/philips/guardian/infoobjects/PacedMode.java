/*
 * Pairs a display label with a PatPacedMode as one spinner choice, serialized as
 * MobilePatPacedMode by the Simple XML framework.
 */
package com.philips.guardian.infoobjects;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root( name = "MobilePatPacedMode")
public class PacedMode extends SpinnerItem
{
    public PacedMode()
    {

    }
    
    public PacedMode(String label, PatPacedMode mode) {
		this.label = label;
		this.pacedMode = mode;
	}

    @Element(name = "Label", required = false)
    private String label;

    @Element(name = "PatPacedMode", required = false)
    @Namespace(reference = "PatPacedMode")
    private PatPacedMode pacedMode;

    /**
     * Returns the label as stored, which is null when no Label element was read.
     */
    public String toString() {
        return label;
    }

    /**
     * Shallow copy: the enum value needs no copying, and the label string is shared.
     */
    public PacedMode copy()
    {
        PacedMode dc = new PacedMode();
        dc.label = label;
        dc.pacedMode = pacedMode;
        return dc;
    }

    public String getLabel() {
        return label;
    }

    public PatPacedMode getPacedMode() {
        return pacedMode;
    }
}
