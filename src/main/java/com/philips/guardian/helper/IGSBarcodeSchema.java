/*
 * Parses a colon-separated patient barcode in which a one-character marker precedes each field,
 * and filters patient lists against a scanned or typed value. isIGSBarcodeSchema is a quick test
 * of whether a string looks like this format. The constructor fills the seven public fields by
 * locating each marker, and getMostImportantBarcodeValue picks one of them to search on. The two
 * static filters then compare a value with the matching GenericPatient property, or with several
 * properties in turn when the type is All.
 */
package com.philips.guardian.helper;

import com.philips.guardian.patient.GenericPatient;

import java.util.ArrayList;
import java.util.List;

public class IGSBarcodeSchema {
    //126456789:@iVitals:%DevelopmentEquipment:&DevelopmentEquipment:#DevelopmentEquipment:$DevelopmentEquipment:^DevelopmentEquipment:!DevelopmentEquipment


    //@{First Name}: %{Middle Name(s) / Initial(s)}: &{Last Name}: ^{Encounter ID}: !{Permanent Medical Record Number (MRN) / LifetimeId}: #{Date of Birth (DoB)}: ${Patient Sex}
    public String FirstName;
    /**
     * Like FirstName above, each of these fields is filled only by the constructor and stays null
     * when its marker is absent from the barcode.
     */
    public String MiddleName;
    public String LastName;
    public String EncounterId;
    public String LifetimeId;
    public String DoB;
    public String PatientSex;


    /**
     * Accepts any string holding at least one ':' and at least one marker, wherever they sit, so
     * "a:b" is rejected while "x@y:z" is accepted; field order and content are not checked.
     */
    public static boolean isIGSBarcodeSchema(String scannedValue) {
        if (scannedValue == null)
            return false;
        if (scannedValue.isEmpty())
            return false;

        if (scannedValue.contains(":")) {
            if (scannedValue.contains("@")
                    || scannedValue.contains("%")
                    || scannedValue.contains("&")
                    || scannedValue.contains("^")
                    || scannedValue.contains("!")
                    || scannedValue.contains("#")
                    || scannedValue.contains("$"))
                return true;
        }
        return false;
    }

    /**
     * Return Lifetime ID if not empty or null. Otherwise fallback to other properties of the schema to identify patients
     *
     * @return most important value available
     */
    public String getMostImportantBarcodeValue() {
        // Checks the fields in a fixed priority, skipping null and empty values, so a schema with
        // only LastName "Lee" and DoB "1970" returns "Lee".
        if (this.LifetimeId != null && !this.LifetimeId.isEmpty())
            return this.LifetimeId;
        else if (this.EncounterId != null && !this.EncounterId.isEmpty())
            return this.EncounterId;
        else if (this.LastName != null && !this.LastName.isEmpty())
            return this.LastName;
        else if (this.DoB != null && !this.DoB.isEmpty())
            return this.DoB;
        else if (this.FirstName != null && !this.FirstName.isEmpty())
            return this.FirstName;
        else if (this.MiddleName != null && !this.MiddleName.isEmpty())
            return this.MiddleName;
        else if (this.PatientSex != null && !this.PatientSex.isEmpty())
            return this.PatientSex;

        // An empty string, not null, signals that no field had a value.
        return "";
    }

    private static int fieldEnd(String barcode, int start) {
        int end = barcode.indexOf(":", start);
        return end < 0 ? barcode.length() : end;
    }

    /**
     * Null and empty input both throw NullPointerException. Only the first occurrence of each
     * marker is read, and its value runs to the next ':' after it. A marker with no ':' after it
     * takes the rest of the input as its value. A field whose marker is absent stays null.
     */
    public IGSBarcodeSchema(String barcode) {
        if (barcode == null)
            throw new NullPointerException("input is null");
        if (barcode.isEmpty())
            throw new NullPointerException("input is empty");

        // Trace for "@Ann:&Lee:!123": '@' gives start 1 and end 4, so FirstName is "Ann"; '&'
        // gives 6 to 9, so LastName is "Lee"; '!' gives start 11 and, with no ':' after it, end
        // 14, so LifetimeId is "123". A marker that is the last character yields an empty string
        // rather than null, and markers may come in any order.
        if (barcode.contains("@")) {
            int firstNameStart = barcode.indexOf("@") + 1;
            FirstName = barcode.substring(firstNameStart, fieldEnd(barcode, firstNameStart));
        }
        if (barcode.contains("%")) {
            int middleNameStart = barcode.indexOf("%") + 1;
            MiddleName = barcode.substring(middleNameStart, fieldEnd(barcode, middleNameStart));
        }
        // indexOf searches the whole input, so a marker character inside another field's text
        // counts as that marker; in "@A&B:&Lee" the LastName read is "B".
        if (barcode.contains("&")) {
            int lastNameStart = barcode.indexOf("&") + 1;
            LastName = barcode.substring(lastNameStart, fieldEnd(barcode, lastNameStart));
        }
        if (barcode.contains("^")) {
            int encounterIdStart = barcode.indexOf("^") + 1;
            EncounterId = barcode.substring(encounterIdStart, fieldEnd(barcode, encounterIdStart));
        }
        if (barcode.contains("!")) {
            int lifetimeIdStart = barcode.indexOf("!") + 1;
            LifetimeId = barcode.substring(lifetimeIdStart, fieldEnd(barcode, lifetimeIdStart));
        }
        if (barcode.contains("#")) {
            int dobStart = barcode.indexOf("#") + 1;
            DoB = barcode.substring(dobStart, fieldEnd(barcode, dobStart));
        }
        if (barcode.contains("$")) {
            int patientSexStart = barcode.indexOf("$") + 1;
            PatientSex = barcode.substring(patientSexStart, fieldEnd(barcode, patientSexStart));

        }
    }

    /**
     * Method to filter patient list by using barcode value, either from a scanned barcode or a manually typed value
     **/
    public static List<GenericPatient> FilterPatientsWithBarcodeValue(String barcodeValue, BarcodeTypes barcodeType, List<GenericPatient> patientList) {
        //Check for empty input
        if (barcodeValue == null || barcodeValue.isEmpty()) {
            // Empty input returns the caller's own list object, unfiltered, while any other input
            // returns a new list, so code that edits the result must allow for both.
            return patientList;
        }

        List<GenericPatient> filteredList = getAllMatchingPatients(barcodeValue, barcodeType, patientList);

        return filteredList;
    }


    /**
     * Builds a new list of patients whose chosen property equals barcodeValue exactly and
     * case-sensitively, keeping input order; a matching patient that appears twice in the input
     * appears twice in the result. A null patientList throws NullPointerException, and so does a
     * null barcodeType once the first patient reaches the switch.
     */
    public static List<GenericPatient> getAllMatchingPatients(String barcodeValue, BarcodeTypes barcodeType, List<GenericPatient> patientList) {
        List<GenericPatient> filteredList = new ArrayList<GenericPatient>();
        // An empty input list returns a new empty list before barcodeType is ever read.
        if (patientList.isEmpty()) {
            return filteredList;
        }
        for (GenericPatient currentPatient : patientList) {
            switch (barcodeType) {

                case LifetimeId:
                    if (currentPatient.getLifetimeId() != null)
                        if (currentPatient.getLifetimeId().equals(barcodeValue))
                            filteredList.add(currentPatient);
                    break;

                case EncounterId:
                    if (currentPatient.getEncounterId() != null)
                        if (currentPatient.getEncounterId().equals(barcodeValue))
                            filteredList.add(currentPatient);
                    break;

                case DoB:
                    if (currentPatient.getDateOfBirth() != null)
                        if (currentPatient.getDateOfBirth().equals(barcodeValue))
                            filteredList.add(currentPatient);
                    break;

                case LastName:
                    if (currentPatient.getLastName() != null)
                        if (currentPatient.getLastName().equals(barcodeValue))
                            filteredList.add(currentPatient);
                    break;

                case FirstName:
                    if (currentPatient.getFirstName() != null)
                        if (currentPatient.getFirstName().equals(barcodeValue))
                            filteredList.add(currentPatient);
                    break;

                case MiddleName:
                    if (currentPatient.getMiddleName() != null)
                        if (currentPatient.getMiddleName().equals(barcodeValue))
                            filteredList.add(currentPatient);
                    break;

                // Patient sex is compared with the label of the patient's gender, and in the next
                // case location is compared with its name, not with the objects themselves.
                case PatientSex:
                    if (currentPatient.getGender() != null)
                        if (currentPatient.getGender().getLabel().equals(barcodeValue))
                            filteredList.add(currentPatient);
                    break;

                case Location:
                    if (currentPatient.getLocation() != null)
                        if (currentPatient.getLocation().getName().equals(barcodeValue))
                            filteredList.add(currentPatient);
                    break;

                // Tries the properties in the order LifetimeId, EncounterId, location name,
                // LastName, FirstName, MiddleName, DoB, gender label; each inner break leaves the
                // switch on the first match, so a patient whose first and last names both equal
                // the value is added once.
                case All:
                    if (currentPatient.getLifetimeId() != null)
                        if (currentPatient.getLifetimeId().equals(barcodeValue)) {
                            filteredList.add(currentPatient);
                            break;
                        }
                    if (currentPatient.getEncounterId() != null)
                        if (currentPatient.getEncounterId().equals(barcodeValue)) {
                            filteredList.add(currentPatient);
                            break;
                        }
                    if (currentPatient.getLocation() != null)
                        if (currentPatient.getLocation().getName().equals(barcodeValue)) {
                            filteredList.add(currentPatient);
                            break;
                        }
                    if (currentPatient.getLastName() != null)
                        if (currentPatient.getLastName().equals(barcodeValue)) {
                            filteredList.add(currentPatient);
                            break;
                        }
                    if (currentPatient.getFirstName() != null)
                        if (currentPatient.getFirstName().equals(barcodeValue)) {
                            filteredList.add(currentPatient);
                            break;
                        }
                    if (currentPatient.getMiddleName() != null)
                        if (currentPatient.getMiddleName().equals(barcodeValue)) {
                            filteredList.add(currentPatient);
                            break;
                        }
                    if (currentPatient.getDateOfBirth() != null)
                        if (currentPatient.getDateOfBirth().equals(barcodeValue)) {
                            filteredList.add(currentPatient);
                            break;
                        }
                    if (currentPatient.getGender() != null)
                        if (currentPatient.getGender().getLabel().equals(barcodeValue)) {
                            filteredList.add(currentPatient);
                            break;
                        }
                    break;
                // Enum values without a case of their own add nothing.
                default:
                    break;
            }
        }

        return filteredList;
    }
}
