/*
 * Holds the inputs for one trend chart image: image and chart sizes, a patient id, a from/to time
 * window and an x/y point. All fields are set only in the constructor and no setters exist, so a
 * changed window is made as a new object through shiftTime. equals and hashCode both cover all
 * eight fields, so sets built from the same values match and hash alike, which lets them be
 * compared or used as map keys.
 */
package com.philips.guardian.ui.trend;

import java.util.Objects;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class TrendParameterSet {
    private Integer mImageWidth;
    private Integer mImageHeight;
    private Integer mChartHeight;
    private String mPatientId;
    private DateTime mFrom;
    private DateTime mTo;
    private Float mX;
    private Float mY;

    /**
     * Stores each argument as given with no checks, so any field may be null.
     */
    public TrendParameterSet(Integer imageWidth, Integer imageHeight, Integer chartHeight,
                             String patientId, DateTime from, DateTime to,
                             Float x, Float y) {
        mImageWidth = imageWidth;
        mImageHeight = imageHeight;
        mChartHeight = chartHeight;
        mPatientId = patientId;
        mFrom = from;
        mTo = to;
        mX = x;
        mY = y;
    }

    public Integer getImageWidth() {
        return mImageWidth;
    }

    public Integer getImageHeight() {
        return mImageHeight;
    }

    public Integer getChartHeight() {
        return mChartHeight;
    }

    public String getPatientId() {
        return mPatientId;
    }

    public DateTime getFrom() {
        return mFrom;
    }

    public DateTime getTo() {
        return mTo;
    }

    public Float getX() {
        return mX;
    }

    public Float getY() {
        return mY;
    }

    /**
     * Copies every field of otherSet but moves both window ends by secondOffset, leaving otherSet
     * unchanged because Joda's plusSeconds returns a new DateTime. For example, a window of
     * 10:00:00 to 10:05:00 with offset -300 becomes 09:55:00 to 10:00:00. The from and to of
     * otherSet must be non-null, since plusSeconds is called on them.
     */
    public static TrendParameterSet shiftTime(TrendParameterSet otherSet,
                                              int secondOffset) {
        TrendParameterSet ret =
                new TrendParameterSet(otherSet.getImageWidth(),
                        otherSet.getImageHeight(), otherSet.getChartHeight(),
                        otherSet.getPatientId(), otherSet.getFrom().plusSeconds(secondOffset),
                        otherSet.getTo().plusSeconds(secondOffset),
                        otherSet.getX(), otherSet.getY());
        return ret;
    }

    @Override
    public int hashCode() {
        // Starts at 1 and, for each non-null field, multiplies by 53 and adds that field's hash,
        // so null fields leave the value unchanged. With only width 100 set, the result is
        // 53*1+100 = 153.
        int result = 1;
        final int prime = 53;

        if (mImageWidth != null) {
            result = (prime * result) + mImageWidth;
        }

        if (mImageHeight != null) {
            result = (prime * result) + mImageHeight;
        }

        if (mChartHeight != null) {
            result = (prime * result) + mChartHeight;
        }

        if (mPatientId != null) {
            result = (prime * result) + mPatientId.hashCode();
        }

        if (mFrom != null) {
            result = (prime * result) + mFrom.hashCode();
        }

        if (mTo != null) {
            result = (prime * result) + mTo.hashCode();
        }

        // Floats add their truncated int value, so X 12.7 and 12.2 add the same 12; equal Floats
        // still always hash equally.
        if (mX != null) {
            result = (prime * result) + mX.intValue();
        }

        if (mY != null) {
            result = (prime * result) + mY.intValue();
        }

        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        // The exact class is compared, so an instance of a subclass never equals an instance of
        // this class.
        if (o == null || o.getClass() != this.getClass()) {
            return false;
        }

        TrendParameterSet ews = (TrendParameterSet) o;
        // Objects.equals treats two nulls as equal, so fields left null on both sides still match.
        if (!Objects.equals(ews.mImageWidth, mImageWidth)
                || !Objects.equals(ews.mImageHeight, mImageHeight)
                || !Objects.equals(ews.mChartHeight, mChartHeight)
                || !Objects.equals(ews.mPatientId, mPatientId)
                || !Objects.equals(ews.mFrom, mFrom) || !Objects.equals(ews.mTo, mTo)
                || !Objects.equals(ews.mX, mX) || !Objects.equals(ews.mY, mY)) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public String toString() {
        // from and to are shown in the device's default zone; withZone changes only the zone
        // shown, not the instant.
        return "TrendParameterSet  " +
                "ImageWidth: " + mImageWidth +
                " ImageHeight: " + mImageHeight +
                " ChartHeight: " + mChartHeight +
                " PatientId: " + mPatientId +
                " From: " + mFrom.withZone(DateTimeZone.getDefault()) +
                " To: " + mTo.withZone(DateTimeZone.getDefault()) +
                " X: " + mX +
                " Y: " + mY;
    }
}
