/*
 * Stand-in server for tests and manual runs (not part of the app).
 * Job: the patient information tab. PatientInfoMessage(id) is answered with the patient's field
 * list, PatientInfoMessage() with the empty admit form; PatientUpdateMessage checks and stores the
 * edited fields and answers with the result, then pushes PatientListMessage Update and
 * PatientRefreshMessage to the unit (a protocol change also EwsJob's pushes). The field list
 * (built from the patient, the unit's free beds and the protocols), its checks and how it is stored
 * are shared with AdmissionJob.
 */
package standin;

import static com.philips.guardian.ui.patient.PatientInformationFieldType.*;

import com.philips.guardian.comm.messages.Operation;
import com.philips.guardian.comm.messages.PatientInfoMessage;
import com.philips.guardian.comm.messages.PatientListMessage;
import com.philips.guardian.comm.messages.PatientRefreshMessage;
import com.philips.guardian.comm.messages.PatientUpdateMessage;
import com.philips.guardian.comm.resultcodes.PatientActionResultCode;
import com.philips.guardian.infoobjects.CheckboxValue;
import com.philips.guardian.infoobjects.ControlValue;
import com.philips.guardian.infoobjects.DateTimeValue;
import com.philips.guardian.infoobjects.Gender;
import com.philips.guardian.infoobjects.GenderSpinnerValue;
import com.philips.guardian.infoobjects.Location;
import com.philips.guardian.infoobjects.LocationSpinnerValue;
import com.philips.guardian.infoobjects.PatientCategorySpinnerValue;
import com.philips.guardian.infoobjects.Protocol;
import com.philips.guardian.infoobjects.ProtocolSpinnerValue;
import com.philips.guardian.infoobjects.SpinnerValue;
import com.philips.guardian.infoobjects.TextValue;
import com.philips.guardian.patient.PatientActionResult;
import com.philips.guardian.patient.PatientCategory;
import com.philips.guardian.patient.PatientSex;
import com.philips.guardian.ui.patient.PatientInformation;
import com.philips.guardian.ui.patient.PatientInformationFieldType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

import org.joda.time.DateTime;

final class PatientInfoJob {

    /**
     * Free-text fields kept in Store.Patient.info, and the check boxes kept there as "true"/"false".
     */
    private static final List<PatientInformationFieldType> INFO_TEXTS = Arrays.asList(Height, Weight, DiagnosesAndNotes);
    private static final List<PatientInformationFieldType> INFO_CHECKS = Arrays.asList(Isolated, RiskOfFall);

    private PatientInfoJob() {
    }

    static void register(StandInServer server) {
        server.on(PatientInfoMessage.class, PatientInfoJob::info);
        server.on(PatientUpdateMessage.class, PatientInfoJob::update);
    }

    /**
     * With a patient id: that patient's fields (none for an unknown id); without: the admit form.
     */
    private static void info(Session session, PatientInfoMessage request) {
        ArrayList<PatientInformation> fields = new ArrayList<>();
        Store.Patient patient = byId(session.getStore(), request.getPatientId());
        if (session.isLoggedIn() && (request.getPatientId() == null || patient != null)) {
            fields = fields(session.getStore(), patient, session.getUnit());
        }
        session.send(Wire.reply(request, new PatientInfoMessage(request.getPatientId(), fields)));
    }

    /**
     * Only admitted patients of the caregiver's unit can be edited. Fields not in the message stay
     * as they are (the location dialog sends only the bed).
     */
    private static void update(Session session, PatientUpdateMessage request) {
        Store store = session.getStore();
        Store.Patient patient = byId(store, request.getPatientId());
        List<PatientInformation> fields = request.getPatientInformations() == null
                ? Collections.<PatientInformation>emptyList() : request.getPatientInformations();
        PatientActionResult result;
        boolean changed = false;
        if (patient == null || !session.isLoggedIn() || patient.unit != session.getUnit() || !patient.admitState.isAdmitted()) {
            result = result(PatientActionResultCode.Unknown, "The patient is not admitted in this unit.");
        } else if ((result = check(store, patient, session.getUnit(), fields)) == null) {
            Store.Protocol protocol = patient.protocol;
            changed = apply(store, patient, fields, DateTime.now());
            if (patient.protocol != protocol) {
                EwsJob.protocolChanged(session.getServer(), patient);
            }
            result = result(PatientActionResultCode.Updated, "Patient information saved.");
        }
        PatientUpdateMessage answer = new PatientUpdateMessage(request.getPatientId());
        answer.setResult(result);
        session.send(Wire.reply(request, answer));
        if (changed) {
            pushChanged(session.getServer(), patient);
        }
    }

    /**
     * The unit's clients replace the patient in their lists and fetch its fields again.
     */
    static void pushChanged(StandInServer server, Store.Patient patient) {
        server.pushToUnit(patient.unit, patientList(Operation.Update, patient));
        PatientRefreshMessage refresh = new PatientRefreshMessage();
        Wire.set(refresh, "patientId", patient.id);
        server.pushToUnit(patient.unit, refresh);
    }

    /**
     * Console: set <patient> <field> <value> for a text, date (yyyy-MM-dd) or check-box field.
     */
    static String setCommand(StandInServer server, String[] args) {
        Store store = server.getStore();
        Store.Patient patient = args.length < 4 ? null : store.patients.get(args[1]);
        PatientInformation field = new PatientInformation();
        for (PatientInformationFieldType type : Arrays.asList(LastName, FirstName, LifetimeId, EncounterId, DateOfBirth,
                Height, Weight, DiagnosesAndNotes, Isolated, RiskOfFall)) {
            if (args.length >= 4 && type.name().equalsIgnoreCase(args[2])) {
                field.type = type;
            }
        }
        if (patient == null || field.type == null) {
            return "unknown patient, or not a text, date or check-box field";
        }
        String value = String.join(" ", Arrays.copyOfRange(args, 3, args.length));
        field.controlValue = INFO_CHECKS.contains(field.type) ? check(value)
                : field.type == DateOfBirth ? new DateTimeValue(value) : text(value);
        List<PatientInformation> fields = Collections.singletonList(field);
        PatientActionResult error = check(store, patient, patient.unit, fields);
        if (error != null) {
            return error.getPatientActionResultAnswer();
        }
        if (apply(store, patient, fields, DateTime.now()) && patient.admitState.isAdmitted()) {
            pushChanged(server, patient);
        }
        return Views.displayName(patient) + ": " + field.type + " = " + stored(patient, field.type);
    }

    static PatientListMessage patientList(Operation operation, Store.Patient patient) {
        PatientListMessage message = new PatientListMessage();
        message.setOperation(operation.toString());
        message.setPatientList(new ArrayList<>(Collections.singletonList(Views.patient(patient))));
        return message;
    }

    static Store.Patient byId(Store store, String id) {
        for (Store.Patient patient : store.patients.values()) {
            if (patient.id.equalsIgnoreCase(String.valueOf(id))) {
                return patient;
            }
        }
        return null;
    }

    static PatientActionResult result(PatientActionResultCode code, String text) {
        PatientActionResult result = new PatientActionResult();
        result.setPatientActionResultCode(code);
        result.setPatientActionResultAnswer(text);
        return result;
    }

    //region Field list
    /**
     * The fields the app shows and edits, in this order; for a null patient the empty admit form
     * (no admission time). Required: last name and MRN. The bed list holds "no bed" and the unit's
     * free beds (plus the patient's own).
     */
    static ArrayList<PatientInformation> fields(Store store, Store.Patient patient, Store.Unit unit) {
        Store.Patient p = patient == null ? new Store.Patient() : patient;
        ArrayList<PatientInformation> fields = new ArrayList<>();
        fields.add(field(patient, LastName, "Last name", true, text(p.lastName)));
        fields.add(field(patient, FirstName, "First name", false, text(p.firstName)));
        fields.add(field(patient, LifetimeId, "MRN", true, text(p.lifetimeId)));
        fields.add(field(patient, EncounterId, "Encounter", false, text(p.encounterId)));
        fields.add(field(patient, DateOfBirth, "Date of birth", false, new DateTimeValue(p.dateOfBirth == null ? "" : p.dateOfBirth)));
        fields.add(field(patient, Gender, "Gender", false, gender(p.sex == null ? PatientSex.SexUnknown : p.sex)));
        fields.add(field(patient, PatientCategory, "Category", false, category(p.category == null ? com.philips.guardian.patient.PatientCategory.Adult : p.category)));
        fields.add(field(patient, Location, "Bed", false, beds(store, unit, p)));
        if (patient != null) {
            PatientInformation admitted = field(patient, WardAdmissionTime, "Admitted", false, new DateTimeValue(Wire.time(patient.admissionTime)));
            admitted.isReadonly = true;
            fields.add(admitted);
        }
        fields.add(number(field(patient, Height, "Height", false, text(p.info.get(Height.name()))), "cm", 300));
        fields.add(number(field(patient, Weight, "Weight", false, text(p.info.get(Weight.name()))), "kg", 500));
        fields.add(field(patient, DiagnosesAndNotes, "Diagnoses and notes", false, text(p.info.get(DiagnosesAndNotes.name()))));
        fields.add(field(patient, Isolated, "Isolated", false, check(p.info.get(Isolated.name()))));
        fields.add(field(patient, RiskOfFall, "Risk of fall", false, check(p.info.get(RiskOfFall.name()))));
        fields.add(field(patient, PrimaryProtocol, "Protocol", false, protocols(store, p.protocol)));
        return fields;
    }

    /**
     * The time stamp (the app's tooltip) is when the value last changed, else the admission time.
     */
    private static PatientInformation field(Store.Patient patient, PatientInformationFieldType type, String label,
                                            boolean required, ControlValue value) {
        PatientInformation field = new PatientInformation();
        field.type = type;
        field.label = label;
        field.required = required;
        field.controlValue = value;
        if (patient != null) {
            DateTime changed = patient.changed.get(type.name());
            field.timeStamp = Wire.time(changed == null ? patient.admissionTime : changed);
        }
        return field;
    }

    private static PatientInformation number(PatientInformation field, String unit, int max) {
        field.unitLabel = unit;
        Wire.set(field.controlValue, "minValue", "0");
        Wire.set(field.controlValue, "maxValue", String.valueOf(max));
        return field;
    }

    private static TextValue text(String text) {
        return new TextValue(text == null ? "" : text);
    }

    private static CheckboxValue check(String value) {
        CheckboxValue check = new CheckboxValue();
        check.setChecked(Boolean.parseBoolean(value));
        return check;
    }

    private static GenderSpinnerValue gender(PatientSex sex) {
        ArrayList<Gender> all = new ArrayList<>();
        Gender selected = null;
        for (PatientSex option : new PatientSex[] {PatientSex.Male, PatientSex.Female, PatientSex.SexUnknown}) {
            all.add(new Gender(option == PatientSex.SexUnknown ? "Unknown" : option.name(), option));
            if (option == sex) {
                selected = all.get(all.size() - 1).copy();
            }
        }
        return new GenderSpinnerValue(all, selected == null ? all.get(2).copy() : selected);
    }

    private static PatientCategorySpinnerValue category(PatientCategory category) {
        ArrayList<com.philips.guardian.infoobjects.PatientCategory> all = new ArrayList<>();
        com.philips.guardian.infoobjects.PatientCategory selected = null;
        for (PatientCategory option : EnumSet.range(com.philips.guardian.patient.PatientCategory.Adult,
                com.philips.guardian.patient.PatientCategory.Neonatal)) {
            com.philips.guardian.infoobjects.PatientCategory item = new com.philips.guardian.infoobjects.PatientCategory();
            Wire.set(item, "label", option.name());
            Wire.set(item, "category", option);
            all.add(item);
            if (option == category) {
                selected = item.copy();
            }
        }
        return new PatientCategorySpinnerValue(all, selected);
    }

    private static LocationSpinnerValue beds(Store store, Store.Unit unit, Store.Patient patient) {
        ArrayList<Location> all = new ArrayList<>();
        all.add(Views.location(null));
        Location selected = Views.location(null);
        for (Store.Bed bed : store.beds.values()) {
            if (bed.unit == unit && (bed == patient.bed || occupant(store, bed) == null)) {
                all.add(Views.location(bed));
            }
        }
        if (patient.bed != null && patient.bed.unit == unit) {
            selected = Views.location(patient.bed);
        }
        return new LocationSpinnerValue(all, selected);
    }

    private static ProtocolSpinnerValue protocols(Store store, Store.Protocol selected) {
        ArrayList<Protocol> all = new ArrayList<>();
        all.add(protocol(Views.NO_ID, "None"));
        for (Store.Protocol protocol : store.protocols.values()) {
            all.add(protocol(protocol.id, protocol.name));
        }
        return new ProtocolSpinnerValue(all, selected == null ? protocol(Views.NO_ID, "None") : protocol(selected.id, selected.name));
    }

    private static Protocol protocol(String id, String name) {
        Protocol protocol = new Protocol();
        Wire.set(protocol, "id", id);
        Wire.set(protocol, "name", name);
        return protocol;
    }

    /**
     * The admitted patient in the bed, if any.
     */
    static Store.Patient occupant(Store store, Store.Bed bed) {
        for (Store.Patient patient : store.patients.values()) {
            if (patient.bed == bed && patient.admitState.isAdmitted()) {
                return patient;
            }
        }
        return null;
    }
    //endregion

    //region Checks and storing
    /**
     * Null when the fields can be stored for the patient (null: a new patient) in the unit;
     * otherwise the reason. Only the fields present are checked.
     */
    static PatientActionResult check(Store store, Store.Patient patient, Store.Unit unit, List<PatientInformation> fields) {
        for (PatientInformation field : fields) {
            if (field.type == LastName || field.type == LifetimeId) {
                if (text(field.controlValue) == null) {
                    return result(PatientActionResultCode.IdenfifiersNotSufficient, "Last name and MRN are required.");
                }
            }
            if (field.type == LifetimeId || field.type == EncounterId) {
                String id = text(field.controlValue);
                for (Store.Patient other : store.patients.values()) {
                    if (other != patient && id != null
                            && (id.equalsIgnoreCase(other.lifetimeId) || id.equalsIgnoreCase(other.encounterId))) {
                        return result(PatientActionResultCode.IdentifiersNotUnique, id + " belongs to another patient.");
                    }
                }
            }
            if (field.type == Location) {
                Store.Bed bed = bed(store, field.controlValue);
                Store.Patient occupant = bed == null ? null : occupant(store, bed);
                if (bed != null && (bed.unit != unit || (occupant != null && occupant != patient))) {
                    return result(PatientActionResultCode.LocationAssignmentFailed, "Bed " + bed.name + " is not free.");
                }
            }
        }
        return null;
    }

    /**
     * Stores the fields present (read-only ones and empty selections are skipped) and notes when
     * each value changed. Returns whether anything changed.
     */
    static boolean apply(Store store, Store.Patient patient, List<PatientInformation> fields, DateTime now) {
        boolean changed = false;
        for (PatientInformation field : fields) {
            ControlValue value = field.controlValue;
            if (field.type == null || value == null || field.type == WardAdmissionTime
                    || (value instanceof SpinnerValue && ((SpinnerValue) value).getSelectedItem() == null)) {
                continue;
            }
            String before = stored(patient, field.type);
            if (field.type == LastName) {
                patient.lastName = text(value);
            } else if (field.type == FirstName) {
                patient.firstName = text(value);
            } else if (field.type == LifetimeId) {
                patient.lifetimeId = text(value);
            } else if (field.type == EncounterId) {
                patient.encounterId = text(value);
            } else if (field.type == DateOfBirth) {
                patient.dateOfBirth = text(value);
            } else if (field.type == Gender) {
                patient.sex = ((GenderSpinnerValue) value).getSelectedItem().getPatientSex();
            } else if (field.type == PatientCategory) {
                patient.category = ((PatientCategorySpinnerValue) value).getSelectedItem().getCategory();
            } else if (field.type == Location) {
                patient.bed = bed(store, value);
            } else if (field.type == PrimaryProtocol) {
                String id = ((ProtocolSpinnerValue) value).getSelectedItem().getId();
                patient.protocol = null;
                for (Store.Protocol protocol : store.protocols.values()) {
                    if (protocol.id.equalsIgnoreCase(id)) {
                        patient.protocol = protocol;
                    }
                }
            } else if (INFO_TEXTS.contains(field.type) || INFO_CHECKS.contains(field.type)) {
                patient.info.put(field.type.name(), value instanceof CheckboxValue ? value.toString() : text(value));
            } else {
                continue;
            }
            if (!Objects.equals(before, stored(patient, field.type))) {
                patient.changed.put(field.type.name(), now);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * The stored value of a field, for telling whether it changed.
     */
    private static String stored(Store.Patient p, PatientInformationFieldType type) {
        switch (type) {
            case LastName: return p.lastName;
            case FirstName: return p.firstName;
            case LifetimeId: return p.lifetimeId;
            case EncounterId: return p.encounterId;
            case DateOfBirth: return p.dateOfBirth;
            case Gender: return String.valueOf(p.sex);
            case PatientCategory: return String.valueOf(p.category);
            case Location: return p.bed == null ? null : p.bed.id;
            case PrimaryProtocol: return p.protocol == null ? null : p.protocol.id;
            default: return p.info.get(type.name());
        }
    }

    /**
     * Text of a text or date field; null when empty.
     */
    static String text(ControlValue value) {
        String text = value == null || value.toString() == null ? "" : value.toString().trim();
        return text.isEmpty() ? null : text;
    }

    /**
     * The bed selected in a location field; null for "no bed" or an unknown id.
     */
    private static Store.Bed bed(Store store, ControlValue value) {
        Location selected = value instanceof LocationSpinnerValue ? ((LocationSpinnerValue) value).getSelectedItem() : null;
        for (Store.Bed bed : store.beds.values()) {
            if (selected != null && bed.id.equalsIgnoreCase(String.valueOf(selected.getId()))) {
                return bed;
            }
        }
        return null;
    }
    //endregion
}
