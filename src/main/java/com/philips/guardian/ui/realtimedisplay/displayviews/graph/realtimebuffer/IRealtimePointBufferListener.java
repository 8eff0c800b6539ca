/*
 * Callbacks from the buffer thread: batches of due points, and the start and end of each
 * empty-queue pause.
 */
package com.philips.guardian.ui.realtimedisplay.displayviews.graph.realtimebuffer;

import java.util.List;

public interface IRealtimePointBufferListener {

    void onPointsPassedBuffer(List<PointL> passedPoints);

    void onStartBufferDelay(long delayInMs);

    void onStopBufferDelay();
}
