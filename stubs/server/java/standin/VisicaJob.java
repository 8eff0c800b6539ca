/*
 * Stand-in server for tests and manual runs (not part of the app).
 * Job: the A/V tab's messages about a patient's Visica camera (the camera itself: Camera).
 *   VisicaPrivacyModeOnMessage / OffMessage (EquipmentId, AssignedPatientId) - not answered; for a
 *       Visica of the connection's unit the privacy mode is stored, logged and pushed to the unit
 *       as EquipmentMessage Update (the app switches its icon and view on that push).
 *   VisicaAuditLogMessage (Add tab opened, Update video shown/hidden, Remove tab closed,
 *       Acknowledge voice message played) and VisicaPerformanceMessage (Add low frame rate,
 *       Remove back to normal) - not answered; kept in the store's audit log.
 * The app's two privacy classes have no no-arg constructor, so simple-xml cannot read them; the
 * nested classes below, with the same root names and elements, are read instead.
 */
package standin;

import com.philips.guardian.comm.messages.MessageBase;
import com.philips.guardian.comm.messages.LoggingMessage;
import com.philips.guardian.comm.messages.VisicaAuditLogMessage;
import com.philips.guardian.comm.messages.VisicaPerformanceMessage;

import org.joda.time.DateTime;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

public final class VisicaJob {

    @Root(name = "VisicaPrivacyModeOnMessage")
    public static class VisicaPrivacyModeOnMessage extends MessageBase {
        @Element(name = "EquipmentId")
        String equipmentId;
        @Element(name = "AssignedPatientId", required = false)
        String assignedPatientId;
    }

    @Root(name = "VisicaPrivacyModeOffMessage")
    public static class VisicaPrivacyModeOffMessage extends VisicaPrivacyModeOnMessage {
    }

    private VisicaJob() {
    }

    static void register(StandInServer server) {
        server.on(VisicaPrivacyModeOnMessage.class, (session, message) -> privacy(session, message, true));
        server.on(VisicaPrivacyModeOffMessage.class, (session, message) -> privacy(session, message, false));
        server.on(VisicaAuditLogMessage.class, (session, message) -> log(session, message, (String) Wire.get(message, "deviceId"),
                "videoShown=" + Wire.get(message, "isVideoShown") + " privacy=" + Wire.get(message, "privacyModeActive")
                        + " audio=" + Wire.get(message, "audioMessageText"), (String) Wire.get(message, "assignedPatientId")));
        server.on(VisicaPerformanceMessage.class, (session, message) -> log(session, message, (String) Wire.get(message, "deviceId"),
                "runtime=" + Wire.get(message, "runtimeSinceConnectionEstablished") + "s minimumFps="
                        + Wire.get(message, "minimumFpsSetting"), (String) Wire.get(message, "assignedPatientId")));
    }

    private static void privacy(Session session, VisicaPrivacyModeOnMessage message, boolean on) {
        Store.Equipment device = EquipmentJob.device(session.getStore(), message.equipmentId);
        if (session.isLoggedIn() && device != null && device.type.equals("Visica") && device.unit == session.getUnit()) {
            setPrivacy(session.getServer(), device, on);
            log(session, null, device.id, "privacy=" + on, message.assignedPatientId);
        }
    }

    private static void log(Session session, LoggingMessage message, String deviceId, String detail, String patientId) {
        Store.AuditEntry entry = new Store.AuditEntry();
        entry.time = DateTime.now();
        entry.target = message == null ? "VisicaPrivacy" : String.valueOf(message.getLogTarget());
        entry.operation = message == null ? null : message.getOperation();
        entry.user = session.isLoggedIn() ? session.getCaregiver().username : null;
        entry.unit = session.isLoggedIn() ? session.getUnit().id : null;
        entry.patientId = patientId;
        entry.deviceId = deviceId;
        entry.detail = detail;
        session.getStore().audit.add(entry);
    }

    /** Privacy mode of a camera on or off, pushed to its unit (call under the store lock). */
    public static void setPrivacy(StandInServer server, Store.Equipment device, boolean on) {
        device.privacyModeOn = on;
        EquipmentJob.push(server, device);
    }
}
