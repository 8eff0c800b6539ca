/*
 * Maps one numeric protocol UI element to and from XML, adding to the inherited Id and Title the
 * Value, ValueSys and ValueDia strings, display and score attributes, a set of boolean flags, ids,
 * two boundaries and an optional EnumList. Every element is optional: missing strings and the list
 * stay null, while missing primitives keep Java's defaults. equals and hashCode work field by
 * field over the scalar members, so the list and the title play no part in either.
 */
package com.philips.guardian.infoobjects;

import com.philips.guardian.helper.Utils;

import java.util.ArrayList;
import java.util.Objects;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class ProtocolElementEwsNumeric extends ProtocolElementBase {

    @Element(name = "Value", required = false)
    public String value;

    @Element(name = "ValueSys", required = false)
    public String valueSys;

    @Element(name = "ValueDia", required = false)
    public String valueDia;

    @Element(name = "DependencyValue", required = false)
    public String dependencyValue;

    @Element(name = "ValueAnnotation", required = false)
    public String valueAnnotation;

    @Element(name = "Background", required = false)
    public String background;

    /**
     * Like every primitive field in this class, it stays false when its element is absent, so an
     * absent element and an explicit false read the same.
     */
    @Element(name = "IsEnumeration", required = false)
    public boolean isEnumeration;

    @Element(name = "IsGcs", required = false)
    public boolean isGcs;

    @Element(name = "IsAdt", required = false)
    public boolean isAdt;

    @Element(name = "IsBp", required = false)
    public boolean isBp;

    @Element(name = "Unit", required = false)
    public String unit;

    /**
     * Stays 0 when UnitId is missing, and the same holds for physioId, enumDataType and
     * labelTextId.
     */
    @Element(name = "UnitId", required = false)
    public int unitId;

    @Element(name = "ScoreColor", required = false)
    public String scoreColor;

    /**
     * A short, so it can only hold values from -32768 to 32767.
     */
    @Element(name = "ScoreValue", required = false)
    public short scoreValue;

    @Element(name = "IsCheckMark", required = false)
    public boolean isCheckMark;

    @Element(name = "IsConcern", required = false)
    public boolean isConcern;

    @Element(name = "IsConcerned", required = false)
    public boolean isConcerned;

    @Element(name = "IsRunning", required = false)
    public boolean isRunning;

    @Element(name = "MeasurementTime", required = false)
    public String measurementTime;

    @Element(name = "IsClickable", required = false)
    public boolean isClickable;

    @Element(name = "PhysioId", required = false)
    public int physioId;

    @Element(name = "MetricId", required = false)
    public String metricId;

    @Element(name = "EnumDataType", required = false)
    public int enumDataType;

    @Element(name = "LabelTextId", required = false)
    public long labelTextId;

    /**
     * Both boundaries stay 0.0 when their elements are absent, so a missing boundary reads the
     * same as an explicit zero.
     */
    @Element(name = "UpperBoundary", required = false)
    public double upperBoundary;

    @Element(name = "LowerBoundary", required = false)
    public double lowerBoundary;

    /**
     * Stays null when EnumList is absent; it is not part of equals or hashCode, so instances that
     * differ only in this list compare equal.
     */
    @ElementList(name = "EnumList", required = false)
    public ArrayList<EnumItem> enumList;

    @Override
    public boolean equals(Object otherObject) {
        if (otherObject == null) {
            return false;
        }

        if (otherObject == this) {
            return true;
        }

        if (!(otherObject instanceof ProtocolElementEwsNumeric)) {
            return false;
        }

        ProtocolElementEwsNumeric otherProtoUiElementCdsEws = (ProtocolElementEwsNumeric) otherObject;
        // Compares id and every scalar field through the Utils helpers, using checkNullAndEquals
        // for strings and checkNullAndEqualSign for primitives, and stops at the first differing
        // field; title and enumList are left out.
        return (Utils.checkNullAndEquals(this.id, otherProtoUiElementCdsEws.id) &&
                Utils.checkNullAndEquals(this.value, otherProtoUiElementCdsEws.value) &&
                Utils.checkNullAndEquals(this.valueDia, otherProtoUiElementCdsEws.valueDia) &&
                Utils.checkNullAndEquals(this.valueSys, otherProtoUiElementCdsEws.valueSys) &&
                Utils.checkNullAndEquals(this.dependencyValue, otherProtoUiElementCdsEws.dependencyValue) &&
                Utils.checkNullAndEquals(this.valueAnnotation, otherProtoUiElementCdsEws.valueAnnotation) &&
                Utils.checkNullAndEquals(this.background, otherProtoUiElementCdsEws.background) &&
                Utils.checkNullAndEqualSign(this.isEnumeration, otherProtoUiElementCdsEws.isEnumeration) &&
                Utils.checkNullAndEqualSign(this.isGcs, otherProtoUiElementCdsEws.isGcs) &&
                Utils.checkNullAndEqualSign(this.isAdt, otherProtoUiElementCdsEws.isAdt) &&
                Utils.checkNullAndEqualSign(this.isBp, otherProtoUiElementCdsEws.isBp) &&
                Utils.checkNullAndEquals(this.unit, otherProtoUiElementCdsEws.unit) &&
                Utils.checkNullAndEqualSign(this.unitId, otherProtoUiElementCdsEws.unitId) &&
                Utils.checkNullAndEquals(this.scoreColor, otherProtoUiElementCdsEws.scoreColor) &&
                Utils.checkNullAndEqualSign(this.scoreValue, otherProtoUiElementCdsEws.scoreValue) &&
                Utils.checkNullAndEqualSign(this.isCheckMark, otherProtoUiElementCdsEws.isCheckMark) &&
                Utils.checkNullAndEqualSign(this.isConcern, otherProtoUiElementCdsEws.isConcern) &&
                Utils.checkNullAndEqualSign(this.isConcerned, otherProtoUiElementCdsEws.isConcerned) &&
                Utils.checkNullAndEqualSign(this.isRunning, otherProtoUiElementCdsEws.isRunning) &&
                Utils.checkNullAndEqualSign(this.isClickable, otherProtoUiElementCdsEws.isClickable) &&
                Utils.checkNullAndEqualSign(this.physioId, otherProtoUiElementCdsEws.physioId) &&
                Utils.checkNullAndEqualSign(this.enumDataType, otherProtoUiElementCdsEws.enumDataType) &&
                Utils.checkNullAndEqualSign(this.labelTextId, otherProtoUiElementCdsEws.labelTextId) &&
                Utils.checkNullAndEqualSign(this.upperBoundary, otherProtoUiElementCdsEws.upperBoundary) &&
                Utils.checkNullAndEqualSign(this.lowerBoundary, otherProtoUiElementCdsEws.lowerBoundary) &&
                Utils.checkNullAndEquals(this.metricId, otherProtoUiElementCdsEws.metricId) &&
                Utils.checkNullAndEquals(this.measurementTime, otherProtoUiElementCdsEws.measurementTime));
    }

    @Override
    public int hashCode() {
        // Covers each field that equals compares except id; title and enumList are left out here
        // too, so only fields that take part in equality feed the hash.
        return Objects.hash(background,
                isEnumeration,
                isGcs,
                isAdt,
                unit,
                unitId,
                scoreColor,
                scoreValue,
                isCheckMark,
                isConcern,
                isConcerned,
                value,
                isRunning,
                valueAnnotation,
                dependencyValue,
                isClickable,
                physioId,
                metricId,
                enumDataType,
                labelTextId,
                upperBoundary,
                lowerBoundary,
                isBp,
                valueSys,
                valueDia,
                measurementTime);
    }
}
