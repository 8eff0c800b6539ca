/*
 * Fixed set of three constants, Guardian, Hif and Ibe, with no fields.
 */
package com.philips.guardian.infoobjects;

public enum PatientSource {
    Guardian,
    Hif,
    Ibe
}
