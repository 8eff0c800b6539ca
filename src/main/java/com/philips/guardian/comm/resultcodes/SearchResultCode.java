package com.philips.guardian.comm.resultcodes;

/**
 * Search result codes
 */
public enum SearchResultCode {
    /**
     * Like PatientActionResultCode, these constants have no explicit numeric codes.
     */
    Success,
    Failure,
    TooManyResults
}
