/*
 * Stand-in server for tests and manual runs (not part of the app).
 * The server's only data: one in-memory store, loaded from the seed file beside the sources
 * (stubs/server/seed.txt, format described at its top). Every answer is computed from it and every
 * change goes through it. Callers hold the store's lock (StandInServer.dispatch, Console).
 */
package standin;

import com.philips.guardian.definitions.AlertKinds;
import com.philips.guardian.definitions.MobileCapability;
import com.philips.guardian.definitions.Permission;
import com.philips.guardian.equipment.ConnectionState;
import com.philips.guardian.infoobjects.AdmitState;
import com.philips.guardian.patient.PatientCategory;
import com.philips.guardian.patient.PatientSex;
import com.philips.guardian.patient.VisicaState;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;

public class Store {

    public static final Path DEFAULT_SEED = Paths.get("stubs", "server", "seed.txt");

    //region Records
    public static class Unit {
        public String key, id, institution, name;
        public boolean pinEnabled;
        public int pinLength;
    }

    public static class Bed {
        public String key, id, name;
        public Unit unit;
        /** Codes a scanner or NFC reader reads off the bed (optional). */
        public String barcode, rfid;
    }

    /**
     * A vital sign that protocols ask for, keyed by its name (the title the app shows and scores).
     * kind: numeric (default), bp (value "sys/dia"), choice (one of choices), checkmark (toggles
     * between its two choices), gcs (3-15), adt (read from the patient's data, e.g. Age; not
     * recorded). lower/upper: the accepted input range.
     */
    public static class Parameter {
        public String key, kind, unit;
        public double lower, upper;
        public List<String> choices = new ArrayList<>();
    }

    public static class Protocol {
        public String key, id, name;
        /** Keys of [parameter] records, in the order of the data-entry tiles and table rows. */
        public List<String> parameters = new ArrayList<>();
    }

    public static class Caregiver {
        public String key, id, username, password, pin, fullName, color;
        public EnumSet<Permission> permissions = EnumSet.noneOf(Permission.class);
        public List<MobileCapability> capabilities = new ArrayList<>();
        public List<Unit> units = new ArrayList<>();
        public boolean blocked;
    }

    public static class Patient {
        public String key, id, lifetimeId, encounterId, firstName, lastName, dateOfBirth;
        public PatientSex sex;
        public PatientCategory category;
        public Unit unit;
        public Bed bed;
        public Caregiver caregiver;
        public Protocol protocol;
        public AdmitState admitState;
        public DateTime admissionTime;
        /** EWS total of the latest values (EwsJob keeps it current), null while nothing is scored. */
        public Integer score;
        /**
         * Further information fields by PatientInformationFieldType name (text, or "true" for a
         * ticked check box), and when each field last changed (absent: the admission time).
         */
        public final Map<String, String> info = new LinkedHashMap<>();
        public final Map<String, DateTime> changed = new LinkedHashMap<>();
        /** Tag id of the patient's NFC wristband (optional; the barcode is the lifetime id). */
        public String rfid;
        /** Camera (Visica) audio/video for this patient: All shows the A/V tab; Nothing unless seeded. */
        public VisicaState visicaState = VisicaState.Nothing;
    }

    public static class Equipment {
        /**
         * type is the root element name without "Mobile", which is also the app's class name in
         * com.philips.guardian.equipment (Monitor, Mx40, Biosensor, Gecko, Visica, ...).
         */
        public String key, id, type, label, serial;
        public Unit unit;
        public Patient patient;
        public boolean lockedToBed, lockedToPatient, privacyModeOn;
        public ConnectionState connection;
        public int battery, quality;
        /** Tag id of the device's NFC tag (optional; its barcode is the serial or label). */
        public String rfid;
        /**
         * Visica: the camera's address (RTSP at port 8554), whether its patient speaker is on, the
         * frame rate below which the app reports low performance.
         */
        public String ipAddress;
        public boolean speakerEnabled;
        public double minimumFps;
        /** The patient a single-use patch (Biosensor, Gecko) was last assigned to. */
        public Patient previousPatient;
        /** Realtime values by SensorDataType name (a number, a text or an MdilValueType name). */
        public final Map<String, String> realtime = new LinkedHashMap<>();
        /** Last biosensor calibration (BiosensorEnums values) and when; null: never. */
        public int sensorPosition, patientPosture;
        public DateTime calibrated;
    }

    public static class Alarm {
        public String key, id, severity, text;
        public Patient patient;
        public AlertKinds kind;
        public int priority;
        public DateTime announceTime;
        public boolean acknowledged;
    }

    public static class Notification {
        public String key, id, text;
        public Patient patient;
        public Equipment equipment;
        public int priority;
        public boolean active = true;
        /** User names of the clients that confirmed showing it (NotificationMessage Acknowledge). */
        public final List<String> shownTo = new ArrayList<>();
    }

    /** One audit log entry a client sent (e.g. WorkbookOpenedAuditLogMessage). */
    public static class AuditEntry {
        public DateTime time;
        public String target, operation, user, unit, patientId;
        /** Device-related entries (Visica audit and performance): the device and what was logged. */
        public String deviceId, detail;
    }

    public static class VitalRecord {
        /** Sent as the record's ValidationId, so that a later change of it can be pushed (Edit). */
        public String id = UUID.randomUUID().toString();
        public Patient patient;
        public DateTime eventTime;
        public Map<String, String> values = new LinkedHashMap<>();
        /** A spot check between the regular rounds (hidden by the app's Aperiodic filter). */
        public boolean aperiodic;
    }

    /**
     * A data-entry area a client has open (EwsJob): the patient, the connection (Session name)
     * and the record the values entered there go to (null until the first value).
     */
    public static class EwsArea {
        public String id, connection;
        public Patient patient;
        public VitalRecord record;
        public int width, height;
    }

    public static class ZoomShortcut {
        public int seconds;
        public String label;
    }
    //endregion

    public final Map<String, String> institutions = new LinkedHashMap<>();
    public final Map<String, Unit> units = new LinkedHashMap<>();
    public final Map<String, Bed> beds = new LinkedHashMap<>();
    public final Map<String, Parameter> parameters = new LinkedHashMap<>();
    public final Map<String, Protocol> protocols = new LinkedHashMap<>();
    public final Map<String, Caregiver> caregivers = new LinkedHashMap<>();
    public final Map<String, Patient> patients = new LinkedHashMap<>();
    public final Map<String, Equipment> equipment = new LinkedHashMap<>();
    public final Map<String, Alarm> alarms = new LinkedHashMap<>();
    public final Map<String, Notification> notifications = new LinkedHashMap<>();
    public final List<VitalRecord> vitals = new ArrayList<>();
    public final Map<String, EwsArea> ewsAreas = new LinkedHashMap<>();
    public final List<ZoomShortcut> zoomShortcuts = new ArrayList<>();
    public int defaultZoomShortcut;
    public final List<AuditEntry> audit = new ArrayList<>();
    /** The [server] record: shown in the app's Information screen (AboutJob). */
    public String serverName, serverVersion, alarmingDisclaimer;

    //region Queries
    public Unit unitById(String id) {
        for (Unit unit : units.values()) {
            if (unit.id.equalsIgnoreCase(String.valueOf(id))) {
                return unit;
            }
        }
        return null;
    }

    /**
     * User names are matched without regard to case.
     */
    public Caregiver caregiverByUsername(String username) {
        for (Caregiver caregiver : caregivers.values()) {
            if (caregiver.username.equalsIgnoreCase(String.valueOf(username))) {
                return caregiver;
            }
        }
        return null;
    }

    /**
     * Admitted patients of a unit, in seed order.
     */
    public List<Patient> patientsOf(Unit unit) {
        List<Patient> result = new ArrayList<>();
        for (Patient patient : patients.values()) {
            if (patient.unit == unit && patient.admitState.isAdmitted()) {
                result.add(patient);
            }
        }
        return result;
    }

    /**
     * Alarms not yet acknowledged, of the admitted patients of a unit.
     */
    public List<Alarm> openAlarmsOf(Unit unit) {
        List<Alarm> result = new ArrayList<>();
        for (Alarm alarm : alarms.values()) {
            if (!alarm.acknowledged && alarm.patient.unit == unit && alarm.patient.admitState.isAdmitted()) {
                result.add(alarm);
            }
        }
        return result;
    }

    /**
     * Vital-sign records of a patient, oldest first.
     */
    public List<VitalRecord> vitalsOf(Patient patient) {
        List<VitalRecord> result = new ArrayList<>();
        for (VitalRecord record : vitals) {
            if (record.patient == patient) {
                result.add(record);
            }
        }
        result.sort((a, b) -> a.eventTime.compareTo(b.eventTime));
        return result;
    }

    public List<Equipment> equipmentOf(Unit unit) {
        List<Equipment> result = new ArrayList<>();
        for (Equipment device : equipment.values()) {
            if (device.unit == unit) {
                result.add(device);
            }
        }
        return result;
    }
    //endregion

    //region Seed
    public static Store load() throws IOException {
        return load(DEFAULT_SEED);
    }

    public static Store load(Path seed) throws IOException {
        Store store = new Store();
        store.fill(parse(Files.readAllLines(seed, StandardCharsets.UTF_8), seed.toString()), DateTime.now());
        return store;
    }

    /**
     * One parsed "[kind key]" record with its fields.
     */
    private static class Rec {
        final String kind, key, where;
        final Map<String, String> fields = new LinkedHashMap<>();

        Rec(String kind, String key, String where) {
            this.kind = kind;
            this.key = key;
            this.where = where;
        }

        String get(String name) {
            String value = fields.get(name);
            if (value == null) {
                throw new IllegalArgumentException(where + ": [" + kind + " " + key + "] needs " + name);
            }
            return value;
        }

        String opt(String name, String fallback) {
            return fields.containsKey(name) ? fields.get(name) : fallback;
        }

        List<String> list(String name) {
            List<String> result = new ArrayList<>();
            for (String item : opt(name, "").split(",")) {
                if (!item.trim().isEmpty()) {
                    result.add(item.trim());
                }
            }
            return result;
        }

        <T> T ref(Map<String, T> records, String name) {
            String key = fields.get(name);
            if (key == null) {
                return null;
            }
            T record = records.get(key);
            if (record == null) {
                throw new IllegalArgumentException(where + ": [" + kind + " " + this.key + "] " + name + " = " + key + " is not defined above");
            }
            return record;
        }

        DateTime ago(String name, DateTime now) {
            return now.minusMinutes(Integer.parseInt(opt(name, "0")));
        }
    }

    private static List<Rec> parse(List<String> lines, String file) {
        List<Rec> records = new ArrayList<>();
        Rec current = null;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            String where = file + ":" + (i + 1);
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("[") && line.endsWith("]")) {
                String[] head = line.substring(1, line.length() - 1).trim().split("\\s+", 2);
                if (head.length != 2) {
                    throw new IllegalArgumentException(where + ": expected [kind key]");
                }
                current = new Rec(head[0], head[1], where);
                records.add(current);
            } else {
                int eq = line.indexOf('=');
                if (current == null || eq < 0) {
                    throw new IllegalArgumentException(where + ": expected field = value");
                }
                current.fields.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
        return records;
    }

    /**
     * Records may only refer to records above them.
     */
    private void fill(List<Rec> records, DateTime now) {
        for (Rec r : records) {
            switch (r.kind) {
                case "institution":
                    institutions.put(r.key, r.get("name"));
                    break;
                case "unit": {
                    Unit unit = new Unit();
                    unit.key = r.key;
                    unit.id = r.get("id");
                    unit.institution = r.ref(institutions, "institution");
                    unit.name = r.get("name");
                    unit.pinEnabled = Boolean.parseBoolean(r.opt("pinEnabled", "false"));
                    unit.pinLength = Integer.parseInt(r.opt("pinLength", "0"));
                    units.put(r.key, unit);
                    break;
                }
                case "bed": {
                    Bed bed = new Bed();
                    bed.key = r.key;
                    bed.id = r.get("id");
                    bed.unit = r.ref(units, "unit");
                    bed.name = r.get("name");
                    bed.barcode = r.opt("barcode", null);
                    bed.rfid = r.opt("rfid", null);
                    beds.put(r.key, bed);
                    break;
                }
                case "parameter": {
                    Parameter parameter = new Parameter();
                    parameter.key = r.key;
                    parameter.kind = r.opt("kind", "numeric");
                    parameter.unit = r.opt("unit", null);
                    String[] range = r.opt("range", "0-0").split("-");
                    parameter.lower = Double.parseDouble(range[0].trim());
                    parameter.upper = Double.parseDouble(range[1].trim());
                    parameter.choices.addAll(r.list("choices"));
                    parameters.put(r.key, parameter);
                    break;
                }
                case "protocol": {
                    Protocol protocol = new Protocol();
                    protocol.key = r.key;
                    protocol.id = r.get("id");
                    protocol.name = r.get("name");
                    for (String name : r.list("parameters")) {
                        if (!parameters.containsKey(name)) {
                            throw new IllegalArgumentException(r.where + ": unknown parameter " + name);
                        }
                        protocol.parameters.add(name);
                    }
                    protocols.put(r.key, protocol);
                    break;
                }
                case "caregiver": {
                    Caregiver caregiver = new Caregiver();
                    caregiver.key = r.key;
                    caregiver.id = r.get("id");
                    caregiver.username = r.key;
                    caregiver.password = r.get("password");
                    caregiver.pin = r.opt("pin", null);
                    caregiver.fullName = r.get("fullName");
                    caregiver.color = r.opt("color", null);
                    if (r.list("permissions").contains("all")) {
                        caregiver.permissions.addAll(Arrays.asList(Permission.values()));
                        caregiver.permissions.remove(Permission.Unknown);
                    } else {
                        for (String name : r.list("permissions")) {
                            caregiver.permissions.add(Permission.valueOf(name));
                        }
                    }
                    for (String name : r.list("capabilities")) {
                        caregiver.capabilities.add(MobileCapability.valueOf(name));
                    }
                    for (String key : r.list("units")) {
                        Unit unit = units.get(key);
                        if (unit == null) {
                            throw new IllegalArgumentException(r.where + ": unknown unit " + key);
                        }
                        caregiver.units.add(unit);
                    }
                    caregiver.blocked = Boolean.parseBoolean(r.opt("blocked", "false"));
                    caregivers.put(r.key, caregiver);
                    break;
                }
                case "patient": {
                    Patient patient = new Patient();
                    patient.key = r.key;
                    patient.id = r.get("id");
                    patient.lifetimeId = r.opt("lifetimeId", null);
                    patient.encounterId = r.opt("encounterId", null);
                    patient.firstName = r.opt("firstName", null);
                    patient.lastName = r.get("lastName");
                    patient.dateOfBirth = r.opt("dateOfBirth", null);
                    patient.sex = PatientSex.valueOf(r.opt("sex", "SexUnknown"));
                    patient.category = PatientCategory.valueOf(r.opt("category", "Adult"));
                    patient.unit = r.ref(units, "unit");
                    patient.bed = r.ref(beds, "bed");
                    patient.caregiver = r.ref(caregivers, "caregiver");
                    patient.protocol = r.ref(protocols, "protocol");
                    patient.admitState = AdmitState.valueOf(r.opt("admitState", "Admitted"));
                    patient.admissionTime = r.ago("admittedMinutesAgo", now);
                    for (String pair : r.list("info")) {
                        int colon = pair.indexOf(':');
                        patient.info.put(pair.substring(0, colon).trim(), pair.substring(colon + 1).trim());
                    }
                    patient.rfid = r.opt("rfid", null);
                    patient.visicaState = VisicaState.valueOf(r.opt("visicaState", patient.visicaState.name()));
                    patients.put(r.key, patient);
                    break;
                }
                case "equipment": {
                    Equipment device = new Equipment();
                    device.key = r.key;
                    device.id = r.get("id");
                    device.type = r.get("type");
                    device.label = r.get("label");
                    device.serial = r.opt("serial", null);
                    device.unit = r.ref(units, "unit");
                    device.patient = r.ref(patients, "patient");
                    device.lockedToBed = Boolean.parseBoolean(r.opt("lockedToBed", "false"));
                    device.lockedToPatient = Boolean.parseBoolean(r.opt("lockedToPatient", "false"));
                    device.privacyModeOn = Boolean.parseBoolean(r.opt("privacyModeOn", "false"));
                    device.connection = ConnectionState.valueOf(r.opt("connection", "Connected"));
                    device.battery = Integer.parseInt(r.opt("battery", "100"));
                    device.quality = Integer.parseInt(r.opt("quality", "100"));
                    device.rfid = r.opt("rfid", null);
                    device.ipAddress = r.opt("ipAddress", null);
                    device.speakerEnabled = Boolean.parseBoolean(r.opt("speakerEnabled", "false"));
                    device.minimumFps = Double.parseDouble(r.opt("minimumFps", "10"));
                    device.previousPatient = r.ref(patients, "previousPatient");
                    for (String pair : r.list("realtime")) {
                        int colon = pair.indexOf(':');
                        device.realtime.put(pair.substring(0, colon).trim(), pair.substring(colon + 1).trim());
                    }
                    equipment.put(r.key, device);
                    break;
                }
                case "alarm": {
                    Alarm alarm = new Alarm();
                    alarm.key = r.key;
                    alarm.id = r.get("id");
                    alarm.patient = r.ref(patients, "patient");
                    alarm.kind = AlertKinds.valueOf(r.get("kind"));
                    alarm.severity = r.opt("severity", null);
                    alarm.priority = Integer.parseInt(r.get("priority"));
                    alarm.text = r.get("text");
                    alarm.announceTime = r.ago("minutesAgo", now);
                    alarm.acknowledged = Boolean.parseBoolean(r.opt("acknowledged", "false"));
                    alarms.put(r.key, alarm);
                    break;
                }
                case "notification": {
                    Notification notification = new Notification();
                    notification.key = r.key;
                    notification.id = r.get("id");
                    notification.patient = r.ref(patients, "patient");
                    notification.equipment = r.ref(equipment, "equipment");
                    notification.priority = Integer.parseInt(r.get("priority"));
                    notification.text = r.get("text");
                    notifications.put(r.key, notification);
                    break;
                }
                case "vitals": {
                    VitalRecord record = new VitalRecord();
                    record.patient = r.ref(patients, "patient");
                    record.eventTime = r.ago("minutesAgo", now);
                    record.aperiodic = Boolean.parseBoolean(r.opt("aperiodic", "false"));
                    for (String pair : r.list("values")) {
                        int colon = pair.indexOf(':');
                        record.values.put(pair.substring(0, colon).trim(), pair.substring(colon + 1).trim());
                    }
                    vitals.add(record);
                    break;
                }
                case "trend":
                    for (String pair : r.list("zoomShortcuts")) {
                        int colon = pair.indexOf(':');
                        ZoomShortcut shortcut = new ZoomShortcut();
                        shortcut.seconds = Integer.parseInt(pair.substring(0, colon).trim());
                        shortcut.label = pair.substring(colon + 1).trim();
                        zoomShortcuts.add(shortcut);
                    }
                    defaultZoomShortcut = Integer.parseInt(r.opt("defaultZoomShortcut", "0"));
                    break;
                case "server":
                    serverName = r.get("name");
                    serverVersion = r.get("version");
                    alarmingDisclaimer = r.opt("disclaimer", null);
                    break;
                default:
                    throw new IllegalArgumentException(r.where + ": unknown kind " + r.kind);
            }
        }
    }
    //endregion
}
