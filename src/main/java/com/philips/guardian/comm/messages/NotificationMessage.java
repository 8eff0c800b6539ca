/*
 * Maps a notification to and from XML with Simple XML, and every element is optional. The factory
 * builds outgoing notifications through the two constructors, carrying only the client id, the
 * operation and possibly a notification id. Received notifications arrive with their fields filled
 * by deserialization and are read through the getters. The priority string decides both the
 * display color and the Android notification priority, and the alarm image string is turned into a
 * Bitmap on request.
 */
package com.philips.guardian.comm.messages;

import android.app.Notification;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.philips.guardian.helper.BitmapHelper;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "NotificationMessage")
public class NotificationMessage extends MessageBase
{

    /**
     * Every element has required = false, so a missing element leaves its field at the default: 0
     * for this int and null for the strings.
     */
    @Element(name = "EquipmentType", required = false)
    protected int equipmentType;

    @Element(name = "PatientId", required = false)
    protected String patientID;

    @Element(name = "PatientName", required = false)
    protected String patientName;

    @Element(name = "Bed", required = false)
    protected String bed;

    @Element(name = "UnitId", required = false)
    protected String unitID;

    @Element(name = "UnitName", required = false)
    protected String unitName;

    @Element(name = "MessageText", required = false)
    protected String messageText;

    @Element(name = "Priority", required = false)
    protected String priority;

    @Element(name = "AlarmImage", required = false)
    protected String alarmImage;

    @Element(name = "Operation", required = false)
    protected String operation;

    @Element(name = "ID", required = false)
    protected String id;


    /**
     * Lets the Simple XML serializer create an instance before it fills the annotated fields.
     */
    public NotificationMessage()
    {
    }

    /**
     * Used for the list Request; id stays null.
     */
    public NotificationMessage(String clientId, String operation)
    {
        super(clientId);
        this.operation = operation;
    }

    public NotificationMessage(String clientId, String notificationId, String operation)
    {
        super(clientId);
        this.id = notificationId;
        this.operation = operation;
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public int getEquipmentType() { return equipmentType; }

    public String getPatientID() { return patientID; }

    public String getPatientName() { return patientName; }

    public String getBedLocation() { return bed; }

    public String getUnitID() { return unitID; }

    public String getUnitName() { return unitName; }

    public String getMessageText() { return messageText; }

    public String getPriority() {return priority; }

    /**
     * Returns null without calling BitmapHelper when no image text is present. Otherwise it calls
     * loadBitmap on every call, and nothing is cached in this class.
     */
    public Bitmap getAlarmImage()
    {
        if (alarmImage == null)
        {
            return null;
        }

        return BitmapHelper.loadBitmap(alarmImage, null, 1024);
    }

    /**
     * A missing priority is treated like an unlisted code.
     * Any unlisted code falls back to opaque white.
     */
    public int getNotificationColor()
    {
        // A switch on a null String throws NullPointerException, so null is mapped to an empty
        // string, which matches no case.
        switch (priority == null ? "" : priority)
        {
            case "200":
                return Color.RED;
            case "145":
                return Color.BLUE;
            case "75":
                return Color.YELLOW;
            default:
                return 0xFFFFFFFF;
        }
    }

    /**
     * A missing priority is handled as for the color. 145 and 75 share high priority; only 200 gets the
     * maximum.
     */
    public int getNotificationPriority()
    {
        switch (priority == null ? "" : priority)
        {
            case "200":
                return Notification.PRIORITY_MAX;
            case "145":
            case "75":
                return Notification.PRIORITY_HIGH;
            default:
                return Notification.PRIORITY_DEFAULT;
        }
    }

    public String getOperation()
    {
        return operation;
    }
}
