/*
 * Base for server connections that keeps the server id, timeout settings, unit list and clock
 * offset, and builds request/answer calls on top of one-way sends. connect and reconnect both log
 * and call the subclass's performConnect; disconnect calls performDisconnect and then clears id,
 * timeouts and units. sendMessageAndWaitForAnswer registers a temporary listener, sends through
 * the subclass's sendMessage, and blocks until an answer with the same class and message id
 * arrives or the timeout passes.
 */
package com.philips.guardian.comm.server;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import com.philips.guardian.comm.connection.TimeoutSettings;
import com.philips.guardian.comm.messages.MessageBase;
import com.philips.guardian.comm.messages.MessageReceivedListener;
import com.philips.guardian.comm.messages.entities.Unit;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDateTime;
import org.joda.time.Period;

public abstract class Server extends ContextWrapper implements IServer {
    private static final String TAG = "Server";

    private TimeoutSettings timeoutSettings = null;
    protected String mId;
    private List<Unit> mUnitList = new ArrayList<>();
    /**
     * Stays a zero period until setTimeOffset is called.
     */
    private Period mTimeOffset = new Period();

    public Server(TimeoutSettings timeoutSettings, String id, Context baseContext) {
        super(baseContext);  //Context wrapper
        this.timeoutSettings = timeoutSettings;
        this.mId = id;
    }

    /*
    Sets list of units
     */
    @Override
    public void setUnits(List<Unit> units) {
        mUnitList = units;
    }

    /*
    Gets list of units
     */
    @Override
    public List<Unit> getUnits() {
        return mUnitList;
    }

    /*
    Gets a unit by its identifier from the list of units
     */
    @Override
    public Unit getUnitById(String id) {
        // Returns the first unit whose id equals the argument, or null when none matches or the
        // list is empty.
        for (Unit i : mUnitList) {
            if (i.getId().equals(id)) {
                return i;
            }
        }
        return null;
    }

    /**
     * Connect to server
     */
    @Override
    public final void connect() throws IOException, GeneralSecurityException {
        Log.d(TAG, "connecting to server " + this.toString());
        performConnect();
    }

    /**
     * Reconnect to server
     */
    @Override
    public final void reconnect() throws IOException, GeneralSecurityException {
        Log.d(TAG, "reconnecting server " + this.toString());
        performConnect();
    }

    /**
     * Support routine for connect to server
     */
    protected abstract void performConnect() throws IOException;

    /**
     * Disconnect from the server
     */
    @Override
    public final void disconnect() {
        Log.d(TAG, "disconnecting server " + this.toString());
        performDisconnect();
        // After this, getId and getTimeoutSettings return null, since no setters restore them, and
        // the unit list is empty rather than null.
        timeoutSettings = null;
        mId = null;
        mUnitList = new ArrayList<>();
    }

    /**
     * Support routine for disconnect from the server
     */
    protected abstract void performDisconnect();

    @Override
    public MessageBase sendMessageAndWaitForAnswer(MessageBase message) throws InterruptedException {
        // Takes its timeout from the current TimeoutSettings.
        return sendMessageAndWaitForAnswer(message, getTimeoutSettings().getTimeoutInMs());
    }

    @Override
    public MessageBase sendMessageAndWaitForAnswer(MessageBase message, int timeoutMs) throws InterruptedException {
        // The receiver registers itself as a listener in its constructor, so it is already
        // listening before the message goes out.
        AnswerReceiver answerReceiver = new AnswerReceiver(message.getClass(), message.getMsgId());
        MessageBase receivedMessage;
        try {
            receivedMessage = answerReceiver.sendAndWaitForMessage(message, timeoutMs);
        } finally {
            // Removing the listener in finally means it is removed even when the wait is
            // interrupted.
            answerReceiver.close();
        }
        // Null means no matching answer arrived within timeoutMs; it is logged and still returned.
        if (receivedMessage == null) {
            Log.e(TAG, "receivedMessage is null");
        }
        return receivedMessage;
    }

    @Override
    public TimeoutSettings getTimeoutSettings() {
        return timeoutSettings;
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public void setTimeOffset(LocalDateTime time) {
        // This is the field difference from local now to the server time: with the handheld at
        // 10:00 and the server at 10:05 it is a five-minute period, and a server behind the
        // handheld gives negative fields.
        mTimeOffset = Period.fieldDifference(LocalDateTime.now(), time);
    }

    @Override
    public Period getTimeOffset() {
        return mTimeOffset;
    }

    /**
     * Captures exactly one reply, matched by the request's runtime class and message id.
     */
    private class AnswerReceiver implements MessageReceivedListener {
        private final Class<? extends MessageBase> filterClass;
        private final String filterId;
        private final Object lockObj = new Object();
        private MessageBase receivedMessage = null;
        private AnswerReceiver(Class<? extends MessageBase> filterClass, String filterId) {
            this.filterClass = filterClass;
            this.filterId = filterId;
            addMessageReceivedListener(this);
        }

        public MessageBase sendAndWaitForMessage(MessageBase message, int timeoutMs) throws InterruptedException {
            // Replies are matched by this class, so the request itself must be of it.
            if (!filterClass.isInstance(message)) {
                throw new RuntimeException("message to send is not an instance of the registered type");
            }
            synchronized (lockObj) {
                // Resetting and sending while holding lockObj means an answer arriving on another
                // thread blocks in onMessageReceived until wait releases the lock, so it cannot be
                // lost before waiting begins.
                receivedMessage = null;

                sendMessage(message);

                // Returns on notify or after timeoutMs, and receivedMessage stays null on timeout;
                // per Object.wait, a timeoutMs of 0 waits without limit.
                lockObj.wait(timeoutMs);
                return receivedMessage;
            }
        }

        @Override
        public void onMessageReceived(MessageBase msg) {
            // Exact class equality, so replies of a subclass of the request type are ignored.
            if (msg != null && msg.getClass().equals(filterClass)) {
                // A message with a null id never matches.
                if (msg.getMsgId() != null && msg.getMsgId().equals(filterId)) {
                    synchronized (lockObj) {
                        receivedMessage = msg;
                        lockObj.notify();
                    }
                }
            }
        }

        public void close() {
            removeMessageReceivedListener(this);
        }
    }
}
