/*
 * Stand-in server for tests and manual runs (not part of the app).
 * A small working replacement for the hospital server the app talks to: TLS on 127.0.0.1, the
 * app's own message classes on the wire (see Wire), answers computed from one in-memory Store
 * loaded from stubs/server/seed.txt.
 *
 * Standalone:  bash stubs/server/run.sh --port 8443   (see stubs/server/README.md)
 * In tests:    StandInServer server = new StandInServer(Store.load());
 *              int port = server.start(0);   // free port; point the app at localhost:<port>
 *              ...
 *              server.stop();
 *
 * Layout: StandInServer (listener, sessions, dispatch by message class), Session (one connection),
 * Wire (framing, simple-xml, reflection), Store (data + seed), Views (store -> wire entities),
 * one *Job class per job registering its message classes in the constructor below, Console (typed
 * commands on stdin).
 */
package standin;

import com.philips.guardian.comm.messages.MessageBase;
import com.philips.guardian.comm.messages.PingMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.joda.time.LocalTime;

public class StandInServer {

    public static final Path DEFAULT_KEY_STORE = Paths.get("stubs", "server", "server.p12");
    public static final String DEFAULT_KEY_STORE_PASSWORD = "changeit";

    /**
     * What a job does with one received message of its class. Runs on the connection's reader
     * thread while holding the store lock; answers and pushes go out through Session.send.
     */
    public interface Handler<T extends MessageBase> {
        void handle(Session session, T message) throws Exception;
    }

    private final Store store;
    private final Wire wire = new Wire();
    private final Map<Class<?>, Handler<?>> handlers = new HashMap<>();
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private final AtomicInteger connectionCount = new AtomicInteger();
    private final CountDownLatch stopped = new CountDownLatch(1);
    private volatile SSLServerSocket serverSocket;
    private volatile boolean answering = true;

    public StandInServer(Store store) {
        this.store = store;

        DiscoveryJob.register(this);
        LoginJob.register(this);
        InitialLoadJob.register(this);
        MainScreenJob.register(this);
        InboxJob.register(this);
        AboutJob.register(this);
        SearchJob.register(this);
        PatientInfoJob.register(this);
        AdmissionJob.register(this);
        EquipmentJob.register(this);
        RealtimeJob.register(this);
        VisicaJob.register(this);
        VitalsJob.register(this);
        TrendJob.register(this);
        EwsJob.register(this);
    }

    /**
     * Used by the jobs to claim the message classes they handle (exact classes, as the client
     * sends them).
     */
    <T extends MessageBase> void on(Class<T> type, Handler<T> handler) {
        handlers.put(type, handler);
        wire.register(type);
    }

    //region Lifecycle
    /**
     * Starts listening with the key store stubs/server/server.p12 (relative to the working
     * directory, i.e. the project root). Port 0 picks a free port. Returns the port.
     */
    public int start(int port) throws IOException, GeneralSecurityException {
        return start(port, DEFAULT_KEY_STORE, DEFAULT_KEY_STORE_PASSWORD.toCharArray());
    }

    public int start(int port, Path keyStore, char[] password) throws IOException, GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);

        SSLServerSocket socket = (SSLServerSocket) context.getServerSocketFactory()
                .createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        socket.setEnabledProtocols(new String[] {"TLSv1.3", "TLSv1.2"});
        serverSocket = socket;

        Thread acceptor = new Thread(this::acceptLoop, "standin-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        log("listening on 127.0.0.1:" + getPort());
        return getPort();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /**
     * Closes the listener and every connection.
     */
    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        for (Session session : sessions) {
            session.close();
        }
        log("stopped");
        stopped.countDown();
    }

    /**
     * Blocks until stop() has run.
     */
    public void awaitStop() throws InterruptedException {
        stopped.await();
    }

    private void acceptLoop() {
        SSLServerSocket listener = serverSocket;
        while (!listener.isClosed()) {
            try {
                Socket socket = listener.accept();
                Session session = new Session(this, socket, "conn-" + connectionCount.incrementAndGet());
                sessions.add(session);
                log(session.getName() + ": connected from port " + socket.getPort());
                session.start();
            } catch (SocketException e) {
                // listener closed by stop()
            } catch (IOException e) {
                log("accept failed: " + e);
            }
        }
    }

    void closed(Session session) {
        sessions.remove(session);
        log(session.getName() + ": closed");
    }
    //endregion

    //region Hub
    public Store getStore() {
        return store;
    }

    Wire getWire() {
        return wire;
    }

    /**
     * Open connections, logged in or not.
     */
    public List<Session> getSessions() {
        return new ArrayList<>(sessions);
    }

    /**
     * False while the server plays a hung server: received messages are dropped unanswered
     * (console "silent" / "answer").
     */
    public void setAnswering(boolean answering) {
        this.answering = answering;
    }

    /**
     * Pushes a message to every connection logged in to the unit (call under the store lock).
     */
    public void pushToUnit(Store.Unit unit, MessageBase message) {
        for (Session session : sessions) {
            if (session.isLoggedIn() && session.getUnit() == unit) {
                session.send(message);
            }
        }
    }

    /**
     * Runs the job for the message's class under the store lock. Pings are not logged (every
     * client sends one every few seconds).
     */
    @SuppressWarnings("unchecked")
    void dispatch(Session session, MessageBase message) {
        Handler<MessageBase> handler = (Handler<MessageBase>) handlers.get(message.getClass());
        if (!(message instanceof PingMessage)) {
            log(session.getName() + ": <- " + message.getClass().getSimpleName() + describe(message));
        }
        if (!answering) {
            return;
        }
        try {
            synchronized (store) {
                handler.handle(session, message);
            }
        } catch (Exception e) {
            log(session.getName() + ": " + message.getClass().getSimpleName() + " failed: " + e);
            e.printStackTrace(System.out);
        }
    }

    private static String describe(MessageBase message) {
        try {
            Object operation = message.getClass().getMethod("getOperation").invoke(message);
            return operation == null ? "" : " " + operation;
        } catch (ReflectiveOperationException e) {
            return "";
        }
    }

    static void log(String text) {
        System.out.println(LocalTime.now().toString("HH:mm:ss.SSS") + " [stand-in] " + text);
    }
    //endregion

    /**
     * Arguments: --port N (default 8443), --seed FILE (default stubs/server/seed.txt),
     * --keystore FILE (default stubs/server/server.p12), --storepass TEXT (default changeit).
     * Then reads console commands from stdin ("help" lists them) until "quit".
     */
    public static void main(String[] args) throws Exception {
        int port = 8443;
        Path seed = Store.DEFAULT_SEED;
        Path keyStore = DEFAULT_KEY_STORE;
        String password = DEFAULT_KEY_STORE_PASSWORD;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port":
                    port = Integer.parseInt(args[i + 1]);
                    break;
                case "--seed":
                    seed = Paths.get(args[i + 1]);
                    break;
                case "--keystore":
                    keyStore = Paths.get(args[i + 1]);
                    break;
                case "--storepass":
                    password = args[i + 1];
                    break;
                default:
                    throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        if (args.length % 2 != 0) {
            throw new IllegalArgumentException("usage: [--port N] [--seed FILE] [--keystore FILE] [--storepass TEXT]");
        }

        StandInServer server = new StandInServer(Store.load(seed));
        server.start(port, keyStore, password.toCharArray());
        new Console(server).run(System.in, System.out);
    }
}
