/*
 * Stand-in server for tests and manual runs (not part of the app).
 * Job: the vital-signs table of the app's Vitals tab. Request -> Response with the patient's newest
 * records (ClientVitalSignsCount of them, PAGE while the client holds none) and the table's rows
 * (Parameters); RequestMore (ClientVitalSignsCount = records the client holds) -> Response with
 * the next PAGE older records. Every value is sent as text and, where the app's rules score it,
 * with the image of its score (Images / ImageHashes, keys from comm/server/demo DemoImageUtils);
 * the first row is the record's total score. AreAllVitalSignsLoaded once the oldest record is sent.
 * A record added to the store (console "vitals") is pushed to the unit as Update.
 */
package standin;

import com.philips.guardian.comm.messages.Operation;
import com.philips.guardian.comm.messages.VitalSignsMessage;
import com.philips.guardian.comm.messages.entities.VitalSignsParameter;
import com.philips.guardian.comm.messages.entities.VitalSignsRecord;
import com.philips.guardian.comm.messages.entities.VitalSignsValue;
import com.philips.guardian.comm.server.demo.DemoImageUtils;
import com.philips.guardian.infoobjects.ProtocolElementEwsNumeric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class VitalsJob {

    /** Records per Response when the client names no count, and per RequestMore. */
    static final int PAGE = 5;
    private static final int BADGE_SIZE = 32;

    private VitalsJob() {
    }

    static void register(StandInServer server) {
        server.on(VitalSignsMessage.class, VitalsJob::vitals);
    }

    private static void vitals(Session session, VitalSignsMessage request) {
        Store store = session.getStore();
        Store.Patient patient = null;
        for (Store.Patient candidate : store.patients.values()) {
            if (session.isLoggedIn() && candidate.id.equalsIgnoreCase(String.valueOf(request.getPatientId()))) {
                patient = candidate;
            }
        }
        Operation operation = request.getOperation();
        if (patient == null || (operation != Operation.Request && operation != Operation.RequestMore)) {
            session.send(Wire.reply(request, new VitalSignsMessage(null, Operation.Failure.toString(), request.getPatientId())));
            return;
        }
        List<Store.VitalRecord> records = store.vitalsOf(patient);
        int count = Math.max(0, request.getClientVitalSignsCount());
        int end = Math.max(0, records.size() - (operation == Operation.RequestMore ? count : 0));
        int start = Math.max(0, end - (operation == Operation.Request && count > 0 ? count : PAGE));
        VitalSignsMessage answer = message(store, patient, Operation.Response, records.subList(start, end),
                operation == Operation.Request);
        Wire.set(answer, "areAllVitalSignsLoaded", start == 0);
        session.send(Wire.reply(request, answer));
    }

    /**
     * Stores a new record and pushes it (Update) and the patient's new score and tiles.
     */
    static void add(StandInServer server, Store.VitalRecord record) {
        server.getStore().vitals.add(record);
        server.pushToUnit(record.patient.unit, message(server.getStore(), record.patient, Operation.Update,
                Collections.singletonList(record), false));
        EwsJob.valuesChanged(server, record.patient);
    }

    /**
     * Rows of the table: the total score, then the recorded parameters of the patient's protocol
     * (without protocol: the parameters the records hold).
     */
    private static List<String> rows(Store store, Store.Patient patient) {
        List<String> rows = new ArrayList<>();
        if (patient.protocol != null) {
            for (String name : patient.protocol.parameters) {
                if (!"adt".equals(store.parameters.get(name).kind)) {
                    rows.add(name);
                }
            }
        } else {
            for (Store.VitalRecord record : store.vitalsOf(patient)) {
                for (String name : record.values.keySet()) {
                    if (!rows.contains(name)) {
                        rows.add(name);
                    }
                }
            }
        }
        return rows;
    }

    /**
     * The records (oldest first) as the app's table reads them: one value per row, the row names
     * only when withParameters (the app appends them on every message).
     */
    static VitalSignsMessage message(Store store, Store.Patient patient, Operation operation, List<Store.VitalRecord> records,
                                     boolean withParameters) {
        List<String> rows = rows(store, patient);
        Map<String, String> images = new LinkedHashMap<>();
        List<VitalSignsRecord> views = new ArrayList<>();
        for (Store.VitalRecord record : records) {
            List<VitalSignsValue> values = new ArrayList<>();
            Integer total = EwsJob.total(store, patient, record.values);
            if (total == null) {
                values.add(new VitalSignsValue(""));
            } else {
                String hash = DemoImageUtils.getEWSImageHash(total);
                images.put(hash, Images.badge(total, EwsJob.color(total), BADGE_SIZE));
                values.add(new VitalSignsValue(String.valueOf(total), hash));
            }
            for (String row : rows) {
                String value = record.values.get(row);
                Store.Parameter parameter = store.parameters.get(row);
                ProtocolElementEwsNumeric scored = parameter == null ? null : EwsJob.scored(patient, parameter, value);
                if (scored == null) {
                    values.add(new VitalSignsValue(value == null ? "" : value));
                } else {
                    String hash = DemoImageUtils.getVitalSignsImageHash(scored.scoreValue);
                    images.put(hash, Images.badge(scored.scoreValue, scored.scoreColor, BADGE_SIZE));
                    values.add(new VitalSignsValue(value, hash));
                }
            }
            VitalSignsRecord view = new VitalSignsRecord();
            view.setValues(values);
            view.setEventTime(Wire.time(record.eventTime));
            Wire.set(view, "isAperiodic", record.aperiodic);
            Wire.set(view, "validationId", record.id);
            views.add(view);
        }
        VitalSignsMessage message = new VitalSignsMessage(null, operation.toString(), patient.id);
        message.setVitalSignsRecords(views);
        if (withParameters) {
            List<VitalSignsParameter> parameters = new ArrayList<>();
            parameters.add(new VitalSignsParameter("0", patient.protocol == null ? "EWS" : patient.protocol.name));
            for (String row : rows) {
                parameters.add(new VitalSignsParameter("0", row));
            }
            message.setParameters(parameters);
        }
        message.setImageHashes(new ArrayList<>(images.keySet()));
        message.setImages(new ArrayList<>(images.values()));
        return message;
    }
}
