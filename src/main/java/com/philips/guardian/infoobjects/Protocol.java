package com.philips.guardian.infoobjects;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A clinical protocol a patient can be put on. The all-zero id stands for the default protocol.
 */
@Root( name = "MobileProtocol")
public class Protocol extends SpinnerItem
{
    @Element(name = "Id", required = false)
    private String id;

    @Element(name = "Name", required = false)
    private String name;

    public Protocol()
    {

    }

    public String toString() {
        return name;
    }

    public Protocol copy()
    {
        Protocol dc = new Protocol();
        dc.id = id;
        dc.name = name;
        return dc;
    }

    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }
}
