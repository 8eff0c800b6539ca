/*
 * Carries real-time data for one device and patient: an operation, inline data chunks, and a
 * single measured value with its physiological id, label, optional bitmap text, timestamp and
 * display flags such as font colour, visibility and early indication. Every field is optional in
 * the XML, so an absent number reads as 0 and an absent flag as false. Only the device and
 * timestamp have setters; everything else comes from the constructor or from reading XML.
 */
package com.philips.guardian.comm.messages;

import com.philips.guardian.comm.messages.entities.DataChunk;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "DeviceRealtimeMessage")
public class DeviceRealtimeMessage extends MessageBase {

    //region Constructor
    public DeviceRealtimeMessage() {
    }

    /**
     * Passes clientId on to MessageBase. The measurement fields keep their defaults until XML
     * supplies them.
     */
    public DeviceRealtimeMessage(String clientId, String _operation, String _device, String _patient) {
        super(clientId);
        operation = _operation;
        device = _device;
        patient = _patient;
    }
    //endregion

    //region Set/Get
    public List<DataChunk> getDataChunks() {
        // Creates and stores an empty list when none was read, so the result is never null and
        // items added to it are kept for serialization.
        if (this.dataChunks == null)
            this.dataChunks = new ArrayList<>();
        return this.dataChunks;
    }

    public String getOperation() {
        return this.operation;
    }

    public String getPatient() {
        return this.patient;
    }

    public String getDevice() {
        return this.device;
    }

    public void setDevice(String deviceId) {
        this.device = deviceId;
    }

    public int getPhysioId() {
        return physioId;
    }

    public String getValue() {
        return value;
    }

    public long getMdilIdValue() {
        return mdilIdValue;
    }

    public String getLabel() {
        return label;
    }

    public String getvalueBitmapAsBase64() {
        return valueBitmapAsBase64;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public boolean getCrossbell() {
        return crossbell;
    }

    public String getFontColor() {
        return fontColor;
    }

    public boolean getVisible() {
        return visible;
    }

    public boolean getEarlyIndication() {
        return earlyIndication;
    }

    /**
     * Boxes the primitive field, so the result is never null; it is false when the element was
     * absent.
     */
    public Boolean getMeasurementOngoing() {
        return measurementOngoing;
    }

    public String getMeasureMode() {
        return measureMode;
    }
    //endregion

    //region Members
    @ElementList(entry = "DataChunk", inline = true, required = false)
    private List<DataChunk> dataChunks = null;

    @Element(name = "Operation", required = false)
    private String operation;

    @Element(name = "Device", required = false)
    private String device;

    @Element(name = "Patient", required = false)
    private String patient;

    /**
     * physioId and mdilIdValue are primitives, so a missing element leaves 0, which callers cannot
     * tell apart from a real 0.
     */
    @Element(name = "PhysioId", required = false)
    private int physioId;
    @Element(name = "Value", required = false)
    private String value;
    @Element(name = "MdilIdValue", required = false)
    private long mdilIdValue;
    @Element(name = "Label", required = false)
    private String label;
    @Element(name = "ValueBitmapAsBase64", required = false)
    private String valueBitmapAsBase64;
    @Element(name = "TimeStamp", required = false)
    private String timestamp;
    /**
     * Like visible, earlyIndication and measurementOngoing, this flag is false when its element is
     * absent.
     */
    @Element(name = "Crossbell", required = false)
    private boolean crossbell;
    @Element(name = "FontColor", required = false)
    private String fontColor;
    @Element(name = "Visible", required = false)
    private boolean visible;
    @Element(name = "EarlyIndication", required = false)
    private boolean earlyIndication;
    @Element(name = "MeasurementOngoing", required = false)
    private boolean measurementOngoing;
    @Element(name = "MeasureMode", required = false)
    private String measureMode;
    //endregion
}
