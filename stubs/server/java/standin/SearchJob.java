/*
 * Stand-in server for tests and manual runs (not part of the app).
 * Job: search. ManualSearchMessage (typed text, SearchFilter All or Patients), BarcodeSearchMessage
 * (camera or hardware scanner) and RfidSearchMessage (NFC tag) are answered with the request itself
 * filled in (same class and message id, search value echoed): Result, and the matching patients of
 * every unit (with unit, admit state and fields), equipment and locations of the whole store.
 * Typed text matches parts of names and codes; a barcode or tag matches a whole code (see seed.txt).
 * A connection that is not logged in gets Failure.
 */
package standin;

import com.philips.guardian.comm.messages.BarcodeSearchMessage;
import com.philips.guardian.comm.messages.BaseSearchMessage;
import com.philips.guardian.comm.messages.ManualSearchMessage;
import com.philips.guardian.comm.messages.RfidSearchMessage;
import com.philips.guardian.comm.resultcodes.SearchResultCode;
import com.philips.guardian.equipment.Equipment;
import com.philips.guardian.helper.IGSBarcodeSchema;
import com.philips.guardian.infoobjects.Location;
import com.philips.guardian.infoobjects.PatientSource;
import com.philips.guardian.infoobjects.search.PatientSearchResult;
import com.philips.guardian.infoobjects.search.SearchFilter;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Locale;
import java.util.function.Predicate;

final class SearchJob {

    /**
     * More hits than this are cut off and answered with TooManyResults.
     */
    static final int MAX_RESULTS = 20;

    /**
     * What a record is matched on: typed text, a scanned code, an NFC tag.
     */
    private enum By { TEXT, CODE, TAG }

    private SearchJob() {
    }

    static void register(StandInServer server) {
        server.on(ManualSearchMessage.class, SearchJob::manual);
        server.on(BarcodeSearchMessage.class, SearchJob::barcode);
        server.on(RfidSearchMessage.class, SearchJob::rfid);
    }

    /**
     * Case-insensitive part of a patient's name, lifetime or encounter id, a device's label or
     * serial, a bed's name.
     */
    private static void manual(Session session, ManualSearchMessage request) {
        String text = String.valueOf(request.getSearchValue()).trim().toLowerCase(Locale.ROOT);
        answer(session, request, By.TEXT, key -> !text.isEmpty() && key.toLowerCase(Locale.ROOT).contains(text));
    }

    /**
     * A whole code: a patient's lifetime or encounter id (plain, or a wristband in the IGS form
     * "@First:&Last:!MRN:", reduced to its most important value), a device's serial or label, a
     * bed's barcode. The barcode type is not needed.
     */
    private static void barcode(Session session, BarcodeSearchMessage request) {
        String code = String.valueOf(request.getSearchValue()).trim();
        if (IGSBarcodeSchema.isIGSBarcodeSchema(code)) {
            try {
                code = new IGSBarcodeSchema(code).getMostImportantBarcodeValue();
            } catch (RuntimeException e) {
                // a wristband the schema cannot read; the whole text is matched
            }
        }
        String value = code;
        answer(session, request, By.CODE, key -> key.equalsIgnoreCase(value));
    }

    /**
     * The tag id (RfidIdString, in hex) or the text of the tag's first record (SearchValue) equals
     * the rfid of a patient, device or bed.
     */
    private static void rfid(Session session, RfidSearchMessage request) {
        StringBuilder tagId = new StringBuilder();
        for (byte b : decode(request.getIdString())) {
            tagId.append(String.format("%02X", b));
        }
        String text = new String(decode(request.getSearchValue()), StandardCharsets.UTF_8).trim();
        answer(session, request, By.TAG, key -> key.equalsIgnoreCase(tagId.toString()) || key.equalsIgnoreCase(text));
    }

    private static byte[] decode(String base64) {
        return base64 == null ? new byte[0] : Base64.getMimeDecoder().decode(base64);
    }

    private static void answer(Session session, BaseSearchMessage request, By by, Predicate<String> hit) {
        if (!session.isLoggedIn()) {
            request.setSearchResultCode(SearchResultCode.Failure);
            session.send(Wire.reply(request, request));
            return;
        }
        Store store = session.getStore();
        boolean patientsOnly = request.getSearchFilter() == SearchFilter.Patients;
        ArrayList<PatientSearchResult> patients = new ArrayList<>();
        ArrayList<Equipment> equipment = new ArrayList<>();
        ArrayList<Location> locations = new ArrayList<>();
        int room = MAX_RESULTS;
        for (Store.Patient patient : store.patients.values()) {
            if (matches(hit, keys(patient, by)) && room-- > 0) {
                patients.add(result(store, patient));
            }
        }
        for (Store.Equipment device : store.equipment.values()) {
            if (!patientsOnly && matches(hit, keys(device, by)) && room-- > 0) {
                equipment.add(Views.equipment(device));
            }
        }
        for (Store.Bed bed : store.beds.values()) {
            if (!patientsOnly && matches(hit, keys(bed, by)) && room-- > 0) {
                locations.add(Views.location(bed));
            }
        }
        request.setSearchResultCode(room < 0 ? SearchResultCode.TooManyResults : SearchResultCode.Success);
        request.setPatientSearchResult(patients);
        request.setEquipmentSearchResult(equipment);
        request.setLocationSearchResults(locations);
        session.send(Wire.reply(request, request));
    }

    private static boolean matches(Predicate<String> hit, String... keys) {
        for (String key : keys) {
            if (key != null && hit.test(key)) {
                return true;
            }
        }
        return false;
    }

    private static String[] keys(Store.Patient patient, By by) {
        switch (by) {
            case TEXT:
                return new String[] {Views.displayName(patient), patient.firstName + " " + patient.lastName,
                        patient.lifetimeId, patient.encounterId};
            case CODE:
                return new String[] {patient.lifetimeId, patient.encounterId};
            default:
                return new String[] {patient.rfid};
        }
    }

    private static String[] keys(Store.Equipment device, By by) {
        return by == By.TAG ? new String[] {device.rfid} : new String[] {device.label, device.serial};
    }

    private static String[] keys(Store.Bed bed, By by) {
        switch (by) {
            case TEXT:
                return new String[] {bed.name};
            case CODE:
                return new String[] {bed.barcode};
            default:
                return new String[] {bed.rfid};
        }
    }

    /**
     * The unit only while the patient is admitted (the app offers Admit for a patient without
     * one); the fields (PatientInfoJob's, with the beds of the patient's unit) are what an admit
     * or transfer sends back.
     */
    static PatientSearchResult result(Store store, Store.Patient patient) {
        PatientSearchResult result = new PatientSearchResult();
        result.setPatientId(patient.id);
        if (patient.admitState.isAdmitted() && patient.unit != null) {
            result.setClinicalUnit(Views.clinicalUnit(patient.unit));
        }
        result.setAdmitState(patient.admitState);
        result.setPatientSource(PatientSource.Guardian);
        result.setPatientInformations(PatientInfoJob.fields(store, patient, patient.unit));
        Wire.set(result, "displayName", Views.displayName(patient));
        Wire.set(result, "uniqueIdentifier", patient.lifetimeId);
        return result;
    }
}
