/*
 * Base for serializable control values; every concrete subclass must define its own toString.
 */
package com.philips.guardian.infoobjects;

import java.io.Serializable;

public abstract class ControlValue implements Serializable
{
   public abstract String toString();
}
