/*
 * Models a Gecko device read from a MobileGecko element, adding optional encryption key and EUI
 * strings to the Equipment fields; both are filled only by XML conversion or by their setters.
 */
package com.philips.guardian.equipment;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "MobileGecko")
public class Gecko extends Equipment
{
    @Element(name = "EncryptionKey", required = false)
    private String encryptionKey;

    /**
     * Contains the EUI (extended unique identifier) of the Gecko device.
     */
    @Element(name = "Eui", required = false)
    private String eui;

    public Gecko ()
    {
        super();
    }

    /**
     * The base no-argument constructor runs implicitly, then only the label is set, so the device
     * id and every other base field stay null.
     */
    public Gecko(final String equipmentLabel)
    {
        setEquipmentLabel(equipmentLabel);
    }

    /**
     * Passes every base field through unchanged; the encryption key and EUI stay null here.
     */
    public Gecko(final String deviceId,
                     final String equipmentLabel,
                     final String icon,
                     final String stateImage,
                     final boolean islockedToBed,
                     final boolean islockedToPatient,
                     final String location,
                     final String assignedToPatient,
                     final String macAddress,
                     final EquipmentStatus equipmentStatus)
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

    public String getEncryptionKey()
    {
        return encryptionKey;
    }

    /**
     * No constructor takes the key, so this setter or the EncryptionKey element is the only way it
     * gets a value.
     */
    public void setEncryptionKey(final String encryptionKey)
    {
        this.encryptionKey = encryptionKey;
    }

    public String getEui()
    {
        return eui;
    }

    public void setEui(final String eui)
    {
        this.eui = eui;
    }
}
