/*
 * Maps a plain numeric protocol UI element to XML, adding a value, a background, a score color and
 * value, and two flags to the inherited Id and Title. Every element is optional, so missing
 * booleans read false and a missing ScoreValue reads 0.
 */
package com.philips.guardian.infoobjects;

import com.philips.guardian.helper.Utils;

import java.util.Objects;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class ProtocolElementNumeric extends ProtocolElementBase {

    @Element(name = "Value", required = false)
    public String value;

    @Element(name = "Background", required = false)
    public String background;

    /**
     * Stays false when IsScore is absent, as isEnumeration does when its element is missing.
     */
    @Element(name = "IsScore", required = false)
    public boolean isScore;

    @Element(name = "ScoreColor", required = false)
    public String scoreColor;

    /**
     * A short, so it can only hold values from -32768 to 32767.
     */
    @Element(name = "ScoreValue", required = false)
    public short scoreValue;

    @Element(name = "IsEnumeration", required = false)
    public boolean isEnumeration;


    @Override
    public boolean equals(Object otherObject) {
        if (otherObject == null) {
            return false;
        }

        if (otherObject == this) {
            return true;
        }

        // instanceof lets a subclass instance be compared here, and then only the fields declared
        // in this class and id are checked.
        if (!(otherObject instanceof ProtocolElementNumeric)) {
            return false;
        }

        ProtocolElementNumeric otherProtoUiElementNumeric = (ProtocolElementNumeric) otherObject;
        // Compares id, value, background, isEnumeration, isScore, scoreColor and scoreValue. The id goes
        // through the null-aware helper, so a null id does not throw.
        return (Utils.checkNullAndEquals(this.id, otherProtoUiElementNumeric.id) &&
                Utils.checkNullAndEquals(this.value, otherProtoUiElementNumeric.value) &&
                Utils.checkNullAndEquals(this.background, otherProtoUiElementNumeric.background) &&
                Utils.checkNullAndEqualSign(this.isEnumeration, otherProtoUiElementNumeric.isEnumeration) &&
                Utils.checkNullAndEqualSign(this.isScore, otherProtoUiElementNumeric.isScore) &&
                Utils.checkNullAndEquals(this.scoreColor, otherProtoUiElementNumeric.scoreColor) &&
                Utils.checkNullAndEqualSign(this.scoreValue, otherProtoUiElementNumeric.scoreValue));
    }

    @Override
    public int hashCode() {
        // Mixes the base hash of id and title with the six fields this class declares.
        return Objects.hash(super.hashCode(),
                background,
                isScore,
                scoreColor,
                scoreValue,
                isEnumeration,
                value);
    }
}
