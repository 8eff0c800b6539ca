/*
 * Holds a display label and a VisicaState as one spinner choice, which the Simple XML framework
 * maps to the element MobileVisicaState.
 */
package com.philips.guardian.infoobjects;

import com.philips.guardian.patient.VisicaState;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root( name = "MobileVisicaState")
class ContactlessBiosensingState extends SpinnerItem 
{
    @Element( name = "Label", required = false )
    private String label;

    @Element( name = "VisicaState", required = false )
    private VisicaState state;

    public ContactlessBiosensingState()
    {

    }

    /**
     * Returns the label as stored, which is null when no Label element was read.
     */
    public String toString() {
        return label;
    }

    /**
     * Shallow copy: the new instance shares the same label string and VisicaState reference.
     */
    public ContactlessBiosensingState copy() 
    {
        ContactlessBiosensingState dc = new ContactlessBiosensingState();
        dc.label = label;
        dc.state = state;
        return dc;
    }
    
    public String getLabel()
    {
    	return label;
    }
    
    public VisicaState getState()
    {
    	return state;
    }
}
