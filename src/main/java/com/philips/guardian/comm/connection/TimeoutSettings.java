/*
 * Holds a connection timeout fixed at construction and a ping interval that can be switched to
 * 1000, 10000 or 60000 ms.
 */
package com.philips.guardian.comm.connection;

/**
 * Settings for connection timeout/pings.
 */
public class TimeoutSettings {

    private int timeoutInMs = 0;
    /**
     * Volatile so that writes from the unsynchronized setters are seen by the synchronized reads
     * on other threads.
     */
    private volatile int pingIntervalInMs = 0;

    public TimeoutSettings(int timeoutInMs, int pingIntervalInMs) {
        this.timeoutInMs = timeoutInMs;
        this.pingIntervalInMs = pingIntervalInMs;
    }

    synchronized public int getTimeoutInMs() {
        return timeoutInMs;
    }

    synchronized public int getPingIntervalInMs() {
        return pingIntervalInMs;
    }

    public void setPingHigh() {
        pingIntervalInMs = 1000;
    }

    public void setPingLow() {
        pingIntervalInMs = 10000;
    }

    public void setPingVeryLow() {
        pingIntervalInMs = 60000;
    }
}
