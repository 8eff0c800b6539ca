package com.philips.guardian.infoobjects;

import com.philips.guardian.helper.Utils;

import java.util.ArrayList;
import java.util.Objects;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Protocol element that holds a list of text entries (strings, check boxes, radio options, named
 * times).
 */
@Root
public class ProtocolElementText extends ProtocolElementBase {

    @ElementList(name = "TextList", required = false)
    public ArrayList<TextElementApp> textList;

    /**
     * Compares id, title and the text entries, so a changed entry counts as a change of the
     * element.
     */
    @Override
    public boolean equals(Object otherObject) {
        if (otherObject == null) {
            return false;
        }

        if (otherObject == this) {
            return true;
        }

        if (!(otherObject instanceof ProtocolElementText)) {
            return false;
        }

        ProtocolElementText otherProtoUiElementText = (ProtocolElementText) otherObject;
        return (Utils.checkNullAndEquals(this.id, otherProtoUiElementText.id) &&
                Utils.checkNullAndEquals(this.title, otherProtoUiElementText.title) &&
                Utils.checkNullAndEquals(this.textList, otherProtoUiElementText.textList));
    }

    @Override
    public int hashCode() {
        // Builds on the base hash of id and title.
        return Objects.hash(super.hashCode(), textList);
    }
}
