/*
 * Stand-in server for tests and manual runs (not part of the app).
 * Job: equipment of the patients (Equipment tab, available list, scanned patches, calibration).
 *   EquipmentAssignmentMessage Assign / Unassign - awaited; answered Success or Failure with an
 *       AssignmentResultCode, PatientId and EquipmentId echoed. Rules: the device and the patient
 *       must be of the connection's unit and the caregiver needs PatientWorkbook_AssignEquipment;
 *       Assign fails when the device is another patient's (DeviceAlreadyAssigned, a single-use
 *       patch SingleAssignmentDeviceIsAlreadyAssignedToPatient), when a patch was another patient's
 *       before (SingleAssignmentDeviceHasPreviouslyAssignedPatient) or the patient is not admitted
 *       (PatientNotAdmitted); Unassign fails for a device locked to its bed or not the patient's.
 *       A change is stored and pushed to the unit as EquipmentMessage Update.
 *   EquipmentCreationMessage Add - awaited; a scanned Biosensor / Gecko patch is added to the unit
 *       (or an existing one with that id, serial or label is taken, and moved from its unit: Remove
 *       pushed there), answered Success with the device and pushed as EquipmentMessage Update.
 *   BioSensorCalibrationMessage Request - answered Response with the device's calibration items
 *       (sensor positions Upper, Lower) and posture items (Supine, Sitting), with images.
 *   BioSensorCalibrationMessage Update - the calibration runs for CALIBRATION_MS; then Success
 *       (stored) or Failure (the device is not a connected, assigned Biosensor of the unit).
 * Pushes (console, tests): setConnection (device connected / disconnected), push.
 */
package standin;

import com.philips.guardian.comm.messages.BioSensorCalibrationMessage;
import com.philips.guardian.comm.messages.EquipmentAssignmentMessage;
import com.philips.guardian.comm.messages.EquipmentCreationMessage;
import com.philips.guardian.comm.messages.EquipmentMessage;
import com.philips.guardian.comm.messages.Operation;
import com.philips.guardian.comm.messages.entities.BioSensorCalibrationItem;
import com.philips.guardian.comm.resultcodes.DeviceAssignmentResultCode;
import com.philips.guardian.definitions.Permission;
import com.philips.guardian.equipment.ConnectionState;
import com.philips.guardian.equipment.Equipment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.IntBinaryOperator;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.joda.time.DateTime;

public final class EquipmentJob {

    /** How long a biosensor calibration takes before its result is sent. */
    public static final int CALIBRATION_MS = 1500;

    /** Timers of the jobs that answer later (calibration) and of the realtime streams. */
    static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(run -> {
        Thread thread = new Thread(run, "standin-timer");
        thread.setDaemon(true);
        return thread;
    });

    private EquipmentJob() {
    }

    static void register(StandInServer server) {
        server.on(EquipmentAssignmentMessage.class, EquipmentJob::assignment);
        server.on(EquipmentCreationMessage.class, EquipmentJob::creation);
        server.on(BioSensorCalibrationMessage.class, EquipmentJob::calibration);
    }

    static Store.Equipment device(Store store, String id) {
        for (Store.Equipment device : store.equipment.values()) {
            if (device.id.equalsIgnoreCase(String.valueOf(id))) {
                return device;
            }
        }
        return null;
    }

    private static boolean singleUse(Store.Equipment device) {
        return device.type.equals("Biosensor") || device.type.equals("Gecko");
    }

    private static void assignment(Session session, EquipmentAssignmentMessage request) {
        Store.Equipment device = device(session.getStore(), request.getEquipmentId());
        Store.Patient patient = MainScreenJob.patientById(session.getStore(), request.getPatientId());
        boolean assign = Operation.Assign.toString().equals(request.getOperation());
        DeviceAssignmentResultCode code = DeviceAssignmentResultCode.Unknown;
        if (!session.isLoggedIn() || device == null || patient == null || device.unit != session.getUnit()
                || patient.unit != session.getUnit()
                || !session.getCaregiver().permissions.contains(Permission.PatientWorkbook_AssignEquipment)) {
            code = DeviceAssignmentResultCode.Unknown;
        } else if (assign && !patient.admitState.isAdmitted()) {
            code = DeviceAssignmentResultCode.PatientNotAdmitted;
        } else if (assign && device.patient != null && device.patient != patient) {
            code = singleUse(device) ? DeviceAssignmentResultCode.SingleAssignmentDeviceIsAlreadyAssignedToPatient
                    : DeviceAssignmentResultCode.DeviceAlreadyAssigned;
        } else if (assign && singleUse(device) && device.previousPatient != null && device.previousPatient != patient) {
            code = DeviceAssignmentResultCode.SingleAssignmentDeviceHasPreviouslyAssignedPatient;
        } else if (assign) {
            device.patient = patient;
            code = DeviceAssignmentResultCode.Assigned;
        } else if (device.patient == patient && !device.lockedToBed) {
            device.patient = null;
            device.previousPatient = patient;
            code = DeviceAssignmentResultCode.Assigned;
        }
        boolean done = code == DeviceAssignmentResultCode.Assigned;
        session.send(Wire.reply(request, new EquipmentAssignmentMessage(null, request.getEquipmentId(),
                done ? Operation.Success : Operation.Failure, request.getPatientId(), code)));
        if (done) {
            push(session.getServer(), device);
        }
    }

    private static void creation(Session session, EquipmentCreationMessage request) {
        Equipment scanned = request.getEquipment();
        Store store = session.getStore();
        EquipmentCreationMessage answer = new EquipmentCreationMessage(Operation.Failure, null);
        if (session.isLoggedIn() && Operation.Add.toString().equals(request.getOperation()) && scanned != null
                && scanned.getEquipmentLabel() != null) {
            Store.Equipment device = null;
            for (Store.Equipment known : store.equipment.values()) {
                if (known.id.equalsIgnoreCase(String.valueOf(scanned.getDeviceId()))
                        || known.label.equals(scanned.getEquipmentLabel())
                        || (known.serial != null && known.serial.equals(scanned.getSerialNumber()))) {
                    device = known;
                }
            }
            if (device == null) {
                device = new Store.Equipment();
                device.id = UUID.randomUUID().toString();
                device.key = device.id;
                device.type = scanned.getClass().getSimpleName();
                device.label = scanned.getEquipmentLabel();
                device.serial = scanned.getSerialNumber();
                device.connection = ConnectionState.Connected;
                device.battery = 100;
                device.quality = 100;
                store.equipment.put(device.key, device);
            }
            if (device.unit != null && device.unit != session.getUnit()) {
                session.getServer().pushToUnit(device.unit, new EquipmentMessage(Operation.Remove.toString(),
                        new ArrayList<>(Collections.singletonList(Views.equipment(device)))));
            }
            device.unit = session.getUnit();
            answer = new EquipmentCreationMessage(Operation.Success, Views.equipment(device));
            push(session.getServer(), device);
        }
        session.send(Wire.reply(request, answer));
    }

    private static void calibration(Session session, BioSensorCalibrationMessage request) {
        Store.Equipment device = device(session.getStore(), request.EquipmentId);
        if (Operation.Request.toString().equals(request.Operation)) {
            BioSensorCalibrationMessage answer = new BioSensorCalibrationMessage();
            answer.Operation = Operation.Response.toString();
            answer.EquipmentId = request.EquipmentId;
            answer.CalibrationItems = items("Upper", "Lower");
            answer.PostureItems = items("Supine", "Sitting");
            session.send(Wire.reply(request, answer));
        } else if (Operation.Update.toString().equals(request.Operation)) {
            StandInServer server = session.getServer();
            TIMER.schedule(() -> {
                synchronized (server.getStore()) {
                    boolean ok = device != null && device.type.equals("Biosensor") && session.isLoggedIn()
                            && device.unit == session.getUnit() && device.patient != null
                            && device.connection == ConnectionState.Connected
                            && request.SensorPosition > 0 && request.PatientPosture >= 0;
                    if (ok) {
                        device.sensorPosition = request.SensorPosition;
                        device.patientPosture = request.PatientPosture;
                        device.calibrated = DateTime.now();
                    }
                    BioSensorCalibrationMessage answer = new BioSensorCalibrationMessage();
                    answer.Operation = (ok ? Operation.Success : Operation.Failure).toString();
                    answer.EquipmentId = request.EquipmentId;
                    session.send(answer);
                    StandInServer.log(session.getName() + ": -> BioSensorCalibrationMessage " + answer.Operation);
                }
            }, CALIBRATION_MS, TimeUnit.MILLISECONDS);
        }
    }

    /** Items with ids 0, 1, ... in the order the app maps carousel positions to values. */
    private static ArrayList<BioSensorCalibrationItem> items(String... texts) {
        ArrayList<BioSensorCalibrationItem> items = new ArrayList<>();
        for (String text : texts) {
            BioSensorCalibrationItem item = new BioSensorCalibrationItem();
            item.Id = items.size();
            item.Text = text;
            item.Image = PICTURES.computeIfAbsent(text, key -> png(96, picture(key)));
            items.add(item);
        }
        return items;
    }

    /** Simple pictures: the sensor on the upper or lower chest, the patient lying or sitting. */
    private static IntBinaryOperator picture(String text) {
        IntBinaryOperator body = (x, y) -> x >= 40 && x < 56 && y >= 10 && y < 86 ? 0x0B5ED7 : 0xFFFFFF;
        switch (text) {
            case "Upper":
            case "Lower":
                int top = text.equals("Upper") ? 24 : 56;
                return (x, y) -> x >= 36 && x < 60 && y >= top && y < top + 14 ? 0xD32F2F : body.applyAsInt(x, y);
            case "Supine":
                return (x, y) -> y >= 44 && y < 56 && x >= 8 && x < 88 ? 0x0B5ED7 : 0xFFFFFF;
            default:
                return (x, y) -> (x >= 28 && x < 40 && y >= 8 && y < 64) || (y >= 52 && y < 64 && x >= 28 && x < 80) ? 0x0B5ED7 : 0xFFFFFF;
        }
    }

    /**
     * The device's icon (state false: the available list) or state image (true: the Equipment tab,
     * grey while not connected): a square in its type's colour.
     */
    static String icon(Store.Equipment device, boolean state) {
        int[] palette = {0x0B5ED7, 0x2E7D32, 0x6A1B9A, 0xEF6C00, 0x00838F, 0xAD1457};
        int color = state && device.connection != ConnectionState.Connected ? 0x8A8A8A
                : palette[Math.floorMod(device.type.hashCode(), palette.length)];
        return PICTURES.computeIfAbsent("icon" + color, key -> png(48, (x, y) -> x < 4 || y < 4 || x >= 44 || y >= 44 ? 0xFFFFFF : color));
    }

    private static final Map<String, String> PICTURES = new ConcurrentHashMap<>();

    /** An RGB PNG (Base64, as the app decodes images) with the pixels the function gives. */
    static String png(int size, IntBinaryOperator pixel) {
        ByteArrayOutputStream rows = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            rows.write(0); // no filter
            for (int x = 0; x < size; x++) {
                int rgb = pixel.applyAsInt(x, y);
                rows.write(rgb >> 16 & 0xFF);
                rows.write(rgb >> 8 & 0xFF);
                rows.write(rgb & 0xFF);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2).array());
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            try (DeflaterOutputStream deflate = new DeflaterOutputStream(data)) {
                rows.writeTo(deflate);
            }
            chunk(png, "IDAT", data.toByteArray());
            chunk(png, "IEND", new byte[0]);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(png.toByteArray());
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        png.write(ByteBuffer.allocate(4).putInt(data.length).array());
        png.write(type.getBytes(StandardCharsets.US_ASCII));
        png.write(data);
        png.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /**
     * Console commands (under the store lock): device, assign, privacy, camera, streams; see
     * Console for their usage lines.
     */
    static void console(StandInServer server, String[] args, java.io.PrintStream out) {
        Store store = server.getStore();
        Store.Equipment device = args.length < 2 ? null : store.equipment.get(args[1]);
        String arg = args.length < 3 ? "" : args[2];
        switch (args[0]) {
            case "device":
            case "privacy":
                if (device == null || !(arg.equals("on") || arg.equals("off"))) {
                    out.println("  usage: " + args[0] + " <equipment key> on|off");
                } else if (args[0].equals("device")) {
                    setConnection(server, device, arg.equals("on") ? ConnectionState.Connected : ConnectionState.Disconnected);
                } else if (device.type.equals("Visica")) {
                    VisicaJob.setPrivacy(server, device, arg.equals("on"));
                }
                break;
            case "assign":
                Store.Patient patient = store.patients.get(arg);
                if (device == null || (patient == null && !arg.equals("-"))) {
                    out.println("  usage: assign <equipment key> <patient key>|-");
                    break;
                }
                if (device.patient != null && device.patient != patient) {
                    device.previousPatient = device.patient;
                }
                device.patient = patient;
                push(server, device);
                break;
            case "camera":
                Camera camera = Camera.of(server);
                if (args.length > 1 && args[1].equals("start")) {
                    try {
                        camera.start(args.length > 2 ? Integer.parseInt(args[2]) : Camera.DEFAULT_PORT);
                    } catch (IOException e) {
                        out.println("  " + e);
                    }
                } else if (args.length > 1 && args[1].equals("stop")) {
                    camera.stop();
                } else if (args.length > 2 && args[1].equals("fps")) {
                    camera.setFps(Integer.parseInt(args[2]));
                }
                out.println("  camera " + (camera.isRunning() ? "running" : "stopped") + ", " + camera.streams()
                        + " stream(s), microphone " + (camera.isMicrophoneOpen() ? "open" : "muted") + ", "
                        + camera.voiceMessages().size() + " voice message(s) received");
                break;
            default:
                for (RealtimeJob.Stream stream : RealtimeJob.of(server).streams()) {
                    out.println("  " + stream.device.key + " (" + stream.device.label + ") -> " + stream.session.getName());
                }
        }
        out.println("  done");
    }

    //region Pushes (call under the store lock)
    /** EquipmentMessage Update with the device to the clients of its unit. */
    public static void push(StandInServer server, Store.Equipment device) {
        server.pushToUnit(device.unit, new EquipmentMessage(Operation.Update.toString(),
                new ArrayList<>(Collections.singletonList(Views.equipment(device)))));
    }

    /** The device comes online or goes away (its realtime stream ends then); pushed. */
    public static void setConnection(StandInServer server, Store.Equipment device, ConnectionState state) {
        device.connection = state;
        device.quality = state == ConnectionState.Connected ? Math.max(device.quality, 80) : 0;
        push(server, device);
    }
    //endregion
}
