/*
 * Text form of a control value read from XML. Value holds the text that toString returns, while
 * MinValue and MaxValue have getters but no setters.
 */
package com.philips.guardian.infoobjects;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "TextValue")
public class TextValue extends ControlValue {

    @Element (required = false, name = "Value")
    private String text;

    @Element (required = false, name = "MinValue")
    private String minValue;

    @Element (required = false, name = "MaxValue")
    private String maxValue;

    public TextValue() {
        // Starting from the empty string means toString on a default instance, or on one whose XML
        // lacks Value, gives "" rather than null.
        this.text = "";
    }

    public TextValue(final String textVal) {
        this.text = textVal;
    }

    public void setText(final String textVal) {
        text = textVal;
    }

    @Override
    public String toString() {
        return text;
    }

    public String getMaxValue() { return this.maxValue; }

    public String getMinValue() { return this.minValue; }
}
