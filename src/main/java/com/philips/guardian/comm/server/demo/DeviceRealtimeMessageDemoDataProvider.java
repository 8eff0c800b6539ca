/*
 * Replays a fixed array of XML realtime messages to a DemoServer on a timer, as if one device were
 * sending live data. Each tick resumes at the stored index and parses entries in turn. It stamps
 * each parsed message with the device id and the current time and hands it to the server. It keeps
 * advancing within the same tick until it delivers a message with data chunks. The timer is
 * static, so starting any provider cancels the one already running.
 */
package com.philips.guardian.comm.server.demo;

import android.util.Log;

import com.philips.guardian.comm.messages.DeviceRealtimeMessage;
import com.philips.guardian.comm.messages.MessageBase;
import com.philips.guardian.helper.DeserializationHelper;

import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;
import org.simpleframework.xml.core.Persister;

public class DeviceRealtimeMessageDemoDataProvider extends TimerTask {

    /**
     * Shared by all instances and guarded by timerLock, so at most one provider emits at a time.
     */
    private static Timer timer = null;
    private static final Object timerLock = new Object();

    private final DemoServer mDemoServer;
    private final String mDeviceId;
    private Persister serializer = null;
    private String[] xmlDeviceRealtimeMessages = null;
    /**
     * Next array position to read; run advances it on the timer thread.
     */
    private int currentIndex = 0;

    public DeviceRealtimeMessageDemoDataProvider(String[] xmlDeviceRealtimeMessages, DemoServer mDemoServer, String mDeviceId) {
        this.xmlDeviceRealtimeMessages = xmlDeviceRealtimeMessages;
        this.serializer = new Persister();
        this.mDemoServer = mDemoServer;
        this.currentIndex = 0;
        this.mDeviceId = mDeviceId;
    }

    /**
     * Starts the emitting of Realtime Demo Messages
     */
    public void start(int periodMs) {
        synchronized (timerLock) {
            destroyTimer();
            timer = new Timer();
            // First tick runs immediately, then one every periodMs; a TimerTask can be scheduled
            // only once, so start may be called at most once per instance.
            timer.scheduleAtFixedRate(this, 0, periodMs);
        }
    }

    /**
     * Stops the emitting of Realtime Demo Messages
     */
    public static void stop() {
        synchronized (timerLock) {
            destroyTimer();
        }
    }

    private static void destroyTimer() {
        synchronized (timerLock) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
    }

    @Override
    public void run() {
        // Once every entry is consumed, the following tick only logs and cancels the timer.
        if (currentIndex < xmlDeviceRealtimeMessages.length) {
            DeviceRealtimeMessage message;
            do {
                String xmlString = xmlDeviceRealtimeMessages[currentIndex];
                message = null;
                // Empty entries are not parsed and count as unparseable.
                if (!xmlString.isEmpty()) {
                    message = (DeviceRealtimeMessage) parseMessage(xmlString);
                }
                if (message != null) {
                    message.setDevice(mDeviceId);
                    // The stored timestamp is replaced by the current time so replayed data looks
                    // live.
                    message.setTimestamp(DateTime.now().toDateTimeISO().toString());
                    mDemoServer.onDemoMessageReceived(message);
                }
                // For entries [empty, parsed without chunks, parsed with chunks], one tick skips
                // the first, delivers the second, delivers the third and stops at index 3.
                currentIndex++;
            } while (currentIndex < xmlDeviceRealtimeMessages.length && (
                    message == null // the message could not be parsed
                            || message.getDataChunks() == null // no data ... nothing to refresh
                            || message.getDataChunks().isEmpty()
            ));
        } else {
            Log.d("RT DemoMessage Provider", "Finished parsing messages");
            stop();
        }
    }

    private MessageBase parseMessage(String xmlMessage) {
        MessageBase message = null;
        try {
            // The message class is picked from the XML content; any exception is logged and null
            // returned, so run skips that entry.
            message = (MessageBase) serializer.read(DeserializationHelper.getClassFromXml(xmlMessage), xmlMessage);
        } catch (Exception e) {
            Log.w("RT DemoMessage Provider", "Failed to parse message  #" + currentIndex + ": " + xmlMessage);
            e.printStackTrace();
        }
        return message;
    }
}
