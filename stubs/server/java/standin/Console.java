/*
 * Stand-in server for tests and manual runs (not part of the app).
 * Typed commands on stdin for a standalone run: look into the store and the connections, and
 * change the store the way hospital staff would on the real server. Each command runs under the
 * store lock. "help" lists the commands. When stdin ends the server keeps running until killed.
 */
package standin;


import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class Console {

    private interface Command {
        void run(String[] args, PrintStream out);
    }

    private final StandInServer server;
    private final Store store;
    /**
     * Command name -> usage line and command, in the order "help" shows them.
     */
    private final Map<String, String> usages = new LinkedHashMap<>();
    private final Map<String, Command> commands = new LinkedHashMap<>();

    public Console(StandInServer server) {
        this.server = server;
        this.store = server.getStore();

        add("help", "help                      this list", (args, out) -> {
            for (String usage : usages.values()) {
                out.println("  " + usage);
            }
        });
        add("sessions", "sessions                  open connections and who is logged in", (args, out) -> {
            for (Session session : server.getSessions()) {
                out.println("  " + session);
            }
        });
        add("units", "units                     units with their PIN settings", (args, out) -> {
            for (Store.Unit unit : store.units.values()) {
                out.printf("  %-6s %s / %s  pin %s%n", unit.key, unit.institution, unit.name,
                        unit.pinEnabled ? unit.pinLength + " digits" : "off");
            }
        });
        add("users", "users                     caregivers, their units and state", (args, out) -> {
            for (Store.Caregiver caregiver : store.caregivers.values()) {
                StringBuilder units = new StringBuilder();
                for (Store.Unit unit : caregiver.units) {
                    units.append(units.length() == 0 ? "" : ",").append(unit.key);
                }
                out.printf("  %-9s %-14s units %-15s %d permissions, capabilities %s%s%n", caregiver.username,
                        caregiver.fullName, units, caregiver.permissions.size(), caregiver.capabilities,
                        caregiver.blocked ? "  BLOCKED" : "");
            }
        });
        add("patients", "patients [unit]           patients with bed, caregiver and admit state", (args, out) -> {
            for (Store.Patient patient : store.patients.values()) {
                if (args.length < 2 || patient.unit.key.equals(args[1])) {
                    out.printf("  %-9s %-18s %-6s %-7s %-10s %s%n", patient.key, Views.displayName(patient),
                            patient.unit.key, patient.bed == null ? "-" : patient.bed.name,
                            patient.caregiver == null ? "-" : patient.caregiver.username, patient.admitState);
                }
            }
        });
        add("alarms", "alarms [unit]             open alarms", (args, out) -> {
            for (Store.Unit unit : store.units.values()) {
                if (args.length < 2 || unit.key.equals(args[1])) {
                    for (Store.Alarm alarm : store.openAlarmsOf(unit)) {
                        out.printf("  %-4s %-6s %-18s %-12s %-5s %s%n", alarm.key, unit.key,
                                Views.displayName(alarm.patient), alarm.kind, alarm.severity, alarm.text);
                    }
                }
            }
        });
        add("equipment", "equipment [unit]          devices and their patients", (args, out) -> {
            for (Store.Equipment device : store.equipment.values()) {
                if (args.length < 2 || device.unit.key.equals(args[1])) {
                    out.printf("  %-12s %-10s %-15s %-6s %-9s %-12s battery %d%%%n", device.key, device.type,
                            device.label, device.unit.key, device.patient == null ? "-" : device.patient.key,
                            device.connection, device.battery);
                }
            }
        });
        add("block", "block <user>              lock an account (next login: AccessBlocked)",
                (args, out) -> setBlocked(args, out, true));
        add("unblock", "unblock <user>            unlock an account", (args, out) -> setBlocked(args, out, false));
        add("logout", "logout <user>             log the user out on every connection (ServerLogout)", (args, out) -> {
            Store.Caregiver caregiver = args.length < 2 ? null : store.caregiverByUsername(args[1]);
            if (caregiver == null) {
                out.println("  unknown user");
                return;
            }
            out.println("  logged out " + MainScreenJob.serverLogout(server, caregiver) + " connection(s)");
        });
        add("autologin", "autologin <user> [unit]   log the user in on every connection not logged in (AutoLogin)", (args, out) -> {
            Store.Caregiver caregiver = args.length < 2 ? null : store.caregiverByUsername(args[1]);
            Store.Unit unit = caregiver == null ? null : store.units.get(args.length < 3 ? caregiver.units.get(0).key : args[2]);
            if (unit == null || !caregiver.units.contains(unit)) {
                out.println("  unknown user, or a unit not the user's");
                return;
            }
            out.println("  sent to " + AutoLoginJob.push(server, caregiver, unit) + " connection(s)");
        });
        add("set", "set <patient> <field> <v> change a text, date or check-box field (PatientListMessage Update, PatientRefreshMessage)",
                (args, out) -> out.println("  " + PatientInfoJob.setCommand(server, args)));
        add("admit", "admit <patient> <unit>    admit a discharged patient or move one (PatientListMessage New; Remove to the old unit)",
                (args, out) -> out.println("  " + AdmissionJob.admitCommand(server, args)));
        add("discharge", "discharge <patient>       discharge a patient (PatientListMessage Remove, devices released)",
                (args, out) -> out.println("  " + AdmissionJob.dischargeCommand(server, args)));
        add("notifications", "notifications             active notifications and who was shown them", (args, out) -> {
            for (Store.Notification notification : store.notifications.values()) {
                if (notification.active) {
                    out.printf("  %-4s %-6s %-18s %-5d %s  shown to %s%n", notification.key, notification.patient.unit.key,
                            Views.displayName(notification.patient), notification.priority, notification.text, notification.shownTo);
                }
            }
        });
        add("alarm", "alarm <patient> <kind> <priority> <text>  raise an alarm (AdvisoryMessage New)",
                (args, out) -> out.println("  " + InboxJob.alarmCommand(server, args)));
        add("notify", "notify <patient> <priority> <text>  raise a notification (alarm + NotificationMessage)",
                (args, out) -> out.println("  " + InboxJob.notifyCommand(server, args)));
        add("ack", "ack <alarm>               acknowledge an alarm (AdvisoryMessage Remove)",
                (args, out) -> out.println("  " + InboxJob.ackCommand(server, args)));
        add("clear", "clear <notification>      end a notification (NotificationMessage Remove)",
                (args, out) -> out.println("  " + InboxJob.clearCommand(server, args)));
        add("care", "care <patient> <user|->   give the patient a caregiver (PatientListMessage Update)",
                (args, out) -> out.println("  " + MainScreenJob.careCommand(server, args)));
        add("caregiver", "caregiver <user> <#rrggbb> <full name>  change a caregiver (CaregiverMessage Update)",
                (args, out) -> out.println("  " + MainScreenJob.caregiverCommand(server, args)));
        add("silent", "silent                    stop answering (received messages are dropped)", (args, out) -> server.setAnswering(false));
        add("answer", "answer                    answer again", (args, out) -> server.setAnswering(true));
        add("drop", "drop                      close every connection, as a network break would", (args, out) -> {
            out.println("  dropping " + server.getSessions().size() + " connection(s)");
            MainScreenJob.dropConnections(server);
        });
        add("device", "device <equipment> on|off device connected / disconnected (EquipmentMessage Update; its realtime stream ends)",
                (args, out) -> EquipmentJob.console(server, args, out));
        add("assign", "assign <equipment> <patient>|-  assign / release a device (EquipmentMessage Update)",
                (args, out) -> EquipmentJob.console(server, args, out));
        add("privacy", "privacy <camera> on|off   a Visica's privacy mode (EquipmentMessage Update)",
                (args, out) -> EquipmentJob.console(server, args, out));
        add("camera", "camera [start [port]|stop|fps <n>]  the Visica camera stand-in (127.0.0.1:8554) and its state",
                (args, out) -> EquipmentJob.console(server, args, out));
        add("streams", "streams                   running realtime streams (DeviceRealtimeMessage)",
                (args, out) -> EquipmentJob.console(server, args, out));
        add("vitals", "vitals <patient> <name:value, ...>  record vital signs now (BP as sys/dia; pushed as VitalSignsMessage Update)", (args, out) -> {
            Store.Patient patient = args.length < 3 ? null : store.patients.get(args[1]);
            if (patient == null) {
                out.println("  unknown patient (see patients)");
                return;
            }
            Store.VitalRecord record = new Store.VitalRecord();
            record.patient = patient;
            record.eventTime = org.joda.time.DateTime.now();
            for (String pair : String.join(" ", java.util.Arrays.copyOfRange(args, 2, args.length)).split(",")) {
                int colon = pair.indexOf(':');
                if (colon < 0 || !store.parameters.containsKey(pair.substring(0, colon).trim())) {
                    out.println("  expected name:value pairs of known parameters, got " + pair.trim());
                    return;
                }
                record.values.put(pair.substring(0, colon).trim(), pair.substring(colon + 1).trim());
            }
            VitalsJob.add(server, record);
            out.println("  recorded for " + Views.displayName(patient) + ", score now " + patient.score);
        });
        add("quit", "quit                      stop the server", (args, out) -> server.stop());
    }

    private void add(String name, String usage, Command command) {
        usages.put(name, usage);
        commands.put(name, command);
    }

    private void setBlocked(String[] args, PrintStream out, boolean blocked) {
        Store.Caregiver caregiver = args.length < 2 ? null : store.caregiverByUsername(args[1]);
        if (caregiver == null) {
            out.println("  unknown user");
            return;
        }
        caregiver.blocked = blocked;
        out.println("  " + caregiver.username + (blocked ? " blocked" : " unblocked"));
    }

    /**
     * Reads and runs commands until "quit"; at the end of the input it waits for the server to be
     * stopped some other way.
     */
    public void run(InputStream in, PrintStream out) throws IOException, InterruptedException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        out.println("console ready, type help");
        String line;
        while ((line = reader.readLine()) != null) {
            String[] args = line.trim().split("\\s+");
            if (args[0].isEmpty()) {
                continue;
            }
            Command command = commands.get(args[0]);
            if (command == null) {
                out.println("  unknown command " + args[0] + ", type help");
                continue;
            }
            synchronized (store) {
                command.run(args, out);
            }
            if ("quit".equals(args[0])) {
                return;
            }
        }
        server.awaitStop();
    }
}
