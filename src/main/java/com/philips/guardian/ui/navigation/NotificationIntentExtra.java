package com.philips.guardian.ui.navigation;

import java.io.Serializable;

/**
 * Model class for Notification targeted parameter
 */

public class NotificationIntentExtra implements Serializable {

    /**
     * Fields not set by the shorter constructors stay null. handleNotificationIntent treats a null
     * patient or message id as failure.
     */
    private String messageId;
    private String patientId;
    private String unitId;
    private String serverHostName;

    /**
     * Primary constructor
     *
     * @param messageId
     * @param patientId
     * @param unitId
     */
    public NotificationIntentExtra(String messageId, String patientId, String unitId) {

        // serverHostName stays null with this constructor.
        this.messageId = messageId;
        this.patientId = patientId;
        this.unitId = unitId;
    }

    /**
     * Constructor only with messageId + patientId.
     *
     * @param messageId
     * @param patientId
     */
    public NotificationIntentExtra(String messageId, String patientId) {

        // unitId and serverHostName stay null with this constructor.
        this.messageId = messageId;
        this.patientId = patientId;
    }

    /**
     * Constructor with server host name + messageId + patientId + unitId
     *
     * @param messageId
     * @param patientId
     * @param unitId
     * @param serverHostName
     */
    public NotificationIntentExtra(String messageId, String patientId, String unitId, String serverHostName) {

        this.messageId = messageId;
        this.patientId = patientId;
        this.unitId = unitId;
        this.serverHostName = serverHostName;
    }

    /**
     * Getter for the messageId
     *
     * @return messageId
     */
    public String getMessageId() {

        return this.messageId;
    }

    /**
     * Getter for the patientId
     *
     * @return patientId
     */
    public String getPatientId() {

        return this.patientId;
    }

    /**
     * Getter for the unitId
     *
     * @return unitId
     */
    public String getUnitId() {
        return unitId;
    }

    /**
     * Getter for host name
     *
     * @return Server host name
     */
    public String getServerHostName() {
        return serverHostName;
    }
}
