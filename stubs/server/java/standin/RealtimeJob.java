/*
 * Stand-in server for tests and manual runs (not part of the app).
 * Job: realtime streams of the devices (realtime view, bed state on the A/V tab).
 *   DeviceRealtimeMessage Subscribe<kind> (Device, Patient) - the kind must be the device type's
 *       (Hyperion Spo, Titan Nbp, Atlas Resp, Biosensor PhilipsConnect, Gecko BioSensorGx,
 *       EarlySense none, Visica Argus) and the device a connected one of the connection's unit,
 *       else Failure; a device streams to one connection at a time (another gets
 *       AlreadySubscribed). Then the stream starts: every second one Update message per stored
 *       realtime value (Store.Equipment.realtime), a Hyperion's pleth and an Atlas's respiration
 *       wave every quarter second as DataChunks.
 *   Start<kind> / Stop<kind> - a Titan's NBP measurement: cuff pressure falling for
 *       NBP_SECONDS with MeasurementOngoing, then the stored pressure again; Stop ends it.
 *   Unsubscribe<kind> - the stream stops. It also stops when the connection closes or logs out
 *       and when the device is no longer connected.
 */
package standin;

import com.philips.guardian.comm.messages.DeviceRealtimeMessage;
import com.philips.guardian.comm.messages.Operation;
import com.philips.guardian.comm.messages.entities.DataChunk;
import com.philips.guardian.equipment.ConnectionState;
import com.philips.guardian.ui.realtimedisplay.messages.MdilValueType;
import com.philips.guardian.ui.realtimedisplay.messages.SensorDataType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

public final class RealtimeJob {

    static final int NBP_SECONDS = 5;
    private static final int WAVE_MS = 250, SAMPLE_MS = 8;
    private static final Map<String, String> KINDS = new LinkedHashMap<>();

    static {
        KINDS.put("Hyperion", "Spo");
        KINDS.put("Titan", "Nbp");
        KINDS.put("Atlas", "Resp");
        KINDS.put("Biosensor", "PhilipsConnect");
        KINDS.put("Gecko", "BioSensorGx");
        KINDS.put("EarlySense", "");
        KINDS.put("Visica", "Argus");
    }

    private static final Map<StandInServer, RealtimeJob> JOBS = Collections.synchronizedMap(new WeakHashMap<>());

    /** One running stream of a device to a connection. */
    public static final class Stream {
        public final Session session;
        public final Store.Equipment device;
        private ScheduledFuture<?> values, wave;
        private int measuring;
        private long waveStart = System.currentTimeMillis();

        Stream(Session session, Store.Equipment device) {
            this.session = session;
            this.device = device;
        }
    }

    private final StandInServer server;
    /** By device id; read and changed under the store lock. */
    private final Map<String, Stream> streams = new LinkedHashMap<>();

    private RealtimeJob(StandInServer server) {
        this.server = server;
    }

    static void register(StandInServer server) {
        RealtimeJob job = new RealtimeJob(server);
        JOBS.put(server, job);
        server.on(DeviceRealtimeMessage.class, job::handle);
    }

    public static RealtimeJob of(StandInServer server) {
        return JOBS.get(server);
    }

    /** The running streams (call under the store lock). */
    public List<Stream> streams() {
        return new ArrayList<>(streams.values());
    }

    private void handle(Session session, DeviceRealtimeMessage request) {
        String operation = String.valueOf(request.getOperation());
        Store.Equipment device = EquipmentJob.device(session.getStore(), request.getDevice());
        Stream stream = device == null ? null : streams.get(device.id);
        boolean own = stream != null && stream.session == session;
        String kind = device == null ? null : KINDS.get(device.type);
        if (operation.startsWith("Unsubscribe")) {
            if (own) {
                stop(stream);
            }
        } else if (operation.startsWith("Subscribe")) {
            if (!session.isLoggedIn() || kind == null || !operation.equals("Subscribe" + kind)
                    || device.unit != session.getUnit() || device.connection != ConnectionState.Connected) {
                session.send(message(device, request.getDevice(), Operation.Failure.toString()));
            } else if (stream != null && !own && stream.session.isOpen() && stream.session.isLoggedIn()) {
                session.send(message(device, request.getDevice(), Operation.AlreadySubscribed.toString()));
            } else {
                if (stream != null) {
                    stop(stream);
                }
                start(new Stream(session, device));
            }
        } else if (own && operation.startsWith("Start") && device.type.equals("Titan")) {
            stream.measuring = NBP_SECONDS;
        } else if (own && operation.startsWith("Stop")) {
            stream.measuring = 0;
        }
    }

    private void start(Stream stream) {
        streams.put(stream.device.id, stream);
        StandInServer.log(stream.session.getName() + ": realtime stream of " + stream.device.label + " started");
        stream.values = EquipmentJob.TIMER.scheduleAtFixedRate(() -> tick(stream, false), 0, 1000, TimeUnit.MILLISECONDS);
        if (stream.device.type.equals("Hyperion") || stream.device.type.equals("Atlas")) {
            stream.wave = EquipmentJob.TIMER.scheduleAtFixedRate(() -> tick(stream, true), WAVE_MS, WAVE_MS, TimeUnit.MILLISECONDS);
        }
    }

    private void stop(Stream stream) {
        streams.remove(stream.device.id, stream);
        stream.values.cancel(false);
        if (stream.wave != null) {
            stream.wave.cancel(false);
        }
        StandInServer.log(stream.session.getName() + ": realtime stream of " + stream.device.label + " stopped");
    }

    private void tick(Stream stream, boolean wave) {
        synchronized (server.getStore()) {
            if (streams.get(stream.device.id) != stream) {
                return;
            }
            if (!stream.session.isOpen() || !stream.session.isLoggedIn()
                    || stream.device.connection != ConnectionState.Connected) {
                stop(stream);
            } else if (wave) {
                stream.session.send(wave(stream));
            } else {
                for (Map.Entry<String, String> entry : stream.device.realtime.entrySet()) {
                    stream.session.send(value(stream, entry.getKey(), entry.getValue()));
                }
                if (stream.measuring > 0) {
                    stream.session.send(value(stream, "NOM_PRESS_CUFF", (40 + 25 * stream.measuring) + ":Cuff"));
                    stream.measuring--;
                }
            }
        }
    }

    private static DeviceRealtimeMessage message(Store.Equipment device, String deviceId, String operation) {
        DeviceRealtimeMessage message = new DeviceRealtimeMessage(null, operation, deviceId,
                device == null || device.patient == null ? null : device.patient.id);
        message.setTimestamp(Wire.time(DateTime.now()));
        return message;
    }

    /** One stored value, "value[:label]"; an MdilValueType name is sent as its code and a word. */
    private static DeviceRealtimeMessage value(Stream stream, String type, String stored) {
        DeviceRealtimeMessage message = message(stream.device, stream.device.id, Operation.Update.toString());
        String[] parts = stored.split(":", 2);
        String value = parts[0];
        for (MdilValueType mdil : MdilValueType.values()) {
            if (mdil.name().equals(value)) {
                Wire.set(message, "mdilIdValue", mdil.mdilValue());
                String word = value.substring(value.indexOf("_CV_") + 4).replace('_', ' ').toLowerCase();
                value = Character.toUpperCase(word.charAt(0)) + word.substring(1);
            }
        }
        Wire.set(message, "physioId", SensorDataType.valueOf(type).physioId());
        Wire.set(message, "value", value);
        Wire.set(message, "label", parts.length > 1 ? parts[1] : null);
        Wire.set(message, "visible", true);
        Wire.set(message, "measurementOngoing", stream.measuring > 0 && type.equals("NOM_PRESS_BLD_NONINV"));
        return message;
    }

    /** A quarter second of the pleth (at the stored pulse rate) or respiration wave. */
    private static DeviceRealtimeMessage wave(Stream stream) {
        boolean pleth = stream.device.type.equals("Hyperion");
        String rate = stream.device.realtime.getOrDefault(pleth ? "NOM_PLETH_PULS_RATE" : "NOM_RESP_RATE_CM", pleth ? "72" : "16");
        double perSecond = Double.parseDouble(rate.split(":")[0]) / 60;
        long now = System.currentTimeMillis();
        StringBuilder samples = new StringBuilder();
        for (int t = 0; t < WAVE_MS; t += SAMPLE_MS) {
            double phase = ((now + t - stream.waveStart) / 1000.0 * perSecond) % 1;
            double level = pleth ? Math.pow(Math.sin(Math.PI * phase), 3) : (1 - Math.cos(2 * Math.PI * phase)) / 2;
            samples.append(samples.length() == 0 ? "" : " ").append(Math.round(600 + level * 3000));
        }
        DataChunk chunk = new DataChunk();
        Wire.set(chunk, "chunktime", now);
        Wire.set(chunk, "samplePeriod", SAMPLE_MS);
        Wire.set(chunk, "values", samples.toString());
        DeviceRealtimeMessage message = message(stream.device, stream.device.id, Operation.Update.toString());
        message.getDataChunks().add(chunk);
        Wire.set(message, "visible", true);
        return message;
    }
}
