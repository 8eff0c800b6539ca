/*
 * Chooses whether parameters are shown as a list or as a graphic view.
 */
package com.philips.guardian.infoobjects;

public enum ParameterViewFilter
{
    ListView,
    GraphicView;


	
}
