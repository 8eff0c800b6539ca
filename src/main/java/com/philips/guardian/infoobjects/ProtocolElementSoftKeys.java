/*
 * Maps a protocol UI element that holds an optional list of soft keys to XML; equality and hashing
 * depend only on that list.
 */
package com.philips.guardian.infoobjects;

import java.util.ArrayList;
import java.util.Objects;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class ProtocolElementSoftKeys extends ProtocolElementBase {

    @ElementList(name = "SoftKeys", required = false)
    public ArrayList<SoftKeyApp> softKeys;

    @Override
    public boolean equals(Object otherObject) {
        if (otherObject == null) {
            return false;
        }

        if (otherObject == this) {
            return true;
        }

        if (!(otherObject instanceof ProtocolElementSoftKeys)) {
            return false;
        }
        final ProtocolElementSoftKeys otherProtoUiElementSoftKeys = (ProtocolElementSoftKeys) otherObject;
        // softKeys may be null on either object; lists are compared element by element in order.
        return Objects.equals(softKeys, otherProtoUiElementSoftKeys.softKeys);
    }

    @Override
    public int hashCode() {
        // Uses the list's own hashCode, built from each SoftKeyApp hash in order; a null list
        // gives one fixed hash, and the inherited id and title are not included.
        return Objects.hash(softKeys);
    }
}
