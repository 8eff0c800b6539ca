/*
 * Stand-in server for tests and manual runs (not part of the app).
 * One client connection: a reader thread that splits the stream on 0x04 and hands each message to
 * StandInServer.dispatch, a writer thread that sends queued messages in order, and the login state
 * (caregiver and unit) the jobs work with. The server never closes a connection first (the app
 * does not notice a closed stream); it ends when the client goes away or the server stops.
 */
package standin;

import com.philips.guardian.comm.messages.MessageBase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.simpleframework.xml.Serializer;

public class Session {

    private static final MessageBase CLOSE = new MessageBase() { };

    private final StandInServer server;
    private final Socket socket;
    private final String name;
    private final BlockingQueue<MessageBase> outbox = new LinkedBlockingQueue<>();
    private volatile boolean open = true;

    /**
     * Set by the first message (MessageBase ClientId, a per-installation id of the app).
     */
    private volatile String clientId;
    /**
     * Logged in while caregiver is set; changed by the jobs under the store lock.
     */
    private volatile Store.Caregiver caregiver;
    private volatile Store.Unit unit;
    /**
     * Patient whose equipment updates the connection subscribed to (EquipmentSubscribeMessage),
     * or null.
     */
    private volatile String subscribedPatientId;

    Session(StandInServer server, Socket socket, String name) {
        this.server = server;
        this.socket = socket;
        this.name = name;
    }

    void start() {
        Thread reader = new Thread(this::readLoop, name + "-reader");
        Thread writer = new Thread(this::writeLoop, name + "-writer");
        reader.setDaemon(true);
        writer.setDaemon(true);
        reader.start();
        writer.start();
    }

    //region State
    public String getName() {
        return name;
    }

    public String getClientId() {
        return clientId;
    }

    public Store getStore() {
        return server.getStore();
    }

    public StandInServer getServer() {
        return server;
    }

    public boolean isLoggedIn() {
        return caregiver != null;
    }

    public Store.Caregiver getCaregiver() {
        return caregiver;
    }

    public Store.Unit getUnit() {
        return unit;
    }

    public String getSubscribedPatientId() {
        return subscribedPatientId;
    }

    void setSubscribedPatientId(String patientId) {
        subscribedPatientId = patientId;
    }

    void login(Store.Caregiver caregiver, Store.Unit unit) {
        this.caregiver = caregiver;
        this.unit = unit;
        StandInServer.log(name + ": " + caregiver.username + " logged in to " + unit.name);
    }

    void logout() {
        if (caregiver != null) {
            StandInServer.log(name + ": " + caregiver.username + " logged out of " + unit.name);
        }
        caregiver = null;
        unit = null;
        subscribedPatientId = null;
    }

    public boolean isOpen() {
        return open;
    }

    @Override
    public String toString() {
        return name + " client " + clientId + (caregiver == null ? " (not logged in)"
                : " " + caregiver.username + " @ " + unit.name);
    }
    //endregion

    /**
     * Queues a message; messages leave in the order they were queued.
     */
    public void send(MessageBase message) {
        if (open) {
            outbox.add(message);
        }
    }

    void close() {
        if (!open) {
            return;
        }
        open = false;
        outbox.add(CLOSE);
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        server.closed(this);
    }

    private void readLoop() {
        Serializer persister = Wire.newPersister();
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            InputStream in = socket.getInputStream();
            int count;
            while ((count = in.read(buffer)) >= 0) {
                for (int i = 0; i < count; i++) {
                    if (buffer[i] != Wire.SEPARATOR) {
                        frame.write(buffer[i]);
                        continue;
                    }
                    String xml = new String(frame.toByteArray(), StandardCharsets.UTF_8);
                    frame.reset();
                    MessageBase message;
                    try {
                        message = server.getWire().read(persister, xml);
                    } catch (Exception e) {
                        StandInServer.log(name + ": unreadable message dropped (" + e + "): " + xml);
                        continue;
                    }
                    if (message == null) {
                        StandInServer.log(name + ": no job for <" + Wire.rootName(xml) + ">, dropped");
                        continue;
                    }
                    if (clientId == null) {
                        clientId = (String) Wire.get(message, "clientId");
                    }
                    server.dispatch(this, message);
                }
            }
        } catch (IOException e) {
            if (open) {
                StandInServer.log(name + ": " + e);
            }
        }
        close();
    }

    private void writeLoop() {
        Serializer persister = Wire.newPersister();
        try {
            OutputStream out = socket.getOutputStream();
            while (true) {
                MessageBase message = outbox.take();
                if (message == CLOSE) {
                    return;
                }
                byte[] data;
                try {
                    data = Wire.write(persister, message);
                } catch (Exception e) {
                    StandInServer.log(name + ": cannot write " + message.getClass().getSimpleName() + ": " + e);
                    continue;
                }
                out.write(data);
                out.flush();
            }
        } catch (IOException e) {
            if (open) {
                StandInServer.log(name + ": " + e);
            }
            close();
        } catch (InterruptedException e) {
            close();
        }
    }
}
