/*
 * Stand-in server for tests and manual runs (not part of the app).
 * Job: EWS data entry (the app's EWS tab). Request opens an area: one tile per parameter of the
 * patient's protocol with its latest value and score, the total score and the advice for it. Add
 * stores an entered value in the area's record (the first value starts a new record), scores it
 * with the app's own rules (comm/server/demo DemoProtocolUtils) and pushes the changes: EwsProcedure
 * ValueUpdate to every area open for the patient, VitalSignsMessage Update (new record) or Edit
 * (record changed) and the patient with its new score (PatientListMessage Update). Remove closes
 * the area.
 */
package standin;

import com.philips.guardian.comm.messages.EwsProcedureMessage;
import com.philips.guardian.comm.messages.Operation;
import com.philips.guardian.comm.messages.PatientListMessage;
import com.philips.guardian.comm.messages.VitalSignsMessage;
import com.philips.guardian.comm.server.demo.DemoProtocolUtils;
import com.philips.guardian.infoobjects.CdsProtocolEnums.ProtocolUiElementTypes;
import com.philips.guardian.infoobjects.CdsProtocolEnums.TextElementTypes;
import com.philips.guardian.infoobjects.EnumItem;
import com.philips.guardian.infoobjects.ProtocolElementBase;
import com.philips.guardian.infoobjects.ProtocolElementEwsNumeric;
import com.philips.guardian.infoobjects.ProtocolElementNumeric;
import com.philips.guardian.infoobjects.ProtocolElementText;
import com.philips.guardian.infoobjects.ProtocolUiAreaApp;
import com.philips.guardian.infoobjects.ProtocolUiAreaDataApp;
import com.philips.guardian.infoobjects.TextElementApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.Years;

final class EwsJob {

    /** Tiles per row of an area. */
    private static final int COLUMNS = 3;
    private static final String TILE_BACKGROUND = "#2B2A27";

    private EwsJob() {
    }

    static void register(StandInServer server) {
        server.on(EwsProcedureMessage.class, EwsJob::handle);
        for (Store.Patient patient : server.getStore().patients.values()) {
            patient.score = total(server.getStore(), patient);
        }
    }

    private static void handle(Session session, EwsProcedureMessage message) {
        Store store = session.getStore();
        switch (Operation.fromString(message.getOperation())) {
            case Request: {
                Store.Patient patient = session.isLoggedIn() ? patient(store, message.getPatientId()) : null;
                if (patient == null) {
                    session.send(Wire.reply(message, failure(message.getPatientId())));
                    return;
                }
                Store.EwsArea area = new Store.EwsArea();
                area.id = UUID.randomUUID().toString();
                area.connection = session.getName();
                area.patient = patient;
                area.width = message.getWidth();
                area.height = message.getHeight();
                store.ewsAreas.put(area.id, area);
                EwsProcedureMessage answer = area(store, area, Operation.Response);
                answer.setWidth(area.width);
                answer.setHeight(area.height);
                session.send(Wire.reply(message, answer));
                break;
            }
            case Add: {
                Store.EwsArea area = message.getAreaId() == null ? null : store.ewsAreas.get(message.getAreaId());
                if (area == null || !session.getName().equals(area.connection) || message.getAreaData() == null) {
                    session.send(failure(message.getPatientId()));
                    return;
                }
                for (ProtocolUiAreaApp entered : message.getAreaData().areaList) {
                    Store.Parameter parameter = entered.data == null ? null : store.parameters.get(entered.data.id);
                    if (entered.data instanceof ProtocolElementEwsNumeric && parameter != null && !"adt".equals(parameter.kind)) {
                        enter(session.getServer(), area, parameter, (ProtocolElementEwsNumeric) entered.data);
                    }
                }
                break;
            }
            case Remove:
                if (message.getAreaId() != null) {
                    store.ewsAreas.remove(message.getAreaId());
                }
                break;
            default:
                StandInServer.log(session.getName() + ": EwsProcedureMessage " + message.getOperation() + " ignored");
        }
    }

    private static Store.Patient patient(Store store, String id) {
        for (Store.Patient patient : store.patients.values()) {
            if (patient.id.equalsIgnoreCase(String.valueOf(id))) {
                return patient;
            }
        }
        return null;
    }

    private static EwsProcedureMessage failure(String patientId) {
        EwsProcedureMessage answer = new EwsProcedureMessage();
        answer.setOperation(Operation.Failure.toString());
        answer.setPatientId(patientId);
        return answer;
    }

    /**
     * Stores the value of one entered tile in the area's record and pushes what changed.
     */
    private static void enter(StandInServer server, Store.EwsArea area, Store.Parameter parameter, ProtocolElementEwsNumeric entered) {
        String value;
        if ("bp".equals(parameter.kind)) {
            value = entered.valueSys + "/" + entered.valueDia;
        } else if (entered.enumList != null && !entered.enumList.isEmpty()) {
            value = entered.enumList.get(0).label;
        } else {
            value = entered.value;
        }
        Store store = server.getStore();
        boolean newRecord = area.record == null;
        if (newRecord) {
            area.record = new Store.VitalRecord();
            area.record.patient = area.patient;
            area.record.eventTime = DateTime.now();
            store.vitals.add(area.record);
        }
        area.record.values.put(parameter.key, value);
        server.pushToUnit(area.patient.unit, VitalsJob.message(store, area.patient,
                newRecord ? Operation.Update : Operation.Edit, Collections.singletonList(area.record), false));
        valuesChanged(server, area.patient);
    }

    /**
     * After a patient's values changed: the new score to the unit's clients and the new tiles to
     * every area open for the patient (areas of closed connections are dropped).
     */
    static void valuesChanged(StandInServer server, Store.Patient patient) {
        Store store = server.getStore();
        patient.score = total(store, patient);
        PatientListMessage update = new PatientListMessage();
        update.setOperation(Operation.Update.toString());
        update.setPatientList(new ArrayList<>(Collections.singletonList(Views.patient(patient))));
        server.pushToUnit(patient.unit, update);

        Map<String, Session> open = new LinkedHashMap<>();
        for (Session session : server.getSessions()) {
            open.put(session.getName(), session);
        }
        store.ewsAreas.values().removeIf(area -> !open.containsKey(area.connection));
        for (Store.EwsArea area : store.ewsAreas.values()) {
            if (area.patient == patient) {
                open.get(area.connection).send(area(store, area, Operation.ValueUpdate));
            }
        }
    }

    /**
     * After the patient's protocol changed (PatientInfoJob): the new score; the unit's clients
     * drop their data-entry areas and vital signs of the patient and ask again.
     */
    static void protocolChanged(StandInServer server, Store.Patient patient) {
        patient.score = total(server.getStore(), patient);
        server.getStore().ewsAreas.values().removeIf(area -> area.patient == patient);
        EwsProcedureMessage changed = new EwsProcedureMessage();
        changed.setOperation(Operation.UpdateAll.toString());
        changed.setAreaId(Views.NO_ID);
        changed.setPatientId(patient.id);
        server.pushToUnit(patient.unit, changed);
        server.pushToUnit(patient.unit, new VitalSignsMessage(null, Operation.UpdateAll.toString(), patient.id));
    }

    //region Area
    /**
     * The area as the app shows it: the parameter tiles COLUMNS to a row, then a row with the
     * total score and the advice. A patient without protocol gets an empty area (no tiles).
     */
    private static EwsProcedureMessage area(Store store, Store.EwsArea area, Operation operation) {
        Store.Patient patient = area.patient;
        ProtocolUiAreaDataApp data = new ProtocolUiAreaDataApp();
        data.id = area.id;
        if (patient.protocol != null) {
            data.title = patient.protocol.name;
            Map<String, String> latest = latestValues(store, patient);
            List<String> names = patient.protocol.parameters;
            int rows = (names.size() + COLUMNS - 1) / COLUMNS + 1;
            int height = 100 / rows;
            int width = 100 / COLUMNS;
            for (int i = 0; i < names.size(); i++) {
                Store.Parameter parameter = store.parameters.get(names.get(i));
                data.areaList.add(tile(ProtocolUiElementTypes.EwsNumeric, element(patient, parameter, latest.get(parameter.key)),
                        i % COLUMNS * width, i / COLUMNS * height, width, height, i));
            }
            Integer total = total(store, patient);
            ProtocolElementNumeric score = new ProtocolElementNumeric();
            score.id = "score";
            score.title = patient.protocol.name;
            score.isScore = true;
            score.scoreValue = (short) (total == null ? 0 : total);
            ProtocolElementText advice = new ProtocolElementText();
            advice.id = "advice";
            advice.title = DemoProtocolUtils.parseEWSRiskBand(score.scoreValue);
            advice.textList = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                TextElementApp line = new TextElementApp();
                line.elementType = TextElementTypes.String;
                advice.textList.add(line);
            }
            DemoProtocolUtils.evaluateMEWS(score, advice);
            score.value = total == null ? "" : String.valueOf(total);
            if (total == null) {
                score.scoreValue = -1;
                score.scoreColor = null;
            }
            int y = (rows - 1) * height;
            data.areaList.add(tile(ProtocolUiElementTypes.Numeric, score, 0, y, width, height, names.size()));
            data.areaList.add(tile(ProtocolUiElementTypes.Text, advice, width, y, 100 - width, height, names.size() + 1));
        }
        EwsProcedureMessage message = new EwsProcedureMessage();
        message.setOperation(operation.toString());
        message.setAreaId(area.id);
        message.setPatientId(patient.id);
        message.setAreaData(data);
        return message;
    }

    private static ProtocolUiAreaApp tile(ProtocolUiElementTypes type, ProtocolElementBase element, int x, int y, int width, int height, int rank) {
        ProtocolUiAreaApp tile = new ProtocolUiAreaApp();
        tile.id = element.id;
        tile.elementType = type;
        tile.percentX = x;
        tile.percentY = y;
        tile.percentWidth = width;
        tile.percentHeight = height;
        tile.rank = rank;
        tile.data = element;
        return tile;
    }

    /**
     * The tile of one parameter with its latest value (null: none yet) and that value's score.
     */
    private static ProtocolElementEwsNumeric element(Store.Patient patient, Store.Parameter parameter, String value) {
        ProtocolElementEwsNumeric element = new ProtocolElementEwsNumeric();
        element.id = parameter.key;
        element.title = parameter.key;
        element.unit = parameter.unit;
        element.lowerBoundary = parameter.lower;
        element.upperBoundary = parameter.upper;
        element.isClickable = true;
        element.background = TILE_BACKGROUND;
        element.scoreValue = -1;
        element.value = value == null ? "" : value;
        switch (parameter.kind) {
            case "bp":
                element.isBp = true;
                if (value != null && value.contains("/")) {
                    element.valueSys = value.substring(0, value.indexOf('/')).trim();
                    element.valueDia = value.substring(value.indexOf('/') + 1).trim();
                    element.value = element.valueSys + " / " + element.valueDia;
                }
                break;
            case "choice":
                element.isEnumeration = true;
                element.enumList = items(parameter.choices);
                break;
            case "checkmark":
                element.isCheckMark = true;
                element.isEnumeration = true;
                element.enumList = items(parameter.choices);
                if (value == null) {
                    // the app reads a check mark's value when it is tapped: unticked is the last choice
                    element.value = parameter.choices.get(parameter.choices.size() - 1);
                }
                break;
            case "gcs":
                element.isGcs = true;
                break;
            case "adt":
                element.isAdt = true;
                element.value = patient.dateOfBirth == null ? ""
                        : String.valueOf(Years.yearsBetween(LocalDate.parse(patient.dateOfBirth), LocalDate.now()).getYears());
                break;
            default:
                break;
        }
        ProtocolElementEwsNumeric scored = scored(patient, parameter, value);
        if (scored != null) {
            element.scoreValue = scored.scoreValue;
            element.scoreColor = scored.scoreColor;
        }
        return element;
    }

    private static ArrayList<EnumItem> items(List<String> labels) {
        ArrayList<EnumItem> items = new ArrayList<>();
        for (int i = 0; i < labels.size(); i++) {
            EnumItem item = new EnumItem();
            item.choiceIndex = i;
            item.label = labels.get(i);
            items.add(item);
        }
        return items;
    }
    //endregion

    //region Scores
    /**
     * A value scored with the app's rules for the patient's protocol, or null for parameters that
     * are not scored (check marks, GCS, ADT), a missing value or one the rules cannot read.
     */
    static ProtocolElementEwsNumeric scored(Store.Patient patient, Store.Parameter parameter, String value) {
        if (value == null || value.isEmpty() || patient.protocol == null
                || !("numeric".equals(parameter.kind) || "bp".equals(parameter.kind) || "choice".equals(parameter.kind))) {
            return null;
        }
        ProtocolElementEwsNumeric element = new ProtocolElementEwsNumeric();
        element.title = parameter.key;
        element.value = value;
        if ("bp".equals(parameter.kind)) {
            element.isBp = true;
            element.valueSys = value.substring(0, Math.max(0, value.indexOf('/'))).trim();
            element.valueDia = value.substring(value.indexOf('/') + 1).trim();
        } else if ("choice".equals(parameter.kind)) {
            element.isEnumeration = true;
            element.enumList = items(Collections.singletonList(value));
        }
        try {
            DemoProtocolUtils.evaluateScore(element, patient.protocol.name);
        } catch (RuntimeException e) {
            return null;
        }
        return element;
    }

    /**
     * Sum of the scores of the given values, null when none of them is scored.
     */
    static Integer total(Store store, Store.Patient patient, Map<String, String> values) {
        Integer total = null;
        for (Map.Entry<String, String> entry : values.entrySet()) {
            Store.Parameter parameter = store.parameters.get(entry.getKey());
            ProtocolElementEwsNumeric scored = parameter == null ? null : scored(patient, parameter, entry.getValue());
            if (scored != null) {
                total = (total == null ? 0 : total) + scored.scoreValue;
            }
        }
        return total;
    }

    /**
     * The patient's score: the total of the latest value of every parameter.
     */
    static Integer total(Store store, Store.Patient patient) {
        return total(store, patient, latestValues(store, patient));
    }

    private static Map<String, String> latestValues(Store store, Store.Patient patient) {
        Map<String, String> latest = new LinkedHashMap<>();
        for (Store.VitalRecord record : store.vitalsOf(patient)) {
            latest.putAll(record.values);
        }
        return latest;
    }

    /**
     * The colour the app's rules give a total score.
     */
    static String color(int total) {
        ProtocolElementNumeric score = new ProtocolElementNumeric();
        score.scoreValue = (short) total;
        ProtocolElementText advice = new ProtocolElementText();
        advice.textList = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            advice.textList.add(new TextElementApp());
        }
        DemoProtocolUtils.evaluateMEWS(score, advice);
        return score.scoreColor;
    }
    //endregion
}
