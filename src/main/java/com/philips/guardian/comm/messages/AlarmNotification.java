/*
 * Holds one alarm notification read from XML and also supports Java serialization. The fields keep
 * the raw strings and numbers, and the getters convert them on each call: kind into an AlertKinds
 * value, announce time into Joda date-time values, priority into an int and the image text into a
 * Bitmap. Identity rests on the alert id alone, so equals and hashCode treat every copy of one
 * alert as the same.
 */
package com.philips.guardian.comm.messages;

import android.graphics.Bitmap;

import com.philips.guardian.definitions.AlertKinds;
import com.philips.guardian.helper.BitmapHelper;
import com.philips.guardian.helper.DateTimeHelper;

import java.io.Serializable;
import java.util.Objects;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "MobileAlarmNotification")
public class AlarmNotification implements Serializable {

    /**
     * Fixed serialization version that Java deserialization checks against the value stored in the
     * stream.
     */
    private static final long serialVersionUID = 1L;

    //region Members
    @Element(name = "PatientName")
    protected String patientName;

    @Element(name = "PatientId")
    protected String patientId;

    @Element(name = "AlertId")
    protected String alertId;

    @Element(name = "Location")
    protected String location;

    @Element(name = "Severity", required = false)
    protected String severity;

    /**
     * Required and kept as the raw integer. getKind maps it through AlertKinds.fromInt on every
     * call.
     */
    @Element(name = "Kind")
    protected Integer kind;

    @Element(name = "MessageText")
    protected String messageText;

    @Element(name = "Priority", required = false)
    protected String priority;

    @Element(name = "IsBed", required = false)
    protected Boolean isBed;

    @Element(name = "AlarmImage", required = false)
    protected String alarmImage;

    @Element(name = "AnnounceTime")
    protected String announceTime;
    //endregion

    //region Constructors
    public AlarmNotification() {
    } // Simple XML can't create serializers on the fly for classes w/o a default Constructor

    /**
     * Sets only the alert id, which is all that equals and hashCode look at. Such an instance
     * therefore matches any notification with that id in lookups such as List.remove or
     * Set.contains.
     */
    public AlarmNotification(String id) {
        this.alertId = id;
    }

    public AlarmNotification(String _patientName, String _patientId, String _id, String _location,
                             String _severity, Integer _kind, String _messageText, String _priority, String _alarmImage,
                             String _announceTime) {
        patientName = _patientName;
        patientId = _patientId;
        alertId = _id;
        location = _location;
        severity = _severity;
        kind = _kind;
        messageText = _messageText;
        priority = _priority;
        alarmImage = _alarmImage;
        announceTime = _announceTime;
    }
    //endregion

    //region Overrides
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AlarmNotification that = (AlarmNotification) o;
        // Two notifications with the same alertId are equal whatever their other fields hold. Two
        // with null ids are also equal, because Objects.equals(null, null) is true.
        return Objects.equals(alertId, that.alertId);
    }

    @Override
    public int hashCode() {
        // Hashes only alertId, so equal objects always share a hash code.
        return Objects.hash(alertId);
    }

    //endregion

    //region Get/Set
    public String getPatientName() {
        return this.patientName;
    }

    public String getPatientId() {
        return this.patientId;
    }

    public String getLocation() {
        return this.location;
    }

    public String getSeverity() {
        return this.severity;
    }

    public AlertKinds getKind() {
        return AlertKinds.fromInt(this.kind);
    }

    public String getMessage() {
        return this.messageText;
    }

    public String getAlertId() {
        return this.alertId;
    }

    public void setAlertID(String value) {
        this.alertId = value;
    }

    /**
     * Both time getters parse the stored text through DateTimeHelper on every call, one into a
     * LocalDateTime and one into a DateTime. Nothing is cached.
     */
    public LocalDateTime getAnnounceTime() {
        return DateTimeHelper.tryParseFromString(this.announceTime);
    }

    public DateTime getAnnounceTimeInLocalFormat() {
        return DateTimeHelper.parseFromISOToDateTime(this.announceTime);
    }

    public void setAnnounceTime(String value) {
        this.announceTime = value;
    }

    /**
     * Priority is optional text; a missing or non-numeric priority counts as 0.
     */
    public int getPriority() {
        try {
            // For example, "12" gives 12 and "-2" gives -2, while null, "" or " 3" throw
            // NumberFormatException and give 0.
            return Integer.parseInt(this.priority);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public Bitmap getAlarmImage() {
        // Returns null without calling BitmapHelper when no image text was supplied. Otherwise the
        // image is decoded again on every call.
        if (this.alarmImage == null) {
            return null;
        }

        return BitmapHelper.loadBitmap(this.alarmImage, null, 1024);
    }

    /**
     * Boxed Boolean, so it returns null when IsBed was absent from the XML.
     */
    public Boolean isBed() {
        return this.isBed;
    }
    //endregion
}
