/*
 * Orders patients for display. Patients with no location, or a location named exactly "No Bed",
 * come after all others. Ties are broken by last name, first name, lifetime or encounter id, and
 * finally patient id. Text is compared with a collator at primary strength for the default locale,
 * which ignores case and accent differences. The helpers rely on compare having set the collator
 * field before they run.
 */
package com.philips.guardian.cache;

import com.philips.guardian.patient.GenericPatient;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

class GenericPatientComparator implements Comparator<GenericPatient> {

    private final static String NO_LOCATION_STRING = "No Bed";
    private Collator collator;

    @Override
    public int compare(GenericPatient p1, GenericPatient p2) {

        // The collator is rebuilt on each call so that it follows the current default locale; the
        // helper methods read this field.
        collator = Collator.getInstance(Locale.getDefault());
        collator.setStrength(Collator.PRIMARY);

        int c = compareLocations(p1, p2);
        if (c == 0) {
            c = compareLastNames(p1, p2);
            if (c == 0) {
                c = compareFirstNames(p1, p2);
                if (c == 0) {
                    c = compareLifeTimeIds(p1, p2);
                    if (c == 0) {
                        // Patient ids are compared only when both are present; otherwise the
                        // patients stay equal.
                        if (p1.getPatientId() != null && p2.getPatientId() != null) {
                            c = collator.compare(p1.getPatientId(), p2.getPatientId());
                        }
                    }
                }
            }
        }
        return c;
    }

    private int compareLocations(GenericPatient p1, GenericPatient p2) {
        String location1;
        if (p1.getLocation() == null) {
            location1 = NO_LOCATION_STRING;
        } else {
            location1 = p1.getLocation().getName();
        }
        String location2;
        if (p2.getLocation() == null) {
            location2 = NO_LOCATION_STRING;
        } else {
            location2 = p2.getLocation().getName();
        }

        // A real location named "No Bed" is treated the same as having no location. Two such
        // patients fall through to the collator and compare equal.
        if (location1.equals(NO_LOCATION_STRING) && !location2.equals(NO_LOCATION_STRING)) {
            // Location of patient 1 is "No Bed", location of patient 2 is not
            return 1;
        } else if (!location1.equals(NO_LOCATION_STRING) && location2.equals(NO_LOCATION_STRING)) {
            // Location of patient 2 is "No Bed", location of patient 1 is not
            return -1;
        } else {
            return collator.compare(location1, location2);
        }
    }

    private int compareLastNames(GenericPatient p1, GenericPatient p2) {
        // A missing last name sorts after any present one; two missing names are equal.
        if (p1.getLastName() == null) {
            if (p2.getLastName() == null) {
                return 0;
            }
            else {
                return 1;
            }
        }
        if (p2.getLastName() == null) {
            return -1;
        }
        return collator.compare(p1.getLastName(), p2.getLastName());
    }

    private int compareFirstNames(GenericPatient p1, GenericPatient p2) {
        // As with last names, a missing first name sorts last.
        if (p1.getFirstName() == null) {
            if (p2.getFirstName() == null) {
                return 0;
            }
            else {
                return 1;
            }
        }
        if (p2.getFirstName() == null) {
            return -1;
        }
        return collator.compare(p1.getFirstName(), p2.getFirstName());
    }
    
    private int compareLifeTimeIds(GenericPatient p1, GenericPatient p2) {
        // Lifetime ids are used only when both patients have one; otherwise encounter ids are
        // compared if both exist, and otherwise the patients are equal.
        if (p1.getLifetimeId() != null && p2.getLifetimeId() != null) {
            return collator.compare(p1.getLifetimeId(), p2.getLifetimeId());
        } else if (p1.getEncounterId() != null && p2.getEncounterId() != null) {
            return collator.compare(p1.getEncounterId(), p2.getEncounterId());
        } else {
            return 0;
        }
    }
}
