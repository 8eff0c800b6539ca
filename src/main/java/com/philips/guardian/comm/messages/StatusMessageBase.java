/*
 * Reports a busy flag, the time the status changed and an optional user name, mapped by Simple XML
 * onto a StatusMessage element. Busy and StatusChangingTime are required elements, Username may be
 * left out.
 */
package com.philips.guardian.comm.messages;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The XML element name is StatusMessage, not the class name, so readers must match on that.
 */
@Root(name = "StatusMessage")
public class StatusMessageBase extends MessageBase{

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    @Element(name = "Username", required = false)
	protected String username;

    /**
     * A primitive, so it is always written, as false if never set.
     */
    @Element(name = "Busy")
    protected boolean busy;

    public boolean isBusy() {
        return busy;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public String getStatusChangingTime() {
        return statusChangingTime;
    }

    public void setStatusChangingTime(String statusChangingTime) {
        this.statusChangingTime = statusChangingTime;
    }

    /**
     * Required, so it must be non-null for a message to be read back.
     */
    @Element(name = "StatusChangingTime")
    protected String statusChangingTime;

    public StatusMessageBase()
    {
        super();
    }

    /**
     * Passes id to the base class and sets the three status fields directly.
     */
    public StatusMessageBase(String id, boolean busy, String username, String statusChangingTime){
        super(id);
        this.busy = busy;
        this.username = username;
        this.statusChangingTime = statusChangingTime;
    }

}
