/*
 * Declares two string accessors an item must supply: its id and the patient it is assigned to.
 */
package com.philips.guardian.comm;

public interface IListItem {

    String getId();
    String getAssignedToPatient();
}
