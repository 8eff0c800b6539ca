package com.philips.guardian.comm.server.real;

import android.content.Context;
import android.util.Log;

import com.philips.guardian.comm.messages.MessageBase;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Component for sending messages via TCP to the server.
 */
public class Sender extends IOHandler {
    private static final String TAG = "Sender";
    private BlockingDeque<MessageBase> mBuffer = null;
    private volatile OutputStream mOutputStream = null;
    private Serializer mPersister = null;

    Sender(String serverId, Context context) {
        super(serverId, context, "sender-");

        mPersister = new Persister();
        mBuffer = new LinkedBlockingDeque<>();
    }

    /**
     * Add a message to be sent as soon as possible.
     */
    public void addMessageToSend(MessageBase message) {
        // The queue is unbounded, so add never blocks. More than 10 pending messages are only
        // logged.
        mBuffer.add(message);

        if (mBuffer.size() > 10) {
            Log.e(TAG, "buffered messages: " + mBuffer.size());
        }
    }

    /**
     * Set the stream for sending messages.
     */
    public void setOutputStream(OutputStream outputStream) {
        if (mOutputStream != null) {
            try {
                mOutputStream.close();
            } catch (IOException e) {
                Log.d(TAG, e.toString());
            }
        }

        synchronized (this) {
            mOutputStream = outputStream;
        }
    }

    @Override
    public void performIo() throws IOException, InterruptedException {
        // While disconnected, messages keep accumulating in the queue until a stream is set.
        if (mOutputStream == null) {
            // we're not connected, so don't poll the queue and fill up the memory
            Thread.sleep(SLEEP_IF_NO_CONNECTION);
        } else {
            // as long as we're connected, we will poll the queue and send the data
            MessageBase message = mBuffer.poll(5, TimeUnit.SECONDS);
            if (message != null) {
                OutputStream out = mOutputStream;
                try {
                    StringWriter xml = new StringWriter();
                    mPersister.write(message, xml);
                    // Framing: UTF-8 XML followed by the 0x04 separator, which is what Receiver
                    // splits on.
                    byte[] data = xml.toString().getBytes(MESSAGE_ENCODING_NAME);
                    out.write(data);
                    out.write(MESSAGE_SEPARATOR);
                } catch (IOException e) {
                    // failed to send the message, so add it back to the queue
                    mBuffer.addFirst(message);
                    // Clearing the stream makes isConnected() false and puts the loop to sleep
                    // until setOutputStream() runs again.
                    synchronized (this) {
                        if (mOutputStream == out) {
                            mOutputStream = null;
                        }
                    }
                    throw e;
                } catch (InterruptedException e) {
                    throw e;
                } catch (Exception e) {
                    // A message that fails to serialize is dropped after logging.
                    Log.e(TAG, "Error sending message", e);
                }
            }
        }
    }

    /**
     * @return whether we have a connection currently, should be used by other threads to check if
     * the connection is not established.
     */
    @Override
    public boolean isConnected() {
        return mOutputStream != null;
    }
}
