/*
 * Holds a date-time as one string mapped to the XML element DateValue, and toString returns that
 * string unchanged.
 */
package com.philips.guardian.infoobjects;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Value class for a Date Time pair
 */
@Root( name = "DateTimeValue")
public class DateTimeValue extends ControlValue
{
    @Element(name = "DateValue",required = false)
    private String datetime;
    
    public void setDatetime(String datetime) {
		this.datetime = datetime;
	}
    
    /**
     * Starting with an empty string means a default instance's toString gives an empty string
     * rather than null.
     */
    public DateTimeValue()
    {
    	datetime = "";
    }
    
    public DateTimeValue(String dateTime)
    {
    	this.datetime = dateTime;
    }
    
    public String toString()
    {
    	return datetime;
    }
}
