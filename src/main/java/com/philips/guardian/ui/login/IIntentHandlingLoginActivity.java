/*
 * Lets a login activity be asked to show a toast requesting login first.
 */
package com.philips.guardian.ui.login;

public interface IIntentHandlingLoginActivity {

    void showLoginFirstToast();

}
