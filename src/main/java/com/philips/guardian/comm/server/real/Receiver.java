package com.philips.guardian.comm.server.real;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.philips.guardian.comm.CustomThreadPoolExecutor;
import com.philips.guardian.comm.messages.MessageBase;
import com.philips.guardian.comm.messages.MessageReceivedListener;
import com.philips.guardian.helper.DeserializationHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.RejectedExecutionException;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Component for receiving network messages via TCP.
 */
public class Receiver extends IOHandler {

    private static final String TAG = "Receiver";
    /**
     * Static, so one lock guards the listener lists of every Receiver.
     */
    private static final Object listenerLock = new Object();
    private InputStream inputStream = null;
    private Serializer persister = new Persister();
    /**
     * Guarded by listenerLock. The add method ignores duplicates.
     */
    private List<MessageReceivedListener> listeners = new ArrayList<>();
    private Context mContext;

    /**
     * Creates the Receiver and starts its I/O thread.
     */
    Receiver(String serverId, Context context) {
        super(serverId, context, "receiver-");

        mContext = context;
    }

    /**
     * Adds a message listener that is notified if a new message is received.
     * <p>
     * NOTE: Don't forget to call removeMessageReceivedListener()
     */
    public void addMessageReceivedListener(MessageReceivedListener listener) {
        //the listenerLock and async task are used to
        //prevent selecting a listener array and modifying it in the add/remove method
        synchronized (listenerLock) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    void removeMessageReceivedListener(MessageReceivedListener listener) {
        //the listenerLock and async task are used to
        //prevent selecting a listener array and modifying it in the add/remove method
        synchronized (listenerLock) {
            listeners.remove(listener);
        }
    }

    /**
     * Set the stream for receiving messages.
     */
    synchronized void setInputStream(InputStream stream) {
        // Closing the old stream makes a read still blocked on it fail with an IOException.
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                Log.d(TAG, e.toString());
            }
        }

        inputStream = stream;
    }

    @Override
    public void performIo() throws IOException, InterruptedException {
        /* If inputStream is null we have to wait, otherwise this would be called in a busy loop. */
        InputStream current = inputStream;
        if (current != null) {
            try {
                receiveMessage();
            } catch (IOException e) {
                // Clearing the stream makes isConnected() false and makes the loop sleep until a
                // new stream is set. Rethrowing triggers the "unstable" broadcast. Other
                // exceptions are only logged, and the loop keeps reading.
                synchronized (this) {
                    if (inputStream == current) {
                        inputStream = null;
                    }
                }
                throw e;
            } catch (InterruptedException e) {
                Log.w(TAG, "interrupted");
                throw e;
            } catch (Exception e) {
                Log.e(TAG, "Error receiving message", e);
            }
        } else {
            Thread.sleep(SLEEP_IF_NO_CONNECTION);
        }

    }

    /**
     * @return whether we have a connection currently, should be used by other threads to check if
     * the connection is not established.
     */
    @Override
    public boolean isConnected() {
        return inputStream != null;

    }

    /**
     * A message was received from the server.
     */
    private void onMessageReceived(MessageBase message) {
        synchronized (listenerLock) {
            try {
                // The listener list is copied under the lock, so later add/remove calls don't
                // affect this delivery. All listeners for one message run in turn on one pool
                // thread.
                new ReceiveTask(message).executeOnExecutor(CustomThreadPoolExecutor.getInstance().getThreadPoolExecutor(), listeners.toArray(new MessageReceivedListener[0]));
            } catch (RejectedExecutionException e) {
                e.printStackTrace();
                // if thread pool queue reaches limit size
                logoutDueToOverload();
            }
            int size = CustomThreadPoolExecutor.getInstance().getThreadPoolExecutor().getQueue().size();
            // Logs only when the queue holds exactly 127 entries.
            if (size == 127) {
                Log.d("PerfLog", "Queue size: " + size);
            }
        }
    }


    /**
     * The buffer is created fresh on each call, so bytes of an unfinished message are discarded
     * when this method returns. The method reads in chunks of up to 256 bytes until read() returns
     * 0, reaches end of stream, or throws.
     */
    private void receiveMessage() throws IOException, InterruptedException {
        MessageBuffer buffer = new MessageBuffer();
        byte[] readBuffer = new byte[256];

        while (true) {
            int bytesRead = inputStream.read(readBuffer, 0, readBuffer.length);

            if (bytesRead == -1) {
                throw new IOException("end of stream");
            }

            if (bytesRead == 0) {
                return;
            } else {
                buffer.AddData(readBuffer, bytesRead);
            }

            byte[] msgBytes = buffer.NextMessage();
            while (msgBytes != null) {
                // Decoding happens only after framing, so a multi-byte UTF-8 character split
                // across two reads stays intact. The 0x04 separator never occurs inside a UTF-8
                // multi-byte sequence.
                String xmlMsg = new String(msgBytes, MESSAGE_ENCODING_NAME);
                try {
                    Class messageClazz = DeserializationHelper.getClassFromXml(xmlMsg);
                    MessageBase msg = (MessageBase) persister.read(messageClazz, xmlMsg);
                    onMessageReceived(msg);
                } catch (Exception e) {
                    Log.e(TAG, "Error processing msg", e);
                    Log.i(TAG, "Message is >" + xmlMsg + "<");
                }

                msgBytes = buffer.NextMessage();
            }
        }
    }


    /**
     * Internal implementation of an async task that asynchronously calls a message received
     * listeners onMessageReceived method.
     */
    private static class ReceiveTask extends android.os.AsyncTask<MessageReceivedListener, Void, Void> {
        private final MessageBase message;

        ReceiveTask(MessageBase message) {
            this.message = message;
        }

        @Override
        protected Void doInBackground(MessageReceivedListener... messageReceivedListeners) {
            for (MessageReceivedListener listener : messageReceivedListeners) {
                listener.onMessageReceived(message);
            }
            return null;
        }
    }

    private void logoutDueToOverload() {

        Log.i(TAG, "sending overload logout broadcast");
        Intent intent = new Intent("com.philips.guardian.extra.CLIENT_OVERLOAD");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * A Receiver helper class used to handle that the data received in a chunk
     * contains more than one message.
     */
    private static class MessageBuffer {
        /**
         * Initial capacity is 0x80000 = 524288 bytes per buffer, and it grows if a message is
         * larger.
         */
        private final ByteArrayOutputStream _buffer = new ByteArrayOutputStream(0x80000);
        private final Queue<byte[]> _messages = new LinkedList<>();


        void AddData(byte[] buffer, int length) {
            for (int index = 0; index < length; ++index) {
                byte b = buffer[index];

                // The separator is not kept. Bytes "A", 0x04, "B" queue "A" and hold "B" for the
                // next chunk. Two separators in a row queue an empty message, which then fails to
                // parse and is logged.
                if (b == MESSAGE_SEPARATOR) {
                    byte[] data = _buffer.toByteArray();
                    _messages.offer(data);
                    _buffer.reset();
                } else {
                    _buffer.write(b);
                }
            }
        }

        byte[] NextMessage() {
            return _messages.poll();
        }
    }
}
