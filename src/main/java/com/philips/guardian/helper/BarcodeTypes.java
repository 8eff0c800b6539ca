/*
 * Declares nine constants: All, patient identifiers, location, name parts, birth date and sex.
 */
package com.philips.guardian.helper;

public enum BarcodeTypes {
    All, LifetimeId, EncounterId, Location, FirstName, MiddleName, LastName, DoB, PatientSex
}
