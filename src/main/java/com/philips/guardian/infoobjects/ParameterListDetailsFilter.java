/*
 * Two filter choices for parameter list details: None or Aperiodic.
 */
package com.philips.guardian.infoobjects;

public enum ParameterListDetailsFilter
{
    None
    , Aperiodic;
	
}
