package com.philips.guardian.comm.messages.entities;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One name/text row of the server information shown on the about screen. Both elements are
 * optional and stay null when absent.
 */
@Root(name = "AboutInformation")
public class AboutInformation {

    @Element(name = "Name", required = false)
    protected String name;

    @Element(name = "Text", required = false)
    protected String text;

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }
}
