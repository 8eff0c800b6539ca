/*
 * Stand-in server for tests and manual runs (not part of the app).
 * Job: the server rows of the app's Information screen (AboutMessage). The answer lists the server
 * name and version from the seed's [server] record and what the store holds (units, caregivers,
 * admitted patients, devices, open alarms), plus the seed's alarming disclaimer, which replaces the
 * app's own disclaimer text.
 */
package standin;

import com.philips.guardian.comm.messages.AboutMessage;
import com.philips.guardian.comm.messages.entities.AboutInformation;

import java.util.ArrayList;
import java.util.List;

final class AboutJob {

    private AboutJob() {
    }

    static void register(StandInServer server) {
        server.on(AboutMessage.class, AboutJob::about);
    }

    private static void about(Session session, AboutMessage request) {
        Store store = session.getStore();
        int patients = 0;
        int alarms = 0;
        for (Store.Unit unit : store.units.values()) {
            patients += store.patientsOf(unit).size();
            alarms += store.openAlarmsOf(unit).size();
        }
        List<AboutInformation> rows = new ArrayList<>();
        rows.add(row("Server", store.serverName));
        rows.add(row("Server version", store.serverVersion));
        rows.add(row("Units", String.valueOf(store.units.size())));
        rows.add(row("Caregivers", String.valueOf(store.caregivers.size())));
        rows.add(row("Admitted patients", String.valueOf(patients)));
        rows.add(row("Devices", String.valueOf(store.equipment.size())));
        rows.add(row("Open alarms", String.valueOf(alarms)));

        AboutMessage answer = new AboutMessage();
        answer.setInformation(rows);
        Wire.set(answer, "AlarmingDisclaimer", store.alarmingDisclaimer);
        session.send(Wire.reply(request, answer));
    }

    private static AboutInformation row(String name, String text) {
        AboutInformation row = new AboutInformation();
        Wire.set(row, "name", name);
        Wire.set(row, "text", text);
        return row;
    }
}
