/*
 * Audit log entry for the Visica view, recording privacy mode, whether video was shown, audio text
 * and whether the user turned audio on, together with patient and device ids. The constructor sets
 * the log target to VisicaAudit, so each instance is tagged for that target before any fields are
 * set. All elements are optional and use wrapper types, so unset values stay null and are left out
 * of the XML.
 */
package com.philips.guardian.comm.messages;

import com.philips.guardian.comm.messages.entities.LogTargets;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = VisicaAuditLogMessage.MESSAGE_TYPE)
public class VisicaAuditLogMessage extends LoggingMessage{
    public static final String MESSAGE_TYPE = "VisicaAuditLogMessage";

    /**
     * Boolean rather than boolean so that null can mean not recorded.
     */
    @Element(name = "PrivacyModeActive", required = false)
    protected Boolean privacyModeActive;

    @Element(name = "IsVideoShown", required = false)
    protected Boolean isVideoShown;

    @Element(name = "AudioMessageText", required = false)
    protected String audioMessageText;

    @Element(name = "IsUserActivatedAudio", required = false)
    protected Boolean isUserActivatedAudio;

    @Element(name = "AssignedPatientId", required = false)
    protected String assignedPatientId;

    @Element(name = "DeviceId", required = false)
    protected String deviceId;

    /**
     * The XML reader also goes through this constructor, so read instances start with the same
     * target.
     */
    public VisicaAuditLogMessage() {
        setLogTarget(LogTargets.VisicaAudit);
    }

    public void setAssignedPatientId(String assignedPatientId) {
        this.assignedPatientId = assignedPatientId;
    }

    public void setPrivacyModeActive(Boolean privacyModeActive) {
        this.privacyModeActive = privacyModeActive;
    }

    /**
     * Writes to the isVideoShown field behind the VideoShown property name; setUserActivatedAudio
     * follows the same pattern.
     */
    public void setVideoShown(Boolean videoShown) {
        isVideoShown = videoShown;
    }

    public void setAudioMessageText(String audioMessageText) {
        this.audioMessageText = audioMessageText;
    }

    public void setUserActivatedAudio(Boolean userActivatedAudio) {
        isUserActivatedAudio = userActivatedAudio;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
