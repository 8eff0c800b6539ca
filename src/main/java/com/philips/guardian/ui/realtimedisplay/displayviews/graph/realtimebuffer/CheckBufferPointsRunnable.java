/*
 * Releases queued points to a listener in batches, each when its x value in ms comes due relative
 * to a start time stamp. run polls the shared queue on its own thread and flushes the batch before
 * any wait. An empty queue flushes, pauses for the buffer delay and resets the stamp.
 */
package com.philips.guardian.ui.realtimedisplay.displayviews.graph.realtimebuffer;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Runnable which checks pointBuffer and decides when points are passed buffer time
 *
 */
public class CheckBufferPointsRunnable implements Runnable {

    private final static long MAX_UPDATE_CURVE_TASK_INTERVAL = 3000;
    /**
     * Lower bound on each sleep, so a wait of 1 to 9 ms still sleeps 10 ms.
     */
    private final static int MIN_UPDATE_CURVE_TASK_INTERVAL = 10;


    /**
     * Used both as the pause after an empty queue and as the limit beyond which a point's delay
     * re-anchors the start time stamp.
     */
    public static final long BUFFER_DELAY_IN_MS = 3000;
    private volatile boolean keepRunning = true;
    /**
     * Clock millis that x values count from. At 0 the first point's delay is far past the limit,
     * so start becomes now minus its x.
     */
    private long clientMeasurementStartTimeStamp = 0;
    private ConcurrentLinkedQueue<PointL> pointBuffer = null;
    private IRealtimePointBufferListener passedListener = null;
    private Clock clock = null;

    /* guards every call of passedListener */
    private static final Object passedListenerLock = new Object();

    public CheckBufferPointsRunnable(
            ConcurrentLinkedQueue<PointL> pointBuffer,
            IRealtimePointBufferListener passedListener,
            Clock clock){

        if (clock == null){
            throw new NullPointerException("clock");
        }

        this.pointBuffer = pointBuffer;
        this.passedListener = passedListener;
        this.clock = clock;
    }

    public void stop(){
        keepRunning = false;
    }

    @Override
    public void run(){

        List<PointL> passedPoints = new LinkedList<>();
        do {
            PointL nextPoint = pointBuffer.poll();
            if (nextPoint == null) {
                releasePointsAndClear(passedPoints);
                delayBufferTime();
            } else {
                // Example: with start 990,000, now 1,000,100 and x 10,500, the result is 10,500 -
                // 10,100 = 400 ms to wait.
                long requiredDelay = calculateRequiredWaitingTimeForPointReleaseInMs(nextPoint);

                if (Math.abs(requiredDelay) < BUFFER_DELAY_IN_MS) {

                    // A delay of zero or below, still within the limit, marks a late point, which
                    // joins the batch with no wait.
                    if (requiredDelay > 0) {
                        releasePointsAndClear(passedPoints);

                        long sleepTime = requiredDelay;
                        sleepTime = Math.max(MIN_UPDATE_CURVE_TASK_INTERVAL, sleepTime);
                        clock.delay(sleepTime);
                    }

                } else {
                    // point is too far off: shift the start time stamp so the point is due now
                    moveClientMeasurementStartTimeStamp(-requiredDelay);
                }

                // The point is sent only with a later flush: before a following wait, on an empty
                // queue or at stop.
                passedPoints.add(nextPoint);
            }
        }while (keepRunning);

        // Sends points left over once stop took effect; stop is only seen after the current sleep
        // ends.
        releasePointsAndClear(passedPoints);
    }


    private void delayBufferTime(){

        synchronized (passedListenerLock) {
            if (passedListener != null) {
                passedListener.onStartBufferDelay(BUFFER_DELAY_IN_MS);
            }
        }
        clock.delay(BUFFER_DELAY_IN_MS);
        clientMeasurementStartTimeStamp = 0;

        synchronized (passedListenerLock) {
            if (passedListener != null) {
                passedListener.onStopBufferDelay();
            }
        }
    }

    private long calculateRequiredWaitingTimeForPointReleaseInMs(PointL pointL) {
        return pointL.x - (clock.getMillis() - clientMeasurementStartTimeStamp);
    }

    private void moveClientMeasurementStartTimeStamp(long offset) {
        clientMeasurementStartTimeStamp += offset;
    }

    private void releasePointsAndClear(List<PointL> passedPoints) {
        if(!passedPoints.isEmpty()) {

            synchronized (passedListenerLock) {
                if (passedListener != null) {
                    passedListener.onPointsPassedBuffer(passedPoints);
                }
            }

            passedPoints.clear();
        }
    }


}
