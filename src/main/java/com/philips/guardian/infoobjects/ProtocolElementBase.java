/*
 * Base for protocol UI elements read from XML, carrying an optional Id and Title; equality and
 * hashing here rest on just these two fields.
 */
package com.philips.guardian.infoobjects;

import com.philips.guardian.helper.Utils;

import java.util.Objects;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class ProtocolElementBase {

    @Element(name = "Id", required = false)
    public String id;

    @Element(name = "Title", required = false)
    public String title;

    @Override
    public boolean equals(Object otherObject) {
        if (otherObject == null) {
            return false;
        }

        if (otherObject == this) {
            return true;
        }

        // Any subclass passes this check, so comparison through this method treats two elements as
        // equal on id and title alone, whatever their other fields hold.
        if (!(otherObject instanceof ProtocolElementBase)) {
            return false;
        }
        ProtocolElementBase otherProtoUiElementBase = (ProtocolElementBase) otherObject;

        return (this.id.equals(otherProtoUiElementBase.id) &&
                Utils.checkNullAndEquals(this.title, otherProtoUiElementBase.title));
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, title);
    }
}
