/*
 * Gives the current time shifted by a fixed period, and a blocking sleep.
 */
package com.philips.guardian.ui.realtimedisplay.displayviews.graph.realtimebuffer;

import org.joda.time.DateTime;
import org.joda.time.Period;

public class Clock {

     private Period offsetToServerTime;

    public Clock(Period offsetToServerTime) {
        this.offsetToServerTime = offsetToServerTime;
    }

    /**
     * Constructor without offset to server time
     */
    protected Clock() {
        offsetToServerTime = Period.ZERO;
    }

    /**
     * Local time at the call plus the offset period; now returns the same instant as a DateTime.
     */
    public long getMillis() {
        DateTime calculated = new DateTime();
        calculated = calculated.plus(offsetToServerTime);

        return calculated.getMillis();
    }

    public DateTime now() {
        DateTime calculated = new DateTime();
        calculated = calculated.plus(offsetToServerTime);

        return calculated;
    }

    /**
     * An interrupt ends the sleep early and the method returns normally.
     */
    public void delay(long milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
        }
    }
}
