package com.philips.guardian.ui.realtimedisplay.displayviews.graph.realtimebuffer;

/**
 * A curve point with long coordinates: x is a ms offset on the measurement timeline, y the raw
 * sample value.
 */
public class PointL {
    public long x;
    public long y;

    public PointL(long x, long y) {
        this.x = x;
        this.y = y;
    }
}
