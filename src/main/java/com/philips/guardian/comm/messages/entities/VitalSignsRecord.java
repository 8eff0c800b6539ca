/*
 * One vital-signs event read from XML, holding a list of values, an aperiodic flag, a raw event
 * time string and a validation id. Every element is optional, so any field may be unset after
 * parsing.
 */
package com.philips.guardian.comm.messages.entities;

import com.philips.guardian.helper.DateTimeHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "VitalSignsRecord")
public class VitalSignsRecord implements Serializable {

    @ElementList(name = "Values", required = false)
    protected List<VitalSignsValue> values;
    @Element(name = "IsAperiodic", required = false)
    private boolean isAperiodic;
    @Element(name = "EventTime", required = false)
    protected String eventTime;
    @Element(name = "ValidationId",required = false)
    protected String validationId;


    public List<VitalSignsValue> getValues() {
        // Creates and stores an empty list when none was parsed or set, so callers get the
        // record's own list and additions to it are kept.
        if (values == null) {
            values = new ArrayList<VitalSignsValue>();
        }
        return this.values;
    }

    public void setValues(List<VitalSignsValue> values){
        this.values = values;
    }

    public boolean getIsAperiodic() {
        return isAperiodic;
    }

    public String getEventTime() {
        return eventTime;
    }

    public DateTime getEventTimeInLocaleFormat(){
       // Parses the raw eventTime string with DateTimeHelper's ISO parser.
       return DateTimeHelper.parseFromISOToDateTime(eventTime);
    }

    public void setEventTime(String eventTime){
        this.eventTime = eventTime;
    }

    public String getValidationId() {
        return validationId;
    }


}
