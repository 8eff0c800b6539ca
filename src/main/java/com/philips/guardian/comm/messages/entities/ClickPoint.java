package com.philips.guardian.comm.messages.entities;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Position clicked in the trend image, sent with a trend request and echoed in the answer.
 */
@Root(name = "ClickPoint")
public class ClickPoint {

    @Element(name = "X", required = false)
    protected float x;

    @Element(name = "Y", required = false)
    protected float y;

    /**
     * Default constructor for serialization.
     */
    public ClickPoint() {
    }

    public ClickPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
