/*
 * Stand-in server for tests and manual runs (not part of the app).
 * Job: admit, readmit, transfer and discharge (ADT). PatientAdmitMessage carries the admit form's
 * fields (and the patient id when the patient came from a search or a scan); the patient is looked
 * up by that id or by its MRN:
 *  - unknown: checked and admitted to the caregiver's unit -> Admitted + NewPatientId;
 *  - admitted in this unit -> AlreadyAdmitted;
 *  - admitted in another unit -> a PatientTransferMessage question (AlreadyAdmittedInOtherUnit,
 *    origin unit, the patient's fields and id), confirmed by PatientTransferMessage Yes;
 *  - discharged -> Discharged with the patient's fields and id, confirmed by PatientReadmitMessage Yes;
 *  - known but never admitted -> admitted.
 * Admissions push PatientListMessage New to the unit (a transfer also Remove to the origin unit);
 * PatientDischargeMessage discharges (no answer) and pushes Remove, the released devices
 * (EquipmentMessage Update) and the removal of the patient's alarms (AdvisoryMessage Remove).
 */
package standin;

import com.philips.guardian.comm.messages.AdvisoryMessage;
import com.philips.guardian.comm.messages.AlarmNotification;
import com.philips.guardian.comm.messages.EquipmentMessage;
import com.philips.guardian.comm.messages.Operation;
import com.philips.guardian.comm.messages.PatientAdmitMessage;
import com.philips.guardian.comm.messages.PatientDischargeMessage;
import com.philips.guardian.comm.messages.PatientReadmitMessage;
import com.philips.guardian.comm.messages.PatientTransferMessage;
import com.philips.guardian.comm.resultcodes.PatientActionResultCode;
import com.philips.guardian.equipment.Equipment;
import com.philips.guardian.infoobjects.AdmitState;
import com.philips.guardian.infoobjects.DialogResult;
import com.philips.guardian.patient.PatientActionResult;
import com.philips.guardian.patient.PatientCategory;
import com.philips.guardian.patient.PatientSex;
import com.philips.guardian.ui.patient.PatientInformation;
import com.philips.guardian.ui.patient.PatientInformationFieldType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;

final class AdmissionJob {

    private AdmissionJob() {
    }

    static void register(StandInServer server) {
        server.on(PatientAdmitMessage.class, AdmissionJob::admit);
        server.on(PatientReadmitMessage.class, AdmissionJob::readmit);
        server.on(PatientTransferMessage.class, AdmissionJob::transfer);
        server.on(PatientDischargeMessage.class, AdmissionJob::discharge);
    }

    private static void admit(Session session, PatientAdmitMessage request) {
        if (!session.isLoggedIn()) {
            return;
        }
        Store store = session.getStore();
        Store.Unit unit = session.getUnit();
        List<PatientInformation> fields = fields(request);
        Store.Patient patient = request.getPatientId() != null ? PatientInfoJob.byId(store, request.getPatientId())
                : byLifetimeId(store, fields);
        if (patient != null && patient.admitState.isAdmitted() && patient.unit != unit) {
            PatientTransferMessage question = new PatientTransferMessage();
            question.setOriginUnitOfPatient(Views.clinicalUnit(patient.unit));
            // the element is required; the caregiver has not answered yet
            question.setDialogResult(DialogResult.No);
            question.setPatientId(patient.id);
            question.setPatientInformations(PatientInfoJob.fields(store, patient, unit));
            question.setResult(PatientInfoJob.result(PatientActionResultCode.AlreadyAdmittedInOtherUnit,
                    Views.displayName(patient) + " is admitted in " + patient.unit.name + "."));
            session.send(Wire.reply(request, question));
            return;
        }
        PatientAdmitMessage answer = new PatientAdmitMessage();
        if (patient != null && patient.admitState.isAdmitted()) {
            answer.setResult(PatientInfoJob.result(PatientActionResultCode.AlreadyAdmitted,
                    Views.displayName(patient) + " is already admitted in this unit."));
        } else if (patient != null && patient.admitState == AdmitState.Discharged) {
            answer.setPatientId(patient.id);
            answer.setPatientInformations(PatientInfoJob.fields(store, patient, unit));
            answer.setResult(PatientInfoJob.result(PatientActionResultCode.Discharged,
                    Views.displayName(patient) + " was discharged."));
        } else {
            answer.setResult(admitTo(store, unit, patient == null ? newPatient() : patient, fields));
        }
        send(session, request, answer);
    }

    private static void readmit(Session session, PatientReadmitMessage request) {
        Store.Patient patient = PatientInfoJob.byId(session.getStore(), request.getPatientId());
        PatientReadmitMessage answer = new PatientReadmitMessage();
        answer.setDialogResult(request.getDialogResult());
        if (!session.isLoggedIn() || patient == null || patient.admitState != AdmitState.Discharged) {
            answer.setResult(PatientInfoJob.result(PatientActionResultCode.Unknown, "The patient is not discharged."));
        } else if (request.getDialogResult() == DialogResult.Yes) {
            answer.setResult(admitTo(session.getStore(), session.getUnit(), patient, fields(request)));
        } else {
            answer.setResult(PatientInfoJob.result(PatientActionResultCode.Unknown, "The patient was not readmitted."));
        }
        send(session, request, answer);
    }

    private static void transfer(Session session, PatientTransferMessage request) {
        Store.Patient patient = PatientInfoJob.byId(session.getStore(), request.getPatientId());
        PatientTransferMessage answer = new PatientTransferMessage();
        answer.setDialogResult(request.getDialogResult());
        if (!session.isLoggedIn() || patient == null || !patient.admitState.isAdmitted() || patient.unit == session.getUnit()) {
            answer.setResult(PatientInfoJob.result(PatientActionResultCode.Unknown, "The patient is not admitted in another unit."));
        } else if (request.getDialogResult() == DialogResult.Yes) {
            Store.Unit origin = patient.unit;
            PatientActionResult result = admitTo(session.getStore(), session.getUnit(), patient, fields(request));
            if (result.getPatientActionResultCode() == PatientActionResultCode.Admitted) {
                session.getServer().pushToUnit(origin, PatientInfoJob.patientList(Operation.Remove, patient));
            }
            answer.setResult(result);
        } else {
            answer.setResult(PatientInfoJob.result(PatientActionResultCode.Unknown, "The patient was not transferred."));
        }
        send(session, request, answer);
    }

    /**
     * Sends the answer, then (when it admitted someone) the new list entry to the unit.
     */
    private static void send(Session session, PatientAdmitMessage request, PatientAdmitMessage answer) {
        session.send(Wire.reply(request, answer));
        PatientActionResult result = answer.getResult();
        if (result != null && result.getPatientActionResultCode() == PatientActionResultCode.Admitted) {
            Store.Patient patient = PatientInfoJob.byId(session.getStore(), result.getNewPatientId());
            session.getServer().pushToUnit(patient.unit, PatientInfoJob.patientList(Operation.New, patient));
        }
    }

    /**
     * Checks the fields, then stores them and admits the patient to the caregiver's unit (a bed of
     * another unit is given up). A new patient is added to the store only here.
     */
    private static PatientActionResult admitTo(Store store, Store.Unit unit, Store.Patient patient, List<PatientInformation> fields) {
        PatientActionResult error = PatientInfoJob.check(store, patient, unit, fields);
        if (error != null) {
            return error;
        }
        DateTime now = DateTime.now();
        if (patient.id == null) {
            patient.id = UUID.randomUUID().toString();
            patient.key = patient.id;
            store.patients.put(patient.key, patient);
        }
        if (patient.bed != null && patient.bed.unit != unit) {
            patient.bed = null;
        }
        PatientInfoJob.apply(store, patient, fields, now);
        patient.unit = unit;
        patient.admitState = AdmitState.Admitted;
        patient.admissionTime = now;
        PatientActionResult result = PatientInfoJob.result(PatientActionResultCode.Admitted,
                Views.displayName(patient) + " admitted to " + patient.unit.name + ".");
        result.setNewPatientId(patient.id);
        return result;
    }

    /**
     * A record not yet in the store (id null until admitTo stores it).
     */
    private static Store.Patient newPatient() {
        Store.Patient patient = new Store.Patient();
        patient.sex = PatientSex.SexUnknown;
        patient.category = PatientCategory.Adult;
        patient.admitState = AdmitState.NotAdmitted;
        return patient;
    }

    /**
     * No answer is awaited; the unit's clients drop the patient from their lists.
     */
    private static void discharge(Session session, PatientDischargeMessage request) {
        Store.Patient patient = PatientInfoJob.byId(session.getStore(), (String) Wire.get(request, "patientId"));
        if (!session.isLoggedIn() || patient == null || patient.unit != session.getUnit() || !patient.admitState.isAdmitted()) {
            StandInServer.log(session.getName() + ": PatientDischargeMessage for a patient not admitted here ignored");
            return;
        }
        StandInServer.log(session.getName() + ": " + discharge(session.getServer(), patient));
    }

    /**
     * Discharges an admitted patient (also from the console): out of its bed, its devices released.
     */
    static String discharge(StandInServer server, Store.Patient patient) {
        Store store = server.getStore();
        List<AlarmNotification> alarms = new ArrayList<>();
        for (Store.Alarm alarm : store.openAlarmsOf(patient.unit)) {
            if (alarm.patient == patient) {
                alarms.add(Views.alarm(alarm));
            }
        }
        List<Equipment> devices = new ArrayList<>();
        for (Store.Equipment device : store.equipment.values()) {
            if (device.patient == patient) {
                device.patient = null;
                devices.add(Views.equipment(device));
            }
        }
        patient.admitState = AdmitState.Discharged;
        patient.bed = null;
        server.pushToUnit(patient.unit, PatientInfoJob.patientList(Operation.Remove, patient));
        if (!devices.isEmpty()) {
            server.pushToUnit(patient.unit, new EquipmentMessage(Operation.Update.toString(), devices));
        }
        if (!alarms.isEmpty()) {
            server.pushToUnit(patient.unit, new AdvisoryMessage(Operation.Remove.toString(), alarms));
        }
        return Views.displayName(patient) + " discharged from " + patient.unit.name;
    }

    /**
     * Console: discharge <patient>.
     */
    static String dischargeCommand(StandInServer server, String[] args) {
        Store.Patient patient = args.length < 2 ? null : server.getStore().patients.get(args[1]);
        return patient == null || !patient.admitState.isAdmitted() ? "unknown patient, or not admitted" : discharge(server, patient);
    }

    /**
     * Console: admit <patient> <unit> admits a discharged patient or moves an admitted one.
     */
    static String admitCommand(StandInServer server, String[] args) {
        Store store = server.getStore();
        Store.Patient patient = args.length < 3 ? null : store.patients.get(args[1]);
        Store.Unit unit = args.length < 3 ? null : store.units.get(args[2]);
        if (patient == null || unit == null || (patient.admitState.isAdmitted() && patient.unit == unit)) {
            return "unknown patient or unit, or the patient is in that unit already";
        }
        Store.Unit origin = patient.admitState.isAdmitted() ? patient.unit : null;
        PatientActionResult result = admitTo(store, unit, patient, new ArrayList<>());
        if (origin != null) {
            server.pushToUnit(origin, PatientInfoJob.patientList(Operation.Remove, patient));
        }
        server.pushToUnit(unit, PatientInfoJob.patientList(Operation.New, patient));
        return result.getPatientActionResultAnswer();
    }

    private static List<PatientInformation> fields(PatientAdmitMessage message) {
        return message.getPatientInformations() == null ? new ArrayList<>() : message.getPatientInformations();
    }

    private static Store.Patient byLifetimeId(Store store, List<PatientInformation> fields) {
        for (PatientInformation field : fields) {
            String mrn = field.type == PatientInformationFieldType.LifetimeId ? PatientInfoJob.text(field.controlValue) : null;
            for (Store.Patient patient : store.patients.values()) {
                if (mrn != null && mrn.equalsIgnoreCase(patient.lifetimeId)) {
                    return patient;
                }
            }
        }
        return null;
    }
}
