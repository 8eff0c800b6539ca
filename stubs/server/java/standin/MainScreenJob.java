/*
 * Stand-in server for tests and manual runs (not part of the app).
 * Job: what the app's main screen sends and the pushes that keep it current.
 *   WorkbookOpenedAuditLogMessage - a patient was opened; kept in the store's audit log, not answered.
 *   EquipmentSubscribeMessage     - the equipment or A/V tab of a patient of the connection's unit
 *                                   became current: answered Success (AlreadySubscribed when
 *                                   unchanged, Failure for a patient of another unit or when not
 *                                   logged in) with the PatientId echoed; the connection remembers it.
 *   EquipmentUnsubscribeMessage   - answered Success; the subscription ends.
 * Pushes (console commands, tests, other jobs), each computed from the store:
 *   PatientListMessage (a patient's new caregiver) to the unit's clients, CaregiverMessage Update to
 *   the caregiver's clients, LoginMessage ServerLogout, and dropping every connection.
 */
package standin;

import com.philips.guardian.comm.messages.CaregiverMessage;
import com.philips.guardian.comm.messages.EquipmentSubscribeMessage;
import com.philips.guardian.comm.messages.EquipmentUnsubscribeMessage;
import com.philips.guardian.comm.messages.LoginMessage;
import com.philips.guardian.comm.messages.Operation;
import com.philips.guardian.comm.messages.PatientListMessage;
import com.philips.guardian.comm.messages.WorkbookOpenedAuditLogMessage;
import com.philips.guardian.definitions.LoginOperation;
import com.philips.guardian.patient.GenericPatient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;

public final class MainScreenJob {

    private MainScreenJob() {
    }

    static void register(StandInServer server) {
        server.on(WorkbookOpenedAuditLogMessage.class, MainScreenJob::workbookOpened);
        server.on(EquipmentSubscribeMessage.class, MainScreenJob::subscribe);
        server.on(EquipmentUnsubscribeMessage.class, MainScreenJob::unsubscribe);
    }

    private static void workbookOpened(Session session, WorkbookOpenedAuditLogMessage message) {
        Store.AuditEntry entry = new Store.AuditEntry();
        entry.time = DateTime.now();
        entry.target = String.valueOf(message.getLogTarget());
        entry.operation = message.getOperation();
        entry.user = (String) Wire.get(message, "userName");
        entry.unit = (String) Wire.get(message, "clinicalUnitId");
        entry.patientId = (String) Wire.get(message, "patientId");
        session.getStore().audit.add(entry);
    }

    private static void subscribe(Session session, EquipmentSubscribeMessage request) {
        Store.Patient patient = patientById(session.getStore(), request.getPatientId());
        EquipmentSubscribeMessage answer = new EquipmentSubscribeMessage(request.getPatientId());
        if (!session.isLoggedIn() || patient == null || patient.unit != session.getUnit()) {
            answer.setOperation(Operation.Failure.toString());
        } else if (patient.id.equals(session.getSubscribedPatientId())) {
            answer.setOperation(Operation.AlreadySubscribed.toString());
        } else {
            session.setSubscribedPatientId(patient.id);
            answer.setOperation(Operation.Success.toString());
        }
        session.send(Wire.reply(request, answer));
    }

    private static void unsubscribe(Session session, EquipmentUnsubscribeMessage request) {
        session.setSubscribedPatientId(null);
        EquipmentUnsubscribeMessage answer = new EquipmentUnsubscribeMessage();
        answer.setOperation(Operation.Success.toString());
        session.send(Wire.reply(request, answer));
    }

    static Store.Patient patientById(Store store, String id) {
        for (Store.Patient patient : store.patients.values()) {
            if (patient.id.equalsIgnoreCase(String.valueOf(id))) {
                return patient;
            }
        }
        return null;
    }

    //region Pushes (call under the store lock)
    /**
     * PatientListMessage with one patient (New, Update or Remove) to the clients logged in to the
     * unit.
     */
    public static void pushPatient(StandInServer server, Store.Unit unit, Store.Patient patient, Operation operation) {
        PatientListMessage message = new PatientListMessage();
        message.setOperation(operation.toString());
        message.setPatientList(new ArrayList<GenericPatient>(Collections.singletonList(Views.patient(patient))));
        server.pushToUnit(unit, message);
    }

    /**
     * Gives the patient another caregiver (null: none): an Update of the patient for its unit.
     */
    public static void assign(StandInServer server, Store.Patient patient, Store.Caregiver caregiver) {
        patient.caregiver = caregiver;
        pushPatient(server, patient.unit, patient, Operation.Update);
    }

    /**
     * Changes a caregiver's colour and full name: CaregiverMessage Update to the caregiver's own
     * clients, and an Update of each of the caregiver's patients (their colour bar) for its unit.
     */
    public static void changeCaregiver(StandInServer server, Store.Caregiver caregiver, String color, String fullName) {
        caregiver.color = color;
        caregiver.fullName = fullName;
        for (Session session : server.getSessions()) {
            if (session.getCaregiver() == caregiver) {
                session.send(new CaregiverMessage(Operation.Update.toString(), Views.caregiver(caregiver, session.getUnit())));
            }
        }
        for (Store.Patient patient : server.getStore().patients.values()) {
            if (patient.caregiver == caregiver && patient.admitState.isAdmitted()) {
                pushPatient(server, patient.unit, patient, Operation.Update);
            }
        }
    }

    /**
     * LoginMessage ServerLogout to the caregiver's connections, which are then logged out. Returns
     * how many.
     */
    public static int serverLogout(StandInServer server, Store.Caregiver caregiver) {
        int count = 0;
        for (Session session : server.getSessions()) {
            if (session.getCaregiver() == caregiver) {
                LoginMessage message = new LoginMessage();
                message.setOperation(LoginOperation.OperationServerLogout);
                session.send(message);
                session.logout();
                count++;
            }
        }
        return count;
    }

    /**
     * Closes every connection, as a network break would; the server keeps listening.
     */
    public static void dropConnections(StandInServer server) {
        for (Session session : server.getSessions()) {
            session.close();
        }
    }
    //endregion

    //region Console commands (return the line to print)
    static String careCommand(StandInServer server, String[] args) {
        Store store = server.getStore();
        Store.Patient patient = args.length < 3 ? null : store.patients.get(args[1]);
        Store.Caregiver caregiver = args.length < 3 ? null : store.caregiverByUsername(args[2]);
        if (patient == null || (caregiver == null && !"-".equals(args[2]))) {
            return "usage: care <patient> <user|->";
        }
        assign(server, patient, caregiver);
        return patient.key + " -> " + (caregiver == null ? "no caregiver" : caregiver.username);
    }

    static String caregiverCommand(StandInServer server, String[] args) {
        Store.Caregiver caregiver = args.length < 4 ? null : server.getStore().caregiverByUsername(args[1]);
        if (caregiver == null || !args[2].matches("#[0-9A-Fa-f]{6}")) {
            return "usage: caregiver <user> <#rrggbb> <full name>";
        }
        changeCaregiver(server, caregiver, args[2], String.join(" ", java.util.Arrays.copyOfRange(args, 3, args.length)));
        return caregiver.username + " is now " + caregiver.fullName + " " + caregiver.color;
    }
    //endregion
}
