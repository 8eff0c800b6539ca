/*
 * Gives access to the current session manager through a single getter.
 */
package com.philips.guardian;

public interface ISessionHolder {

    ISessionManager getSession();

}
