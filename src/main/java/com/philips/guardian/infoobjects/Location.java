/*
 * Holds the id and name of a MobileLocation element; both stay null when the element lacks them or
 * the default constructor is used.
 */
package com.philips.guardian.infoobjects;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A bed or other location of a unit. The all-zero id stands for "no location".
 */
@Root( name = "MobileLocation")
public class Location extends SpinnerItem
{
    @Element(name = "Id", required = false)
    private String id;

    @Element(name = "Name", required = false)
    private String name;

    public Location()
    {

    }

    public Location(String id, String name)
    {
        this.id = id;
        this.name = name;
    }

    /**
     * Gives the bare name, or null when none was set.
     */
    public String toString() {
        return name;
    }

    /**
     * The copy has the same id and name, so setting its fields leaves this object unchanged.
     */
    public Location copy()
    {
        Location dc = new Location();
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
