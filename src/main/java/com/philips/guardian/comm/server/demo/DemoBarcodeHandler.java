/*
 * Resolves a scanned barcode search against the demo server's caches and writes the results back
 * onto the same BarcodeSearchMessage, returning whether the scan was handled. handleBarcode picks
 * one branch by the barcode's type and shape. QR codes map to a bed location, and bracketed codes
 * starting with "[A2" carry an equipment label. IGS-schema codes are matched field by field
 * against cached patients, and any other text is tried both as a patient value and as equipment.
 * The helpers read the server's equipment cache, its patient cache and its empty
 * patient-information template.
 */
package com.philips.guardian.comm.server.demo;

import android.util.Log;

import com.philips.guardian.cache.EquipmentCache;
import com.philips.guardian.comm.messages.BarcodeSearchMessage;
import com.philips.guardian.equipment.Equipment;
import com.philips.guardian.helper.BarcodeTypes;
import com.philips.guardian.helper.DateTimeHelper;
import com.philips.guardian.helper.IGSBarcodeSchema;
import com.philips.guardian.infoobjects.DateTimeValue;
import com.philips.guardian.infoobjects.Location;
import com.philips.guardian.infoobjects.TextValue;
import com.philips.guardian.infoobjects.search.BarcodeType;
import com.philips.guardian.infoobjects.search.PatientSearchResult;
import com.philips.guardian.patient.GenericPatient;
import com.philips.guardian.ui.navigation.BarcodeHelper;
import com.philips.guardian.ui.patient.PatientInformation;

import java.util.ArrayList;
import java.util.List;

public class DemoBarcodeHandler {
    private static final String TAG = "DEMOBarcodeHandler";

    private DemoServer server;

    /**
     * Package-private; the server is kept only to reach its caches and templates, and the handler
     * holds no other state.
     */
    DemoBarcodeHandler(DemoServer server){
        this.server = server;
    }

    /**
     * Returns true only when the chosen branch accepted the scan. The QR and IGS branches always
     * return true, while the bracketed and fallback branches depend on handleEquipment. A null or
     * empty search value returns false before any branch runs.
     */
    boolean handleBarcode(BarcodeSearchMessage msg) {
        String barcode = msg.getSearchValue();
        if((barcode == null) || barcode.isEmpty()){
            Log.w(TAG, "handleBarcode(): barcode was null or empty");
            return false;
        }

        // The type check comes before any text-shape check, so a QR code whose text also looks
        // bracketed or IGS-shaped is still treated as a bed label.
        if(msg.getType() == BarcodeType.QR_CODE){
            String qrCodeValue = msg.getSearchValue();
            String locationId = "";

            switch (qrCodeValue) {
                case "Bed01":
                    locationId = "834bd9b5-02d8-4d55-bad1-56506a8223fc";
                    break;
                case "Bed02":
                    locationId = "f58df66f-3d6d-4f3f-9090-6377f3bd07e8";
                    break;
                case "Bed03":
                    locationId = "298f8fef-9df1-4905-9176-362b5c16159a";
                    break;
                case "Bed04":
                    locationId = "208ce2a2-e432-498f-9531-3512f086375f";
                    break;
                // Any other QR text keeps the initial id, yet a single Location is still returned,
                // named after the scanned text.
                default:
                    break;
            }

            final String finalLocationId = locationId;
            msg.setLocationSearchResults(new ArrayList<Location>() {
                {
                    add(new Location(finalLocationId, msg.getSearchValue()));
                }
            });
            return true;
        }else if (barcode.startsWith("[A2") && barcode.endsWith("]")) {
            if (!barcode.startsWith(";11", 5)) {
                // This path drops out of the if chain to the final return false, so no result is
                // set on msg.
                Log.w(TAG, "handleBarcode(): Philips barcode did not contain ;11  >" + barcode + "<");
            } else {
                String equipLabelId = barcode.substring(8, barcode.length()-1);

                if (handleEquipment(equipLabelId)) {
                    msg.setEquipmentSearchResult(new ArrayList<Equipment>() {
                        {
                            add(new Equipment(equipLabelId, equipLabelId));
                        }
                    });
                    return true;
                }
                return false;
            }
        } else if (IGSBarcodeSchema.isIGSBarcodeSchema(barcode)) {
            IGSBarcodeSchema igsBarcodeSchema = new IGSBarcodeSchema(barcode);
            List<GenericPatient> patients = handleIGSBarcodeSchema(igsBarcodeSchema);
            ArrayList<PatientSearchResult> psrs = new ArrayList<>();

            if(patients.isEmpty()) {
                PatientSearchResult psr = new PatientSearchResult();
                psr.setPatientId("00000000-0000-0000-0000-000000000000");
                psr.setPatientInformations(convertIGSBarcodeToPatientInfo(igsBarcodeSchema));
                psrs.add(psr);
            }
            else {
                for (GenericPatient patient : patients) {
                    PatientSearchResult psr = new PatientSearchResult();
                    psr.setPatientId(patient.getPatientId());
                    psrs.add(psr);
                }
            }
            msg.setPatientSearchResult(psrs);
            return true;
        } else {
            // In the fallback, the raw text is matched against every barcode field of all cached
            // patients. Any matches are stored on msg, even though the return value depends only
            // on the equipment check below.
            List<GenericPatient> allPatients = server.getPatientCache().getAll();
            List<GenericPatient> patients = IGSBarcodeSchema.getAllMatchingPatients(barcode, BarcodeTypes.All, allPatients);

            if(patients != null && !patients.isEmpty()) {
                ArrayList<PatientSearchResult> psrs = new ArrayList<>();
                for (GenericPatient patient : patients) {
                    PatientSearchResult psr = new PatientSearchResult();
                    psr.setPatientId(patient.getPatientId());
                    psrs.add(psr);
                }
                msg.setPatientSearchResult(psrs);
            }
            if (handleEquipment(barcode)) {
                msg.setEquipmentSearchResult(new ArrayList<Equipment>() {
                    {
                        add(new Equipment(barcode, barcode));
                    }
                });
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if the barcode names equipment assigned to a patient, or names no known
     * equipment but carries a biosensor prefix. Lookup goes by cache key first, then by equipment
     * label. A label search must yield exactly one item, so zero or several matches count as not
     * found.
     */
    private boolean handleEquipment(String barcode) {
        if((barcode == null) || barcode.isEmpty()){
            Log.w(TAG, "handleEquipment(): equipmentId was null or empty");
            return false;
        }

        Equipment e = null;

        e = server.getEquipmentCache().get(barcode);
        BarcodeHelper.getEquipmentIdPrefix(barcode);
        if(e == null){
            List<Equipment> equipmentList = server.getEquipmentCache().getAll(EquipmentCache.withEquipmentLabel(barcode));
            // When a VC biosensor label finds nothing, the search is retried without its first
            // character, so "XABC" is retried as "ABC".
            if(equipmentList.size() == 0 && BarcodeHelper.equipmentIdStartsWithPrefixOfVCBiosensor(barcode)){
                equipmentList = server.getEquipmentCache().getAll(EquipmentCache.withEquipmentLabel(barcode.substring(1)));
            }
            if(equipmentList.size() == 1){
                e = equipmentList.get(0);
            }
        }
        if(e == null){
            if(BarcodeHelper.equipmentIdStartsWithPrefixOfAnyBioSensor(barcode)){
                return true;
            }else {
                return false;
            }
        }else{
            // Known equipment counts only when assigned. A null assignment, or the same fixed id
            // used for unmatched IGS results, gives false.
            if(e.getAssignedToPatient() == null || e.getAssignedToPatient().contentEquals("00000000-0000-0000-0000-000000000000")){
                return false;
            }
        }
        Log.d(TAG, "handleEquipment(): found equipment ["+e.getEquipmentLabel()+"] and assigned patient ["+ e.getAssignedToPatient()+"]");
        return true;
    }

    /**
     * Narrows all cached patients by each IGS field in turn: lifetime id, encounter id, last name,
     * date of birth, first name, middle name and sex. Each filter receives the previous survivors,
     * and the method returns as soon as the list is empty. The result therefore holds only
     * patients that passed every filter applied.
     */
    private List<GenericPatient> handleIGSBarcodeSchema(IGSBarcodeSchema barcodeSchema) {
        List<GenericPatient> allPatients = server.getPatientCache().getAll();
        List<GenericPatient> patients = null;

        patients =  IGSBarcodeSchema.FilterPatientsWithBarcodeValue(barcodeSchema.LifetimeId, BarcodeTypes.LifetimeId, allPatients);
        if(patients.isEmpty()){
            return patients;
        }
        patients =  IGSBarcodeSchema.FilterPatientsWithBarcodeValue(barcodeSchema.EncounterId, BarcodeTypes.EncounterId, patients);
        if(patients.isEmpty()){
            return patients;
        }
        patients =  IGSBarcodeSchema.FilterPatientsWithBarcodeValue(barcodeSchema.LastName, BarcodeTypes.LastName, patients);
        if(patients.isEmpty()){
            return patients;
        }
        patients = IGSBarcodeSchema.FilterPatientsWithBarcodeValue(barcodeSchema.DoB, BarcodeTypes.DoB, patients);
        if(patients.isEmpty()){
            return patients;
        }
        patients = IGSBarcodeSchema.FilterPatientsWithBarcodeValue(barcodeSchema.FirstName, BarcodeTypes.FirstName, patients);
        if(patients.isEmpty()){
            return patients;
        }
        patients = IGSBarcodeSchema.FilterPatientsWithBarcodeValue(barcodeSchema.MiddleName, BarcodeTypes.MiddleName, patients);
        if(patients.isEmpty()){
            return patients;
        }
        patients = IGSBarcodeSchema.FilterPatientsWithBarcodeValue(barcodeSchema.PatientSex, BarcodeTypes.PatientSex, patients);
        if(patients.isEmpty()){
            return patients;
        }
        return patients;
    }

    /**
     * Fills the server's empty patient-information entries from the IGS name and birth-date
     * fields. Only first-name, last-name, middle-name and date-of-birth entries are kept, and all
     * other types are dropped. A null barcode field leaves its entry at its empty value.
     */
    private ArrayList<PatientInformation> convertIGSBarcodeToPatientInfo(IGSBarcodeSchema igsBarcode) {

        ArrayList<PatientInformation> emptyPatientInfos = server.generateEmptyPatientInformations();
        ArrayList<PatientInformation> resultPatientInfos = new ArrayList<>();

        for (PatientInformation pi : emptyPatientInfos) {
            switch (pi.type) {
                case FirstName:
                     if(igsBarcode.FirstName != null)
                        ((TextValue) pi.controlValue).setText(igsBarcode.FirstName);
                    resultPatientInfos.add(pi);
                    break;
                case LastName:
                    if(igsBarcode.LastName != null)
                        ((TextValue) pi.controlValue).setText(igsBarcode.LastName);
                    resultPatientInfos.add(pi);
                    break;
                case DateOfBirth:
                    if(igsBarcode.DoB != null) {
                        // The entry holds a DateTimeValue rather than text, so the barcode's
                        // readable date is converted to ISO 8601 before being set.
                        String isoDate = DateTimeHelper.fromReadableDateStringToIso8601(igsBarcode.DoB, false);
                        ((DateTimeValue) pi.controlValue).setDatetime(isoDate);
                    }
                    resultPatientInfos.add(pi);
                    break;
                case MiddleName:
                    if(igsBarcode.MiddleName != null)
                        ((TextValue) pi.controlValue).setText(igsBarcode.MiddleName);
                    resultPatientInfos.add(pi);
                    break;
            }
        }
        return resultPatientInfos;
    }
}
