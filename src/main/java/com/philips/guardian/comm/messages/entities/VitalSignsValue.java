/*
 * One vital-sign value read from XML, carrying optional text and an optional image form of that
 * value held as a string.
 */
package com.philips.guardian.comm.messages.entities;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "VitalSignsValue")
public class VitalSignsValue implements Serializable {
    @Element(name = "Value", required = false)
    protected String value;
    @Element(name = "ValueAsImage", required = false)
    protected String valueAsImage;

    /**
     * Leaves both the value and its image string null.
     */
    public VitalSignsValue() {

    }

    public VitalSignsValue(String value) {
        this.value = value;
    }

    public VitalSignsValue(String value, String valueAsImage) {
        this.value = value;
        this.valueAsImage = valueAsImage;
    }


    public String getValue() {
        return value;
    }

    public String getValueAsImage() {
        return valueAsImage;
    }

    /**
     * Replaces only the image string; the value stays as it was constructed or parsed.
     */
    public void setValueAsImage(String imageBase64String) {
        this.valueAsImage = imageBase64String;
    }
}
