package com.philips.guardian.comm.server.real;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.philips.guardian.comm.connection.TimeoutSettings;
import com.philips.guardian.comm.messages.MessageBase;
import com.philips.guardian.comm.messages.MessageReceivedListener;
import com.philips.guardian.comm.server.Server;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutionException;

/**
 * Class that models a TCP server.
 * <p>
 * Includes logic to connect to that server.
 * <p>
 * Ensures that at any time during successful connection, there will be a receiver thread
 * running that is listening for incoming messages.
 */
public abstract class TcpServer extends Server {

    /**
     * Uses the runtime subclass name, for example "TlsTcpServer".
     */
    private final String TAG = getClass().getSimpleName();

    protected InetSocketAddress serverAddress = null;
    private String server = null;
    private int port = 0;
    private Socket socket = null;

    private Sender sender;
    private Receiver receiver;

    public TcpServer(String server, int port, TimeoutSettings timeoutSettings, String id, Context context) {
        super(timeoutSettings, id, context);
        this.server = server;
        this.port = port;

        // Both I/O threads start here and idle until connect supplies streams. They are created
        // only once, so after performDisconnect() this instance carries no more traffic.
        sender = new Sender(mId, this);
        receiver = new Receiver(mId, this);


        // Blocks the constructor until the host lookup finishes.
        determineIpAddressByHostName();
    }

    /**
     * Adds a message listener that is notified if a new message is received.
     * <p>
     * NOTE: Don't forget to call removeMessageReceivedListener()
     */
    @Override
    public void addMessageReceivedListener(MessageReceivedListener listener) {
        receiver.addMessageReceivedListener(listener);
    }

    /**
     * Removes a MessageReceivedListener
     */
    @Override
    public void removeMessageReceivedListener(MessageReceivedListener listener) {
        receiver.removeMessageReceivedListener(listener);
    }

    /**
     * This won't block.
     *
     * @return sender and receiver are both connected to the server
     */
    @Override
    public boolean isConnected() {
        return receiver.isConnected() && sender.isConnected();
    }

    /**
     * Creates the InetSocketAddress (and so resolves the host name) on a background thread
     * and waits for the result. Retries up to 5 times and finally resolves on the calling thread.
     *
     * @param host    host name of the server
     * @param port    server port
     * @param attempt number of attempts already made
     * @return InetSocketAddress of the server, that contains the host name and IP address
     */
    public InetSocketAddress getInetSocketAddressAsync(String host, int port, int attempt) {
        // get() blocks the caller, and the lookup itself runs on the pool. Starting with attempt
        // 0, the pool is tried up to six times (attempts 0-5), then a last time on the calling
        // thread.
        try {
            return new InetSocketTask(host, port)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                    .get();
        } catch (InterruptedException | ExecutionException E) {
            if (attempt < 5) {
                Log.e(TAG, "error getting InetSocketAddress async. Trying again.", E);
                return getInetSocketAddressAsync(host, port, attempt + 1);
            } else {
                Log.e(TAG, "error getting InetSocketAddress async. Trying again on this thread.");
                return new InetSocketAddress(host, port);
            }
        }
    }

    @Override
    public InetSocketAddress getServerAddress() {
        return this.serverAddress;
    }

    /**
     * Will resolve/determine the IP address to which the server hostname corresponds to, if
     * the server name is set.
     */
    @Override
    public void determineIpAddressByHostName() {
        if (server != null) {
            // With no host name, serverAddress stays null.
            serverAddress = getInetSocketAddressAsync(server, port, 0);
        }
    }


    @Override
    protected synchronized void performConnect() throws IOException {
        // The old socket is closed first. The stream setters below also close the old streams.
        if (this.socket != null && this.socket.isConnected()) {
            socket.close();
        }

        try {
            socket = connectTcpSocket();
            sender.setOutputStream(socket.getOutputStream());
            receiver.setInputStream(socket.getInputStream());
        } catch (Exception ex) {
            sender.setOutputStream(null);
            receiver.setInputStream(null);
            throw ex;
        }
    }

    @Override
    public void sendMessage(MessageBase message) {
        sender.addMessageToSend(message);
    }

    @Override
    protected synchronized void performDisconnect() {
        // Threads are stopped before the socket is closed.
        stopSenderReceiverThreads();

        if (socket != null) {
            try {
                socket.close();
                Log.d(TAG, "Closed socket.");
            } catch (IOException e) {
                Log.d(TAG, "Could not close socket.");
            }
        }
    }

    protected synchronized void stopSenderReceiverThreads() {
        sender.stop();
        receiver.stop();
    }

    /**
     * Creates the InetSocketAddress on a background thread, so the host name is resolved there.
     */
    private static class InetSocketTask extends AsyncTask<Void, Void, InetSocketAddress> {
        final private String server;
        final private int port;

        InetSocketTask(String server, int port) {
            this.server = server;
            this.port = port;
        }

        @Override
        protected InetSocketAddress doInBackground(Void... params) {
            // The InetSocketAddress constructor performs the name lookup. If the lookup fails it
            // yields an unresolved address instead of throwing.
            return new InetSocketAddress(this.server, this.port);
        }
    }

    protected abstract Socket connectTcpSocket() throws IOException;
}
