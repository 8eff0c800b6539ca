package com.philips.guardian.comm.server.real;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Base class for I/O tasks, manages a thread and encapsulates the looping and stopping.
 * <p>
 * Subclasses only have to implement performIo() and have to take care of terminating the
 * loop by throwing specific exceptions.
 */
public abstract class IOHandler implements Runnable {
    private static final String TAG = "IOHandler";

    protected static final byte MESSAGE_SEPARATOR = 0x04;
    protected static final String MESSAGE_ENCODING_NAME = "UTF-8";
    protected static final int SLEEP_IF_NO_CONNECTION = 100;

    private Context mContext;
    private Thread mThread;
    private String mServerId;

    /**
     * The thread starts inside this constructor, before the subclass constructor and its field
     * initializers run. performIo() must therefore cope with subclass fields still being unset.
     */
    IOHandler(String serverId, Context context, String threadNamePrefix) {
        mServerId = serverId;
        mContext = context;

        mThread = new Thread(this);
        mThread.setName(threadNamePrefix + mServerId);
        mThread.start();
    }

    @Override
    public void run() {
        // An IOException broadcasts "unstable" and the loop continues. An interrupt or any other
        // exception broadcasts "connection lost" and ends the thread for good.
        while (true) {
            try {
                performIo();
            } catch (IOException e) {
                Log.e(TAG, "performIo()", e);
                notifyConnectionUnstable();
            } catch (InterruptedException e) {
                Log.i(TAG, "performIo(): interrupted");
                notifyConnectionBreakDown();
                return;
            } catch (Exception e) {
                Log.e(TAG, "performIo(): error", e);
                notifyConnectionBreakDown();
                return;
            }
        }
    }

    /**
     * The thread ends only when performIo() throws InterruptedException, for example from a sleep
     * or a queue poll. Call this once: a second call finds mThread null.
     */
    public void stop() {
        mThread.interrupt();
        mThread = null;
    }

    /**
     * Implement the actual I/O task here.
     * <p>
     * Leave the method by throwing InterruptedException if the I/O loop should be exited and the thread stopped.
     * Throw an IOException in order signal a connection breakdown.
     * <p>
     * The method will be called in an endless loop so you don't have to do that yourself.
     */
    protected abstract void performIo() throws IOException, InterruptedException;

    /**
     * Returns whether the InOut "is connected".
     */
    public abstract boolean isConnected();

    private void notifyConnectionUnstable() {
        // The new Exception only records the caller's stack trace in the log.
        Log.i(TAG, "sending connection unstable broadcast for server " + mServerId, new Exception());
        Intent intent = new Intent("com.philips.guardian.action.NETWORK_IO_ERROR");
        intent.putExtra("com.philips.guardian.extra.NETWORK_IO_ERROR", mServerId);
        // Delivered synchronously on this I/O thread before the loop retries. The breakdown notice
        // below is sent asynchronously instead.
        LocalBroadcastManager.getInstance(mContext).sendBroadcastSync(intent);
    }

    private void notifyConnectionBreakDown() {
        Log.i(TAG, "sending connection lost broadcast for server " + mServerId, new Exception());
        Intent intent = new Intent("com.philips.guardian.action.CONNECTION_LOST");
        intent.putExtra("com.philips.guardian.extra.CONNECTION_LOST_ID", mServerId);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
}
