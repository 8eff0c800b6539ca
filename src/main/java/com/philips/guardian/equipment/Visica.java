/*
 * Models a device read from a MobileVisica element, adding privacy mode, patient speaker, minimum
 * frame rate and IP address values to the Equipment fields, all read-only.
 */
package com.philips.guardian.equipment;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "MobileVisica")
public class Visica extends Equipment
{
    @Element(name = "IsPrivacyModeOn", required = false)
    private Boolean             isPrivacyModeOn;
    @Element(name = "IsPrivacyModeAvailable", required = false)
    private Boolean             isPrivacyModeAvailable;
    @Element(name = "IsPatientSpeakerAvailable", required = false)
    private Boolean             isPatientSpeakerAvailable;
    @Element(name = "IsPatientSpeakerEnabled", required = false)
    private Boolean             isPatientSpeakerEnabled;
    /**
     * A primitive, so an absent element leaves 0.0.
     */
    @Element(name = "MinimumAverageFps", required = false)
    private double              minimumAverageFps;
    @Element(name = "IpAddress", required = false)
    private String              ipAddress;
 
    /**
     * Returns the wrapper unchanged, so an absent element gives null here; the three getters below
     * return primitive booleans instead.
     */
    public Boolean isPrivacyModeOn() { return isPrivacyModeOn; }
    public boolean isPrivacyModeAvailable() { return isPrivacyModeAvailable; }
    public boolean isPatientSpeakerAvailable() { return isPatientSpeakerAvailable; }
    public boolean isPatientSpeakerEnabled() { return isPatientSpeakerEnabled; }
    public String getIpAddress() { return ipAddress; }
    public double getMinimumAverageFps() { return minimumAverageFps; }
   
}
