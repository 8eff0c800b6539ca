/*
 * Maps an XML element holding a text entry with its color, type, time, and checked and modifiable
 * flags, all of them optional. equals and hashCode both work over the same six fields, so
 * instances compare by content and can serve as hash keys.
 */
package com.philips.guardian.infoobjects;

import com.philips.guardian.helper.Utils;

import java.util.Objects;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class TextElementApp {

    @Element(name = "Color", required = false)
    public String color;
    @Element(name = "ElementType", required = false)
    public CdsProtocolEnums.TextElementTypes elementType;
    /**
     * An absent IsChecked or IsModifiable element leaves these primitives at false, since they
     * cannot hold null.
     */
    @Element(name = "IsChecked", required = false)
    public boolean isChecked;
    @Element(name = "IsModifiable", required = false)
    public boolean isModifiable;
    @Element(name = "Text", required = false)
    public String text;
    @Element(name = "Time", required = false)
    public String time;

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        // Using instanceof rather than a class check lets a subclass instance compare equal when
        // its six fields match.
        if (!(obj instanceof TextElementApp)) {
            return false;
        }
        TextElementApp textElementApp = (TextElementApp) obj;
        return Utils.checkNullAndEquals(this.isChecked, textElementApp.isChecked) &&
               Utils.checkNullAndEquals(this.isModifiable, textElementApp.isModifiable) &&
               Utils.checkNullAndEquals(this.color, textElementApp.color) &&
               Utils.checkNullAndEquals(this.elementType, textElementApp.elementType) &&
               Utils.checkNullAndEquals(this.text, textElementApp.text) &&
               Utils.checkNullAndEquals(this.time, textElementApp.time);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.text, this.isModifiable, this.time, this.isChecked, this.color, this.elementType);
    }
}
