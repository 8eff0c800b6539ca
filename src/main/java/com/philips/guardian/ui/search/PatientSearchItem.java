/*
 * Turns one PatientSearchResult into a list row. The constructor scans the patient information
 * entries for gender, date of birth and location, and reads the clinical unit name. initLabels
 * then builds the title from the display name and a subtitle that joins the unit, location and
 * birth date. The remaining methods pass through to the search result, and the two admission
 * checks combine its clinical unit with its admit state.
 */
package com.philips.guardian.ui.search;

import android.text.SpannableStringBuilder;

import com.philips.guardian.helper.DateTimeHelper;
import com.philips.guardian.infoobjects.Gender;
import com.philips.guardian.infoobjects.GenderSpinnerValue;
import com.philips.guardian.infoobjects.Location;
import com.philips.guardian.infoobjects.LocationSpinnerValue;
import com.philips.guardian.infoobjects.PatientSource;
import com.philips.guardian.infoobjects.search.PatientSearchResult;
import com.philips.guardian.ui.patient.PatientInformation;

import java.util.ArrayList;

public class PatientSearchItem extends SearchItem {

    private PatientSearchResult searchResult;
    /**
     * Stays null when no Gender entry is present, and getGender then returns a new Gender instead
     * of null.
     */
    private Gender gender;
    private String dateOfBirth;
    private String location;
    private String clinicalUnit;

    public PatientSearchItem(String uniqueIdentifier, PatientSearchResult searchResult) {
        super(uniqueIdentifier);
        this.searchResult = searchResult;

        // Entries of other types are ignored. If a type repeats, the last entry wins, except that
        // an empty date or a null location keeps any earlier value.
        for (PatientInformation patientInformation : searchResult.getPatientInformations()) {
            switch (patientInformation.type) {
                case Gender:
                    gender = ((GenderSpinnerValue) patientInformation.controlValue).getSelectedItem();
                    break;
                case DateOfBirth:
                    // An empty date string is skipped, so the subtitle leaves out the date part
                    // instead of converting an empty value.
                    if (!patientInformation.controlValue.toString().isEmpty()) {
                        dateOfBirth = DateTimeHelper.getReadableDateStringWithoutTime(patientInformation.controlValue.toString());
                    }
                    break;
                case Location:
                    Location loc = ((LocationSpinnerValue) patientInformation.controlValue).getSelectedItem();
                    if (loc != null) {
                        location = loc.getName();
                    }
                    break;
            }
        }

        if (searchResult.getClinicalUnit() != null) {
            clinicalUnit = searchResult.getClinicalUnit().getName();
        }
        initLabels();
    }

    public Gender getGender() {
        if (gender != null) {
            return gender;
        } else {
            return new Gender();
        }
    }

    public PatientSource getPatientSource() {
        return searchResult.getPatientSource();
    }

    public String getPatientId() {
        return searchResult.getPatientId();
    }

    public ArrayList<PatientInformation> getPatientInformations() {
        return searchResult.getPatientInformations();
    }

    public PatientSearchResult getSearchResult() {
        return this.searchResult;
    }

    public boolean isAdmittedToUnit(String unitId) {
        // Both checks return false when no clinical unit is set, before touching the unit id or
        // the admit state.
        return searchResult.getClinicalUnit() != null && searchResult.getClinicalUnit().getId().equals(unitId) && searchResult.getAdmitState().isAdmitted();
    }

    public boolean isAdmittedToAnyUnit() {
        return searchResult.getClinicalUnit() != null && searchResult.getAdmitState().isAdmitted();
    }


    private void initLabels() {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(searchResult.getDisplayName());
        setTitle(builder);

        SpannableStringBuilder b = new SpannableStringBuilder();
        // Separators go only between present parts. For example, unit "Ward A", no location and
        // birth date "D" give "Ward A - D", and none of the three give an empty subtitle.
        if (clinicalUnit != null) {
            b.append(clinicalUnit);
        }
        if (location != null) {
            if (b.length() != 0) {
                b.append(" - ");
            }
            b.append(location);
        }
        if (dateOfBirth != null) {
            if (b.length() != 0) {
                b.append(" - ");
            }
            b.append(dateOfBirth);
        }
        setSubtitle(b);

        // The unique identifier goes in the location slot only when it differs from the title, so
        // it is not shown twice.
        if (!builder.toString().equals(searchResult.getUniqueIdentifier())) {
            setLocationText(searchResult.getUniqueIdentifier());
        }
    }

}
