/*
 * Holds the shared fields of one piece of monitored equipment, filled either by the Simple XML
 * framework from optional child elements or by the constructors, and exposes them as a list item.
 * Subclasses add device-specific elements, and getType reports the runtime subclass. Stored image
 * strings are turned into bitmaps on each call, while battery, connection and device state live in
 * a nested EquipmentStatus.
 */
package com.philips.guardian.equipment;

import android.graphics.Bitmap;

import com.philips.guardian.comm.IListItem;
import com.philips.guardian.helper.BitmapHelper;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "Equipment")
public class Equipment implements IListItem, Serializable
{
    /**
     * Fixed stream version for Java serialization of this class.
     */
    private static final long serialVersionUID = 1L;
    @Element(name = "ExtendedUniqueIdentifier", required = false)
    private String              extendedUniqueIdentifier;
    @Element(name = "SerialNumber", required = false)
    private String              serialNumber;
    @Element(name = "Id", required = false)
    private String              deviceId;
    @Element(name = "Label", required = false)
    private String              label;
    @Element(name = "Icon", required = false)
    private String              icon;
    @Element(name = "StateImage", required = false)
    private String              stateImage;
    /**
     * Wrapper Booleans so that an absent element leaves null; isLockedToBed and isLockedToPatient
     * report null as false.
     */
    @Element(name = "IsLockedToBed", required = false)
    private Boolean               isLockedToBed;
    @Element(name = "IsLockedToPatient", required = false)
    private Boolean               isLockedToPatient;
    @Element(name = "Location", required = false)
    private String              location;
    @Element(name = "AssignedToPatient", required = false)
    private String              assignedToPatient;
    @Element(name = "MacAddress", required = false)
    private String              macAddress;
    @Element(name = "EquipmentStatus", required = false)
    private EquipmentStatus     equipmentStatus;

    public Equipment()
    {
        // Needed for xml to object conversion.
    }

    /**
     * Boxes the primitive lock flags into the Boolean fields; the serial number and extended
     * identifier stay null because no constructor sets them.
     */
    public Equipment(final String deviceId,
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
        this.deviceId = deviceId;
        label = equipmentLabel;
        this.icon = icon;
        this.stateImage = stateImage;
        isLockedToBed = islockedToBed;
        isLockedToPatient = islockedToPatient;
        this.location = location;
        this.assignedToPatient = assignedToPatient;
        this.macAddress = macAddress;
        this.equipmentStatus = equipmentStatus;
    }

    /**
     * Sets only id and label; the lock flags stay null and read as false, and the status stays
     * null.
     */
    public Equipment( final String deviceId,
                     final String equipmentLabel)
    {
        this.deviceId = deviceId;
        label = equipmentLabel;
    }

    /**
     * This method is deprecated and maintained only for compatibility purposes.  Use getDeviceId instead.
     */
    @Override
    @Deprecated
    public String getId()
    {
        return deviceId;
    }

    public String getDeviceId()
    {
        return deviceId;
    }

    public void setDeviceId(final String deviceId)
    {
        this.deviceId = deviceId;
    }

    /**
     * Returns the runtime class, so a Gecko reports Gecko.class rather than Equipment.class.
     */
    @SuppressWarnings("rawtypes")
    public Class getType()
    {
        return this.getClass();
    }

    public String getEquipmentLabel()
    {
        return label;
    }

    public void setEquipmentLabel(final String label)
    {
        this.label = label;
    }

    public String getSerialNumber()
    {
        return serialNumber;
    }

    @Override
    public String getAssignedToPatient()
    {
        return assignedToPatient;
    }

    public void setAssignedToPatient(final String assignedToPatient)
    {
        this.assignedToPatient = assignedToPatient;
    }

    public EquipmentStatus getEquipmentStatus()
    {
        return equipmentStatus;
    }

    /**
     * Decodes the icon string through BitmapHelper on every call, with no caching; returns null
     * when no icon is stored.
     */
    public Bitmap getIcon()
    {
        Bitmap result = null;

        if (icon != null)
        {
            result = BitmapHelper.loadBitmap(icon, null, 1024);
        }

        return result;
    }

    /**
     * Same decoding as getIcon, applied to the state image string, with null when none is stored.
     */
    public Bitmap getStateImage()
    {
        Bitmap result = null;

        if (stateImage != null)
        {
            result = BitmapHelper.loadBitmap(stateImage, null, 1024);
        }

        return result;
    }

    public boolean isLockedToBed()
    {
        // A missing flag counts as unlocked.
        return isLockedToBed == null ? false : isLockedToBed;
    }

    public boolean isLockedToPatient()
    {
        return isLockedToPatient == null ? false : isLockedToPatient;
    }

    public boolean isConnected()
    {
        // Reads the connection state from the nested status object; only Connected counts, so
        // pending or failed states give false.
        return getEquipmentStatus().getConnectionState() == ConnectionState.Connected;
    }

    public String getMacAddress()
    {
        return macAddress;
    }

}
