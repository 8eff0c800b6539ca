/*
 * Zoom preset read from XML, holding a length in seconds and its display string; both elements are
 * required, so parsing fails when either is missing.
 */
package com.philips.guardian.comm.messages.entities;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "ZoomShortcut")
public class ZoomShortcut {
    @Element(name = "LengthInS")
    protected int lengthInS;
    @Element(name = "LengthAsString")
    protected String lengthAsString;

    public int getLengthInS() {
        return lengthInS;
    }

    public String getLengthAsString() {
        return lengthAsString;
    }
}
