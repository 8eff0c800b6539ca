/*
 * Patient record read from XML, where every element is optional, with accessors and a few derived
 * views: a display name with a first-and-last-name fallback, a caregiver color parsed to an
 * Android color int, and score icons loaded as bitmaps. The separate patient field is not mapped
 * to XML and is not transient, so only Java serialization carries it.
 */
package com.philips.guardian.patient;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.philips.guardian.helper.BitmapHelper;
import com.philips.guardian.helper.DateTimeHelper;
import com.philips.guardian.infoobjects.Gender;
import com.philips.guardian.infoobjects.Location;

import java.io.Serializable;
import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class GenericPatient implements Serializable {

    @Element(name = "Id", required = false)
    protected String id;

    @Element(name = "LifetimeId", required = false)
    protected String lifetimeId;

    @Element(name = "CaregiverId", required = false)
    protected String caregiverId;

    @Element(name = "EncounterId", required = false)
    protected String encounterId;

    @Element(name = "Location", required = false)
    protected Location location;

    @Element(name = "FirstName", required = false)
    protected String firstName;

    @Element(name = "MiddleName", required = false)
    protected String middleName;

    @Element(name = "LastName", required = false)
    protected String lastName;

    @Element(name = "DisplayName", required = false)
    protected String displayName;

    @Element(name = "CaregiverColor", required = false)
    protected String caregiverColor;

    /**
     * Kept as the raw ISO-8601 text; getUTCAdmissionTime parses it again on each call.
     */
    @Element(name = "AdmissionTime", required = false)
    protected String admissionTimeUtcIso;

    @Element(name = "DateOfBirth", required = false)
    protected String dateOfBirth;

    @Element(name = "VisicaState", required = false)
    protected VisicaState visicaState;

    @Element(name = "Gender", required = false)
    protected Gender gender;

    @Element(name = "Alias", required = false)
    protected String alias;

    /**
     * This field is public and read directly; getScoresAsImage and setScoreIcon both work on it.
     */
    @ElementList(name = "AdditionalIcons", required = false)
    public ArrayList<String> additionalIcons;

    /**
     * Reference to another GenericPatient, unrelated to the fields above; it is neither read from
     * nor written to XML.
     */
    private GenericPatient patient;

    public GenericPatient() { }

    /**
     * Stores the given patient by reference in the patient field and copies none of its fields, so
     * the new object's own id, names and other fields all stay null.
     */
    public GenericPatient(GenericPatient genericPatient) {
        this.patient = genericPatient;
    }

    public GenericPatient getPatient() {
        return patient;
    }

    public void setPatient(GenericPatient patient) {
        this.patient = patient;
    }

    public String getPatientId() {
        return id;
    }

    public Location getLocation() {
        return location;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getAlias() { return alias; }

    public String getDisplayName() {
        // An empty displayName counts as missing, like null, and falls through to the name-based
        // fallback.
        if (this.displayName != null && !this.displayName.isEmpty()) {
            return this.displayName;
        } else {
            return getDeprecatedDisplayName();
        }
    }

    public String getLifetimeId() {
        return lifetimeId;
    }

    public String getEncounterId() {
        return encounterId;
    }

    /**
     * <p>
     *     Returns the admission time in DateTime format which is expressed in UTC
     * </p>
     */
    public DateTime getUTCAdmissionTime() {
        // Parsing keeps the instant given by the string's offset, and the result is then expressed
        // in UTC. A time written with a +02:00 offset comes back two hours earlier on the clock.
        return new DateTime(DateTime.parse(admissionTimeUtcIso), DateTimeZone.UTC);
    }

    public void setAdmissionTimeUtcIso(String admissionTime) {
        this.admissionTimeUtcIso = admissionTime;
    }

    public Gender getGender() {
        return gender;
    }

    public String getMiddleName() {
        return middleName;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    /**
     * Return Date of birth as user-readable string
     */
    public String getReadableDateOfBirth() {
        return DateTimeHelper.getReadableDateStringWithoutTime(dateOfBirth);
    }

    public int getCaregiverColor() {
        // parseColor accepts forms such as #RRGGBB or #AARRGGBB and throws
        // IllegalArgumentException on text it cannot read.
        if(this.caregiverColor != null) {
            return Color.parseColor(this.caregiverColor);
        }
        // As a color int, 0 is fully transparent black; it is returned when no caregiver color is
        // set.
        return 0;
    }

    public ArrayList<Bitmap> getScoresAsImage() {
        if(additionalIcons == null)
            return null;
        Bitmap bitmap;
        ArrayList<Bitmap> bitmapList = new ArrayList<>();
        // One bitmap is produced per identifier, in list order, so indexes match those of
        // additionalIcons.
        for(String iconIdentifier : additionalIcons) {
            bitmap = BitmapHelper.loadBitmap(iconIdentifier, null, 1024);
            bitmapList.add(bitmap);
        }
        return bitmapList;
    }

    public void setScoreIcon(String icon) {
        // Replaces only the last icon. The list must be non-null and non-empty, because set on
        // index -1 throws.
        this.additionalIcons.set(this.additionalIcons.size() - 1, icon);
    }

    public String getCaregiverId() {
        return caregiverId;
    }

    public VisicaState VisicaState() {
        return visicaState;
    }

    @Deprecated
    public String getDeprecatedDisplayName() {
        // Still used by getDisplayName as its fallback. With FirstName "X" and LastName "Y" this
        // gives "X Y"; with no first name it gives just "Y".
        StringBuilder builder = new StringBuilder();
        if (getFirstName() != null) {
            builder.append(getFirstName());
            builder.append(" ");
        }
        builder.append(getLastName());
        return builder.toString();
    }

    public void setId(String id) { this.id = id; }

    public void setLocation(Location location) { this.location = location; }

    public void setFirstName(String firstname) {
        this.firstName = firstname;
    }

    public void setLastName(String lastname) {
        this.lastName = lastname;
    }

    public void setDisplayName(String displayName) { this.displayName = displayName; }

    public void setCaregiverColor(String caregiverColor) { this.caregiverColor = caregiverColor; }

    public void setGender(Gender gender) { this.gender = gender; }

    public void setDateOfBirth(String dateOfBirth) { this.dateOfBirth = dateOfBirth; }
}
