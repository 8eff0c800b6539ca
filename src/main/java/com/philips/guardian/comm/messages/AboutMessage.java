/*
 * Holds about-screen content read from XML: a list of information entries and an optional
 * disclaimer text, each read through a getter.
 */
package com.philips.guardian.comm.messages;

import com.philips.guardian.comm.messages.entities.AboutInformation;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "AboutMessage")
public class AboutMessage extends MessageBase {

    //region Members
    @ElementList(entry = "Information", inline = true, required = false)
    private List<AboutInformation> information = null;

    /**
     * Optional, so it stays null when the AlarmingDisclaimer element is absent. No code here
     * assigns it, so it is only filled when XML is read.
     */
    @Element(name = "AlarmingDisclaimer", required = false)
    private String AlarmingDisclaimer;
    //endregion

    //region Constructor
    public AboutMessage() {
    }

    protected AboutMessage(String clientId) {
        super(clientId);
    }
    //endregion

    //region Get/Set
    public List<AboutInformation> getInformation() {
        // The list is inline, so each Information element sits directly under the root with no
        // wrapping element. The result is null, not empty, when none were present.
        return this.information;
    }

    public void setInformation(List<AboutInformation> information) {
        this.information = information;
    }

    public String getAlarmingDisclaimer() {
        return AlarmingDisclaimer;
    }
    //endregion
}
