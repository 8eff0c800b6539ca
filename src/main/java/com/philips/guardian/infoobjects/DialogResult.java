/*
 * Lists the three answers a dialog can return: Yes, No or Cancel.
 */
package com.philips.guardian.infoobjects;

public enum DialogResult
{
    Yes
    , No
    , Cancel;
}
