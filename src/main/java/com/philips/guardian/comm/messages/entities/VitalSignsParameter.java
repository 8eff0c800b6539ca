package com.philips.guardian.comm.messages.entities;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One row of the vital signs table; the name is shown as the row header.
 */
@Root(name = "VitalSignsParameter")
public class VitalSignsParameter implements Serializable {

    @Element(name = "Id", required = false)
    protected String id;

    @Element(name = "Name", required = false)
    protected String name;

    /**
     * Leaves id and name null.
     */
    public VitalSignsParameter() {

    }

    public VitalSignsParameter(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
