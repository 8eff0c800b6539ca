/*
 * Models a biosensor device read from a MobileBiosensor XML element; it adds an optional EUI to
 * the fields inherited from Equipment and hands all other construction to the base class.
 */
package com.philips.guardian.equipment;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * This class represents the Biosensor device.
 */

@Root(name = "MobileBiosensor")
public class Biosensor extends Equipment
{
    /**
     * The Biosensor EUI of a specific Biosensor device.
     */
    @Element(name = "Eui", required = false)
    private String eui;

    /**
     * No-argument constructor for XML to object conversion; the EUI and every base field start as
     * null.
     */
    public Biosensor()
    {
        super();
    }

    /**
     * Sets only the device id and label; the EUI and all other base fields stay null until set.
     */
    public Biosensor(String deviceId, String equipmentLabel)
    {
        super(deviceId, equipmentLabel);
    }

    public Biosensor(String deviceId,
                     String equipmentLabel,
                     String icon,
                     String stateImage,
                     boolean islockedToBed,
                     boolean islockedToPatient,
                     String location,
                     String assignedToPatient,
                     String macAddress,
                     EquipmentStatus equipmentStatus)
    {
        super(deviceId,
              equipmentLabel,
              icon,
              stateImage,
              islockedToBed,
              islockedToPatient,
              location,
              assignedToPatient,
              macAddress,
              equipmentStatus);
    }

    public String getEui()
    {
        return eui;
    }

    /**
     * No constructor takes the EUI, so it is filled only here or from the Eui element during XML
     * conversion.
     */
    public void setEui(String eui)
    {
        this.eui = eui;
    }
}
