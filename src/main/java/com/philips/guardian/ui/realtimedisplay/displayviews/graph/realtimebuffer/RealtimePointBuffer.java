/*
 * Owns the point queue and starts one pacing thread over it once a clock is set. Points added from
 * any thread wait in the queue until that thread releases them to the listener. stopThread signals
 * the thread and drops it, so a later start can create another over the same queue.
 */
package com.philips.guardian.ui.realtimedisplay.displayviews.graph.realtimebuffer;

import java.util.concurrent.ConcurrentLinkedQueue;

public class RealtimePointBuffer {
    private ConcurrentLinkedQueue<PointL> pointBuffer = null;
    private IRealtimePointBufferListener passedListener;
    private CheckBufferPointsRunnable checkBufferPointsRunnable = null;
    private final Object checkBufferPointsRunnableLock = new Object();
    private Clock clock = null;

    public RealtimePointBuffer(IRealtimePointBufferListener pRealtimeBufferedPointListener) {
        passedListener = pRealtimeBufferedPointListener;
        pointBuffer = new ConcurrentLinkedQueue<>();
    }

    public void addPoint(PointL pointL) {
        pointBuffer.add(pointL);
    }

    public void clear() {
        // Only drops points still queued; points the thread has already taken are still delivered.
        pointBuffer.clear();
    }

    private void startThread() {
        synchronized (checkBufferPointsRunnableLock) {


            // Rechecked under the lock so two callers cannot each start a thread.
            if (checkBufferPointsRunnable == null && clock != null) {
                checkBufferPointsRunnable = new CheckBufferPointsRunnable(
                        pointBuffer,
                        passedListener, //may be null!
                        clock);

                Thread queueThread = new Thread(checkBufferPointsRunnable);
                queueThread.start();
            }
        }
    }

    public void setClock(Clock inClock) {
        synchronized (checkBufferPointsRunnableLock) {
            clock = inClock;
        }

        if (startThreadIfPossible() == false) {
            //clock must not be null and may only be set while no thread is running
            throw new RuntimeException("cannot start thread");
        }
    }

    public boolean startThreadIfPossible() {
        synchronized (checkBufferPointsRunnableLock) {
            // Returns false while a thread exists or no clock is set.
            if (checkBufferPointsRunnable != null) {
                return false;
            }
        }

        if (clock == null) {
            return false;
        }

        startThread();
        return true;
    }

    public void stopThread() {
        synchronized (checkBufferPointsRunnableLock) {

            if (checkBufferPointsRunnable != null) {
                // The thread ends only after its current sleep, up to the buffer delay, and then
                // flushes its last batch.
                checkBufferPointsRunnable.stop();
                checkBufferPointsRunnable = null;
            }
        }
    }

}
