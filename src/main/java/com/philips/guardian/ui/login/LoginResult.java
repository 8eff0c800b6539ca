package com.philips.guardian.ui.login;

/**
 * Outcome of AsyncLoginTask. Only SUCCESS starts the initial data loading.
 */
public enum LoginResult {

    SUCCESS,
    NO_ANSWER, // login did not produce any answer from the server
    DENIED, // the server denied access
    BLOCKED, // the server blocked access
    CANCELED, // login was canceled
    ERROR, // unexpected error
    TIMEOUT,
    UNSUPPORTED // the server answered that the login is unsupported
}
