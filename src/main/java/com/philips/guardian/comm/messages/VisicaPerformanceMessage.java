/*
 * Performance log entry for the Visica video stream: time since the connection was established,
 * count of disallowed low frame rates, moving average size, the minimum fps setting and the device
 * and patient ids. The constructor tags each instance with the VisicaPerformance log target.
 * Unlike the audit message, every element here is required.
 */
package com.philips.guardian.comm.messages;

import com.philips.guardian.comm.messages.entities.LogTargets;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = VisicaPerformanceMessage.MESSAGE_TYPE)
public class VisicaPerformanceMessage extends LoggingMessage{
    public static final String MESSAGE_TYPE = "VisicaPerformanceMessage";

    /**
     * The int and double fields are primitives, so they default to 0 and are always written even
     * when never set.
     */
    @Element(name = "RuntimeSinceConnectionEstablished")
    protected int runtimeSinceConnectionEstablished;

    @Element(name = "NumberOfNotAllowedLowFps")
    protected int numberOfNotAllowedLowFps;

    @Element(name = "MovingAverageSize")
    protected int movingAverageSize;

    @Element(name = "MinimumFpsSetting")
    protected double minimumFpsSetting;

    /**
     * Required strings, so deviceId and assignedPatientId should be set before the message is
     * sent.
     */
    @Element(name = "DeviceId")
    protected String deviceId;

    @Element(name = "AssignedPatientId")
    protected String assignedPatientId;

    /**
     * Runs for instances built in code and for those built by the XML reader.
     */
    public VisicaPerformanceMessage() {
        setLogTarget(LogTargets.VisicaPerformance);
    }

    public void setMinimumFpsSetting(double minimumFpsSetting) {
        this.minimumFpsSetting = minimumFpsSetting;
    }

    public void setAssignedPatientId(String assignedPatientId) {
        this.assignedPatientId = assignedPatientId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setRuntimeSinceConnectionEstablished(int runtimeSinceConnectionEstablished) {
        this.runtimeSinceConnectionEstablished = runtimeSinceConnectionEstablished;
    }

    public void setNumberOfNotAllowedLowFps(int numberOfNotAllowedLowFps) {
        this.numberOfNotAllowedLowFps = numberOfNotAllowedLowFps;
    }

    public void setMovingAverageSize(int movingAverageSize) {
        this.movingAverageSize = movingAverageSize;
    }
}
