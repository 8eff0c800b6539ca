/*
 * Names the two mobile client platforms, Android and iOS, as enum constants.
 */
package com.philips.guardian.infoobjects;

public enum MobileClientDeviceType
{
    Android
    , iOS;
}
