/*
 * Two search filter choices, All and Patients, carrying no extra values.
 */
package com.philips.guardian.infoobjects.search;

public enum SearchFilter {
    All,
    Patients
}
