/*
 * Single-method listener that is handed a GenericPatient through onPatientDischarge.
 */
package com.philips.guardian.patient;

public interface IPatientDischargeListener {

    void onPatientDischarge(GenericPatient patient);

}
