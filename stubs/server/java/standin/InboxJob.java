/*
 * Stand-in server for tests and manual runs (not part of the app).
 * Job: alarms in the inbox and notifications on the phones.
 *   AckMessage          - a caregiver acknowledged an alarm in the inbox. Taken when the alarm is
 *                         open, of kind Notification, of the connection's unit, and the caregiver
 *                         has AcknowledgeNotif (the app's own rule); the alarm is then acknowledged,
 *                         its notification ends, and AdvisoryMessage Remove goes to the unit's
 *                         clients. Not answered.
 *   NotificationMessage - Acknowledge: the client shows the notification (recorded); Remove: the
 *                         client cancelled it; Request (after a reconnect): the active
 *                         notifications that concern the connection are sent again.
 * A notification concerns the clients logged in to its patient's unit and the clients of the
 * patient's caregiver in any unit.
 * Pushes (console commands, tests, other jobs): a new alarm (AdvisoryMessage New to the unit), a
 * new notification (an alarm of kind Notification plus NotificationMessage with the same id, which
 * the app matches), a notification cleared (NotificationMessage Remove).
 */
package standin;

import com.philips.guardian.comm.messages.AckMessage;
import com.philips.guardian.comm.messages.AdvisoryMessage;
import com.philips.guardian.comm.messages.AlarmNotification;
import com.philips.guardian.comm.messages.NotificationMessage;
import com.philips.guardian.comm.messages.Operation;
import com.philips.guardian.definitions.AlertKinds;
import com.philips.guardian.definitions.Permission;
import com.philips.guardian.equipment.EquipmentType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;

public final class InboxJob {

    private InboxJob() {
    }

    static void register(StandInServer server) {
        server.on(AckMessage.class, InboxJob::acknowledge);
        server.on(NotificationMessage.class, InboxJob::notification);
    }

    private static void acknowledge(Session session, AckMessage message) {
        Store.Alarm alarm = session.getStore().alarms.values().stream()
                .filter(a -> a.id.equalsIgnoreCase(String.valueOf(message.getID()))).findFirst().orElse(null);
        if (!session.isLoggedIn() || alarm == null || alarm.acknowledged || alarm.patient.unit != session.getUnit()
                || alarm.kind != AlertKinds.Notification
                || !session.getCaregiver().permissions.contains(Permission.AcknowledgeNotif)) {
            StandInServer.log(session.getName() + ": AckMessage for " + message.getID() + " not taken");
            return;
        }
        acknowledge(session.getServer(), alarm);
    }

    private static void notification(Session session, NotificationMessage message) {
        Store.Notification notification = session.getStore().notifications.values().stream()
                .filter(n -> n.id.equalsIgnoreCase(String.valueOf(message.getId()))).findFirst().orElse(null);
        Operation operation = Operation.fromString(message.getOperation());
        if (operation == Operation.Acknowledge && notification != null && session.isLoggedIn()) {
            notification.shownTo.add(session.getCaregiver().username);
        } else if (operation == Operation.Request) {
            for (Store.Notification active : session.getStore().notifications.values()) {
                if (active.active && active.patient.admitState.isAdmitted() && concerns(session, active)) {
                    session.send(view(active, Operation.New));
                }
            }
        }
    }

    //region Pushes (call under the store lock)
    /**
     * AdvisoryMessage with the given alarms (New, Update or Remove) to the unit's clients.
     */
    public static void pushAlarms(StandInServer server, Store.Unit unit, Collection<Store.Alarm> alarms, Operation operation) {
        if (alarms.isEmpty()) {
            return;
        }
        List<AlarmNotification> items = new ArrayList<>();
        for (Store.Alarm alarm : alarms) {
            items.add(Views.alarm(alarm));
        }
        server.pushToUnit(unit, new AdvisoryMessage(operation.toString(), items));
    }

    /**
     * Marks the alarm acknowledged, ends its notification and removes it from the unit's inboxes.
     */
    public static void acknowledge(StandInServer server, Store.Alarm alarm) {
        alarm.acknowledged = true;
        for (Store.Notification notification : server.getStore().notifications.values()) {
            if (notification.id.equals(alarm.id)) {
                notification.active = false;
            }
        }
        pushAlarms(server, alarm.patient.unit, Collections.singletonList(alarm), Operation.Remove);
    }

    /**
     * A new open alarm for the patient, pushed as AdvisoryMessage New. Severity as the seed writes
     * it: INOP for technical alarms, else *** for priority 200 and ** below.
     */
    public static Store.Alarm raiseAlarm(StandInServer server, Store.Patient patient, AlertKinds kind, int priority, String text) {
        Store store = server.getStore();
        Store.Alarm alarm = new Store.Alarm();
        alarm.key = newKey(store.alarms.keySet(), "a");
        alarm.id = UUID.randomUUID().toString();
        alarm.patient = patient;
        alarm.kind = kind;
        alarm.priority = priority;
        alarm.severity = kind == AlertKinds.Technical ? "INOP" : priority >= 200 ? "***" : "**";
        alarm.text = text;
        alarm.announceTime = DateTime.now();
        store.alarms.put(alarm.key, alarm);
        pushAlarms(server, patient.unit, Collections.singletonList(alarm), Operation.New);
        return alarm;
    }

    /**
     * A notification for the patient: its alarm (kind Notification) goes to the unit's inboxes,
     * then the NotificationMessage with the same id to the unit's phones.
     */
    public static Store.Notification raiseNotification(StandInServer server, Store.Patient patient, int priority, String text) {
        Store store = server.getStore();
        Store.Alarm alarm = raiseAlarm(server, patient, AlertKinds.Notification, priority, text);
        Store.Notification notification = new Store.Notification();
        notification.key = newKey(store.notifications.keySet(), "n");
        notification.id = alarm.id;
        notification.patient = patient;
        notification.priority = priority;
        notification.text = text;
        for (Store.Equipment device : store.equipment.values()) {
            if (device.patient == patient && "Visica".equals(device.type)) {
                notification.equipment = device;
            }
        }
        store.notifications.put(notification.key, notification);
        pushNotification(server, notification, Operation.New);
        return notification;
    }

    /**
     * Ends a notification: NotificationMessage Remove to the unit's phones.
     */
    public static void clearNotification(StandInServer server, Store.Notification notification) {
        notification.active = false;
        pushNotification(server, notification, Operation.Remove);
    }

    /**
     * A notification goes to the phones logged in to the patient's unit and to those of the
     * patient's caregiver, wherever that caregiver is logged in (the app then offers to switch
     * to the patient's unit).
     */
    private static boolean concerns(Session session, Store.Notification notification) {
        return session.isLoggedIn() && (session.getUnit() == notification.patient.unit
                || session.getCaregiver() == notification.patient.caregiver);
    }

    private static void pushNotification(StandInServer server, Store.Notification notification, Operation operation) {
        for (Session session : server.getSessions()) {
            if (concerns(session, notification)) {
                session.send(view(notification, operation));
            }
        }
    }

    static NotificationMessage view(Store.Notification notification, Operation operation) {
        Store.Patient patient = notification.patient;
        NotificationMessage message = new NotificationMessage(null, notification.id, operation.toString());
        for (EquipmentType type : EquipmentType.values()) {
            if (notification.equipment != null && type.name().equals(notification.equipment.type)) {
                Wire.set(message, "equipmentType", type.getId());
            }
        }
        Wire.set(message, "patientID", patient.id);
        Wire.set(message, "patientName", Views.displayName(patient));
        Wire.set(message, "bed", patient.bed == null ? "" : patient.bed.name);
        Wire.set(message, "unitID", patient.unit.id);
        Wire.set(message, "unitName", patient.unit.name);
        Wire.set(message, "messageText", notification.text);
        Wire.set(message, "priority", String.valueOf(notification.priority));
        return message;
    }
    //endregion

    //region Console commands (return the line to print)
    static String alarmCommand(StandInServer server, String[] args) {
        Store.Patient patient = args.length < 5 ? null : server.getStore().patients.get(args[1]);
        AlertKinds kind = args.length < 5 ? null : AlertKinds.fromInt(kindValue(args[2]));
        if (patient == null || kind == AlertKinds.Unknown || !args[3].matches("\\d+")) {
            return "usage: alarm <patient> <Patient|Technical|Notification|Status> <priority> <text>";
        }
        Store.Alarm alarm = raiseAlarm(server, patient, kind, Integer.parseInt(args[3]), text(args, 4));
        return "alarm " + alarm.key + " " + alarm.id;
    }

    static String notifyCommand(StandInServer server, String[] args) {
        Store.Patient patient = args.length < 4 ? null : server.getStore().patients.get(args[1]);
        if (patient == null || !args[2].matches("\\d+")) {
            return "usage: notify <patient> <priority> <text>";
        }
        Store.Notification notification = raiseNotification(server, patient, Integer.parseInt(args[2]), text(args, 3));
        return "notification " + notification.key + " " + notification.id;
    }

    static String ackCommand(StandInServer server, String[] args) {
        Store.Alarm alarm = args.length < 2 ? null : server.getStore().alarms.get(args[1]);
        if (alarm == null || alarm.acknowledged) {
            return "usage: ack <open alarm>";
        }
        acknowledge(server, alarm);
        return alarm.key + " acknowledged";
    }

    static String clearCommand(StandInServer server, String[] args) {
        Store.Notification notification = args.length < 2 ? null : server.getStore().notifications.get(args[1]);
        if (notification == null || !notification.active) {
            return "usage: clear <active notification>";
        }
        clearNotification(server, notification);
        return notification.key + " cleared";
    }

    private static int kindValue(String name) {
        for (AlertKinds kind : AlertKinds.values()) {
            if (kind.name().equalsIgnoreCase(name)) {
                return kind.getValue();
            }
        }
        return AlertKinds.Unknown.getValue();
    }

    private static String text(String[] args, int from) {
        return String.join(" ", java.util.Arrays.copyOfRange(args, from, args.length));
    }
    //endregion

    private static String newKey(Collection<String> keys, String prefix) {
        int number = keys.size() + 1;
        while (keys.contains(prefix + number)) {
            number++;
        }
        return prefix + number;
    }
}
