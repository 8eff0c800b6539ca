/*
 * Describes a client login: the caregiver, an operation, and the device's name, type, display
 * density and capability ids, mapped to XML by the Simple framework. The constructor is
 * package-private and leaves capabilities unset, so they arrive only through deserialization,
 * wrapped in a Capabilities element with one Capability entry per id.
 */
package com.philips.guardian.comm.messages;

import com.philips.guardian.caregiver.Caregiver;
import com.philips.guardian.definitions.MobileCapability;
import com.philips.guardian.infoobjects.MobileClientDeviceType;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "LoginMessage")
public class LoginMessage extends MessageBase {

    @Element(name = "Caregiver", required = false)
    private Caregiver mCaregiver;

    @Element(name = "Operation", required = false)
    protected String mOperation;

    @Element(name = "DeviceName", required = false)
    protected String mDeviceName;

    @Element(name = "DisplayDensity", required = false)
    protected float mDisplayDensity;

    @Element(name = "DeviceType", required = false)
    protected MobileClientDeviceType mDeviceType;

    /**
     * The capabilities of the device. For further description of the possible values see class MobileCapability
     */
    @ElementList(entry = "Capability", name = "Capabilities", required = false)
    protected List<Integer> mCapabilities;

    /*
     * This is just for (de)serialization
     */
    public LoginMessage() {
    }

    /**
     * Visible only inside this package; the client id is handed to the base message.
     */
    LoginMessage(String clientId, Caregiver caregiver, String operation, float displayDensity, String deviceName,
            MobileClientDeviceType deviceType) {
        super(clientId);

        mCaregiver = caregiver;
        mOperation = operation;
        mDeviceName = deviceName;
        mDisplayDensity = displayDensity;
        mDeviceType = deviceType;
    }

    public Caregiver getCaregiver() {
        return mCaregiver;
    }

    public String getOperation() {
        return mOperation;
    }

    /**
     * Maps each stored integer id through MobileCapability.fromInt into a fresh list, keeping the
     * order, so editing the result does not change the message. A missing Capabilities element
     * yields an empty list, because the null field is first replaced with an empty one.
     */
    public List<MobileCapability> getCapabilities() {
        if (this.mCapabilities == null) {
            this.mCapabilities = new ArrayList<Integer>();
        }
        List<MobileCapability> capabilities = new ArrayList<MobileCapability>();
        for (Integer mobileCapabilityId : this.mCapabilities)
            capabilities.add(MobileCapability.fromInt(mobileCapabilityId));
        return capabilities;
    }

    public void setOperation(String operation) {
        mOperation = operation;
    }

}
