/*
 * Carries a graphical trend image and the parameters that produced it, as an XML message mapped by
 * the Simple framework. The constructor fills the request side: patient, image and chart sizes,
 * the from/to range and an optional click point. The image, operation and priority flag come from
 * received XML or from setters. Every element is optional, so any field can be absent after
 * reading, and the getters return it unchanged.
 */
package com.philips.guardian.comm.messages;

import android.util.Log;

import com.philips.guardian.comm.messages.entities.ClickPoint;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "GraphicalTrendMessage")
public class GraphicalTrendMessage extends MessageBase {

    private static final String TAG = GraphicalTrendMessage.class.getSimpleName();

    /**
     * Because the element is optional, a message read without Revision keeps this default of 1.0.
     */
    @Element(name = "Revision", required = false)
    private String revision = "1.0";

    @Element(name = "Image", required = false)
    protected String image;

    /** PatientId: The PatientId for which this message is sent. */
    @Element(name = "PatientId", required = false)
    protected String patientId;

    @Element(name = "ImageWidth", required = false)
    protected Integer imageWidth;

    @Element(name = "ImageHeight", required = false)
    protected Integer imageHeight;

    @Element(name = "ChartHeight", required = false)
    protected Integer chartHeight;

    @Element(name = "From", required = false)
    protected String from;

    @Element(name = "To", required = false)
    protected String to;

    @Element(name = "Operation", required = false)
    protected String operation;

    /**
     * Primitive fields cannot be absent: without their elements they read as false and 0.
     */
    @Element(name = "IsPriorityImage", required = false)
    protected boolean isPriorityImage;

    @Element(name = "ImageStringLength", required = false)
    protected int imageStringLength;

    @Element(name = "ClickPoint", required = false)
    protected ClickPoint clickPoint;

    /*
     * for serialization
     */
    public GraphicalTrendMessage() {
    }

    /**
     * Leaves image, operation and the priority flag unset; they are filled in later by setters or
     * by deserialization.
     */
    public GraphicalTrendMessage(String id, String patientId, Integer imageWidth, Integer imageHeight,
            Integer chartHeight, String from, String to, ClickPoint clickPoint) {
        super(id);

        this.patientId = patientId;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.chartHeight = chartHeight;
        this.from = from;
        this.to = to;
        this.clickPoint = clickPoint;

    }

    public String getRevision() {

        return revision;
    }

    public String getPatientId() {
        return patientId;
    }

    public void setPatientId(String patientId) {
        this.patientId = patientId;
    }

    /**
     * Unboxes the Integer field, so it must only be called once a width is set, whereas the height
     * getters return null instead.
     */
    public int getImageWidth() {
        return imageWidth;
    }

    public Integer getImageHeight() {
        return imageHeight;
    }

    public Integer getChartHeight() {
        return chartHeight;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public ClickPoint getClickPoint() {
        return clickPoint;
    }

    public String getOperation() {
        return operation;
    }

    /**
     * A missing image is logged as a warning and returned to the caller as null.
     */
    public String getImage() {
        if (image == null) {
            Log.w(TAG, "image is empty");
            return null;
        }
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setPriorityFlag(boolean flag) {
        this.isPriorityImage = flag;
    }
}
