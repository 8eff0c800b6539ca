/*
 * Carries one realtime sensor update: the id, operation and forGui passed to the RootMessage base,
 * plus display fields such as color, label, value, sensor kind, chunked samples and flags. Every
 * field is a nullable object type, stored as given and exposed through getters. The value image is
 * held as Base64 text and decoded only on request.
 */
package com.philips.guardian.ui.realtimedisplay.messages;

import android.graphics.Bitmap;

import com.philips.guardian.comm.messages.Operation;
import com.philips.guardian.comm.messages.RootMessage;
import com.philips.guardian.helper.BitmapHelper;

import java.util.List;

public class SensorRealtimeMessage extends RootMessage {

    private Integer color = null;
    private String measureMode = null;
    private String timestamp = null;
    private String deviceGuid = null;
    private String label = null;
    private String value = null;
    private Boolean crossbell = null;
    private SensorDataType sensorDataType = null;
    private List<SensorDataChunk> chunkDataList = null;
    private Boolean visible = null;
    private Boolean earlyIndication = null;
    private Boolean measurementOngoing = null;
    private MdilValueType mdilValue = null;

    private String valueBitmapAsBase64 = null;

    /**
     * No argument is checked; any may be null, and the matching getter then returns null.
     */
    public SensorRealtimeMessage(
            String id,
            Operation operation,
            String forGui,
            Integer color,
            String measureMode,
            String timestamp,
            String deviceGuid,
            String label,
            String value,
            MdilValueType mdilValue,
            Boolean crossbell,
            SensorDataType sensorDataType,
            List<SensorDataChunk> chunkDataList,
            Boolean visible,
            Boolean earlyIndication,
            Boolean measurementOngoing,
            String valueBitmapAsBase64) {

        // The first three arguments go to RootMessage; the rest are kept only here.
        super(id, operation, forGui);
        this.color = color;
        this.measureMode = measureMode;
        this.timestamp = timestamp;
        this.deviceGuid = deviceGuid;
        this.label = label;
        this.value = value;
        this.mdilValue = mdilValue;
        this.crossbell = crossbell;
        this.sensorDataType = sensorDataType;
        this.chunkDataList = chunkDataList;
        this.visible = visible;
        this.earlyIndication = earlyIndication;
        this.measurementOngoing = measurementOngoing;

        this.valueBitmapAsBase64 = valueBitmapAsBase64;
    }

    public Integer getColor() {
        return color;
    }

    public String getMeasureMode() {
        return measureMode;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getDeviceGuid() {
        return deviceGuid;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    public Boolean getCrossbell() {
        return crossbell;
    }

    public SensorDataType getSensorDataType() {
        return sensorDataType;
    }

    /**
     * Returns the mdilValue field, an MdilValueType rather than a raw code; call mdilValue() on it
     * for the number.
     */
    public MdilValueType getMdilValueType() {
        return mdilValue;
    }

    /**
     * Returns the stored list itself, so changes made through it show in this message.
     */
    public List<SensorDataChunk> getChunkDataList() {
        return chunkDataList;
    }

    /**
     * Boxed Boolean that is null when not set, so unboxing it into a boolean then throws
     * NullPointerException.
     */
    public Boolean isVisible() {
        return visible;
    }

    public Boolean isEarlyIndication() {
        return earlyIndication;
    }

    public Boolean isMeasurementOngoing() {
        return measurementOngoing;
    }

    /**
     * Returns the value bitmap decoded from its Base64 form, or null if there is none.
     */
    public Bitmap getValueImage() {
        // Without Base64 text there is no image, so BitmapHelper is not called.
        if (valueBitmapAsBase64 == null) {
            return null;
        }
        // Decodes again on every call, since the result is not stored in a field.
        return BitmapHelper.loadBitmap(valueBitmapAsBase64, null, 1024);
    }



}
