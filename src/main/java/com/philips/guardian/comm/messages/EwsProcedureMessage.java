/*
 * Carries one procedure screen area: an operation, a patient id, an area id and area data, plus a
 * height and width that start at -1. Every element is optional and there is no explicit
 * constructor, so the implicit one runs MessageBase's no-argument constructor. Fields are filled
 * through setters or from XML, and the root declares the xsi and xsd namespace prefixes.
 */
package com.philips.guardian.comm.messages;

import com.philips.guardian.infoobjects.ProtocolUiAreaDataApp;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

@Root(name = "EwsProcedureMessage")
@NamespaceList
        ({
                @Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi"),
                @Namespace(reference = "http://www.w3.org/2001/XMLSchem", prefix = "xsd")
        })

public class EwsProcedureMessage extends MessageBase {
    //region Members
    @Element(name = "Operation", required = false)
    protected String operation;
    @Element(name = "PatientId", required = false)
    protected String patientId = null;
    // The -1 remains when neither the XML nor setHeight supplies a value, which lets callers tell
    // an unset size from a real one. The same holds for the width.
    @Element(name = "Height", required = false)
    private int mHeight = -1;

    @Element(name = "Width", required = false)
    private int mWidth = -1;

    @Element(name = "AreaId", required = false)
    protected String areaId;

    @Element(name = "AreaData", required = false)
    protected ProtocolUiAreaDataApp areaData;
    //endregion

    //region Get/Set
    public String getOperation() {
        return this.operation;
    }

    public void setOperation(String _operation) {
        this.operation = _operation;
    }

    public void setPatientId(String patientId) {
        this.patientId = patientId;
    }

    public String getPatientId() {
        return this.patientId;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setHeight(int mHeight) {
        this.mHeight = mHeight;
    }

    public int getWidth() {
        return mWidth;
    }

    public void setWidth(int mWidth) {
        this.mWidth = mWidth;
    }

    public void setAreaId(String value) {
        areaId = value;
    }

    public String getAreaId() {
        return areaId;
    }

    public void setAreaData(ProtocolUiAreaDataApp value) {
        areaData = value;
    }

    public ProtocolUiAreaDataApp getAreaData() {
        return areaData;
    }

    @Override
    public String toString() {
        // The text ends with a newline and the areaData label. areaData's own text follows only
        // when it is non-null, so a missing area leaves that label with nothing after it.
        String rs = "EwsProcedureMessage:  [patientId]: " + this.patientId +
                " [operation]: " + this.operation +
                " [mHeight]: " + this.mHeight +
                " [mWidth]: " + this.mWidth +
                " [areaId]: " + this.areaId + "\n [areaData]: ";

        if (this.areaData != null) {
            rs += this.areaData.toString();
        }
        return rs;

    }
    //endregion
}
