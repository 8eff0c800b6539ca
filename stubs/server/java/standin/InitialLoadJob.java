/*
 * Stand-in server for tests and manual runs (not part of the app).
 * Job: initial load right after a granted login (and again after each reconnect). The app asks in
 * turn, waiting for each answer: the patient list, the alarm inbox, the equipment list and the
 * trend zoom shortcuts. Everything is for the unit the connection is logged in to; a connection
 * that is not logged in gets an answer without data.
 */
package standin;

import com.philips.guardian.comm.messages.AdvisoryMessage;
import com.philips.guardian.comm.messages.AlarmNotification;
import com.philips.guardian.comm.messages.EquipmentMessage;
import com.philips.guardian.comm.messages.GraphicalTrendZoomShortcutMessage;
import com.philips.guardian.comm.messages.Operation;
import com.philips.guardian.comm.messages.PatientListMessage;
import com.philips.guardian.comm.messages.entities.ZoomShortcut;
import com.philips.guardian.equipment.Equipment;
import com.philips.guardian.patient.GenericPatient;

import java.util.ArrayList;
import java.util.List;

final class InitialLoadJob {

    private InitialLoadJob() {
    }

    static void register(StandInServer server) {
        server.on(PatientListMessage.class, InitialLoadJob::patientList);
        server.on(AdvisoryMessage.class, InitialLoadJob::advisories);
        server.on(EquipmentMessage.class, InitialLoadJob::equipment);
        server.on(GraphicalTrendZoomShortcutMessage.class, InitialLoadJob::zoomShortcuts);
    }

    /**
     * AccessGranted replaces the app's whole patient list.
     */
    private static void patientList(Session session, PatientListMessage request) {
        PatientListMessage answer = new PatientListMessage();
        if (session.isLoggedIn()) {
            List<GenericPatient> patients = new ArrayList<>();
            for (Store.Patient patient : session.getStore().patientsOf(session.getUnit())) {
                patients.add(Views.patient(patient));
            }
            answer.setOperation(Operation.AccessGranted.toString());
            answer.setPatientList(patients);
        } else {
            answer.setOperation(Operation.AccessDenied.toString());
        }
        session.send(Wire.reply(request, answer));
    }

    /**
     * UpdateAll replaces the app's inbox with the unit's open alarms.
     */
    private static void advisories(Session session, AdvisoryMessage request) {
        AdvisoryMessage answer;
        if (session.isLoggedIn()) {
            List<AlarmNotification> alarms = new ArrayList<>();
            for (Store.Alarm alarm : session.getStore().openAlarmsOf(session.getUnit())) {
                alarms.add(Views.alarm(alarm));
            }
            answer = new AdvisoryMessage(Operation.UpdateAll.toString(), alarms);
        } else {
            answer = new AdvisoryMessage(Operation.Failure.toString(), null);
        }
        session.send(Wire.reply(request, answer));
    }

    /**
     * Request -> UpdateAll with the unit's devices. Other operations are not sent by the app.
     */
    private static void equipment(Session session, EquipmentMessage request) {
        if (!Operation.Request.toString().equals(request.getOperation())) {
            StandInServer.log(session.getName() + ": EquipmentMessage " + request.getOperation() + " ignored");
            return;
        }
        EquipmentMessage answer;
        if (session.isLoggedIn()) {
            List<Equipment> devices = new ArrayList<>();
            for (Store.Equipment device : session.getStore().equipmentOf(session.getUnit())) {
                devices.add(Views.equipment(device));
            }
            answer = new EquipmentMessage(Operation.UpdateAll.toString(), devices);
        } else {
            answer = new EquipmentMessage(Operation.Failure.toString(), new ArrayList<Equipment>());
        }
        session.send(Wire.reply(request, answer));
    }

    /**
     * The app unboxes DefaultShortcutIndex, so it is always sent.
     */
    private static void zoomShortcuts(Session session, GraphicalTrendZoomShortcutMessage request) {
        Store store = session.getStore();
        GraphicalTrendZoomShortcutMessage answer = new GraphicalTrendZoomShortcutMessage();
        for (Store.ZoomShortcut shortcut : store.zoomShortcuts) {
            ZoomShortcut view = new ZoomShortcut();
            Wire.set(view, "lengthInS", shortcut.seconds);
            Wire.set(view, "lengthAsString", shortcut.label);
            answer.getZoomShortcuts().add(view);
        }
        Wire.set(answer, "defaultShortcutIndex", store.defaultZoomShortcut);
        session.send(Wire.reply(request, answer));
    }
}
