/*
 * Holds a list of long values with a period and a time, all in ms, stored as passed in; nothing
 * here checks them.
 */
package com.philips.guardian.ui.realtimedisplay.messages;

import java.util.List;

public class SensorDataChunk {

    private List<Long> values = null;
    private int periodInMs;
    private long chunkTimeInMs;

    public SensorDataChunk(int periodInMs, long chunkTimeInMs, List<Long> values) {
        this.periodInMs = periodInMs;
        this.chunkTimeInMs = chunkTimeInMs;
        this.values = values;
    }

    public int getPeriodInMs() {
        return periodInMs;
    }

    public long getChunkTimeInMs() {
        return chunkTimeInMs;
    }

    public List<Long> getValues() {
        return values;
    }

    /**
     * Replaces the stored list; getValues returns that same list object.
     */
    public void setValues(List<Long> values) {
        this.values = values;
    }



}
