/*
 * Lists admission states; isAdmitted counts Admitted, AdmittedOverflow and AdmittedLimitExceeded
 * as admitted.
 */
package com.philips.guardian.infoobjects;

public enum AdmitState 
{
    Unknown,
    NotAdmitted,
    Admitted,
    Discharged,
    AdmittedOverflow,
    AdmittedLimitExceeded,
    DischargePending;

	public boolean isAdmitted() 
	{
		return equals( Admitted ) || equals( AdmittedOverflow ) || equals( AdmittedLimitExceeded );
	}
};
