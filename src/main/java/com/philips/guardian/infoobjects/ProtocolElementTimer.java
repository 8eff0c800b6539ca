/*
 * Maps a protocol UI timer element to XML: a Joda DateTime and its text form, a duration, a
 * progress flag, a direction and a units enum. Equality requires exactly the same class and passes
 * through the base check of id and title before it compares these fields.
 */
package com.philips.guardian.infoobjects;

import java.util.Objects;

import org.joda.time.DateTime;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class ProtocolElementTimer extends ProtocolElementBase {

    @Element(name = "Time", required = false)
    public DateTime time;

    @Element(name = "TimeAsString", required = false)
    public String timeAsString;

    @Element(name = "IsProgressShown", required = false)
    public boolean isProgressShown;

    @Element(name = "Duration", required = false)
    public int duration;

    @Element(name = "Direction", required = false)
    public CdsProtocolEnums.ProtocolUiTimerDirections direction;

    @Element(name = "UnitsOfMeasure", required = false)
    public CdsProtocolEnums.ProtocolUiUnitsOfMeasure uitsOfMeasure;

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        if (o == null || getClass() != o.getClass())
            return false;

        if (!super.equals(o)) {
            return false;
        }

        final ProtocolElementTimer that = (ProtocolElementTimer) o;

        // Joda DateTime equality also compares chronology and zone, so the same instant in two
        // zones is unequal; the enums compare by identity.
        return isProgressShown == that.isProgressShown && duration == that.duration && Objects.equals(time, that.time) && Objects.equals(timeAsString, that.timeAsString) && direction == that.direction && uitsOfMeasure == that.uitsOfMeasure;

    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), time, timeAsString, isProgressShown, duration, direction, uitsOfMeasure);
    }
}
