package com.philips.guardian.equipment;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Battery, connection and device state of a piece of equipment.
 */
@Root(name = "EquipmentStatus")
public class EquipmentStatus implements Serializable
{
    /**
     * A missing int element reads as 0, which looks the same as a real 0 percent; missing enum
     * elements stay null.
     */
    @Element(name = "BatteryStateInPercent", required = false)
    private int                   batteryStateInPercent;
    @Element(name = "ConnectionQualityInPercent", required = false)
    private int                   connectionQualityInPercent;
    @Element(name = "CurrentDeviceState", required = false)
    private DeviceState           currentDeviceState;
    /**
     * Simple XML reads enum fields by constant name, so the numeric codes and getByValue are not
     * used here.
     */
    @Element(name = "ConnectionState", required = false)
    private ConnectionState       connectionState;

    public int getBatteryStateInPercent()
    {
        return batteryStateInPercent;
    }

    public int getConnectionQualityInPercent()
    {
        return connectionQualityInPercent;
    }

    public DeviceState getCurrentDeviceState()
    {
        return currentDeviceState;
    }

    public ConnectionState getConnectionState()
    {
        return connectionState;
    }

    /**
     * Leaves every field at its default; getConnectionState then returns null, which isConnected
     * treats as not connected.
     */
    public EquipmentStatus()
    {
        // Needed for xml to object conversion.
    }

    /**
     * Constructor.
     *
     * @param batteryStateInPercent      Battery State In Percent.
     * @param connectionQualityInPercent Connection Quality In Percent.
     * @param currentDeviceState         Current Device State.
     * @param connectionState            Connection State.
     */
    public EquipmentStatus(
            final int batteryStateInPercent,
            final int connectionQualityInPercent,
            final DeviceState currentDeviceState,
            final ConnectionState connectionState)
    {
        this.batteryStateInPercent = batteryStateInPercent;
        this.connectionQualityInPercent = connectionQualityInPercent;
        this.currentDeviceState = currentDeviceState;
        this.connectionState = connectionState;
    }

}
