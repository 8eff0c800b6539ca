/*
 * Patient action outcomes declared without explicit codes, so each constant's only number is its
 * ordinal, from Unknown at 0 to IdentifiersTooLong at 12.
 */
package com.philips.guardian.comm.resultcodes;

/**
 * Patient action result codes
 */
public enum PatientActionResultCode {
    Unknown,
    Admitted,
    Updated,
    IdentifiersNotUnique,
    IdenfifiersNotSufficient,
    LocationAssignmentFailed,
    AlreadyAdmitted,
    Discharged,
    ConcurrentPatientMaximumReached,
    DischargedPending,
    HifPatientIdMaskNotSet,
    AlreadyAdmittedInOtherUnit,
    IdentifiersTooLong
}
