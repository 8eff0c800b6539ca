/*
 * Supplies TLS sockets for TcpServer's connect path. It opens a plain TCP connection to the
 * resolved address with the configured timeout and layers TLS over it through the given factory.
 * It then runs the handshake under a longer timeout and checks the certificate's host name with
 * the platform default verifier. On any I/O failure the TCP socket is closed and the exception
 * rethrown, so performConnect clears both streams.
 */
package com.philips.guardian.comm.server.real;

import android.content.Context;
import android.util.Log;

import com.philips.guardian.comm.connection.TimeoutSettings;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Server accessed over TCP and TLS.
 */
public class TlsTcpServer extends TcpServer {
    private static final String TAG = "TlsTcpServer";
    private SSLSocketFactory socketFactory = null;
    /**
     * Static, so each new instance overwrites it for all instances; a 5000 ms connection timeout
     * gives 10000 ms here.
     */
    private static int TLS_HANDSHAKE_TIMEOUT;

    public TlsTcpServer(String server, int port, SSLSocketFactory socketFactory, TimeoutSettings timeoutSettings, String id, Context context) {
        super(server, port, timeoutSettings, id, context);

        this.socketFactory = socketFactory;
        TLS_HANDSHAKE_TIMEOUT = timeoutSettings.getTimeoutInMs() * 2;
    }


    @Override
    protected Socket connectTcpSocket() throws IOException {
        Socket tcpSocket = new Socket();
        tcpSocket.setReuseAddress(false);
        tcpSocket.connect(serverAddress, getTimeoutSettings().getTimeoutInMs());
        Socket tlsSocket = null;

        Log.d(TAG, "TLS authenticating");

        try {
            String host = serverAddress.getHostString();
            // autoClose is true, so closing the TLS socket also closes tcpSocket; host is the name
            // later checked against the certificate.
            tlsSocket = socketFactory.createSocket(tcpSocket, host, tcpSocket.getPort(), true);
            SSLSocket sslSocket = ((SSLSocket) tlsSocket);

            // Bounds blocking reads during the handshake.
            sslSocket.setSoTimeout(TLS_HANDSHAKE_TIMEOUT);
            sslSocket.startHandshake();
            SSLSession session = sslSocket.getSession();
            // The handshake does not check the host name itself, so a certificate for another name
            // is rejected here.
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session)) {
                throw new SSLPeerUnverifiedException("Host name " + host + " does not match the server certificate");
            }
            // Zero removes the read timeout, so the Receiver thread's reads block until data
            // arrives.
            sslSocket.setSoTimeout(0);

            Log.d(TAG, "TLS handshake successful.");
        } catch (IOException ex) {
            Log.d(TAG, "Could not connect to server: " + ex.getMessage());
            try {
                // The TLS socket may not exist yet, so the underlying TCP socket is closed
                // directly.
                tcpSocket.close();
            } catch (Exception ignored) {
            }
            throw ex;
        }

        return tlsSocket;
    }

    @Override
    public String toString() {
        return "TlsTcpServer: address [" + serverAddress.toString() + "] socket timeout [" +
                getTimeoutSettings().getTimeoutInMs() + "] tls handshake timeout [" + TLS_HANDSHAKE_TIMEOUT + "]";
    }
}
