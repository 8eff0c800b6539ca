package com.philips.guardian.comm.messages.entities;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Unit a patient belongs to, as given in search results and transfer questions. The id is in the
 * same id space as Unit.
 */
@Root(name = "ClinicalUnit")
public class ClinicalUnit implements Serializable {

    @Element(name = "Id", required = false)
    protected String id;

    @Element(name = "Name", required = false)
    protected String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
